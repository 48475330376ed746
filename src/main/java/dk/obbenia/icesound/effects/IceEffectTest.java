/*
 * Defines an effect that registers under a fixed UUID and the TEST id and ignores every parameter
 * definition line it is handed.
 */
package dk.obbenia.icesound.effects;

import dk.obbenia.icesound.config.Config;
import dk.obbenia.icesound.util.Logger;

import java.util.UUID;

public class IceEffectTest
    extends IceEffectBase {
    public IceEffectTest(Logger logger, Config config) {
        super(logger, config, UUID.fromString("31e28920-5391-11e3-8f96-0800200c9a66"), IceEffect.Id.TEST);
    }

    /**
     * Leaving the tokens unread means lines sent here change nothing in this effect.
     */
    @Override
    public void parseParamDef(String[] tokens) {
        // do nothing
    }
}
