/*
 * Turns system broadcasts into start and stop requests for POPSService. Two A2DP connection-change
 * actions are handled the same way, each read with its own extra keys: the legacy sink action and
 * the newer profile action. A connected state sends a start request only when the auto-launch
 * setting is on, while a disconnected state sends a stop request unconditionally. A package
 * replacement sends a start request under the same setting, and boot completion is matched but
 * does nothing.
 */
package kr.co.draledor.pops.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kr.co.draledor.pops.service.POPSService;
import kr.co.draledor.pops.setting.Setting;

public class POPSReceiver extends BroadcastReceiver {

    public static final String TAG = "POPSReceiver";

    /**
     * These match the Bluetooth profile connection states. Only CONNECTED and DISCONNECTED lead to
     * a request, so the two transitional states are ignored.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;

    /**
     * The V11 keys and action belong to the newer profile broadcast and the others to the legacy
     * sink broadcast; each branch of onReceive reads only its own pair of extras.
     */
    public static final String EXTRA_PREVIOUS_STATE_V11 = "android.bluetooth.profile.extra.PREVIOUS_STATE";
    public static final String EXTRA_STATE_V11 = "android.bluetooth.profile.extra.STATE";
    public static final String EXTRA_STATE = "android.bluetooth.a2dp.extra.SINK_STATE";
    public static final String EXTRA_PREVIOUS_STATE = "android.bluetooth.a2dp.extra.PREVIOUS_SINK_STATE";
    public static final String ACTION_BLUETOOTH_A2DP_CONNECTION_STATE_CHANGED_V11 = "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED";
    public static final String ACTION_BLUETOOTH_A2DP_CONNECTION_STATE_CHANGED = "android.bluetooth.a2dp.action.SINK_STATE_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionName = intent.getAction();
        if (actionName.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // nothing is done on boot
        } else if (actionName.equals(ACTION_BLUETOOTH_A2DP_CONNECTION_STATE_CHANGED)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int prevState = intent.getIntExtra(EXTRA_PREVIOUS_STATE,0);
            // A missing state extra defaults to 0, which equals STATE_DISCONNECTED, so such a
            // broadcast produces a stop request.
            int state = intent.getIntExtra(EXTRA_STATE,0);

            Log.d(TAG, "SINK_STATE_CHANGED : prevState = " + prevState + ", state = " + state);
            if (state == STATE_CONNECTED) {
                Setting setting = new Setting(context);
                if (setting.isEnabledAutoServiceLaunch()) {
                    // The request is an implicit intent identified by the action, with the start
                    // or stop command carried in EXTRA_REQUEST for the service to dispatch on.
                    Intent service = new Intent(POPSService.ACTION_SERVICE_REQUEST);
                    service.putExtra(POPSService.EXTRA_REQUEST, POPSService.REQUEST_SERVICE_START);
                    context.startService(service);
                }
            } else if (state == STATE_DISCONNECTED) {
                // Stopping is not gated by the auto-launch setting, so the service is asked to
                // stop on every disconnect whether or not the setting is on.
                Intent service = new Intent(POPSService.ACTION_SERVICE_REQUEST);
                service.putExtra(POPSService.EXTRA_REQUEST, POPSService.REQUEST_SERVICE_STOP);
                context.startService(service);
            }
        } else if (actionName.equals(ACTION_BLUETOOTH_A2DP_CONNECTION_STATE_CHANGED_V11)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int prevState = intent.getIntExtra(EXTRA_PREVIOUS_STATE_V11,0);
            int state = intent.getIntExtra(EXTRA_STATE_V11,0);

            Log.d(TAG, "CONNECTION_STATE_CHANGED : prevState = " + prevState + ", state = " + state + ", address = " + device.getAddress());
            if (state == STATE_CONNECTED) {
                Setting setting = new Setting(context);
                if (setting.isEnabledAutoServiceLaunch()) {
                    Intent service = new Intent(POPSService.ACTION_SERVICE_REQUEST);
                    service.putExtra(POPSService.EXTRA_REQUEST, POPSService.REQUEST_SERVICE_START);
                    context.startService(service);
                }
            } else if (state == STATE_DISCONNECTED) {
                Intent service = new Intent(POPSService.ACTION_SERVICE_REQUEST);
                service.putExtra(POPSService.EXTRA_REQUEST, POPSService.REQUEST_SERVICE_STOP);
                context.startService(service);
            }
        } else if (actionName.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {

            Log.d(TAG, "Intent.ACTION_MY_PACKAGE_REPLACED called");

            // After the package is replaced, the service is brought back only when auto-launch is
            // enabled; no Bluetooth state is checked on this path.
            Setting setting = new Setting(context);
            if (setting.isEnabledAutoServiceLaunch()) {
                Intent service = new Intent(POPSService.ACTION_SERVICE_REQUEST);
                service.putExtra(POPSService.EXTRA_REQUEST, POPSService.REQUEST_SERVICE_START);
                context.startService(service);
            }
        }
    }
}
