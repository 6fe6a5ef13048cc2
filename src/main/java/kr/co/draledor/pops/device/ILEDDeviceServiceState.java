package kr.co.draledor.pops.device;

/**
 * 장치의 서비스 상태 정의
 */
public interface ILEDDeviceServiceState {
    /**
     * These have the same values, 0 to 3, as the STATE_ constants in ILEDDeviceManager, which also
     * adds 4 and 5.
     */
    public final static int STATE_DISCONNECTED = 0;
    public final static int STATE_CONNECTING = 1;
    public final static int STATE_CONNECTED = 2;
    public final static int STATE_DISCONNECTING = 3;

    /**
     * ERROR_NONE is 0, so a getLastError result of 0 means no error is recorded.
     */
    public final static int ERROR_NONE = 0;
    public final static int ERROR_UNKNOWN = 1;
    public final static int ERROR_CONNECTING_FAILED = 2;
    public final static int ERROR_CONNECTION_ABORTED = 3;
    public final static int ERROR_DATA_SENDING = 4;
    public final static int ERROR_DATA_RECEIVING = 5;

    /**
     * Intent extra keys. Read and write them through these constants.
     */
    public final static String EXTRA_DEVICE_SERVICE_CONNECTION_STATE = "kr.co.draledor.pops.device.extra.DEVIE_SERVICE_CONNECTION_STATE";
    public final static String EXTRA_DEVICE_SERVICE_ERROR = "kr.co.draledor.pops.device.extra.DEVICE_SERVICE_ERROR";
    public final static String EXTRA_DEVICE_SERVICE_ERROR_DESCRIPTION = "kr.co.draledor.pops.device.extra.DEVICE_SERVICE_ERROR_DESCRIPTION";
    public final static String EXTRA_DEVICE_SERVICE_PREVIOUS_CONNECTION_STATE = "kr.co.draledor.pops.device.extra.DEVICE_SERVICE_PREVIOUS_CONNECTION_STATE";

    /**
     * 현재 디바이스 서비스 상태 반환
     * @return
     */
    int getState();

    /**
     * 서비스에 '끊어 졌을' 때 체크 상태 출력
     * @return
     */
    boolean isDisconnected();

    /**
     * 서비스에 '해제'되고 있을 때 체크 상태 출력
     * @return
     */
    boolean isDisconnecting();

    /**
     * 서비스에 '연결' 되고 있을 때 체크 상태 출력
     * @return
     */
    boolean isConnecting();

    /**
     * 서비스에 '연결' 되었을 때 체크 상태 출력
     * @return
     */
    boolean isConnected();

    /**
     * 마지막 에러 발생 코드
     */
    int getLastError();

    /**
     * 마지막 에러 발생 내용
     * @return
     */
    String getLastErrorDescription();

    /**
     * 디바이스 서비스 타입 반환
     * @return
     */
    public int getDeviceServiceType();
}
