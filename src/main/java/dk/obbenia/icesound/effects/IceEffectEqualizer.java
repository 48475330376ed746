/*
 * Registers the equalizer under its fixed UUID. Each definition line becomes a mapping whose
 * effect parameter id packs a variable, a band, a channel and a parameter into one int, high byte
 * first.
 */
package dk.obbenia.icesound.effects;

import dk.obbenia.icesound.config.Config;
import dk.obbenia.icesound.mapping.IceParamMapping;
import dk.obbenia.icesound.util.Logger;

import java.util.UUID;

public class IceEffectEqualizer extends IceEffectBase {
    public IceEffectEqualizer(Logger logger, Config config) {
        super(logger, config, UUID.fromString("b3f12830-4ae1-11e3-8f96-0800200c9a66"), IceEffect.Id.EQUALIZER);
    }

    /**
     * The bounds are inclusive; a failure is logged and returns false.
     */
    private boolean checkLimits(int value, int lower, int upper)
    {
        if((value < lower) || (value > upper))
        {
            logger.e("Sanity check in checkLimits failed");
            return false;
        }
        return true;
    }

    /**
     * Example: varId 1, band 2, ch 0, param 5 gives 0x01020005, which is 16908293; keeping varId
     * at or below 0x7F keeps the result positive, and any out-of-range field gives -1.
     */
    private int getEffectParamId(int varId, int band, int ch, int eqParamId) {
        return (checkLimits(varId, 0, 0x7F) && checkLimits(band, 0, 0xFF)
                && checkLimits(ch, 0, 0xFF) && checkLimits(eqParamId, 0, 0xFF))
                ? ((varId << 24) | (band << 16) | (ch << 8) | (eqParamId))
                : -1;
    }

    @Override
    public void parseParamDef(String[] params) {
        try {
            int parameterId = Integer.parseInt(params[0]);
            IceEffect.Id effectId = IceEffect.Id.toId(Integer.parseInt(params[1]));
            int varId = Integer.parseInt(params[2]);
            int band = Integer.parseInt(params[3]);
            int ch = Integer.parseInt(params[4]);
            int param = Integer.parseInt(params[5]);
            String name;
            if (params.length > 6) {
                name = params[6];
            } else {
                name = "unnamed";
            }
            this.add(new IceParamMapping(effectId, parameterId, getEffectParamId(varId, band, ch, param), name));
        } catch (NumberFormatException e) {
            logger.e("Illegal parameter definition in " + this.getClass().getName());
        }
    }

}
