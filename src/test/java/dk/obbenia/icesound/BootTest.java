/*
 * Boots the service the way a device does and checks what it sets up on its own. Each test starts
 * from `IceSoundHost`, either through the BOOT_COMPLETED path or a single broadcast, and then
 * reads the running service's state. The default state is two fast-track sessions in mode 1, path
 * 0, with the speaker preset and the default tuning.
 */
package dk.obbenia.icesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;

import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootCompletedStartsServiceWithDefaultPresetOnFastTrackOutputs() {
        IceSoundService service = IceSoundHost.boot().get();

        // With no config.def, the service opens one effect set per default fast-track output, on
        // session ids counting down from -1000.
        assertEquals(Set.of(-1001, -1000), IceSoundServiceTest.sessions(service));
        assertEquals(1, service.getCurrentMode());
        assertEquals(0, service.getCurrentPath());
        assertEquals("Speaker", service.getPresetName());
        assertEquals("Default tuning", service.getTuningName());
        // The info file is written into the app's files directory during start-up, so it exists as
        // soon as boot returns.
        assertTrue(new File(service.getFilesDir(), "icesound_info").exists());
    }

    @Test
    public void audioSessionBroadcastStartsService() {
        Application app = RuntimeEnvironment.getApplication();
        IceSoundHost.broadcast(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION));
        // An open-session broadcast with no session extra is still enough to make the receiver
        // start the service.
        assertEquals(IceSoundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void wiredHeadsetAtBootAppliesThePathOnePreset() {
        AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The headset state has to be set before `boot()`, because the path is chosen when the
        // service starts, not later.
        audioManager.setWiredHeadsetOn(true);
        IceSoundService service = IceSoundHost.boot().get();
        assertEquals(1, service.getCurrentPath());
        assertEquals("Headset", service.getPresetName());
    }
}
