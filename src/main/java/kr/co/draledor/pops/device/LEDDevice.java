/*
 * Holds the last known state of one LED device: name, address, version, display state, panel
 * brightness, a raw battery reading with a charger flag, a hardware profile and a list of
 * per-service connection states. The battery percentage is worked out on demand by matching the
 * raw reading against the profile's threshold table. Service states are keyed by their service
 * type and looked up with a linear scan. The object is a Parcelable, and writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package kr.co.draledor.pops.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LEDDevice implements ILEDDevice, Parcelable {
	/**
	 * LED PANEL 밝기 값
	 */
	private int mLEDPanelBrightness;
	
	/**
	 * LED 장치의 프로파일
	 */
	private ILEDDeviceProfile mDeviceProfile;
	
	/**
	 * LED 장치의 서비스 정보
	 */
	private List<ILEDDeviceServiceState> mDeviceServiceStates = new ArrayList<ILEDDeviceServiceState>();
	
	/**
	 * LED 장치의 이름
	 */
	private String mName;
	
	/**
	 * LED 장치의 MAC 주소
	 */
	private String mAddress;
	
	/**
	 * LED 장치의 소프트웨어 버전
	 */
	private String mVersion;
	
	/**
	 * LED 장치의 배터리 상태
	 */
	private int mBattery;
	
	/**
	 * LED 장치의 배터리 충전기 상태
	 */
	private boolean mBatteryChargerState;
	
	/**
	 * LED 장치의 전원 상태
	 */
	private int mLEDDisplayState;
	
	public static final Parcelable.Creator<LEDDevice> CREATOR
			= new Parcelable.Creator<LEDDevice>() {
		public LEDDevice createFromParcel(Parcel in) {
			return new LEDDevice(in);
		}

		public LEDDevice[] newArray(int size) {
			return new LEDDevice[size];
		}
	};
	
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later value. The service list is a new ArrayList here, which replaces the
	 * field initializer's list before readList fills it.
	 */
	private LEDDevice(Parcel in) {
		mName = in.readString();
		mAddress = in.readString();
		mVersion = in.readString();
		mLEDDisplayState = in.readInt();
		mLEDPanelBrightness = in.readInt();
		mBattery = in.readInt();
		mBatteryChargerState = in.readByte() == 0 ? false:true;
		mDeviceProfile = (ILEDDeviceProfile) in.readParcelable(ILEDDeviceProfile.class.getClassLoader());
		mDeviceServiceStates = new ArrayList<ILEDDeviceServiceState>();
		in.readList(mDeviceServiceStates, ILEDDeviceServiceState.class.getClassLoader());
	}
	
	/**
	 * Starts with the default profile so getBatteryPercent works before any profile is set; the
	 * other fields keep Java defaults (null strings, zero, false).
	 */
	LEDDevice(String name, String address) {
		mName = name;
		mAddress = address;
		
		mDeviceProfile = new LEDDeviceDefaultProfile();
	}
	
	protected void setName(String name) {
		mName = name;
	}
	
	@Override
	public String getName() {
		return mName;
	}

	protected void setAddress(String address) {
		mAddress = address;
	}
	
	@Override
	public String getAddress() {
		return mAddress;
	}
	
	protected void setVersion(String version) {
		mVersion = version;
	}

	@Override
	public String getVersion() {
		return mVersion;
	}

	protected void setLEDPanelBrightness(int ledBrightness) {
		mLEDPanelBrightness = ledBrightness;
	}

	@Override
	public int getLEDPanelBrightness() {
		return mLEDPanelBrightness;
	}

	protected void setLEDDisplayState(int state) {
		mLEDDisplayState = state;
	}

	@Override
	public int getLEDDisplayState() {
		return mLEDDisplayState;
	}

	protected void setBattery(int battery) {
		mBattery = battery;
	}
	
	@Override
	public int getBattery() {
		return mBattery;
	}

	/**
	 * The argument is unboxed into a primitive field, so passing null throws a
	 * NullPointerException.
	 */
	protected void setBatteryChargerState(Boolean isCharging) {
		mBatteryChargerState = isCharging;
	}
	
	@Override
	public int getBatteryPercent(){
		// Takes the percentage of the first row whose threshold is at or below the reading, so
		// rows must be sorted by descending threshold. With the default profile a reading of 3900
		// skips 4250, 4120, 4030 and 3950 and returns 60; a reading below the last threshold
		// matches no row and yields 0.
		int result = 0;		
		int batteryPercent[][] = mDeviceProfile.getBatteryPercentRange();
	
		for (int i = 0; i < batteryPercent.length; i++) {
			if (batteryPercent[i][0] <= mBattery) {
				result = batteryPercent[i][1];
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean isBatteryCharging() {
		return mBatteryChargerState;
	}
	
	/**
	 * A null profile is ignored and the current one is kept.
	 */
	protected void setDeviceProfile(ILEDDeviceProfile profile) {
		if(profile != null)
			mDeviceProfile = profile;
	}
	
	@Override
	public ILEDDeviceProfile getDeviceProfile() {
		return mDeviceProfile;
	}
	
	@Override
	public List<ILEDDeviceServiceState> getDeviceServiceStateList() {
		// Returns the list itself, not a copy, so changes made through it bypass the duplicate
		// check in addDeviceServiceState.
		return mDeviceServiceStates;
	}

	@Override
	public ILEDDeviceServiceState getDeviceServiceState(int serviceType) {
		// Stays null when no state of the requested type is present.
		ILEDDeviceServiceState result = null;
		
		if(mDeviceServiceStates.isEmpty() == false) {
			for(int i = 0; i < mDeviceServiceStates.size(); i++) {
				ILEDDeviceServiceState current = mDeviceServiceStates.get(i);
				
				if(current.getDeviceServiceType() == serviceType) {
					result = current;
					break;
				}
			}
		}
			
		return result;
	}
	
	@Override
	public boolean hasDeviceServiceState(int serviceType) {
		boolean result = false;
		
		if(mDeviceServiceStates.isEmpty() == false) {
			for(int i = 0; i < mDeviceServiceStates.size(); i++) {
				ILEDDeviceServiceState current = mDeviceServiceStates.get(i);
				
				if(current.getDeviceServiceType() == serviceType) {
					result = true;
					break;					
				}
			}
		}
		
		return result;
	}

	/**
	 * If a state of the same type is already present, the new one is dropped and the old one is
	 * kept; to replace it, call removeDeviceServiceState first. Null is ignored.
	 */
	protected void addDeviceServiceState(ILEDDeviceServiceState serviceState) {
		if(serviceState != null) {
			if(mDeviceServiceStates.isEmpty() == false) {
				for(int i = 0; i < mDeviceServiceStates.size(); i++) {
					ILEDDeviceServiceState current = mDeviceServiceStates.get(i);
					
					if(current.getDeviceServiceType() == serviceState.getDeviceServiceType())
						return;
				}
			}
				
			mDeviceServiceStates.add(serviceState);
		}
	}
	
	protected void removeDeviceServiceState(int serviceType) {
		if(mDeviceServiceStates.isEmpty() == false) {
			for(int i = 0; i < mDeviceServiceStates.size(); i++) {
				ILEDDeviceServiceState current = mDeviceServiceStates.get(i);
				if(current.getDeviceServiceType() == serviceType) {
					// Only the first entry of that type is removed; the break also stops the index
					// loop from running on over the shifted list.
					mDeviceServiceStates.remove(i);
					break;
				}
			}
		}
	}
	
	protected void removeAllDeviceServiceState() {
		mDeviceServiceStates.clear();		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mAddress);
		dest.writeString(mVersion);
		dest.writeInt(mLEDDisplayState);
		dest.writeInt(mLEDPanelBrightness);
		dest.writeInt(mBattery);
		dest.writeByte(mBatteryChargerState ? (byte)1:(byte)0);
		// The profile must implement Parcelable, or this cast throws a ClassCastException.
		dest.writeParcelable((Parcelable) mDeviceProfile, flags);
		dest.writeList(mDeviceServiceStates);
	}
}
