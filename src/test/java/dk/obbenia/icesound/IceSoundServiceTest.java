/*
 * Drives a booted service through broadcasts, config.def lines, the protocol and a faked audio
 * server, then checks what reached each session's effect. Robolectric's `ShadowAudioEffect` stands
 * in for the effect library, and the helpers read it back. `lastSent` shows the last buffer a
 * command wrote, and `value` asks the effect for a parameter. Each test writes its config before
 * calling `IceSoundHost.boot()`, because the file is read only when the service is created.
 * Time-based behaviour (the A2DP delay, stream polling, audio-server restart) is driven by
 * advancing the main looper's clock with `idleFor`.
 */
package dk.obbenia.icesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.audiofx.AudioEffect;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.ServiceManager;

import dk.obbenia.icesound.effects.EffectSet;
import dk.obbenia.icesound.mapping.IceParamMappingsReader;
import dk.obbenia.icesound.proto.Proto;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IceSoundServiceTest {

    /**
     * These are the command ids the service writes master volume, the PCM dump value and soft-off
     * under. `lastSent` looks them up as keys in the shadow's parameter map.
     */
    private static final int MASTER_VOLUME = 16;
    private static final int PCM_DUMP = 22;
    private static final int SOFT_OFF = 32;

    /** Writes files/config.def, read when the service is created. */
    static void configure(String... lines) throws IOException {
        // The lines are joined with newlines plus a trailing one, so the last line ends like every
        // other. Each call overwrites any earlier config.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.def");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(String.join("\n", lines) + "\n");
        }
    }

    static Set<Integer> sessions(IceSoundService service) {
        // Set equality ignores order, so the TreeSet only keeps the ids sorted in failure
        // messages.
        Set<Integer> sessions = new TreeSet<>();
        for (EffectSet effectSet : service.getEffectSets()) {
            sessions.add(effectSet.getSessionId());
        }
        return sessions;
    }

    /** The live effect that the effect library's stand-in holds for a session. */
    static AudioEffect effect(int session) {
        // The search keeps the last match in the shadow's list rather than stopping at the first.
        // It returns null when no effect is open on the session, for example after a close.
        AudioEffect found = null;
        for (AudioEffect effect : ShadowAudioEffect.getAudioEffects()) {
            if (((ShadowAudioEffect) shadowOf(effect)).getAudioSession() == session) {
                found = effect;
            }
        }
        return found;
    }

    private static byte[] intBytes(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /** What a command last sent to the session's effect, as Robolectric's shadow keeps it; null if it never did. */
    static ByteBuffer lastSent(int session, int command) {
        // This reads Robolectric's private `parameters` map through reflection. The map is keyed
        // by the parameter bytes, so a command id must be encoded exactly as sent. For example, 16
        // becomes the four little-endian bytes 10 00 00 00.
        Map<ByteBuffer, ByteBuffer> sent = ReflectionHelpers.getField(shadowOf(effect(session)), "parameters");
        ByteBuffer bytes = sent.get(ByteBuffer.wrap(intBytes(command)));
        // The byte order is set so that `getFloat(0)` reads the value the way it was written.
        return bytes == null ? null : bytes.order(ByteOrder.LITTLE_ENDIAN);
    }

    static float lastFloat(int session, int command) {
        return lastSent(session, command).getFloat(0);
    }

    /** The value that the session's effect holds for a parameter id, null if none. */
    static Float value(int session, int id) {
        // The query is 8 bytes: 256 followed by the id. The 12-byte reply is read as an int that
        // is skipped, a status int, and a float. The float is returned only when the status is 0.
        byte[] command = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(256).putInt(id).array();
        ByteBuffer reply = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        effect(session).getParameter(command, reply.array());
        reply.getInt();
        return reply.getInt() == 0 ? reply.getFloat() : null;
    }

    private static Bundle orderedBroadcast(Intent intent) {
        // A one-element array lets the anonymous final receiver hand its extras back.
        // `getResultExtras(true)` creates the bundle if no receiver set one.
        Bundle[] result = new Bundle[1];
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent reply) {
                result[0] = getResultExtras(true);
            }
        }, null, 0, null, null);
        // Idling runs the ordered receivers and then the final one. Without it, `result[0]` would
        // still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    private static void idleFor(long millis) {
        // This advances the looper's clock, so delayed messages due within the window run, such as
        // the A2DP delay and polling ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void perSessionEffectFollowsOpenAndCloseOfAnAudioSession() throws IOException {
        // Turning off both fast-track outputs and session 0 leaves no effect sets, so only the app
        // session opened below can appear.
        configure("fasttrack 0", "session0 0");
        IceSoundService service = IceSoundHost.boot().get();
        assertEquals(Set.of(), sessions(service));

        IceSoundHost.broadcast(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 42));
        assertEquals(Set.of(42), sessions(service));
        // Parameter 100 holds 0.5 from the mode 1, path 0 preset, which shows the new session got
        // the current preset.
        assertEquals(0.5f, value(42, 100), 0f);

        IceSoundHost.broadcast(new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 42));
        assertEquals(Set.of(), sessions(service));
        // Closing releases the effect, so the shadow no longer lists it.
        assertNull(effect(42));
    }

    @Test
    public void session0EffectWhenConfigured() throws IOException {
        // `session0 1` adds session 0, and `fasttrack 0` removes the -1000 and -1001 outputs.
        configure("session0 1", "fasttrack 0");
        IceSoundService service = IceSoundHost.boot().get();
        assertEquals(Set.of(0), sessions(service));
        assertEquals(0.5f, value(0, 100), 0f);
    }

    @Test
    public void applyPresetBroadcastSwitchesRefusesMissingPresetAndTurnsOffInMode0() {
        IceSoundService service = IceSoundHost.boot().get();
        Intent apply = new Intent("dk.obbenia.icesound.APPLY_PRESET");

        // The same intent is reused. Each `putExtra` overwrites mode and path, and `result` 0
        // means the preset was applied.
        assertEquals(0, orderedBroadcast(apply.putExtra("mode", 1).putExtra("path", 1)).getInt("result"));
        assertEquals(1, service.getCurrentPath());
        // The path 1 preset sets parameter 100 to 0.25, where path 0 has 0.5.
        assertEquals(0.25f, value(-1000, 100), 0f);

        // Mode 4 has no preset, so the reply is -2 and the mode stays at 1.
        assertEquals(-2, orderedBroadcast(apply.putExtra("mode", 4).putExtra("path", 0)).getInt("result"));
        assertEquals(1, service.getCurrentMode());

        // Effects are created in mode 0, so each had a soft off before its first preset.
        ByteBuffer softOffAtCreation = lastSent(-1000, SOFT_OFF);
        assertEquals(0, orderedBroadcast(apply.putExtra("mode", 0).putExtra("path", 1)).getInt("result"));
        assertEquals(0, service.getCurrentMode());
        // Switching to mode 0 sends soft-off again. The shadow then stores a new buffer, so the
        // old reference no longer matches.
        assertNotSame(softOffAtCreation, lastSent(-1000, SOFT_OFF));
    }

    @Test
    public void queryPresetBroadcastAnswersModeAndPath() {
        IceSoundService service = IceSoundHost.boot().get();
        service.applyPreset(1, 1);
        Bundle result = orderedBroadcast(new Intent("dk.obbenia.icesound.QUERY_PRESET"));
        assertEquals(1, result.getInt("mode"));
        assertEquals(1, result.getInt("path"));
        // The -99 default shows the `result` key is present, not just zero by default.
        assertEquals(0, result.getInt("result", -99));
    }

    @Test
    public void volumeChangeSendsMusicVolumeToEffects() {
        IceSoundHost.boot();
        AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The expected volume is the stream level over its maximum. For example, 3 of a maximum of
        // 15 would give 0.2.
        float expected = 3f / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        IceSoundHost.broadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        assertEquals(expected, lastFloat(-1000, MASTER_VOLUME), 1e-6f);
        assertEquals(expected, lastFloat(-1001, MASTER_VOLUME), 1e-6f);
    }

    private static List<BluetoothDevice> a2dpProxy() {
        // The fake A2DP proxy answers from this list, which the test keeps and changes. It reports
        // every device it is asked about as connected, so the list alone decides what counts as
        // connected.
        List<BluetoothDevice> connected = new ArrayList<>();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, new BluetoothProfile() {
            public List<BluetoothDevice> getConnectedDevices() { return connected; }
            public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) { return connected; }
            public int getConnectionState(BluetoothDevice device) { return STATE_CONNECTED; }
            public void onServiceConnected(IBinder service) { }
            public void onServiceDisconnected() { }
            public BluetoothAdapter getAdapter() { return BluetoothAdapter.getDefaultAdapter(); }
        });
        return connected;
    }

    private static Intent a2dpState(int state) {
        return new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state);
    }

    @Test
    public void a2dpConnectionCreatesEffectHalfASecondLaterAndLastDisconnectionRemovesIt() throws IOException {
        // `a2dp 1` enables the A2DP output, whose first session is -2000.
        configure("a2dp 1");
        List<BluetoothDevice> connected = a2dpProxy();
        IceSoundService service = IceSoundHost.boot().get();

        connected.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        IceSoundHost.broadcast(a2dpState(BluetoothProfile.STATE_CONNECTED));
        // At 400 ms the effect is not there yet. The next 100 ms makes 500, and it appears.
        idleFor(400);
        assertFalse(sessions(service).contains(-2000));
        idleFor(100);
        assertTrue(sessions(service).contains(-2000));
        assertEquals(0.5f, value(-2000, 100), 0f);

        connected.clear();
        IceSoundHost.broadcast(a2dpState(BluetoothProfile.STATE_DISCONNECTED));
        // Only once the list is empty does the disconnect broadcast remove -2000, leaving the
        // default outputs.
        assertEquals(Set.of(-1001, -1000), sessions(service));
    }

    @Test
    public void a2dpDeviceConnectedBeforeTheProxyArrivesCountsAsConnection() throws IOException {
        configure("a2dp 1");
        // The device is already in the list when the proxy connects at boot. That counts as a
        // connection, with the same 500 ms delay.
        a2dpProxy().add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        IceSoundService service = IceSoundHost.boot().get();
        idleFor(500);
        assertTrue(sessions(service).contains(-2000));
    }

    @Test
    public void usbAudioPlugCreatesConfiguredOutputsAndUnplugRemovesThem() throws IOException {
        // `usbaudiofasttrackoutputs 3` gives sessions -3000, -3001 and -3002 while a USB device is
        // plugged in.
        configure("usbaudio 1", "usbaudiofasttrackoutputs 3");
        IceSoundService service = IceSoundHost.boot().get();

        // The `state` extra is 1 for plug and 0 for unplug.
        IceSoundHost.broadcast(new Intent("android.media.action.USB_AUDIO_DEVICE_PLUG").putExtra("state", 1));
        assertTrue(sessions(service).containsAll(Set.of(-3000, -3001, -3002)));

        IceSoundHost.broadcast(new Intent("android.media.action.USB_AUDIO_DEVICE_PLUG").putExtra("state", 0));
        assertEquals(Set.of(-1001, -1000), sessions(service));
    }

    @Test
    public void pcmDumpCommandReachesEffectsButNotInMode0() {
        IceSoundService service = IceSoundHost.boot().get();
        Intent pcmDump = new Intent("android.media.icesound.pcmdump.command");

        IceSoundHost.broadcast(pcmDump.putExtra("i", "1"));
        // The string "1" is parsed to the float 1 and sent under the PCM dump command.
        assertEquals(1f, lastFloat(-1000, PCM_DUMP), 0f);

        // A command that is no number, or no string, is dropped.
        IceSoundHost.broadcast(pcmDump.putExtra("i", "start"));
        // A copy of the intent carries an int extra under the same key, and it is ignored like the
        // non-numeric string.
        IceSoundHost.broadcast(new Intent(pcmDump).putExtra("i", 3));
        assertEquals(1f, lastFloat(-1000, PCM_DUMP), 0f);

        // In mode 0 the command is not forwarded, so the value stays at 1.
        service.applyPreset(0, 0);
        IceSoundHost.broadcast(pcmDump.putExtra("i", "2"));
        assertEquals(1f, lastFloat(-1000, PCM_DUMP), 0f);
    }

    /** The audio server's view of which streams play, set by the test. */
    @Implements(AudioSystem.class)
    public static class PlayingStreams extends ShadowAudioSystem {
        /**
         * This set is static and shared by every test using the shadow, so each test clears it
         * before booting.
         */
        static final Set<Integer> active = new HashSet<>();

        @Implementation
        protected static boolean isStreamActive(int stream, int inPastMs) {
            // The time window is ignored; a stream counts as active exactly when the test has put
            // it in the set.
            return active.contains(stream);
        }
    }

    @Test
    @Config(shadows = PlayingStreams.class)
    public void masterVolumeFollowsAPlayingAlarmStreamThenMusicAgain() throws IOException {
        // Polling is enabled every 100 ms, so one `idleFor(100)` covers one poll.
        configure("nonemedia_polling_enable 1", "nonemedia_polling_interval 100");
        PlayingStreams.active.clear();
        IceSoundHost.boot();
        AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        PlayingStreams.active.add(AudioManager.STREAM_ALARM);
        idleFor(100);
        // While the alarm stream plays, master volume is that stream's level over its maximum
        // instead of music's.
        assertEquals(2f / audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), lastFloat(-1000, MASTER_VOLUME), 1e-6f);

        PlayingStreams.active.clear();
        idleFor(100);
        // Once no other stream is active, the next poll returns master volume to the music level.
        assertEquals(5f / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), lastFloat(-1000, MASTER_VOLUME), 1e-6f);
    }

    @Test
    public void audioServerRestartRecreatesEffectsWithTheirLastSettings() {
        // This registers an `audio_flinger` binder before boot so the service has a service to
        // link a death recipient to.
        ShadowServiceManager.addBinderService("media.audio_flinger", IInterface.class, (IInterface) () -> null);
        IceSoundService service = IceSoundHost.boot().get();
        // This protocol line sets parameter 101 to 0.125 under tag 1, a value no preset supplies.
        new Proto(service).parse("set 1 101 0.125");
        AudioEffect before = effect(-1000);
        EffectSet deactivated = service.mAudioSessions.get(-1001);
        // One set is deactivated before the restart, to check that recreation keeps it disabled.
        deactivated.deactivate();

        Binder audioFlinger = (Binder) ServiceManager.getService("media.audio_flinger");
        // Calling every recorded death recipient plays the part of the audio server dying.
        for (IBinder.DeathRecipient recipient : shadowOf(audioFlinger).getDeathRecipients()) {
            recipient.binderDied();
        }
        // Recreation is delayed, and one second of looper time lets it run.
        idleFor(1000);

        assertNotSame(before, effect(-1000));
        assertEquals(0.5f, value(-1000, 100), 0f);
        // The new effect carries both the preset value for 100 and the protocol value for 101.
        assertEquals(0.125f, value(-1000, 101), 0f);
        assertTrue(effect(-1000).getEnabled());
        assertFalse(effect(-1001).getEnabled());
        deactivated.activate();
        // The deactivated set's new effect is created disabled and turns on only when the set is
        // activated again.
        assertTrue(effect(-1001).getEnabled());
    }

    @Test
    public void parameterDefinitionsWithALineWithoutAnEffectIdAreRejected() throws IOException {
        IceSoundService service = IceSoundHost.boot().get();
        try (FileWriter writer = new FileWriter(new File(service.getFilesDir(), "parameters.def"))) {
            // The header comment is skipped. The line `100` has an id but no effect column.
            writer.write("# id effect\n100\n");
        }
        // The constructor returns normally. The failure shows only as the exception's text logged
        // under ICEsound.
        new IceParamMappingsReader(service);
        assertTrue(ShadowLog.getLogsForTag("ICEsound").stream()
                .anyMatch(log -> log.msg.startsWith("java.lang.ArrayIndexOutOfBoundsException")));
    }

    @Test
    public void configurationKeywordsTakeEffectAndABadLineKeepsItsDefault() throws IOException {
        // `fasttrackoutputs 3` applies. `session0 yes` is rejected and logged, so session 0 keeps
        // its default of off.
        configure("fasttrackoutputs 3", "session0 yes");
        IceSoundService service = IceSoundHost.boot().get();
        assertEquals(Set.of(-1002, -1001, -1000), sessions(service));
        assertTrue(ShadowLog.getLogsForTag("ICEsound").stream()
                .anyMatch(log -> log.msg.equals("Offending line: session0 yes")));
    }

    @Test
    public void configurationValueRules() throws IOException {
        // The worked cases are these. `TRUE` counts as true, and `0x3` parses as 3. The double
        // space in `fasttrack  0`, the trailing `x` in `4x`, and the extra `3` each make a line
        // rejected, so their defaults (true, 2, 1) stay. A negative interval is accepted as it
        // stands.
        configure("# comment", "; comment", "session0 TRUE", "fasttrackoutputs 0x3", "fasttrack  0",
                "usbaudiofasttrackoutputs 4x", "a2dpfasttrackoutputs 2 3", "nonemedia_polling_interval -50");
        dk.obbenia.icesound.config.Config config = IceSoundHost.boot().get().getConfig();
        assertTrue(config.useSession0());
        assertEquals(3, config.getNumFastTrackOutputs());
        assertTrue(config.useFastTrackEffects());
        assertEquals(2, config.getNumUsbAudioFastTrackOutputs());
        assertEquals(1, config.getNumA2dpFastTrackOutputs());
        assertEquals(-50, config.intervalNonMediaStreamPollingMs());
    }
}
