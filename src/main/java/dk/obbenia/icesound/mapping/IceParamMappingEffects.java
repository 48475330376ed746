/*
 * Builds one instance of each of five effect types, all sharing the same logger and config, and
 * fans each parameter definition line out to every one of them. The reader calls parse once per
 * line, and each effect's parseParamDef decides whether the tokens concern it.
 */
package dk.obbenia.icesound.mapping;

import dk.obbenia.icesound.config.Config;
import dk.obbenia.icesound.effects.IceEffect;
import dk.obbenia.icesound.effects.IceEffectAlgo;
import dk.obbenia.icesound.effects.IceEffectBase;
import dk.obbenia.icesound.effects.IceEffectEqualizer;
import dk.obbenia.icesound.effects.IceEffectLoad;
import dk.obbenia.icesound.effects.IceEffectNull;
import dk.obbenia.icesound.effects.IceEffectTest;
import dk.obbenia.icesound.util.Logger;

import java.util.ArrayList;

public class IceParamMappingEffects
{
    private Logger              logger;
    private Config              config;
    private ArrayList<IceEffectBase> iceEffects = new ArrayList<>();

    public IceParamMappingEffects(Logger logger, Config config)
    {
        this.logger = logger;
        this.config = config;
        // List order sets the order in which parse hands each line to the effects: equalizer,
        // algo, test, load, then null.
        iceEffects.add(new IceEffectEqualizer(logger, config));
        iceEffects.add(new IceEffectAlgo(logger, config));
        iceEffects.add(new IceEffectTest(logger, config));
        iceEffects.add(new IceEffectLoad(logger, config));
        iceEffects.add(new IceEffectNull(logger, config));
    }

    public void   parse(IceEffect.Id effectId, String[] args)
    {
        // Every effect gets every definition line; each picks what it needs
        for(IceEffectBase iceEffectBase : iceEffects)
        {
            // The whole token array is passed on, including the effect id token at index 1.
            iceEffectBase.parseParamDef(args);
        }
    }
}
