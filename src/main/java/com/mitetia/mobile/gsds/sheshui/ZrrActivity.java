package com.mitetia.mobile.gsds.sheshui;

import com.mitetia.mobile.gsds.activity.CommonTabActivity;

/**
 * 底部菜单"个人"页，菜单由当前tab的配置生成
 */
public class ZrrActivity extends CommonTabActivity {
}
