/*
 * Fixed hardware limits for the LED device: a 26 by 12 panel, brightness ranges for the whole
 * panel and for single dots, and battery thresholds with a table that maps readings to
 * percentages. Every value is a constant, so all instances answer the same. Parceling writes
 * nothing and recreates a fresh instance, which is enough because there is no per-instance state.
 */
package kr.co.draledor.pops.device;

import android.os.Parcel;
import android.os.Parcelable;

public final class LEDDeviceDefaultProfile implements ILEDDeviceProfile, Parcelable {
	/**
	 * LED 패널의 최대 가로
	 */
	public final static int LED_PANEL_WIDTH = 26;
	
	/**
	 * LED 패널의 최대 세로
	 */
	public final static int LED_PANEL_HEIGHT = 12;
	
	/**
	 * LED 패널의 최소 밝기
	 */
	public final static int MIN_LED_PANEL_BRIGHTNESS = 0;

	/**
	 * LED 패널의 최대 밝기
	 */
	public final static int MAX_LED_PANEL_BRIGHTNESS = 4;
	
	/**
	 * LED 패널의 LED 점최소 밝기
	 */
	public final static int MIN_LED_BRIGHTNESS = 0;

	/**
	 * LED 패널의 LED 최대 밝기
	 */
	public final static int MAX_LED_BRIGHTNESS = 7;
	
	/**
	 * 최저 배터리 전압
	 */
	private final static int MIN_BATTERY = 3450;
	
	/**
	 * LOW 배터리 전압
	 */
	private final static int LOW_BATTERY = 3600;
	
	/**
	 * 최대 배터리 전압
	 */
	private final static int MAX_BATTERY = 4250;

	/**
	 * 배터리 전압을 계산한 퍼센트 값
	 *
	 * int[][] values = {{전압, 퍼센트}};
	 */
	private static final int[][] sBatteryPercentRange =
		{{4250, 100}, {4120, 90}, {4030, 80}, {3950, 70}, {3880, 60},
			{3840, 50}, {3800, 40}, {3780, 30}, {3740, 20}, {3690, 10},
			{3600, 5}, {3450, 1}};

	
	LEDDeviceDefaultProfile() {
	}
	
	@Override
	public int getLEDPanelWidth() {
		return LED_PANEL_WIDTH;
	}

	@Override
	public int getLEDPanelHeight() {
		return LED_PANEL_HEIGHT;
	}
	
	@Override
	public int getMinLEDPanelBrightness() {
		return MIN_LED_PANEL_BRIGHTNESS;
	}

	@Override
	public int getMaxLEDPanelBrightness() {
		return MAX_LED_PANEL_BRIGHTNESS;
	}
	
	@Override
	public int getMinLEDBrightness() {
		return MIN_LED_BRIGHTNESS;
	}

	@Override
	public int getMaxLEDBrightness() {
		return MAX_LED_BRIGHTNESS;
	}
	
	@Override
	public int getMinBattery() {
		return MIN_BATTERY;
	}

	@Override
	public int getLowBattery() {
		return LOW_BATTERY;
	}
	
	@Override
	public int getMaxBattery() {
		return MAX_BATTERY;
	}
	
	/**
	 * Returns the shared static array itself, so a change by any caller alters it for every
	 * device. Rows are in descending threshold order, which the first-match scan in
	 * LEDDevice.getBatteryPercent needs; for example, a reading of 3650 first meets 3600 and maps
	 * to 5 percent.
	 */
	@Override
	public int[][] getBatteryPercentRange() {
		return sBatteryPercentRange;
	}
	
	public static final Parcelable.Creator<LEDDeviceDefaultProfile> CREATOR
			= new Parcelable.Creator<LEDDeviceDefaultProfile>() {
		@Override
		public LEDDeviceDefaultProfile createFromParcel(Parcel source) {
			return new LEDDeviceDefaultProfile(source);
		}

		@Override
		public LEDDeviceDefaultProfile[] newArray(int size) {
			return new LEDDeviceDefaultProfile[size];
		}
	};
	
	/**
	 * Reads nothing, which matches writeToParcel writing nothing.
	 */
	private LEDDeviceDefaultProfile(Parcel source) {
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
