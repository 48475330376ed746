package dk.obbenia.icesound.effects;

import dk.obbenia.icesound.util.Logger;

import java.util.ArrayList;
import java.util.List;

// The EffectSetConfig class shall server as the configuration for 
// the effect sets. A single EffectSet for each stream type. These 
// contain a number of effects which can be created for the stream.
public class EffectSetConfig {
	/**
	 * verboseLog is passed to every logger call here, so it is shared by all instances and decides
	 * whether set() logs.
	 */
	private static boolean verboseLog = false;
	private Logger logger;
	
	/**
	 * Insertion order here is the order the factory builds parsers and adds effects to each
	 * EffectSet, so reordering the constructor calls reorders the effects.
	 */
	private ArrayList<EffectConfig> effectConfigs = new ArrayList<EffectConfig>();
	private EffectConfig mUseEq;
	private EffectConfig mUseNull;
	private EffectConfig mUseLoad;
	private EffectConfig mUseTest;
	private EffectConfig mUseAlgo;
	
	/**
	 * Each typed field also sits in effectConfigs, so the typed setters and the name-based
	 * enable/disable change the same EffectConfig objects.
	 */
	public EffectSetConfig(Logger logger) {
		this.logger = logger;
		
		// Instantiate all the effects; only algo is enabled by default.
		// The enable/disable feature is typically only used for testing.
		mUseEq      = addEffectConfig(IceEffectEqualizer.class, "eq", false);
		mUseNull    = addEffectConfig(IceEffectNull.class, "null", false);
		mUseLoad    = addEffectConfig(IceEffectLoad.class, "load", false);
		mUseTest    = addEffectConfig(IceEffectTest.class, "test", false);
		mUseAlgo 	= addEffectConfig(IceEffectAlgo.class, "algo", true);
	}
	
	private EffectConfig addEffectConfig(Class<?> klass, String name, boolean value) {
		EffectConfig config = new EffectConfig(klass, name, value);
		effectConfigs.add(config);
		return config;
	}
	
	public List<EffectConfig> getEffectConfigs() {
		return effectConfigs;
	}
	
	public boolean getUseEq() {
		return mUseEq.getEnabled();
	}
	
	public boolean getUseNull() {
		return mUseNull.getEnabled();
	}
	
	public boolean getUseLoad() {
		return mUseLoad.getEnabled();
	}
	
	public boolean getUseTest() {
		return mUseTest.getEnabled();
	}
	
	public boolean getUseAlgo() {
		return mUseAlgo.getEnabled();
	}

	public void setUseEq(boolean flag) {
		mUseEq.setEnabled(flag);
	}
	
	public void setUseNull(boolean flag) {
		mUseNull.setEnabled(flag);
	}
	
	public void setUseLoad(boolean flag) {
		mUseLoad.setEnabled(flag);
	}
	
	public void setUseTest(boolean flag) {
		mUseTest.setEnabled(flag);
	}
	
	public void setUseAlgo(boolean flag) {
		mUseAlgo.setEnabled(flag);
	}
	
	/**
	 * Only the first config whose is(name) matches is changed; returns false and changes nothing
	 * when no name matches.
	 */
	private boolean set(String name, boolean flag) {
		logger.i(verboseLog, "set " + name + "=" + flag);
		for (EffectConfig effectConfig : effectConfigs) {
			if (effectConfig.is(name)) {
				effectConfig.setEnabled(flag);
				return true;
			}
		}
		
		return false;
	}
	
	// A string based method for enabling an effect. Mostly useful for unit tests.
	public boolean enable(String name) {
		return set(name, true);
	}
	/**
	 * Same as enable but clears the flag; returns false for an unknown name.
	 */
	public boolean disable(String name) {
		return set(name, false);
	}
	
	
		
}
