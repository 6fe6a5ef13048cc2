package kr.co.draledor.pops.device;

import java.util.List;

/**
 * An LED device seen through its profile, battery, display state and per-service states.
 */
public interface ILEDDevice {

    /**
     * isValidDevice accepts only names that contain this text, at any position and with matching
     * case.
     */
    public final static String PREFIX_NAME = "POPS";
    /**
     * Intent action names in this package's namespace. Each must stay unique so receivers can tell
     * them apart.
     */
    public final static String ACTION_DEVICE_STATE_UPDATED = "kr.co.draledor.pops.device.action.DEVICE_STATE_UPDATED";
    public final static String ACTION_DEVICE_VERSION_UPDATED = "kr.co.draledor.pops.device.action.DEVICE_VERSION_UPDATED";
    public final static String ACTION_DEVICE_SERVICE_CONNECTION_STATE_CHANGED = "kr.co.draledor.pops.device.action.DEVICE_SERVICE_CONNECTION_STATE_CHANGED";
    public final static String ACTION_DEVICE_SERVICE_ERROR = "kr.co.draledor.pops.device.action.DEVICE_SERVICE_ERROR";

    public final static String EXTRA_DEVICE_VERSION = "kr.co.draledor.pops.device.extra.DEVICE_VERSION";
    public final static String EXTRA_DEVICE_BATTERY_VALUE = "kr.co.draledor.pops.device.extra.DEVICE_BATTERY_VALUE";
    /**
     * This key ends with a space. Use this constant on both the sending and reading side rather
     * than retyping the string.
     */
    public final static String EXTRA_DEVICE_CHARGER_STATE = "kr.co.draledor.pops.device.extra.DEVICE_CHARGER_STATE ";
    public final static String EXTRA_DEVICE_DISPLAY_STATE = "kr.co.draledor.pops.device.extra.DEVICE_DISPLAY_STATE";
    public final static String EXTRA_DEVICE = "kr.co.draledor.pops.device.extra.DEVICE";
    public final static String EXTRA_DEVICE_SERVICE_TYPE = "kr.co.draledor.pops.device.extra.DEVICE_SERVICE_TYPE";

    /**
     * getLEDDisplayState returns one of these: -1 for unknown, then 0 to 13 with no gaps.
     */
    public final static int LED_DISPLAY_STATE_UNKNOWN = -1;
    public final static int LED_DISPLAY_STATE_NONE = 0;
    public final static int LED_DISPLAY_STATE_PREPARE_ANI = 1;
    public final static int LED_DISPLAY_STATE_PLAY_ANI = 2;
    public final static int LED_DISPLAY_STATE_PREPARE_STR = 3;
    public final static int LED_DISPLAY_STATE_PLAY_STR = 4;
    public final static int LED_DISPLAY_STATE_DIRECT_DRAW = 5;
    public final static int LED_DISPLAY_STATE_VISUALIZER = 6;
    public final static int LED_DISPLAY_STATE_STOP_PLAY = 7;
    public final static int LED_DISPLAY_STATE_STOP_PLAY_BY_USER = 8;
    public final static int LED_DISPLAY_STATE_STOP_PLAY_BY_TIMEOUT = 9;
    public final static int LED_DISPLAY_STATE_SCREEN_SAVER = 10;
    public final static int LED_DISPLAY_STATE_POPUP_PLAY = 11;
    public final static int LED_DISPLAY_STATE_STOP_POPUP = 12;
    public final static int LED_DISPLAY_STATE_FLASH = 13;

    /**
     * These are the serviceType values for getDeviceServiceState, hasDeviceServiceState and the
     * observer callbacks; 0 is not a service.
     */
    public final static int SERVICE_DATA = 1;
    public final static int SERVICE_AUDIO = 2;

    /**
     * 장치 프로파일을 얻어 온다
     * @return
     */
    ILEDDeviceProfile getDeviceProfile();

    /**
     * 장치 주소를 얻어 온다 (ID)
     * @return
     */
    String getAddress();
    /**
     * 장치 명을 얻어 온다
     * @return
     */
    String getName();
    /**
     * 장치 버전을 얻어 온다
     * @return
     */
    String getVersion();
    /**
     * 장치 배터리를 얻어 온다
     * @return
     */
    int getBattery();
    /**
     * 장치 배터리 양을 얻어 온다 (%)
     * @return
     */
    int getBatteryPercent();
    /**
     * 장치 배터리가 충전 중인지 ?
     * @return
     */
    boolean isBatteryCharging();
    /**
     * LED 패널 밝기를 얻어 온다
     * @return
     */
    int getLEDPanelBrightness();
    /**
     * LED 화면 상태 (문자열, 애니메이션 등)를 얻어 온다
     * @return LED_DISPLAY_STATE_
     */
    int getLEDDisplayState();

    /**
     * 장치 데이터 서비스/음원 서비스, 등 서비스 상태를 얻을 수 있음
     * @param serviceType (SERVICE_DATA, SERVICE_AUDIO ...)
     * @return 서비스 상태
     */
    ILEDDeviceServiceState getDeviceServiceState(int serviceType);

    /**
     * 장치 서비스 상태 존재 여부
     * @param serviceType
     * @return 있으면 true
     */
    boolean hasDeviceServiceState(int serviceType);
    /**
     * 장치 서비스 상태 목록을 얻어 온다
     * @return
     */
    List<ILEDDeviceServiceState> getDeviceServiceStateList();

    /**
     * 장치 이벤트 수신 구현 할 것
     */
    public interface DeviceEventObserver {

        /**
         * 데이터, 음원 서비스의 연결 상태가 변경 될 때
         * @param device
         * @param serviceType
         * @param prevState
         * @param state
         */
        void onDeviceConnectionStateChanged(ILEDDevice device, int serviceType, int prevState, int state);

        /**
         * 장치로부터 메세지를 수신 받았을 때
         * @param device
         * @param serviceType
         * @param msg
         */
        void onDeviceMessageReceived(ILEDDevice device, int serviceType, LEDDeviceMessage msg);

        /**
         * 장치로 부터 에러가 발생 하면
         * @param device
         * @param serviceType
         * @param errorCode
         * @param errorDescription
         */
        void onDeviceErrorReceived(ILEDDevice device, int serviceType, int errorCode, String errorDescription);
    }
}
