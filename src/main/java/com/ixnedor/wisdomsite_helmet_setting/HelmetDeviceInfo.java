/*
 * Holds one row of the device scan list: a device name, a serial and a state text, filled by the
 * all-fields constructor or the setters and read back by the getters; no value is checked, so any
 * field may be null.
 */
package com.ixnedor.wisdomsite_helmet_setting;

/**
 * 扫描列表中一行的设备信息
 */
public class HelmetDeviceInfo {
    private String deviceName;
    private String deviceSn;
    private String stateText;

    public HelmetDeviceInfo() {
    }

    public HelmetDeviceInfo(String deviceName, String deviceSn, String stateText) {
        this.deviceName = deviceName;
        this.deviceSn = deviceSn;
        this.stateText = stateText;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public String getStateText() {
        return stateText;
    }

    public void setStateText(String stateText) {
        this.stateText = stateText;
    }
}
