package com.ixnedor.wisdomsite_helmet_setting;

public interface InfoInteractionListener {

    /**
     * 开始扫描
     */
    void onStartScan();

    /**
     * 扫描错误，需要重新开始
     */
    void onScanError();

    /**
     * 停止扫描
     */
    void onEndScan();

    /**
     * 扫描到设备，发现符合要求的设备
     *
     * @param helmetDeviceInfo 扫到的设备信息
     */
    void onScanBle(HelmetDeviceInfo helmetDeviceInfo);

    /**
     * 发现设备
     *
     * @param deviceName 设备名
     * @param deviceSn   SN编码
     */
    void onDiscover(String deviceName, String deviceSn);

    /**
     * 配对中
     *
     * @param deviceName 设备名
     * @param deviceSn   SN编码
     */
    void onBinding(String deviceName, String deviceSn);

    /**
     * 配对成功
     *
     * @param deviceName 设备名
     * @param deviceSn   SN编码
     */
    void onBonded(String deviceName, String deviceSn);

    /**
     * 配对失败
     *
     * @param deviceName 设备名
     * @param deviceSn   SN编码
     */
    void onBondError(String deviceName, String deviceSn);

    /**
     * 连接设备中
     *
     * @param deviceName 设备名
     * @param deviceSn   SN编码
     */
    void onConnecting(String deviceName, String deviceSn);

    /**
     * 需要读片子的码
     *
     * @param deviceName 设备名
     * @param deviceSn   SN编码
     */
    void onReadCheckCode(String deviceName, String deviceSn);


    /**
     * 写入验证码
     *
     * @param deviceName 设备名
     * @param deviceSn   SN编码
     */
    void onWriteCheckCode(String deviceName, String deviceSn);

    /**
     * 开始读配置
     *
     * @param deviceName 设备名
     * @param deviceSn   SN编码
     */
    void onStartDown(String deviceName, String deviceSn);

    /**
     * 读配置信息完毕，完成配置
     *
     * @param deviceName 设备名
     * @param deviceSn   SN编码
     */
    void onDownEnd(String deviceName, String deviceSn);

    /**
     * 正在下载配置
     *
     * @param deviceName 设备名
     * @param deviceSn   SN编码
     * @param message    下载消息
     */
    void onDowning(String deviceName, String deviceSn, String message);

    /**
     * 数据错误，需要删除重新连接配置
     *
     * @param deviceName 设备名
     * @param deviceSn   SN编码
     */
    void onDataError(String deviceName, String deviceSn);

}
