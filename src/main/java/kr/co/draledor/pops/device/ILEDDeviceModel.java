package kr.co.draledor.pops.device;

import java.util.List;

/**
 * LED 장치에 대한 모델 정의
 */
public interface ILEDDeviceModel {
    /**
     * 장치찾기 시작
     * @return
     */
    boolean startDiscovery();

    /**
     * 장치찾기 중지 요청
     * @return
     */
    boolean cancelDiscovery();

    /**
     * 장치를 찾고 있는지 체크
     * @return
     */
    boolean isDiscovering();

    /**
     * 장치를 돌려 준다
     * @param deviceAddress
     * @return
     */
    ILEDDevice getDevice(String deviceAddress);

    /**
     * 모든 장치를 돌려 준다
     * @return
     */
    List<ILEDDevice> getDevices();

    /**
     * 장치 테이블에 장치 추가
     * @param device
     */
    void addDevice(ILEDDevice device);

    /**
     * 장치 테이블에서 장치 제거
     * @param device
     */
    void removeDevice(ILEDDevice device);

    /**
     * 장치 주소를 이용해서 ILEDDevice 가 ILEDDeviceModel 장치 테이블에 존재하는지 확인 한다.
     * 있으면 true
     * @param deviceAddress
     * @return
     */
    boolean isExistDevice(String deviceAddress);

    /**
     * LED 장치모델의 장치들 모두 제거
     */
    void removeAllDevices();
    /**
     * 해제
     */
    void release();

    /**
     * 디바이스 모델에 변화가 일어 날때 이벤트 받는 녀석
     */
    public interface DeviceModelObserver {

        /**
         * 장치 목록에 장치 추가/변경/제거되었을 때
         */
        void onDevicesChanged();

        /**
         * 장치 목록에 장치가 '추가'되었을 때
         */
        void onAddedDevice(ILEDDevice device);

        /**
         * 장치 목록에서 장치가 제거 되었을 때
         * @param device
         */
        void onRemovedDevice(ILEDDevice device);
    }
}
