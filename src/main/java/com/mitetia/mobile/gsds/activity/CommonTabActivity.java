/*
 * Screen built from the common_tab_activity layout that, on init, sets up the shared bottom bar
 * and then the menu with a null argument.
 */
package com.mitetia.mobile.gsds.activity;

import android.content.Context;

import com.mitetia.mobile.gsds.application.BaseActivity;

public class CommonTabActivity extends BaseActivity {

    @Override
    protected Context getThisActivityContext() {
        return this;
    }

    @Override
    protected String getThisActivityLayoutName() {
        return "common_tab_activity";
    }

    @Override
    protected void init() {
        super.initBottom();
        super.initMenu(null);
    }

}
