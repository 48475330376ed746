package dk.obbenia.icesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;


import dk.obbenia.icesound.effects.EffectSet;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootCompletedStartsServiceWithDefaultPresetOnFastTrackOutputs() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IceSoundService.class.getName(), started.getComponent().getClassName());

        IceSoundService service = Robolectric.buildService(IceSoundService.class, started).create().get();

        Set<Integer> sessions = new TreeSet<>();
        for (EffectSet effectSet : service.getEffectSets()) {
            sessions.add(effectSet.getSessionId());
        }
        assertEquals(Set.of(-1001, -1000), sessions);
        assertEquals(1, service.getCurrentMode());
        assertEquals(0, service.getCurrentPath());
        assertEquals("Speaker", service.getPresetName());
        assertEquals("Default tuning", service.getTuningName());
        assertTrue(new File(app.getFilesDir(), "icesound_info").exists());
    }
}
