/*
 * Wraps one Android AudioEffect for an audio session, built by reflection from the UUID each
 * subclass passes in. Commands reach the effect as little-endian byte blocks through setParameter,
 * and values come back through getParameter as 12-byte id, status and value triples. The usual
 * order is enable, then createEffect, then activate or deactivate. Values can be gathered with
 * parameterBegin and parameterSet, then sent as one block by parameterEnd. Every block sent while
 * an effect exists is recorded, and recreateEffectAndApplySettings replays those records after
 * rebuilding the effect.
 */
package dk.obbenia.icesound.effects;

import android.media.audiofx.AudioEffect;

import dk.obbenia.icesound.config.Config;
import dk.obbenia.icesound.mapping.IceParamMapping;
import dk.obbenia.icesound.mapping.IceParamMappings;
import dk.obbenia.icesound.parameters.Parameter;
import dk.obbenia.icesound.parameters.ParameterEffect;
import dk.obbenia.icesound.util.BinarySettings;
import dk.obbenia.icesound.util.Debug;
import dk.obbenia.icesound.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public abstract class IceEffectBase {
    /**
     * Passed as the second UUID argument to the reflective AudioEffect constructor in
     * constructEffect, after this effect's own uuid.
     */
    private static final UUID EFFECT_TYPE_NULL = UUID.fromString("ec7178ec-e5e1-4432-a3f4-4657e6795210");
    /**
     * Static, so one switch covers every instance; it gates hexdumps and verbose log lines.
     */
    private static boolean verboseLog = false;

    protected Logger logger;
    protected Config config;
    private BinarySettings binarySettings;
    private IceParamMappings iceParamMappings;
    protected UUID uuid;
    protected IceEffect.Id id;
    /**
     * Set only by enable and disable; while false, createEffect builds nothing and parameter
     * sending reports false.
     */
    protected boolean enabled;
    /**
     * Applied on/off state; constructEffect passes it to every newly built effect.
     */
    protected boolean active;
    protected boolean constructed;
    /**
     * Null until an effect is constructed and again after releaseEffect; most send and get paths
     * return -1 while it is null.
     */
    private AudioEffect audioEffect;
    protected int sessionId;
    protected Mode mode;
    protected int contentType;
    protected int priority;
    /**
     * Starts true; _setParameter and getParameter use it to mask their results.
     */
    private boolean ignoreSetParameterError = true;

    /**
     * Sent by resetAndSetParameters in place of an empty settings block.
     */
    private ByteBuffer paramPassive;

    /**
     * These feature flags start off and are switched on only by subclasses through the protected
     * enablers below.
     */
    private boolean bEnableSetMasterVolume = false;
    private	boolean bEnableResetEffect = false;
    private	boolean bOneToOneMapping = false;
    private	boolean bSupportsGet = false;

    /**
     * Blocks sent since the last setParameterTransactionBegin, in send order, kept for replay
     * after the effect is recreated.
     */
    private Vector<SetParameterTransaction> setParameterTransactions = new Vector<SetParameterTransaction>();

    // General effect commands
    private static int EFFECT_CMD_SET_PARAMETERS        = 1;
    private static int EFFECT_CMD_RESET_PARAMETERS      = 2;
    private static int EFFECT_CMD_RESET_AND_SET_PARAMETERS      = 3;
    private static int EFFECT_CMD_SET_MASTER_VOLUME     = 16;
    private static int EFFECT_CMD_SOFT_OFF              = 32;
    /**
     * Leads every get-request buffer and is followed by one or more parameter ids.
     */
    private static int EFFECT_CMD_GET_PARAM             = 256;

    // Sound feature commands
    private static final int EFFECT_CMD_SET_BAND_GAIN  = 17;
    private static final int EFFECT_CMD_SET_DIAG_LEVEL = 18;
    private static final int EFFECT_CMD_SET_SMARTBASS_LEVEL = 19;
    private static final int EFFECT_CMD_SET_SMARTTREBLE_LEVEL = 20;
    private static final int EFFECT_CMD_SET_LOUDNESS_LEVEL = 21;
    private static final int EFFECT_CMD_SET_ICESOUND_PCMDUMP = 22;

    // The parameter IDs are used as parameters in the EFFECT_CMD_GET_PARAM effect command
    protected static int PARAM_ID_CHECKSUM = 2000000000;

    // The PARAM ID is used for setting the log level in the library
    protected static int PARAM_ID_ICESOUND_LOGLEVEL = 2000000001;

    // The PARAM ID is used for querying the library version with getParameter
    protected static int PARAM_ID_ICESOUND_LIBRARY_VERSION = 2000000002;

    // Equalizer
    public static int PARAM_USER_BAND1_ID      = 0x100BF;
    public static int PARAM_USER_BAND2_ID      = 0x100E3;
    public static int PARAM_USER_BAND3_ID      = 0x10107;
    public static int PARAM_USER_BAND4_ID      = 0x1014F;
    public static int PARAM_USER_BAND5_ID      = 0x10173;
    public static int PARAM_USER_EQ_ENABLE_ID  = 0x9EF9;

    // Dialog enhancer
    public static int PARAM_USER_DIAG_ENH_ID  = 0x6728;
    public static int PARAM_USER_DIAG_ENH_ENABLE_ID = 0x6C61;

    // Smart bass
    public static int PARAM_USER_SMTBASS_ID = 0x6C16;
    public static int PARAM_USER_SMTBASS_ENABLE_ID = 0x4A3F;

    // Smart treble
    public static int PARAM_USER_SMTTREBLE_ID = 0x7C47;
    public static int PARAM_USER_SMTTREBLE_ENABLE_ID = 0x5792;

    // Loudness
    public static int PARAM_USER_SMTLDS_ID = 0x8FC7;

    /**
     * Stored by createEffect so the effect can be rebuilt with the same arguments.
     */
    public enum Mode { SPEAKER, EARPHONE }

    /**
     * One recorded command and payload; it keeps the passed array itself, so later writes to that
     * array change what is replayed.
     */
    private class SetParameterTransaction {
        private int cmd;
        private byte[] values;

        SetParameterTransaction(int cmd, byte[] values) {
            this.cmd = cmd;
            this.values = values;
        }

        public int getCmd() {
            return cmd;
        }

        public byte[] getValues() {
            return values;
        }
    }

    /**
     * A new effect starts disabled, inactive and unconstructed; no AudioEffect exists until
     * createEffect.
     */
    protected IceEffectBase(Logger logger, Config config, UUID uuid, IceEffect.Id id) {
        this.logger = logger;
        this.config = config;
        this.uuid = uuid;
        this.id = id;
        this.enabled = false;
        this.active = false;
        this.constructed = false;
        binarySettings = new BinarySettings(logger);
        iceParamMappings = new IceParamMappings(logger);
        initParamPassive();
    }

    public boolean isConstructed() {
        return constructed;
    }

    public void enable() {
        enabled = true;
    }
    public boolean isEnabled() { return enabled; }
    public boolean isActive() {
        return enabled && active && audioEffect != null;
    }
    public void disable() {
        enabled = false;
    }

    /**
     * Acts only when enabled, built and actually changing state; otherwise the active flag is left
     * untouched, so a call made before createEffect is not remembered.
     */
    private void activate(boolean active) {
        if (enabled && audioEffect != null && this.active != active) {
            this.active = active;
            audioEffect.setEnabled(active);
        }
    }

    public void activate() {
        activate(true);
    }

    public void deactivate() {
        activate(false);
    }

    protected void enableSetMasterVolume() {	    bEnableSetMasterVolume = true;	}
    protected void enableResetEffect() {		bEnableResetEffect = true;		}
    protected void enableOneToOneMapping() {	bOneToOneMapping = true;		}
    public boolean supportsGet() {				return bSupportsGet; 			}
    protected void setSupportsGet() {			bSupportsGet = true;			}

    /**
     * Eight bytes: an int followed by the float 1.0, little-endian.
     */
    private void initParamPassive() {
        paramPassive = ByteBuffer.allocate(8);
        paramPassive.order(ByteOrder.LITTLE_ENDIAN);
        paramPassive.putInt(14446);
        paramPassive.putFloat(1.0f);
    }

    /**
     * Always releases any current effect first, so a disabled effect ends up with none and still
     * reports success; the arguments are saved for later rebuilds.
     */
    public boolean createEffect(int sessionId, Mode mode, int contentType, int priority) {
        releaseEffect();
        if (!enabled) {
            return true;
        }
        this.sessionId = sessionId;
        this.mode = mode;
        this.contentType = contentType;
        this.priority = priority;
        return constructEffect(sessionId, priority);
    }

    /**
     * Replay runs only when the rebuild succeeds; a disabled effect returns true without doing
     * anything.
     */
    public boolean recreateEffectAndApplySettings() {
        if (enabled) {
            boolean retval = createEffect(sessionId, mode, contentType, priority);
            if (retval) {
                reapplyLastTransaction();
            }
            return retval;
        } else {
            return true;
        }
    }

    public boolean is(IceEffect.Id id) {
        return id == this.id;
    }

    public IceEffect.Id getId() {
        return id;
    }

    /**
     * Base answer is false, so getParameterChecksum returns -1 unless a subclass overrides this.
     */
    public boolean hasParameterChecksum() {
        return false;
    }

    /**
     * Sends the 8-byte request [256, PARAM_ID_CHECKSUM] and reads the 12-byte reply as id, status
     * and checksum; -1 means no checksum and can never equal a widened unsigned value.
     */
    public long getParameterChecksum() {
        if (hasParameterChecksum()) {
            ByteBuffer cmdBuffer = ByteBuffer.allocate(8);
            ByteBuffer valueBuffer = ByteBuffer.allocate(12);
            cmdBuffer.order(ByteOrder.LITTLE_ENDIAN);
            valueBuffer.order(ByteOrder.LITTLE_ENDIAN);
            cmdBuffer.putInt(EFFECT_CMD_GET_PARAM);
            cmdBuffer.putInt(PARAM_ID_CHECKSUM);
            int retval = getParameter(cmdBuffer.array(), valueBuffer.array());
            if (retval == 0) {
                // Reads start at position 0, because getParameter fills the backing array without
                // moving the buffer.
                int id = valueBuffer.getInt();
                int status = valueBuffer.getInt();
                int checksum = valueBuffer.getInt();
                if (PARAM_ID_CHECKSUM == id && status == 0) {
                    long lchecksum = checksum;

                    // Treat the checksum as an unsigned 32-bit value
                    if (lchecksum < 0) {
                        // Example: a raw value of -2 becomes 4294967294.
                        lchecksum = lchecksum + 4294967296L;
                    }

                    return lchecksum;
                }
            }
        }
        return -1;
    }

//=================================================================================================
//  Return the version of the ICEsound library
//=================================================================================================
    public long getParameterICEsoundLibraryVersion()
    {
        // Uses the same request and reply layout as the checksum query; the version is returned as
        // a signed int widened to long, and -1 is returned on failure.
        ByteBuffer cmdBuffer = ByteBuffer.allocate(8);
        ByteBuffer valueBuffer = ByteBuffer.allocate(12);
        cmdBuffer.order(ByteOrder.LITTLE_ENDIAN);
        valueBuffer.order(ByteOrder.LITTLE_ENDIAN);
        cmdBuffer.putInt(EFFECT_CMD_GET_PARAM);
        cmdBuffer.putInt(PARAM_ID_ICESOUND_LIBRARY_VERSION);
        int retval = getParameter(cmdBuffer.array(), valueBuffer.array());
        if (retval == 0) {
            int id = valueBuffer.getInt();
            int status = valueBuffer.getInt();
            int version = valueBuffer.getInt();
            if (PARAM_ID_ICESOUND_LIBRARY_VERSION == id && status == 0) {
                return version;
            }
        }
        return -1;
    }

//=================================================================================================
//  Get the values of the sound feature commands using the getParameter function
//=================================================================================================
    public float getParameterNewApi(int pCmdNewApi, int NewApiQuerryItem)
    {
        // Example: command 17 with item 3 builds the request [256, PARAM_USER_BAND3_ID]; band
        // items outside 1 to 5 and unknown commands return -100000 without querying.
        ByteBuffer cmdBuffer = ByteBuffer.allocate(8);
        ByteBuffer valueBuffer = ByteBuffer.allocate(12); // This 12 involves the ID (4), the result status (4), and the result value (4)
        cmdBuffer.order(ByteOrder.LITTLE_ENDIAN);
        valueBuffer.order(ByteOrder.LITTLE_ENDIAN);
        cmdBuffer.putInt(EFFECT_CMD_GET_PARAM);
        switch (pCmdNewApi)
        {
            case EFFECT_CMD_SET_BAND_GAIN:
                switch (NewApiQuerryItem)
                {
                    case 1:
                        cmdBuffer.putInt(PARAM_USER_BAND1_ID); break;
                    case 2:
                        cmdBuffer.putInt(PARAM_USER_BAND2_ID); break;
                    case 3:
                        cmdBuffer.putInt(PARAM_USER_BAND3_ID); break;
                    case 4:
                        cmdBuffer.putInt(PARAM_USER_BAND4_ID); break;
                    case 5:
                        cmdBuffer.putInt(PARAM_USER_BAND5_ID); break;
                    default: return -100000;
                }
                break;
            case EFFECT_CMD_SET_DIAG_LEVEL:
                cmdBuffer.putInt(PARAM_USER_DIAG_ENH_ENABLE_ID); break;
            case EFFECT_CMD_SET_SMARTBASS_LEVEL:
                cmdBuffer.putInt(PARAM_USER_SMTBASS_ID); break;
            case EFFECT_CMD_SET_SMARTTREBLE_LEVEL:
                cmdBuffer.putInt(PARAM_USER_SMTTREBLE_ID); break;
            case EFFECT_CMD_SET_LOUDNESS_LEVEL:
                cmdBuffer.putInt(PARAM_USER_SMTLDS_ID); break;
            default:
                return -100000;
        }
        int retval = getParameter(cmdBuffer.array(), valueBuffer.array());
        // The value counts only when the echoed id is the one asked for and the status is 0.
        if (retval == 0 && valueBuffer.getInt() == cmdBuffer.getInt(4) && valueBuffer.getInt() == 0) {
            return valueBuffer.getFloat();
        }
        else
            logger.e("Unexpected mismatch happened in the arguments");
        return -100000;
    }

    /**
     * Does nothing when no effect exists, so createEffect can call it unconditionally; the effect
     * is disabled before it is released.
     */
    public void releaseEffect() {
        if (audioEffect != null) {
            audioEffect.setEnabled(false);
            audioEffect.release();
            audioEffect = null;
        }
    }

    /**
     * Any exception from the reflective lookup or the construction is logged only at verbose level
     * and leaves audioEffect null, so the method returns false.
     */
    private boolean constructEffect(int sessionId, int priority) {
        audioEffect = null;
        if (!enabled) {
            return true;
        }
        try {
            Constructor<AudioEffect> constructor =  AudioEffect.class.getConstructor(UUID.class, UUID.class, int.class, int.class);
            audioEffect = constructor.newInstance(uuid, EFFECT_TYPE_NULL, priority, sessionId);
        } catch (Exception ex) {
            logger.v(verboseLog, "Problem constructing effect for sessionId " + sessionId, ex);
        }
        if (audioEffect != null) {
            constructed = true;
            // A recreated effect keeps the state that activate() and deactivate() gave it.
            audioEffect.setEnabled(active);
        } else {
            constructed = false;
        }
        return constructed;
    }

    /**
     * With one-to-one mapping, every id maps to itself under the name "none", so every id is
     * accepted; otherwise the registered mappings decide, and a null result means the id is
     * unknown.
     */
    private IceParamMapping lookup(int parameterId) {
        if (bOneToOneMapping)
            return new IceParamMapping(id, parameterId, parameterId, "none");
		else
			return iceParamMappings.lookup(parameterId);
    }

    /**
     * Starts a begin, parameterSet, parameterEnd sequence by emptying the shared settings.
     */
    public void parameterBegin() {
        binarySettings.clear();
    }

    /**
     * Stores the caller's id, not the mapped effect id; the mapping only decides whether the value
     * is accepted. Returns false when disabled or when the id is unknown.
     */
    public boolean parameterSet(BinarySettings binarySettings, int id, float value) {
        if (enabled) {
            IceParamMapping iceParamMapping = lookup(id);
            if (iceParamMapping != null) {
                binarySettings.set(id, value);
                return true;
            }
        }
        return false;
    }

    public boolean parameterSet(int id, float value) {
        return parameterSet(binarySettings, id, value);
    }

    /**
     * Does not clear the collected settings; the next parameterBegin does that.
     */
    public boolean parameterEnd() {
        return setParameters(binarySettings);
    }

    /**
     * Call this before sending a complete new set, so that a rebuild replays only that set.
     */
    public void setParameterTransactionBegin() {
        setParameterTransactions.clear();
    }

    private void transactionAdd(int cmd, byte[] values) {
        setParameterTransactions.add(new SetParameterTransaction(cmd, values));
    }

    /**
     * Uses _setParameter directly so the replayed blocks are not recorded a second time; their
     * results are ignored.
     */
    private void reapplyLastTransaction() {
        Iterator<SetParameterTransaction> iterator = setParameterTransactions.iterator();
        while (iterator.hasNext()) {
            SetParameterTransaction setParameterTransaction = iterator.next();
            _setParameter(setParameterTransaction.getCmd(), setParameterTransaction.getValues());
        }
    }

    /**
     * Invokes the setParameter(int, byte[]) method of AudioEffect by reflection; if the call
     * throws, the result stays at -1 before the masking below.
     */
    private int _setParameter(int cmd, byte[] values) {
        int returnValue = -1;
        try {
            Method setParameter = AudioEffect.class.getMethod("setParameter", int.class, byte[].class);
            returnValue = (Integer) setParameter.invoke(audioEffect, cmd, values);
            if (returnValue != 0) {
                logger.d(verboseLog, "Invalid argument error in setParameter");
            }
        } catch (Exception ex) {
            logger.e("Exception in setParameter call", ex);
        }
        // While ignoreSetParameterError is set, every result except ERROR_DEAD_OBJECT is turned
        // into 0, so callers see success or ERROR_DEAD_OBJECT only.
        if (ignoreSetParameterError){
			// Only ERROR_DEAD_OBJECT is still reported
			if(AudioEffect.ERROR_DEAD_OBJECT != returnValue){
   				returnValue = 0;
			}
		}
        return returnValue;
    }

    /**
     * The block is recorded before it is sent, so a block the effect rejects is still replayed
     * later; with no effect, nothing is recorded and the result is -1.
     */
    private int setParameter(int cmd, byte[] values) {
        int returnValue = -1;
        if (audioEffect == null) return returnValue;
        transactionAdd(cmd, values);
        return _setParameter(cmd, values);
    }

    private int setParameter(int cmd) {
        // Commands without a payload are sent with an empty array.
        return setParameter(cmd, new byte[0]);
    }

    /**
     * The result is -1 when no effect exists, otherwise the masked setParameter result.
     */
    public int setParameterBlock(byte[] value) {
        if (audioEffect != null) {
            return setParameter(EFFECT_CMD_SET_PARAMETERS, value);
        }
        return -1;
    }

    public int resetAndSetParameterBlock(byte[] value) {
        if (audioEffect != null) {
            return setParameter(EFFECT_CMD_RESET_AND_SET_PARAMETERS, value);
        }
        return -1;
    }

    /**
     * Success means a result of 0; empty settings return false without sending anything.
     */
    public boolean setParameters(BinarySettings binarySettings) {
        if (enabled && !binarySettings.isEmpty()) {
            return setParameterBlock(binarySettings.array()) == 0;
        } else {
            return false;
        }
    }

    /**
     * Empty settings still send a block, namely paramPassive with the reset-and-set command.
     */
    public boolean resetAndSetParameters(BinarySettings binarySettings) {
        if (enabled) {
            if (binarySettings.isEmpty()) {
                return resetAndSetParameterBlock(paramPassive.array()) == 0;
            } else {
                return resetAndSetParameterBlock(binarySettings.array()) == 0;
            }
        } else {
            return false;
        }
    }

    /**
     * When not enabled by a subclass, this returns 0 without sending anything; otherwise the
     * payload is a 4-byte little-endian float.
     */
    public int setMasterVolume(float volume) {
        if (bEnableSetMasterVolume) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putFloat(volume);
            return setParameter(EFFECT_CMD_SET_MASTER_VOLUME, byteBuffer.array());
        } else {
            return 0;
        }
    }

    /**
     * The 16-byte payload holds an int band followed by float gain, enable and q; for example,
     * band 2 starts with bytes 02 00 00 00. The method returns 0 whatever setParameter returned.
     */
    public int setFreqBandandGain(int band, float gain, float enable, float q)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(16);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(band);
        byteBuffer.putFloat(gain);
        byteBuffer.putFloat(enable);
        byteBuffer.putFloat(q);
        setParameter(EFFECT_CMD_SET_BAND_GAIN, byteBuffer.array());
        return 0;
    }

    /**
     * The 8-byte payload holds the level and then the enable value, both floats; the setters from
     * here to setLoudnessLevel return 0 whatever the send returned.
     */
    public int setDialogEnhancerLevel(float level, float enable)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putFloat(level);
        byteBuffer.putFloat(enable);
        setParameter(EFFECT_CMD_SET_DIAG_LEVEL, byteBuffer.array());
        return 0;
    }

    public int setSmartBassLevel(float level, float enable)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putFloat(level);
        byteBuffer.putFloat(enable);
        setParameter(EFFECT_CMD_SET_SMARTBASS_LEVEL, byteBuffer.array());
        return 0;
    }

    public int setSmartTrebleLevel(float level, float enable)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putFloat(level);
        byteBuffer.putFloat(enable);
        setParameter(EFFECT_CMD_SET_SMARTTREBLE_LEVEL, byteBuffer.array());
        return 0;
    }

    /**
     * The 4-byte payload holds only the level.
     */
    public int setLoudnessLevel(float level)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putFloat(level);
        setParameter(EFFECT_CMD_SET_LOUDNESS_LEVEL, byteBuffer.array());
        return 0;
    }

    /**
     * The payload is a single 4-byte float.
     */
    public int setICEsoundPcmDumpCommand(float enable)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putFloat(enable);
        setParameter(EFFECT_CMD_SET_ICESOUND_PCMDUMP, byteBuffer.array());
        return 0;
    }

    /**
     * Sends an int 0 and, unlike the feature setters, returns the setParameter result.
     */
    public int softOff() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(0);
        return setParameter(EFFECT_CMD_SOFT_OFF, byteBuffer.array());
    }

    /**
     * The effect fills the values array in place; with verbose logging on, its contents are dumped
     * before the call.
     */
    private int getParameter(byte[] cmd, byte[] values) {
        int returnValue = -1;
        if (audioEffect == null) return returnValue;
        if (verboseLog) {
            Debug debug = new Debug(logger);
            debug.hexdump(values);
        }
        try {
            Method getParameter = AudioEffect.class.getMethod("getParameter", byte[].class, byte[].class);
            returnValue = (Integer) getParameter.invoke(audioEffect, cmd, values);
            if (returnValue != 0) {
                logger.d(verboseLog, "Invalid argument error in getParameter");
            }
        } catch (Exception ex) {
            logger.e("Exception in getParameter call", ex);
        }
        // While ignoreSetParameterError is set, every call that reaches the effect reports 0, even
        // after an exception. Callers therefore check the returned id and status fields, not only
        // this value.
        if (ignoreSetParameterError) returnValue = 0;
        return returnValue;
    }

    /**
     * Example: two parameters give a 12-byte request (the command and two ids) and a 24-byte reply
     * (two triples). Replies must come back in list order. With no effect the reply stays zeroed,
     * so every parameter whose id is not 0 gets status -1.
     */
    public int getParameter(List<Parameter> parameters) {
        ByteBuffer cmdBuffer = ByteBuffer.allocate(parameters.size() * 4 + 4);
        ByteBuffer valueBuffer = ByteBuffer.allocate(parameters.size() * 12);
        cmdBuffer.order(ByteOrder.LITTLE_ENDIAN);
        valueBuffer.order(ByteOrder.LITTLE_ENDIAN);
        cmdBuffer.putInt(EFFECT_CMD_GET_PARAM);
        Iterator<Parameter> iterator = parameters.iterator();
        while (iterator.hasNext()) {
            Parameter parameter = iterator.next();
            cmdBuffer.putInt(parameter.getId());
        }
        if (verboseLog) {
            Debug debug = new Debug(logger);
            logger.d("Before getParameter");
            debug.hexdump(valueBuffer.array());
        }
        logger.d("cmdBuffer.array().length=" + cmdBuffer.array().length + ", valueBuffer.array().length=" + valueBuffer.array().length);
        int retval = getParameter(cmdBuffer.array(), valueBuffer.array());
        if (verboseLog) {
            Debug debug = new Debug(logger);
            logger.d("After getParameter");
            debug.hexdump(valueBuffer.array());
        }
        // Puts the reads at the first triple of the reply.
        valueBuffer.rewind();
        iterator = parameters.iterator();
        while (iterator.hasNext()) {
            Parameter parameter = iterator.next();
            int bufferId = valueBuffer.getInt();
            int listId = parameter.getId();
            int status = valueBuffer.getInt();
            if (bufferId != listId) {
                // A mismatched reply keeps the status -1.
                status = -1;
                logger.e("Unexpected mismatch between ids bufferId=" + bufferId + ", listId=" + listId);
            }
            parameter.setStatus(status);
            // The value is read even after a mismatch, keeping the 12-byte stride aligned for the
            // next parameter.
            parameter.setValue(valueBuffer.getFloat());
            if (verboseLog) {
                logger.d(parameter.debugString());
            }
        }
        return retval;
    }

    /**
     * Sends the reset command with an empty payload only when a subclass enabled it; otherwise it
     * returns 0.
     */
    public int resetEffect() {
        if (bEnableResetEffect) {
            return setParameter(EFFECT_CMD_RESET_PARAMETERS);
        } else {
            return 0;
        }
    }

    /**
     * Sends the block from the ParameterEffect with the set command; false when no effect exists
     * or the result is not 0.
     */
    public boolean applySetting(ParameterEffect parameterSet) {
        if (audioEffect != null) {
            return setParameterBlock(parameterSet.getParameters()) == 0;
        } else {
            return false;
        }
    }

    /**
     * Each subclass turns one definition, already split into fields, into parameter mappings.
     */
    public abstract void parseParamDef(String[] params);

    /**
     * Registered mappings are what lookup consults when one-to-one mapping is off.
     */
    protected void add(IceParamMapping iceParamMapping) { iceParamMappings.add(iceParamMapping); }
    /**
     * Tags the mapping with this effect's own id.
     */
    protected void addParamMapping(int parameterId, int effectParameterId, String name) {
        this.add(new IceParamMapping(id, parameterId, effectParameterId, name));
    }

}
