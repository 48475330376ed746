/*
 * Checks the preset store file, files/parameters/presets.def. Protocol changes are written there
 * after a delay and read back at the next boot. The file's line rules decide which names, versions
 * and values survive. The store is read when the service is created, so a hand-written file must
 * exist before `IceSoundHost.boot()`. Values then reach the effect through the preset applied at
 * start.
 */
package dk.obbenia.icesound;

import static dk.obbenia.icesound.IceSoundServiceTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dk.obbenia.icesound.proto.Proto;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PresetStoreTest {

    private static File storeFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "parameters/presets.def");
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void protocolChangesAreSavedFiveSecondsLaterAndReadAtTheNextStart() throws IOException {
        ServiceController<IceSoundService> first = IceSoundHost.boot();
        Proto proto = new Proto(first.get());
        // The store is written only after protocol changes, such as this `set` and the tuning
        // version below.
        proto.parse("set 1 100 0.75");
        proto.parse("settuningversion 2 0x1234 v2");
        // The save runs five seconds after the change: at 4.9 s nothing is written, and at 5.0 s
        // the file exists.
        idleFor(4900);
        assertFalse(storeFile().exists());
        idleFor(100);
        // Each value is stored as one `id value` line inside its preset.
        assertTrue(Files.readAllLines(storeFile().toPath()).contains("100 0.75"));
        first.destroy();

        // A fresh boot reads the store. Parameter 100 comes back as 0.75, and untouched names keep
        // their defaults.
        IceSoundService next = IceSoundHost.boot().get();
        assertEquals(0.75f, value(-1000, 100), 0f);
        assertEquals("v2", next.getTuningVersionString());
        assertEquals(0x1234, next.getTuningVersionChecksum());
        assertEquals("Default tuning", next.getTuningName());
        assertEquals("Speaker", next.getPresetName(1, 0));
        assertEquals("Headset", next.getPresetName(1, 1));
    }

    @Test
    public void presetFileRules() throws IOException {
        storeFile().getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(storeFile())) {
            // The version line is a hex checksum followed by the rest of the line as text. The
            // blank line and both comment styles are skipped.
            writer.write("# comment\n"
                    + "; comment\n"
                    + "name Living room\n"
                    + "version 0xabcdef 2.1 beta\n"
                    + "\n"
                    + "preset 1 0\n"
                    + "name Speaker loud\n"
                    + "100 0.5\n"
                    + "101 x\n"
                    + "102  1\n"
                    + "#103 1\n"
                    + "preset 1 1\n"
                    + "100 0.25\n"
                    + "preset x 2\n");
        }
        IceSoundService service = IceSoundHost.boot().get();
        assertEquals("Living room", service.getTuningName());
        assertEquals(0xabcdef, service.getTuningVersionChecksum());
        assertEquals("2.1 beta", service.getTuningVersionString());
        assertEquals("Speaker loud", service.getPresetName(1, 0));
        assertEquals("(unnamed)", service.getPresetName(1, 1));
        assertNull(service.getPresetName(2, 0));
        assertEquals(0.5f, value(-1000, 100), 0f);
        assertNull(value(-1000, 101));
        assertNull(value(-1000, 102));
        assertNull(value(-1000, 103));
    }
}
