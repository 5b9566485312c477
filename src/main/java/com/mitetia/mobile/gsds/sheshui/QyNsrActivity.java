package com.mitetia.mobile.gsds.sheshui;

import com.mitetia.mobile.gsds.activity.CommonTabActivity;

/**
 * 底部菜单"企业"页，菜单由当前tab的配置生成
 */
public class QyNsrActivity extends CommonTabActivity {
}
