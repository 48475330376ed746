package dk.obbenia.icesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.obbenia.icesound.effects.EffectSet;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Test
    public void bootCompletedStartsServiceWithDefaultPresetOnFastTrackOutputs() {
        IceSoundService service = IceSoundHost.boot().get();

        Set<Integer> sessions = new TreeSet<>();
        for (EffectSet effectSet : service.getEffectSets()) {
            sessions.add(effectSet.getSessionId());
        }
        assertEquals(Set.of(-1001, -1000), sessions);
        assertEquals(1, service.getCurrentMode());
        assertEquals(0, service.getCurrentPath());
        assertEquals("Speaker", service.getPresetName());
        assertEquals("Default tuning", service.getTuningName());
        assertTrue(new File(service.getFilesDir(), "icesound_info").exists());
    }
}
