/*
 * Singleton holding one Context: SysApplication.onCreate stores the application through init, and
 * get returns null until then.
 */
package com.mitetia.mobile.gsds.application;

import android.content.Context;

public class ContextHolder {
    private static final ContextHolder ourInstance = new ContextHolder();

    public static ContextHolder getInstance() {
        return ourInstance;
    }

    Context context;
    public Context get(){
        return context;
    }
    public void init(Context context){
        this.context = context;
    }

}
