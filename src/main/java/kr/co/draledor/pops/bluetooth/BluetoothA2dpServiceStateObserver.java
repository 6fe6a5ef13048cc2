/*
 * Receives true when the A2DP service becomes reachable, and false when it is lost or released.
 */
package kr.co.draledor.pops.bluetooth;

public interface BluetoothA2dpServiceStateObserver {
	public void onA2dpServiceStateObserver(boolean isActive);
}
