/*
 * Registers the load effect under its fixed UUID with all of the base class behaviour; its
 * parseParamDef ignores every definition, so it adds no mappings.
 */
package dk.obbenia.icesound.effects;

import dk.obbenia.icesound.config.Config;
import dk.obbenia.icesound.util.Logger;

import java.util.UUID;

public class IceEffectLoad extends IceEffectBase {
    public IceEffectLoad(Logger logger, Config config) {
        super(logger, config, UUID.fromString("0b0b17a0-52c8-11e3-8f96-0800200c9a66"), IceEffect.Id.LOAD);
    }

    @Override
    public void parseParamDef(String[] params) {

    }
}
