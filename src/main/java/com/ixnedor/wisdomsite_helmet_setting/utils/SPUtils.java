package com.ixnedor.wisdomsite_helmet_setting.utils;

/**
 * 公共数据操作对象，设置界面只持有它的引用
 */
public class SPUtils {
}
