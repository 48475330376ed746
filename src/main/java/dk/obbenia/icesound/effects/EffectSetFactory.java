/*
 * Builds an EffectSet for an audio session by creating, through reflection, one effect for each
 * class listed in the shared EffectSetConfig. The constructor makes one instance per config entry
 * up front and keeps them in effectParsers. Each createEffectSet call then makes fresh instances,
 * creates only the enabled ones for the session, adds them all to the set and activates it.
 * Enabled flags are read when each set is built, so toggling the config changes only sets built
 * afterwards.
 */
package dk.obbenia.icesound.effects;

import dk.obbenia.icesound.IceSoundService;
import dk.obbenia.icesound.config.Config;
import dk.obbenia.icesound.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class EffectSetFactory {
	private static boolean verboseLog = false;
	private Logger logger; 
	private IceSoundService obbeNiaService; 
	private Config config;
	
	private EffectSetConfig effectSetConfig;
	private ArrayList<IceEffectBase> effectParsers = new ArrayList<IceEffectBase>();
	
	public EffectSetFactory(IceSoundService obbeNiaService, EffectSetConfig effectSetConfig) {
		this.obbeNiaService = obbeNiaService;
		this.logger = obbeNiaService.getLogger();
		this.config = obbeNiaService.getConfig();
		this.effectSetConfig = effectSetConfig; // Configuration for which effects to instantiate
		
		createEffectParsers();
	}
	
	
	/**
	 * Effects are added before activate() is called, so the set is activated with its full effect
	 * list in place.
	 */
	public EffectSet createEffectSet(int sessionId, IceEffectBase.Mode mode, int contentType, int priority) {
		logger.v(verboseLog, "createEffectSet called, sessionId=" + sessionId + ", contentType=" + contentType);
		
		EffectSet effectSet = new EffectSet(obbeNiaService, effectSetConfig, sessionId, mode, contentType, priority);
		addLiveEffects(effectSet, sessionId, mode, contentType, priority);
		effectSet.activate();
		
		return effectSet;
	}
	
	/**
	 * The old set is released first, and its session id, mode, content type and priority are then
	 * read back to build a replacement with the same settings.
	 */
	public EffectSet recreateEffectSet(EffectSet effectSet) {
		logger.v(verboseLog, "recreateEffectSet called");
		
		effectSet.release();
		return createEffectSet(effectSet.getSessionId(), effectSet.getMode(), effectSet.getContentType(), effectSet.getPriority());
	}
	
	// Iterates through the effects
	// Instantiates abstraction objects that parse the text based parameters and convert to binary which is sent to native code for processing.
	private void createEffectParsers() {
		logger.v(verboseLog, "createEffectParsers called");
		
		List<EffectConfig> effectConfigs = effectSetConfig.getEffectConfigs();
		for (EffectConfig effectConfig : effectConfigs) {
			effectParsers.add(createEffect(effectConfig, config));
		}
	}
	
	private void addLiveEffects(EffectSet effectSet, int sessionId, IceEffectBase.Mode mode, int contentType, int priority) {
		logger.v(verboseLog, "addLiveEffects called");
		
		List<EffectConfig> effectConfigs = effectSetConfig.getEffectConfigs();
		// Disabled entries still get an instance that is added to the set, but without enable() or
		// a native createEffect call.
		for (EffectConfig effectConfig : effectConfigs) {
			IceEffectBase iceEffectBase = createEffect(effectConfig, config);
			if (effectConfig.getEnabled()) {
				iceEffectBase.enable();
				iceEffectBase.createEffect(sessionId, mode, contentType, priority);
			}
			effectSet.addEffect(iceEffectBase);
		}
	}
	
	private IceEffectBase createEffect(EffectConfig effectConfig, Config config) {
		IceEffectBase effectBase = null;
		Class<?> klass = effectConfig.getKlass();
		
		try {
			// getConstructor finds only a public constructor with exactly (Logger, Config)
			// parameters, and it throws NoSuchMethodException rather than returning null.
			Constructor<?> constructor = klass.getConstructor(Logger.class, Config.class);
			if (constructor != null) {
				effectBase = (IceEffectBase)constructor.newInstance(logger, config); // Generates ClassCastException if not derived from IceEffectBase
			}
		} catch (NoSuchMethodException ex) {
			logger.e("EffectSet.createAndAdd could not find constructor", ex);
		} catch (InvocationTargetException ex) {
			logger.e("EffectSet.createAndAdd InvocationTargetException", ex);
		} catch (IllegalAccessException ex) {
			logger.e("EffectSet.createAndAdd IllegalAccessException", ex);
		} catch (InstantiationException ex) {
			logger.e("EffectSet.createAndAdd InstantiationException", ex);
		} catch (ClassCastException ex) {
			logger.e("EffectSet.createAndAdd ClassCastException", ex);
		}
		
		// If any of the caught failures occurs, it is logged and null is returned.
		return effectBase;
	}
	
}
