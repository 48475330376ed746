/*
 * Stand-in for the device's native effect library, which Robolectric lacks: a Robolectric shadow of
 * android.media.audiofx.AudioEffect that keeps the values the service sends and answers its
 * parameter queries from them. Registered in robolectric.properties.
 */
package dk.obbenia.icesound.stubs;

import android.media.audiofx.AudioEffect;
import android.os.Parcel;

import dk.obbenia.icesound.effects.IceEffectBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

/**
 * Keeps, in a map keyed by parameter id, the float values that the set-parameter commands carry,
 * and answers command 256 from that map as little-endian triples of id, status and value, with
 * status -1 and value 0 for an id it never received; every set still goes on to Robolectric's
 * ShadowAudioEffect, and any other get is left to it.
 */
@Implements(AudioEffect.class)
public class ShadowEffectLibrary extends ShadowAudioEffect {

    private static final int CMD_SET_PARAMETERS = 1;
    private static final int CMD_RESET_PARAMETERS = 2;
    private static final int CMD_RESET_AND_SET_PARAMETERS = 3;
    private static final int CMD_SET_BAND_GAIN = 17;
    private static final int CMD_SET_DIAG_LEVEL = 18;
    private static final int CMD_SET_SMARTBASS_LEVEL = 19;
    private static final int CMD_SET_SMARTTREBLE_LEVEL = 20;
    private static final int CMD_SET_LOUDNESS_LEVEL = 21;
    private static final int CMD_GET_PARAM = 256;
    private static final int STATUS_NO_VALUE = -1;
    private static final int[] BAND_IDS = {
        IceEffectBase.PARAM_USER_BAND1_ID, IceEffectBase.PARAM_USER_BAND2_ID, IceEffectBase.PARAM_USER_BAND3_ID,
        IceEffectBase.PARAM_USER_BAND4_ID, IceEffectBase.PARAM_USER_BAND5_ID };

    private final Map<Integer, Float> values = new HashMap<>();

    // The framework's setup for this SDK: registers the effect and its session as older SDKs did.
    @Implementation(minSdk = 31)
    protected int native_setup(Object effect, String type, String uuid, int priority, int audioSession,
            int deviceType, String deviceAddress, int[] id, Object[] desc, Parcel attributionSource, boolean probe) {
        // This setup drops deviceType, deviceAddress, attributionSource and probe, and passes null
        // as the last argument, so each effect is tied only to its audio session, whereas the
        // platform's setup also passes the device type and address on to native code.
        return super.native_setup(effect, type, uuid, priority, audioSession, id, desc, null);
    }

    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        ByteBuffer in = ByteBuffer.wrap(value, 0, vsize).order(ByteOrder.LITTLE_ENDIAN);
        switch (command(param)) {
            case CMD_RESET_AND_SET_PARAMETERS:
                values.clear();
                // fall through: then set
            case CMD_SET_PARAMETERS:
                while (in.remaining() >= 8) {
                    values.put(in.getInt(), in.getFloat());
                }
                break;
            case CMD_RESET_PARAMETERS:
                values.clear();
                break;
            case CMD_SET_BAND_GAIN:
                int band = in.getInt();
                if (band >= 1 && band <= BAND_IDS.length) {
                    values.put(BAND_IDS[band - 1], in.getFloat());
                }
                break;
            case CMD_SET_DIAG_LEVEL:
                putLevelAndEnable(in, IceEffectBase.PARAM_USER_DIAG_ENH_ID, IceEffectBase.PARAM_USER_DIAG_ENH_ENABLE_ID);
                break;
            case CMD_SET_SMARTBASS_LEVEL:
                putLevelAndEnable(in, IceEffectBase.PARAM_USER_SMTBASS_ID, IceEffectBase.PARAM_USER_SMTBASS_ENABLE_ID);
                break;
            case CMD_SET_SMARTTREBLE_LEVEL:
                putLevelAndEnable(in, IceEffectBase.PARAM_USER_SMTTREBLE_ID, IceEffectBase.PARAM_USER_SMTTREBLE_ENABLE_ID);
                break;
            case CMD_SET_LOUDNESS_LEVEL:
                values.put(IceEffectBase.PARAM_USER_SMTLDS_ID, in.getFloat());
                break;
            default:
                break;
        }
        return super.native_setParameter(psize, param, vsize, value);
    }

    // Command 256 answers an id, a status and a value for each id that follows the command.
    @Implementation
    @Override
    protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
        if (command(param) != CMD_GET_PARAM) {
            return super.native_getParameter(psize, param, vsize, value);
        }
        ByteBuffer ids = ByteBuffer.wrap(param, 4, psize - 4).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.wrap(value, 0, vsize).order(ByteOrder.LITTLE_ENDIAN);
        while (ids.remaining() >= 4 && out.remaining() >= 12) {
            int id = ids.getInt();
            Float held = values.get(id);
            out.putInt(id);
            out.putInt(held != null ? 0 : STATUS_NO_VALUE);
            out.putFloat(held != null ? held : 0f);
        }
        return out.position();
    }

    private void putLevelAndEnable(ByteBuffer in, int levelId, int enableId) {
        values.put(levelId, in.getFloat());
        values.put(enableId, in.getFloat());
    }

    private static int command(byte[] param) {
        return ByteBuffer.wrap(param).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}
