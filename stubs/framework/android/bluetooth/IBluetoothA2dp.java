/*
 * Compile-only stand-in for the framework's hidden A2DP service interface, which the SDK does not
 * publish. Only the two methods that bluetooth/BluetoothA2dpProfile calls (through reflection, on
 * API levels below 11) are declared. It is not packaged; at run time the device's own class is used.
 */
package android.bluetooth;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Declares two remote A2DP sink queries, each throwing RemoteException.
 */
public interface IBluetoothA2dp extends IInterface {
    BluetoothDevice[] getConnectedSinks() throws RemoteException;

    int getConnectionState(BluetoothDevice device) throws RemoteException;
}
