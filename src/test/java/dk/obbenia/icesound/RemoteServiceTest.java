/*
 * Exercises the bound AIDL interface against a booted service. It sets mode and path, writes user
 * parameters through the remote setters and reads them back. In mode 0 the user setters leave the
 * effect without values, and the getters return -100000 as a no-value marker.
 */
package dk.obbenia.icesound;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

    @Test
    public void boundInterfaceSetsAndReadsModePathAndUserParameters() throws Exception {
        IceSoundService service = IceSoundHost.boot().get();
        // `asInterface` is given the binder that `onBind` returns in the same process.
        IIceSoundRemoteService remote = IIceSoundRemoteService.Stub.asInterface(service.onBind(new Intent()));

        // `setModeAndPath` returns 0 on success, like the APPLY_PRESET broadcast's result.
        assertEquals(0, remote.setModeAndPath(1, 1));
        assertEquals(1, remote.getMode());
        assertEquals(1, remote.getPath());

        remote.setFreqBandandGain(2, 20f, 1f, 1f);
        // The getter does not return the 20 passed in. It reads back 10 from the effect.
        assertEquals(10f, remote.getFreqBandandGain(2), 1e-4f);
        // Band 6 was never set, so it reads as the no-value marker.
        assertEquals(-100000f, remote.getFreqBandandGain(6), 0f);
        remote.setDialogEnhancerLevel(6f, 1f);
        assertEquals(1f, remote.getDialogEnhancerLevel(), 0f);
        remote.setSmartBassLevel(0.75f, 1f);
        assertEquals(0.75f, remote.getSmartBassLevel(), 0f);
        remote.setSmartTrebleLevel(0.9f, 0f);
        // The second argument changes the stored value, so 0.9 with 0 reads back as 0.333.
        assertEquals(0.333f, remote.getSmartTrebleLevel(), 0f);
        remote.setLoudnessLevel(1f);
        assertEquals(1f, remote.getLoudnessLevel(), 0f);
    }

    @Test
    public void userParametersAreRefusedInMode0() throws Exception {
        IceSoundService service = IceSoundHost.boot().get();
        IIceSoundRemoteService remote = IIceSoundRemoteService.Stub.asInterface(service.onBind(new Intent()));
        assertEquals(0, remote.setMode(0));
        remote.setFreqBandandGain(1, 20f, 1f, 1f);
        remote.setLoudnessLevel(1f);
        // The effect holds no value for them, so the getters give the no-value marker.
        assertEquals(-100000f, remote.getFreqBandandGain(1), 0f);
        assertEquals(-100000f, remote.getLoudnessLevel(), 0f);
    }
}
