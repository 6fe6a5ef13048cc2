/*
 * Keeps one process-wide instance that binds to POPSService and forwards calls over the
 * IPOPSService binder. Creating it registers a receiver for service-state broadcasts and binds at
 * once. After that, the receiver unbinds when the state becomes off or turning off, and rebinds
 * when it becomes turning on or on. mService is set on connection and cleared on disconnect or
 * unbind, and each remote call checks it first, falling back to STATE_OFF, null or no action when
 * it is absent or a RemoteException occurs.
 */
package kr.co.draledor.pops.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

import kr.co.draledor.pops.device.LEDDevice;

/**
 * {@link POPSService} 서비스 매니저 클래스 <br>
 * "{@link POPSService} 서비스"의 기동/종료 및 서비스와의 통신을 담당하는 싱글톤 클래스
 *
 */
public final class POPSServiceManager {

	public static final String TAG = "POPSServiceManager";
	
	private static POPSServiceManager mInstance;
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {			
			Log.d(TAG, "onServiceConnected");
			// If the service reports STATE_OFF right after connecting, the binding is released at
			// once. Rebinding is then left to the receiver when a later broadcast reports turning
			// on or on.
			mService = IPOPSService.Stub.asInterface(service);
			try {
				if(mService.getServiceState() == POPSService.STATE_OFF) {
					unbindService();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected");
			mService = null;
		}
	};
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(POPSService.ACTION_SERVICE_STATE_CHANGED)) {
				// A broadcast missing the state extra counts as STATE_OFF and leads to an unbind.
				int serviceState = intent.getIntExtra(POPSService.EXTRA_STATE, POPSService.STATE_OFF);
				switch(serviceState) {
				case POPSService.STATE_OFF:
				case POPSService.STATE_TURNING_OFF:
					// The bound flag keeps repeated broadcasts from unbinding or binding twice.
					if(mIsBindService) {
						unbindService();
					}
					break;
				case POPSService.STATE_TURNING_ON:
				case POPSService.STATE_ON:
					if(!mIsBindService) {
						bindService();
					}
					break;
				}
			}
			
		}
	};
	
	private Context mContext;
	private IPOPSService mService;
	
	private boolean mIsBindService;
	private boolean mIsRegisterReceiver;

	/**
	 * Singleton 패턴의 인스턴스를 제공한다.
	 * 
	 * @param context
	 * @return ServiceManager
	 */
	public static synchronized POPSServiceManager getServiceManager(Context context) {
		if(mInstance == null) {
			// The application context is stored instead of the caller's, since this instance lives
			// as long as the process.
			mInstance = new POPSServiceManager(context.getApplicationContext());
		}
		return mInstance;
	}
	
	private POPSServiceManager(Context context) {
		mContext = context;
		
		// The receiver is registered before binding, so state broadcasts sent while the bind is in
		// progress are still seen.
		prepare();
	}
	
	private void prepare() {
		registerReceiver();
		bindService();
	}

	/**
	 * {@link POPSService} 서비스와의 Binding 여부를 반환한다.
	 * 
	 * @return true: 바인드된 상태, false: 바인드되지 않은 상태
	 */
	public boolean isBindService() {
		return mIsBindService;
	}
	
	/**
	 * {@link POPSService} 서비스와의 Connection 여부를 반환한다.
	 * 
	 * @return true: 서비스와 Connection 된 상태, false: 서비스와 Connection 되지 않은 상태
	 */
	public boolean isServiceConnected() {
		return (mService != null) ? true : false;
	}
	
	/**
	 * {@link POPSService} 서비스의 현재 상태 값을 반환한다.
	 * 
	 * @return {@link POPSService} 서비스의 현재 상태 값
	 */
	public int getServiceState() {
		int state = POPSService.STATE_OFF;
		if(mService != null) {
			try {
				state = mService.getServiceState();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return state;
	}
	
	/**
	 * Returns null when not connected or when the remote call fails.
	 */
	public List<LEDDevice> getConnectedDeviceList(int connType) {
		if(mService != null) {
			try {
				return mService.getConnectedDeviceList(connType); 
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * {@link POPSService} 서비스 쪽으로 {@link POPSServiceEvent}를 전송한다.
	 * 
	 * @param serviceEvent
	 */
	public void addServiceEvent(POPSServiceEvent serviceEvent) {
		// mService is read once, so the null check and the call use the same reference even if a
		// disconnect clears the field in between.
		IPOPSService service = mService;
		try {
			if(service != null) {
				POPSServiceEvent copyEvent = null;
				if(serviceEvent != null) {
					try {
						// The service receives a clone, not the caller's object. If the event is
						// null or cloning fails, null is passed on.
						copyEvent = (POPSServiceEvent) serviceEvent.clone();
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
				service.addServiceEvent(copyEvent);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}	
	}
	
	private void bindService() {
		if(mIsBindService) Log.e(TAG, "Already bindService");
		
		Log.d(TAG, "bindService");
		Intent bindIntent = new Intent(mContext, POPSService.class);
		// The flag takes the result of Context.bindService, so it is false when binding fails.
		// mService only arrives later in onServiceConnected, so isBindService can be true while
		// isServiceConnected is still false.
		mIsBindService = mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		
	}
	
	private void unbindService() {
		if(!mIsBindService) {
			Log.e(TAG, "Already unbindService");
		} else {
			Log.d(TAG, "unbindService");
			// mService is cleared here because Android does not call onServiceDisconnected after
			// an explicit unbind.
			mContext.unbindService(mServiceConnection);
			mIsBindService = false;
			mService = null;
		}
	}
	
	private void registerReceiver() {
		if(mIsRegisterReceiver) Log.e(TAG, "Aleady register Receiver");
		else {
			IntentFilter filter = new IntentFilter(POPSService.ACTION_SERVICE_STATE_CHANGED);
			mContext.registerReceiver(mReceiver, filter);
			mIsRegisterReceiver = true;
		}
	}
	
	private void unregisterReceiver() {
		if(!mIsRegisterReceiver) Log.e(TAG, "Aleady unregister Receiver");
		else {
			mContext.unregisterReceiver(mReceiver);
		}
	}

}
