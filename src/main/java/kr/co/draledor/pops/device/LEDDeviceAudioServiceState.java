/*
 * Connection state of a device's audio service, together with the last error code and text,
 * carried between processes as a Parcelable. It reports SERVICE_AUDIO as its type, which LEDDevice
 * uses to keep at most one audio state per device. Besides the shared connection states it adds a
 * playing state.
 */
package kr.co.draledor.pops.device;

import android.os.Parcel;
import android.os.Parcelable;

public class LEDDeviceAudioServiceState implements ILEDDeviceServiceState, Parcelable {

	public static final int STATE_PLAYING = 10;
	public static final int STATE_NOT_PLAYING = 11;
	
	private int mState;
	private int mLastError;
	private String mLastErrorDescription;
	
	public static final Parcelable.Creator<LEDDeviceAudioServiceState> CREATOR
			= new Parcelable.Creator<LEDDeviceAudioServiceState>() {

		@Override
		public LEDDeviceAudioServiceState createFromParcel(Parcel source) {
			return new LEDDeviceAudioServiceState(source);
		}

		@Override
		public LEDDeviceAudioServiceState[] newArray(int size) {
			return new LEDDeviceAudioServiceState[size];
		}
			
	};
	
	LEDDeviceAudioServiceState() {
		
	}
	
	/**
	 * No range check is made; any int is stored, and the isX methods only compare it against the
	 * constants.
	 */
	protected void setConnectionState(int state) {
		mState = state;
	}
	
	@Override
	public boolean isConnecting() {
		return (mState == STATE_CONNECTING);
	}

	@Override
	public boolean isConnected() {
		// Playing counts as connected, so isConnected is true both while merely connected and
		// while playing.
		return ((mState == STATE_CONNECTED) ||
					(mState == STATE_PLAYING));
	}
	
	@Override
	public boolean isDisconnecting() {
		return (mState == STATE_DISCONNECTING);
	}

	@Override
	public boolean isDisconnected() {
		return (mState == STATE_DISCONNECTED);
	}
	
	public boolean isPlaying() {
		return (mState == STATE_PLAYING);
	}

	@Override
	public int getState() {
		return mState;
	}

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
		return ILEDDevice.SERVICE_AUDIO;
	}

	/**
	 * Reads the three fields in the same order writeToParcel writes them: state, error code, then
	 * description.
	 */
	private LEDDeviceAudioServiceState(Parcel source) {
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
