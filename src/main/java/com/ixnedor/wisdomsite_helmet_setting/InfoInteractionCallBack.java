/*
 * Callback for the scan start and stop requests relayed by InfoInteractionControl.
 */
package com.ixnedor.wisdomsite_helmet_setting;

public interface InfoInteractionCallBack {
    /**
     * 开始扫描
     */
    void onStartScan();

    /**
     * 停止扫描
     */
    void onStopScan();
}
