/*
 * Algo effect: binds the base effect to a fixed UUID and the ALGO id, turns on master-volume,
 * one-to-one mapping and get support, and reports a parameter checksum. After the base creation
 * succeeds, a configured debug level is sent as one begin/set/end parameter transaction.
 */
package dk.obbenia.icesound.effects;

import dk.obbenia.icesound.config.Config;
import dk.obbenia.icesound.util.Logger;

import java.util.UUID;

public class IceEffectAlgo extends IceEffectBase {

	public IceEffectAlgo(Logger logger, Config config) {
		super(logger, config,
    		UUID.fromString("93cc8fb0-7776-11e3-981f-0800200c9a66"),
			IceEffect.Id.ALGO
    	);
		
		enableSetMasterVolume();
		enableOneToOneMapping();
		setSupportsGet();
		
	}
	
	@Override
	public boolean hasParameterChecksum() {
		return true;
	}
	
    /**
     * The empty body means text parameter definitions do nothing here.
     */
    @Override
    public void parseParamDef(String[] param_defs) {
    }
    
	@Override
    public boolean createEffect(int sessionId, IceEffectBase.Mode mode, int contentType, int priority) {
		
		boolean result = super.createEffect(sessionId, mode, contentType, priority);
		
		// Special handling of debug level
		if (result && config.hasLibObbeNiaDebugLevel()) {
			parameterBegin();
			parameterSet(IceEffectAlgo.PARAM_ID_ICESOUND_LOGLEVEL, config.getLibObbeNiaDebugLevel());
			parameterEnd();
		}
		
		return result;
    }
}
