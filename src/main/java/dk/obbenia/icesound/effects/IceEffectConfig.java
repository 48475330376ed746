/*
 * Creates an empty preset map in its constructor; add reports true for every mapping without
 * storing it, and the inner ConfigModifier forwards its add to the enclosing instance's add.
 */
package dk.obbenia.icesound.effects;

import dk.obbenia.icesound.mapping.IceParamMapping;

import java.util.HashMap;

public class IceEffectConfig {
    private HashMap<Integer, Preset> presets;
    private IceParamMapping parameterMapping;

    public IceEffectConfig() {
        presets = new HashMap<Integer, Preset>();
    }

    protected boolean add(IceParamMapping iceParamMapping) {
        return true;
    }

    public class ConfigModifier {
        public boolean add(IceParamMapping iceParamMapping) {
            return IceEffectConfig.this.add(iceParamMapping);
        }
    }

    private class Preset {

    }
}
