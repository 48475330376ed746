package dk.obbenia.icesound.proto;

import dk.obbenia.icesound.IceSoundService;
import dk.obbenia.icesound.effects.EffectSetConfig;
import dk.obbenia.icesound.util.Logger;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Base for one command: holds its tag and the request id echoed back in every ok/err reply.
 */
public abstract class ProtoBase {
	/**
	 * Reported to the client by the init command.
	 */
	protected static float PROTOVERSION = 1.2f;
	
	public static int ERR_UNKNOWN            = 1;
	public static int ERR_UNIMPLEMENTED      = 2;
	public static int ERR_ODDNUMARGS         = 3;
	public static int ERR_ILLEGALNUMBER      = 4;
	public static int ERR_ILLEGALPARAMETER   = 5;
	public static int ERR_WRONGNUMBEROFARGS  = 6;
	public static int ERR_MISSINGARGUMENT    = 7; 
	public static int ERR_UNKNOWNEFFECT      = 8;
	public static int ERR_GENERIC            = 9;
	public static int ERR_NOEFFECT           = 10;
	public static int ERR_NOTACTIVE          = 11;
	public static int ERR_PARAMETERGET       = 12;
	public static int ERR_PRESETAPPLY        = 13;
	public static int ERR_NOPRESET           = 14;
	
	protected Proto proto;
	protected Logger logger;
	protected IceSoundService obbeNiaService;
	protected String cmdTag;
	private String cmdTagSpace;
	protected String cmdId;
	
	ProtoBase(Proto proto, String cmdTag) {
		this.proto = proto;
		logger = proto.getLogger();
		obbeNiaService = proto.getIceSoundService();
		this.cmdTag = cmdTag;
		cmdTagSpace = cmdTag + " ";
		cmdId = "-1";
	}
	
	/**
	 * Matches "tag args..." or exactly "tag"; "getx" does not match "get".
	 */
	public boolean canParse(String cmd) {
		if (cmd.startsWith(cmdTagSpace)) {
			return true;
		} else {
			// for commands without args
			if (cmd.length() == cmdTag.length()) {
				return cmd.startsWith(cmdTag);
			} else {
				return false;
			}
		}
	}
	
	public void setCmdId(String cmdId) {
		this.cmdId = cmdId;
	}
	
	/**
	 * Change enabled state of an effect
	 * @param effect the effect id
	 * @param enable true to enable, false to disable
	 * @return The command response
	 */
	protected String setEffectEnable(String effect, boolean enable) {
		EffectSetConfig effectSetConfig = obbeNiaService.getEffectSetConfig();
		boolean success;
		if (enable) {
			success = effectSetConfig.enable(effect);
		} else {
			success = effectSetConfig.disable(effect);
		}
		if (success) {
			// Every enable or disable reinitializes the service before replying.
			obbeNiaService.reinitialize();
			return ok(0);
		} else {
			return error(ERR_UNKNOWNEFFECT, "Unknown effect");
		}
	}

	public abstract String parse(Proto proto, List<String> args);

	/**
	 * Create format an error response
	 * @param errCode error number
	 * @param description text description
	 * @return formatted error response
	 */
	public String error(int errCode, String description) {
		return "err " + cmdId + " " + errCode + " " + description + "\n";
	}
	
	public String error() {
		return error(ERR_GENERIC, "Generic unspecified error");
	}
	
	/**
	 * create format ok response
	 * @param value1 first value
	 * @param value2 second value
	 * @return formatted ok response
	 */
	public String ok(int value1, int value2) {
		return "ok " + cmdId + " " + value1 + " " + value2 + "\n";
	}
	
	/**
	 * create format ok response
	 * @param value first value
	 * @return formatted ok response
	 */
	public String ok(float value) {
		// Floats print with a decimal point, so ok(0) yields "ok <id> 0.0".
		return "ok " + cmdId + " " + value + "\n";
	}

	/**
	 * create format ok response
	 * @param value1 first value
	 * @param value2 second value
	 * @param value3 third value
	 * @return formatted ok response
	 */
	public String ok(float value1, int value2, int value3) {
		return "ok " + cmdId + " " + value1 + " " + value2 + " " + value3 + "\n";
	}
	
	/**
	 * create format ok response
	 * @param value first value
	 * @return formatted ok response
	 */
	public String ok(int value) {
		return ok((float) value);
	}

	/**
	 * create format ok response without extra data
	 * @return formatted ok response
	 */
	public String ok() {
		return ok(0);
	}

	/**
	 * Create a ok response with an extra text value
	 * @param text the text value
	 * @return formatted ok response
	 */
	public String ok(String text) {
		return "ok " + cmdId + " " + text + "\n";
	}
	
	/**
	 * Uses the public one-argument constructor of the concrete class; a subclass without one makes
	 * this return null, which Proto.parse answers as an unknown command.
	 */
	public ProtoBase create() {
		ProtoBase protoBase = null;
		try {
			Constructor<?> constructor = this.getClass().getConstructor(Proto.class);
			protoBase = (ProtoBase) constructor.newInstance(proto);
		} catch (Exception ex) {
			logger.d("Failed to create protocol parser", ex);
		}
		
		return protoBase;
	}
}
