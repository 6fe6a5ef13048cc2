package kr.co.draledor.pops.device;

import java.util.List;

/**
 * Devices are addressed by string IDs and returned as LEDDevice. The connect, disconnect and send
 * methods come in per-service and all-service forms.
 */
public interface ILEDDeviceManager {

    /**
     * EXTRA_STATE carries one of the STATE_ values below.
     */
    public final static String ACTION_DEVICE_CONNECTION_STATE_CHANGED = "kr.co.draledor.pops.device.action.DEVICE_CONNECTION_STATE_CHANGED";
    public final static String EXTRA_STATE = "kr.co.draledor.pops.device.extra.STATE";
    public final static String EXTRA_DESCRIPTION = "kr.co.draledor.pops.device.extra.DESCRIPTION";

    /**
     * Values 0 to 3 match the STATE_ constants in ILEDDeviceServiceState. Values 4 and 5 exist
     * only here and mark connection failures.
     */
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;
    public final static int STATE_DISCONNECTING = 3;
    public final static int STATE_CONNECTING_FAILED = 4;
    public final static int STATE_CONNECTION_ERROR = 5;

    /**
     * Device manager set enable
     */
    void enable();
    /**
     * Device manager set disable
     */
    void disable();
    /**
     * ILEDDeviceManager enabled ?
     * @return ILEDDeviceManager enabled state
     */
    boolean isEnabled();

    /**
     * LED DEVICE 장치들을 돌려 준다.
     * @return
     */
    List<LEDDevice> getDeviceList();

    /**
     * 선택한 디바이스 장치를 돌려 준다
     * @param deviceID
     * @return
     */
    LEDDevice getDevice(String deviceID);

    /**
     * 장치에 데이터 서비스(또는 기타 다른 서비스)가 연결 되어 있는지 확인 한다
     * @param service
     * @param deviceID
     * @return
     */
    boolean isConnected(int service, String deviceID);

    /**
     * 장치에 '연결 끊기' 명령 전송
     * @param deviceID
     */
    void disconnect(String deviceID);
    /**
     * 모든 장치에 '연결 끊기' 명령 전송
     */
    void disconnectAll();
    /**
     * 특정 서비스에 '연결 끊기' 명령 전송
     * @param service
     * @return
     */
    boolean disconnect(int service, String deviceID);
    /**
     * 특정 서비스에 '모든 장치' '연결 끊기' 명령 전송
     * @param service
     */
    void disconnectAll(int service);

    /**
     * 주변 장치를 찾기 시작
     * @return
     */
    boolean startDiscovery();
    /**
     * 주변 장치를 찾는 작업 중지
     * @return
     */
    boolean cancelDiscovery();
    /**
     * 주변 장치를 찾고 있는지?
     * @return
     */
    boolean isDiscovering();

    void connect(String deviceID);

    /**
     * 특정 LED DEVICE 장치의 데이터 서비스(또는 기타 다른 서비스)에 연결 한다.
     * @param service
     */
    boolean connect(int service, String deviceID);

    /**
     * 연결 된 장치에 메세지 전송
     * @param service
     * @param deviceId
     * @param msg
     */
    void sendMessage(int service, String deviceId, LEDDeviceMessage msg);

    /**
     * 모든 연결 된 장치에 메세지 전송
     * @param service
     * @param msg
     */
    void sendMessageAll(int service, LEDDeviceMessage msg);

    /**
     * 모든 연결 된 장치에서 메세지 수신 하는 곳 UI에서도 수신 가능 (수신 되는 자료)
     * @param listener
     */
    void setOnDeviceRequestMessageReceivedListener(OnDeviceRequestMessageReceivedListener listener);

    /**
     * 데이터 서비스(또는 기타 다른 서비스)를 제공 하는 장치 목록에 대한 수신
     * @param listener
     */
    void setOnDeviceListChangedListener(OnDeviceListChangedListener listener);

    public interface OnDeviceRequestMessageReceivedListener {
        void onDeviceRequestMessageReceived(LEDDevice device, int serviceType, LEDDeviceMessage msg);
    }

    /**
     * Has a single callback with no arguments, so listeners re-read getDeviceList to see what
     * changed.
     */
    public interface OnDeviceListChangedListener {
        void onDeviceListChanged();
    }

    /**
     * 특정 서비스에 연결 된 장치를 반환
     * @param serviceType
     */
    List<LEDDevice> getConnectedDeviceList(int serviceType);
}
