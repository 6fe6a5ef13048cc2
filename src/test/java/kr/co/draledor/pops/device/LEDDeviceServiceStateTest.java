/*
 * Drives both service-state classes with the same raw codes and checks how each reads them: 1 must
 * read as connecting and not as disconnecting, and 3 as disconnecting.
 */
package kr.co.draledor.pops.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A service that is connecting must not read as disconnecting: the device manager tears down a
 * disconnecting service before it connects again.
 */
public class LEDDeviceServiceStateTest {

    @Test
    public void dataServiceTellsConnectingFromDisconnecting() {
        LEDDeviceDataServiceState state = new LEDDeviceDataServiceState();
        state.setState(1);
        assertTrue(state.isConnecting());
        assertFalse(state.isDisconnecting());
        state.setState(3);
        assertTrue(state.isDisconnecting());
    }

    @Test
    public void audioServiceTellsConnectingFromDisconnecting() {
        LEDDeviceAudioServiceState state = new LEDDeviceAudioServiceState();
        // The audio state takes its code through setConnectionState, not setState, so a change to
        // a code must be made in both classes by hand.
        state.setConnectionState(1);
        assertTrue(state.isConnecting());
        assertFalse(state.isDisconnecting());
        state.setConnectionState(3);
        assertTrue(state.isDisconnecting());
    }
}
