package dk.obbenia.icesound.effects;

public class IceEffect {
	public static enum Id {
		UNKNOWN(-1),
		PLACEHOLDER(0),
		SYSTEM(1),
		EQUALIZER(2),
		ALGO(3),
		/**
		 * Values from 1000 upward are kept apart from 0 to 3.
		 */
		NULL(1000),
		LOAD(1001),
		TEST(1002);
		
		private int id;
		Id(int id) {this.id = id;}
		public int toInteger() {return id;}

		/**
		 * Converts from integer representation of Id to Id
		 */
		public static Id toId(int wId) {
			// Linear search over all values; any integer with no match maps to UNKNOWN rather than
			// throwing.
			for (Id id : Id.values()) {
				if (id.toInteger() == wId) {
					return id;
				}
			}
			return UNKNOWN;
		}
	}
	
	public static enum VarId {
		Noop(0),
		SystemEnable(1),
		/**
		 * Shares value 1 with SystemEnable, so toVarId(1) always returns SystemEnable, the first
		 * declared.
		 */
		EqSystemEnable(1),
		EqUserEnable(2),
		Eq(4);
	
		private int id;
		VarId(int id) {this.id = id;}
		public int toInteger() {return id;}
		
		/**
		 * Converts from integer representation of VarId to VarId
		 */
		public static VarId toVarId(int wId) {
			// An unmatched integer maps to Noop, the same result as a real 0.
			for (VarId varId : VarId.values()) {
				if (varId.toInteger() == wId) {
					return varId;
				}
			}
			return Noop;
		}
	}
	
	/**
	 * enum for identifying left/right and 
	 * specifying whether there is channel dependency.
	 *
	 */
	public static enum Channel {
		Illegal(-1),
		Left(0),
		Right(1);
		
		private int id;
		Channel(int id) {this.id = id;}
		public int toInteger() {return id;}

		/**
		 * Converts from integer representation of Channel to Channel
		 */
		public static Channel toChannel(int wId) {
			// Any integer other than 0 or 1 maps to Illegal.
			for (Channel channel : Channel.values()) {
				if (channel.toInteger() == wId) {
					return channel;
				}
			}
			return Illegal;
		}
	}

	/**
	 * enum for identifying the parameters of an equalizer band.
	 *
	 */
	public static enum EqualizerParamId {
		Illegal(-1),
		FilterType(0),
		Frequency(1),
		Gain(2),
		Q(3),
		Enable(4);
		
		private int id;
		EqualizerParamId(int id) {this.id = id;}
		public int toInteger() {return id;}

		/**
		 * Converts from integer representation of EqualizerParamId to EqualizerParamId
		 */
		public static EqualizerParamId toEqualizerParamId(int wId) {
			for (EqualizerParamId paramId : EqualizerParamId.values()) {
				if (paramId.toInteger() == wId) {
					return paramId;
				}
			}
			return Illegal;
		}
	}
}
