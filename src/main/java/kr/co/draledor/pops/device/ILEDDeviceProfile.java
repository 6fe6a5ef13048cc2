package kr.co.draledor.pops.device;

/**
 * LED 장치에 대한 기본적인 프로파일을 돌려 준다.
 */
public interface ILEDDeviceProfile {
    /**
     * LED 패널의 가로 길이를 반환
     * @return 픽셀 수
     */
    int getLEDPanelWidth();
    /**
     * LED 패널의 세로 길이를 반환
     * @return 픽셀 수
     */
    int getLEDPanelHeight();
    /**
     * LED 패널의 최소 밝기를 반환
     * @return
     */
    int getMinLEDPanelBrightness();
    /**
     * LED 패널의 최대 밝기를 반환
     * @return
     */
    int getMaxLEDPanelBrightness();
    /**
     * LED 최소 밝기를 반환
     * @return
     */
    int getMinLEDBrightness();
    /**
     * LED 최대 밝기를 반환
     * @return
     */
    int getMaxLEDBrightness();
    /**
     * 장치 '최소'배터리 값 (0%)
     * @return
     */
    int getMinBattery();
    /**
     * 장치 '최대'배터리 값 (100%)
     * @return
     */
    int getMaxBattery();
    /**
     * 장치 배터리 부족 값
     * @return
     */
    int getLowBattery();
    /**
     * 장치 배터리 % 범위
     * @return
     */
    int[][] getBatteryPercentRange();
}
