package kr.co.draledor.pops.device;

/**
 * LED 장치 서비스 인터페이스 정의
 */
public interface ILEDDeviceService extends ILEDDeviceServiceState {
    /**
     * 서비스에 연결 시도
     * @return
     */
    boolean connect();

    /**
     * 서비스에 해제 시도
     * @return
     */
    boolean disconnect();

    /**
     * 메세지 전송
     * @param msg
     */
    void sendMessage(LEDDeviceMessage msg);

    /**
     * 서비스 해제
     */
    void release();

    /**
     * 서비스 타입 반환
     * @return 현재 서비스 타입
     */
    @Override
    int getDeviceServiceType();

    /**
     * 디바이스 서비스 이벤트 설정
     * @param observer
     */
    void setDeviceServiceEventObserver(DeviceServiceEventObserver observer);
    /**
     * Device service events
     */
    public interface DeviceServiceEventObserver {
        /**
         * 장치로 부터 메세지 수신
         * @param service
         * @param msg
         */
        void onDeviceServiceMessageReceived(ILEDDeviceService service, LEDDeviceMessage msg);

        /**
         * 장치 서비스 상태 변경 되었을 때
         * @param service
         * @param prevState
         * @param newState
         */
        void onDeviceServiceStateChanged(ILEDDeviceService service, int prevState, int newState);

        /**
         * 장치 서비스 에러 발생 되었을 때
         * @param service
         * @param error
         * @param errorDescription
         */
        void onDeviceServiceError(ILEDDeviceService service, int error, String errorDescription);
    }
}
