/*
 * Holds one link between a parameter id, the effect it belongs to, that effect's own parameter
 * number and a name; no setters exist, so the fields keep their constructor values, and the is
 * overloads let callers filter mappings by effect.
 */
package dk.obbenia.icesound.mapping;

import dk.obbenia.icesound.effects.IceEffect;
import dk.obbenia.icesound.effects.IceEffectBase;

public class IceParamMapping
{
    private IceEffect.Id effectId;
    private int   parameterId;
    private int   effectParameterId;
    private String name;

    public IceParamMapping(IceEffect.Id effectId, int parameterId, int effectParameterId, String name)
    {
        this.effectId          = effectId;
        this.parameterId       = parameterId;
        this.effectParameterId = effectParameterId;
        this.name              = name;
    }

    public int getParameterId()
    {
        return parameterId;
    }

    public int getEffectParameterId()
    {
        return effectParameterId;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Compares enum identity with ==, so a null argument matches only a mapping built with a null
     * effect id.
     */
    public boolean is(IceEffect.Id effectId)
    {
        return this.effectId == effectId;
    }

    /**
     * Compares on the effect's id, so a null effect throws NullPointerException here.
     */
    public boolean is(IceEffectBase iceEffectBase)
    {
        return is(iceEffectBase.getId());
    }
}
