package dk.obbenia.icesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import dk.obbenia.icesound.effects.EffectSet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IceSoundServiceTest {

    /** Writes files/config.def, read when the service is created. */
    static void configure(String... lines) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.def");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(String.join("\n", lines) + "\n");
        }
    }

    static Set<Integer> sessions(IceSoundService service) {
        Set<Integer> sessions = new TreeSet<>();
        for (EffectSet effectSet : service.getEffectSets()) {
            sessions.add(effectSet.getSessionId());
        }
        return sessions;
    }

    @Test
    public void usbAudioPlugCreatesConfiguredOutputsAndUnplugRemovesThem() throws IOException {
        configure("usbaudio 1", "usbaudiofasttrackoutputs 3");
        IceSoundService service = IceSoundHost.boot().get();

        IceSoundHost.broadcast(new Intent("android.media.action.USB_AUDIO_DEVICE_PLUG").putExtra("state", 1));
        assertTrue(sessions(service).containsAll(Set.of(-3000, -3001, -3002)));

        IceSoundHost.broadcast(new Intent("android.media.action.USB_AUDIO_DEVICE_PLUG").putExtra("state", 0));
        assertEquals(Set.of(-1001, -1000), sessions(service));
    }
}
