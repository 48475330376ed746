/*
 * Groups the effect instances built for one audio session, mode, content type and priority, and
 * passes each operation on to them in list order. Effects are added through addEffect, and release
 * or either initialise releases every effect and empties the list. Setter and lifecycle calls
 * reach every effect, while the parameterBegin/Set/End sequence reaches only the effects whose
 * isActive is true. The read-back getters query the first IceEffectAlgo in the list, and getLatest
 * uses the construction timestamp to pick the newer of two sets.
 */
package dk.obbenia.icesound.effects;

import dk.obbenia.icesound.IceSoundService;
import dk.obbenia.icesound.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class EffectSet {

    // Private data
    private IceSoundService obbeNiaService;
    private Logger logger;

    private EffectSetConfig effectSetConfig;
    private int sessionId;
    private IceEffectBase.Mode mode;
    private int priority;
    private int contentType;
    private long creationTime;
    /**
     * Entries stay in insertion order, and that order decides which effect answers the first-match
     * lookups further down.
     */
    private ArrayList<IceEffectBase> effects= new ArrayList<IceEffectBase>();

    public EffectSet(
            IceSoundService obbeNiaService,
            EffectSetConfig effectSetConfig,
            int sessionId,
            IceEffectBase.Mode mode,
            int contentType,
            int priority) {
        this.obbeNiaService= obbeNiaService;
        logger= obbeNiaService.getLogger();
        this.effectSetConfig= effectSetConfig;
        this.sessionId= sessionId;
        this.mode= mode;
        this.priority= priority;
        this.contentType= contentType;
        // A monotonic nanosecond timestamp, used only by getLatest; such stamps can be compared
        // only between sets created in the same process.
        this.creationTime= System.nanoTime();
        // The list is still empty at this point, so the release does nothing now; it matters only
        // when the set is initialised again later.
        initialise();
    }

    // initialise the current effect set - releases and removes all current effects
    public void initialise() {
        release();
    }

    // Initialise the effect set with a specific effect set configuration (and re-initialise it)
    public void initialise(EffectSetConfig effectSetConfig) {
        // The new configuration is stored before the release, and the set then stays empty until
        // effects are added again.
        this.effectSetConfig= effectSetConfig; 
        initialise();
    }

    // Release and unload, but leave the object
    public void release() {
        // Each effect is released before the list is cleared. Calling release a second time does
        // nothing, because it finds an empty list.
        for (IceEffectBase effectBase: effects) {
            effectBase.releaseEffect();
        }
        effects.clear();
    }

    // Add an effect to the effect set
    protected void addEffect(IceEffectBase effectBase) {
        effects.add(effectBase);
    }

    // get the list of effects contained in this effectSet
    public Iterable<IceEffectBase> getEffects() {
        // Returns the internal list itself, not a copy, so callers see later additions and must
        // not change the set while they iterate over it.
        return effects;
    }

    public void setParameterTransactionBegin() {
        for (IceEffectBase effectBase: effects) {
            effectBase.setParameterTransactionBegin();
        }
    }

    // activate the effect set
    public void activate() {
        for (IceEffectBase effectBase: effects) {
            effectBase.activate();
        }
    }

    // deactivate the effect set
    public void deactivate() {
        for (IceEffectBase effectBase: effects) {
            effectBase.deactivate();
        }
    }

    // True if at least one effect in the set is constructed
    public boolean isConstructed() {
        // An empty set returns false.
        for (IceEffectBase effectBase: effects) {
            if (effectBase.isConstructed()) {
                return true;
            }
        }
        return false;
    }

    public void recreateEffectAndApplySettings() {
        for (IceEffectBase effectBase: effects) {
            effectBase.recreateEffectAndApplySettings();
        }
    }

    public int getSessionId() {
        return sessionId;
    }
    public IceEffectBase.Mode getMode() {
        return mode;
    }
    public int getContentType() {
        return contentType;
    }
    public int getPriority() {
        return priority;
    }

    public EffectSet getLatest(EffectSet compareWithEffectSet) {
        // If the other effect set was created later, return it; otherwise return the current effect set
        if ((compareWithEffectSet != null) && (creationTime < compareWithEffectSet.creationTime)) {
            return compareWithEffectSet;
        } else {
            return this;
        }
    }

    // ICEsound specific effect commands
    public void setMasterVolume(float masterVolume) {
        // This setter and the ones below it reach every effect, active or not, and return nothing.
        for (IceEffectBase effectBase: effects) {
            effectBase.setMasterVolume(masterVolume);
        }
    }

    public void setFreqBandandGain(int bandNumber, float gainDb, float enable, float qFactor) {
        for (IceEffectBase effectBase: effects) {
            effectBase.setFreqBandandGain(bandNumber, gainDb, enable, qFactor);
        }
    }
    public void setDialogEnhancerLevel(float level, float enable) {
        for (IceEffectBase effectBase: effects) {
            effectBase.setDialogEnhancerLevel(level, enable);
        }
    }
    public void setSmartBassLevel(float level, float enable) {
        for (IceEffectBase effectBase: effects) {
            effectBase.setSmartBassLevel(level, enable);
        }
    }
    public void setSmartTrebleLevel(float level, float enable) {
        for (IceEffectBase effectBase: effects) {
            effectBase.setSmartTrebleLevel(level, enable);
        }
    }
    public void setLoudnessLevel(float level) {
        for (IceEffectBase effectBase: effects) {
            effectBase.setLoudnessLevel(level);
        }
    }
    public void setICEsoundPcmDumpCommand(float commandValue) {
        for (IceEffectBase effectBase: effects) {
            effectBase.setICEsoundPcmDumpCommand(commandValue);
        }
    }

    // Private methods for getter methods
    private IceEffectBase getIceEffectAlgo() {
        // The first match in list order wins; the result is null when the set holds no
        // IceEffectAlgo.
        for (IceEffectBase effect : effects) {
            if (effect instanceof IceEffectAlgo) {
                return effect;
            }
        }
        return null;
    }

    /**
     * Command number passed to getParameterNewApi to read a band gain. The band number goes in the
     * second argument, where the level getters below pass 0.
     */
    private static int EFFECT_CMD_SET_BAND_GAIN= 17;
    public float getFreqBandandGain(int bandNumber) {
        IceEffectBase iceEffectAlgo= getIceEffectAlgo();
        if (iceEffectAlgo != null) {
            return iceEffectAlgo.getParameterNewApi(EFFECT_CMD_SET_BAND_GAIN, bandNumber);
        } else {
            // -100000.0f means that no algorithm effect is present, so callers need to check for
            // it before treating the result as a gain.
            return -100000.0f;
        }
    }

    private static int EFFECT_CMD_SET_DIAG_LEVEL= 18;
    public float getDialogEnhancerLevel() {
        IceEffectBase iceEffectAlgo= getIceEffectAlgo();
        if (iceEffectAlgo != null) {
            return iceEffectAlgo.getParameterNewApi(EFFECT_CMD_SET_DIAG_LEVEL, 0);
        } else {
            return -100000.0f;
        }
    }

    private static int EFFECT_CMD_SET_SMARTBASS_LEVEL= 19;
    public float getSmartBassLevel() {
        IceEffectBase iceEffectAlgo= getIceEffectAlgo();
        if (iceEffectAlgo != null) {
            return iceEffectAlgo.getParameterNewApi(EFFECT_CMD_SET_SMARTBASS_LEVEL, 0);
        } else {
            return -100000.0f;
        }
    }

    private static int EFFECT_CMD_SET_SMARTTREBLE_LEVEL= 20;
    public float getSmartTrebleLevel() {
        IceEffectBase iceEffectAlgo= getIceEffectAlgo();
        if (iceEffectAlgo != null) {
            return iceEffectAlgo.getParameterNewApi(EFFECT_CMD_SET_SMARTTREBLE_LEVEL, 0);
        } else {
            return -100000.0f;
        }
    }

    private static int EFFECT_CMD_SET_LOUDNESS_LEVEL= 21;
    public float getLoudnessLevel() {
        IceEffectBase iceEffectAlgo= getIceEffectAlgo();
        if (iceEffectAlgo != null) {
            return iceEffectAlgo.getParameterNewApi(EFFECT_CMD_SET_LOUDNESS_LEVEL, 0);
        } else {
            return -100000.0f;
        }
    }

    public void softOff() {
        for (IceEffectBase effectBase: effects) {
            effectBase.softOff();
        }
    }

    /** Parameter change support for the active effects */

    public void parameterBegin() {
        for (IceEffectBase effectBase: effects) {
            // Only active effects take part in the begin/set/end sequence, and all three methods
            // apply the same filter.
            if (effectBase.isActive()) {
                effectBase.parameterBegin();
            }
        }
    }

    // Set the value of the parameter on all active effects. Returns true if at least one 
    // effect instance accepts this, false otherwise.
    public boolean parameterSet(int parameterId, float parameterValue) {
        boolean bOK= false;
        // There is no early exit: every active effect gets the value, even after one has accepted
        // it. With no active effects the result is false.
        for (IceEffectBase effectBase: effects) {
            if (effectBase.isActive()) {
                boolean setParameterResult= effectBase.parameterSet(parameterId, parameterValue);
                if (setParameterResult) {
                    bOK= true;
                }
            }
        }
        return bOK;
    }

    // End the parameter setting on all active effects. Returns true if at least one instance
    // succeeds, false otherwise
    public boolean parameterEnd() {
        // Same rule as parameterSet: true if any active effect succeeds, false when no effect is
        // active.
        boolean bOK= false;
        for (IceEffectBase effectBase: effects) {
            if (effectBase.isActive()) {
                boolean parameterEndResult= effectBase.parameterEnd();
                if (parameterEndResult) {
                    bOK= true;
                }
            }

        }
        return bOK;
    }

    public long getParameterIDLibraryVersion() {
        // Returns the first non-negative value in list order, so results of -1, 5 and 7 give 5.
        // Negative results count as not available and are skipped.
        for (IceEffectBase effectBase: effects) {
            long version= effectBase.getParameterICEsoundLibraryVersion();
            if (version >= 0) {
                return version;
            }
        }
        // if none, return -1
        return -1;
    }

    public long getParameterIdChecksum() {
        // Same first-non-negative rule as the version lookup. The result is -1 when the set is
        // empty or every effect reports a negative checksum.
        for (IceEffectBase effectBase: effects) {
            long checksum= effectBase.getParameterChecksum();
            if (checksum >= 0) {
                return checksum;
            }
        }
        // if none, return -1
        return -1;
    }
}
