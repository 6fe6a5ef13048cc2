/*
 * Connection state of a device's data service, together with its last error code and text,
 * parcelable so it can cross process boundaries. Its type is SERVICE_DATA, the key LEDDevice uses
 * to look it up and to reject a second data state. Unlike the audio state it has no playing state,
 * so isConnected matches STATE_CONNECTED alone.
 */
package kr.co.draledor.pops.device;

import android.os.Parcel;
import android.os.Parcelable;

public class LEDDeviceDataServiceState implements ILEDDeviceServiceState, Parcelable {
	
	private int mState;
	private int mLastError;
	private String mLastErrorDescription;
	
	public static final Parcelable.Creator<LEDDeviceDataServiceState> CREATOR
			= new Parcelable.Creator<LEDDeviceDataServiceState>() {

		@Override
		public LEDDeviceDataServiceState createFromParcel(Parcel source) {
			return new LEDDeviceDataServiceState(source);
		}

		@Override
		public LEDDeviceDataServiceState[] newArray(int size) {
			return new LEDDeviceDataServiceState[size];
		}
			
	};
	
	LEDDeviceDataServiceState() {

	}

	/**
	 * No range check. Any value other than 0 to 3 makes every isX method return false.
	 */
	protected void setState(int state) {
		mState = state;
	}
	
	@Override
	public boolean isConnecting() {
		return (mState == STATE_CONNECTING);
	}

	@Override
	public boolean isConnected() {
		return (mState == STATE_CONNECTED);
	}
	
	@Override
	public boolean isDisconnecting() {
		return (mState == STATE_DISCONNECTING);
	}

	@Override
	public boolean isDisconnected() {
		return (mState == STATE_DISCONNECTED);
	}

	@Override
	public int getState() {
		return mState;
	}

	/**
	 * Both values are replaced together, so passing a null description clears any earlier text.
	 */
	protected void setLastErrorState(int lastError, String lastErrorDescription) {
		mLastError = lastError;
		mLastErrorDescription = lastErrorDescription;
	}
	
	@Override
	public int getLastError() {
		return mLastError;
	}

	@Override
	public String getLastErrorDescription() {
		return mLastErrorDescription;
	}
	
	@Override
	public int getDeviceServiceType() {
		return ILEDDevice.SERVICE_DATA;
	}

	/**
	 * Field order must match writeToParcel: state, error code, then description.
	 */
	private LEDDeviceDataServiceState(Parcel source) {
		mState = source.readInt();
		mLastError = source.readInt();
		mLastErrorDescription = source.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mState);
		dest.writeInt(mLastError);
		dest.writeString(mLastErrorDescription);
	}
}
