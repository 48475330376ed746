/*
 * Feeds single text lines to `Proto.parse` and checks the reply strings the tuning protocol
 * returns. A reply is `ok <tag> <payload>` or `err <tag> <code> <message>`, each ending in a
 * newline. The tag is the line's second word, and -1 is used when it is missing. Commands act on
 * the booted service, changing modes, presets, names and the effect sets.
 */
package dk.obbenia.icesound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import dk.obbenia.icesound.effects.EffectSet;
import dk.obbenia.icesound.effects.IceEffectBase;
import dk.obbenia.icesound.effects.IceEffectEqualizer;
import dk.obbenia.icesound.proto.Proto;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtoTest {

    private IceSoundService service;
    private Proto proto;

    @Before
    public void boot() {
        service = IceSoundHost.boot().get();
        proto = new Proto(service);
    }

    @Test
    public void unknownAndIllFormedLinesGetErrReplies() {
        // Each malformed line gets its own error code and message. Mismatched set pairs, bad
        // numbers, wrong argument counts and a missing effect name each produce a different pair.
        assertEquals("err 1 1 unknown command\n", proto.parse("foo 1"));
        assertEquals("err 2 3 Odd number of arguments\n", proto.parse("set 2 100"));
        assertEquals("err 3 4 Illegal number format encountered\n", proto.parse("set 3 100 x"));
        assertEquals("err 4 5 Formatting error in parameter list\n", proto.parse("get 4 x"));
        assertEquals("err 5 6 wrong number of arguments\n", proto.parse("init 5"));
        assertEquals("err 6 6 Wrong number of arguments\n", proto.parse("preset 6 1"));
        assertEquals("err 7 5 Illegal parameter - not an integer\n", proto.parse("preset 7 1 x"));
        assertEquals("err 8 6 Wrong number of arguments\n", proto.parse("getandroidcpu 8 1"));
        assertEquals("err 9 7 Missing argument\n", proto.parse("enable 9"));
        // A line with no tag still gets a reply, with -1 as the tag.
        assertEquals("err -1 1 unknown command\n", proto.parse("foo"));
    }

    @Test
    public void presetCreatesAMissingPresetAndSwitchesToIt() {
        // `preset` with mode 2, path 1 creates that preset when it is missing and switches to it.
        // Success is answered with 0.0.
        assertEquals("ok 1 0.0\n", proto.parse("preset 1 2 1"));
        assertEquals(2, service.getCurrentMode());
        assertEquals(1, service.getCurrentPath());
        // With only a tag, `getpresetname` names the current preset, here the new unnamed one.
        assertEquals("ok 2 (unnamed)\n", proto.parse("getpresetname 2"));
        assertEquals("ok 3 Speaker\n", proto.parse("getpresetname 3 1 0"));
    }

    @Test
    public void namesKeepTheirSpacesAndTuningVersionIsKept() {
        // Everything after mode and path becomes the name, spaces included.
        assertEquals("ok 1 0.0\n", proto.parse("setpresetname 1 1 1 Loud head phones"));
        assertEquals("ok 2 Loud head phones\n", proto.parse("getpresetname 2 1 1"));
        // Mode 3, path 0 does not exist, so setting its name fails with code 14.
        assertEquals("err 3 14 Could not set name for specified preset\n", proto.parse("setpresetname 3 3 0 None"));
        assertEquals("err 4 14 Preset does not exist\n", proto.parse("getpresetname 4 3 0"));
        assertEquals("ok 5 0.0\n", proto.parse("settuningname 5 Living room"));
        assertEquals("ok 6 Living room\n", proto.parse("gettuningname 6"));
        assertEquals("ok 7 0.0\n", proto.parse("settuningversion 7 0x1234 v2"));
        // The checksum is printed as eight zero-padded hex digits, followed by the version text.
        assertEquals("ok 8 0x00001234 v2\n", proto.parse("gettuningversion 8"));
        // `12z` is not a number, so the version is refused with code 4.
        assertEquals("err 9 4 Could not parse number\n", proto.parse("settuningversion 9 12z v2"));
    }

    private Map<Integer, EffectSet> effectSets() {
        Map<Integer, EffectSet> sets = new HashMap<>();
        for (EffectSet effectSet : service.getEffectSets()) {
            sets.put(effectSet.getSessionId(), effectSet);
        }
        return sets;
    }

    /**
     * This checks the first equalizer in the -1000 set and returns false if the set has none.
     */
    private boolean equalizerEnabled() {
        for (IceEffectBase effect : effectSets().get(-1000).getEffects()) {
            if (effect instanceof IceEffectEqualizer) {
                return effect.isEnabled();
            }
        }
        return false;
    }

    @Test
    public void enableAndDisableRebuildEffectSets() {
        EffectSet before = effectSets().get(-1000);
        assertEquals("ok 1 0.0\n", proto.parse("enable 1 eq"));
        // `enable` replaces the effect set object instead of changing it in place.
        assertNotSame(before, effectSets().get(-1000));
        assertTrue(equalizerEnabled());
        assertEquals("ok 2 0.0\n", proto.parse("disable 2 eq"));
        assertFalse(equalizerEnabled());
        // An effect name the protocol does not know gives code 8.
        assertEquals("err 3 8 Unknown effect\n", proto.parse("enable 3 reverb"));
    }

    @Test
    public void linesGoToTheCommandTheirWholeTagNames() {
        // An empty line gets an empty reply, not an error.
        assertEquals("", proto.parse(""));
        assertEquals("ok 1 Not implemented\n", proto.parse("getversion 1"));
        assertEquals("ok 2 -1\n", proto.parse("getparamchecksum 2"));
        // Commands match their whole name, so `getoffmodeTuning` is found and `getx` is unknown.
        assertEquals("ok 3 false\n", proto.parse("getoffmodeTuning 3"));
        assertEquals("err 4 1 unknown command\n", proto.parse("getx 4"));
        // `get` answers id, status 0 and value for each id, with a trailing space after the last
        // one.
        assertEquals("ok 5 100 0 0.5 101 0 1.0 \n", proto.parse("get 5 100 101"));
        // `init` echoes the client's version, followed by 1 and 0.
        assertEquals("ok 6 1.2 1 0\n", proto.parse("init 6 1.2"));
    }
}
