/*
 * Application that, at startup, loads each bottom tab's activity name from string resources into
 * tabs, stores itself in ContextHolder and starts the notice and session services. Activities
 * register through addActivity, and back treats that list as a navigation stack: it relaunches the
 * screen below the top one with its extras. On a tab screen or the only screen, back needs a quick
 * second press to call exit, which stops the services, finishes every registered activity and ends
 * the process.
 */
package com.mitetia.mobile.gsds.application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Toast;

import com.mitetia.mobile.gsds.constants.Animation;
import com.mitetia.mobile.gsds.constants.Constant;
import com.mitetia.mobile.gsds.login.LoginActivity;
import com.mitetia.mobile.gsds.service.NoticeService;
import com.mitetia.mobile.gsds.service.SessionService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class SysApplication extends Application {

    public static final Logger log = Logger.getLogger(SysApplication.class);

    private static SysApplication instance;

    /**
     * Class names of the bottom-tab activities, in order bottom_1 to bottom_N; back never pops a
     * screen whose class appears here.
     */
    public static List<String> tabs = new LinkedList<String>();

    public static String currentBottomActivityName;

    private List<Activity> mList = new LinkedList<Activity>();

    /**
     * Time in milliseconds of the last back press that showed the exit toast; zero means none yet,
     * so the first such press always shows it.
     */
    private long exitTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        if (instance == null) {
            instance = new SysApplication();
        }
        ContextHolder.getInstance().init(this);
        // bottom_sum is a string resource parsed as an int; for example "4" makes the loop read
        // bottom_1_action through bottom_4_action.
        int bottom_sum = Integer.parseInt(getString(getResources().getIdentifier("bottom_sum", "string", getPackageName())));
        for(int i=1;i<=bottom_sum;i++){
            int actionId = getResources().getIdentifier("bottom_" +i+ "_action","string", getPackageName());
            String actionStr = getString(actionId);
            Map<String,String> actionMap = null;
            try {
                // Each action is JSON whose uri field is compared against activity class names in
                // back.
                actionMap = new ObjectMapper().readValue(actionStr, Map.class);
            } catch (Exception e) {}
            tabs.add(actionMap.get("uri"));
        }
        NoticeService.startService(this);
        SessionService.startService(this);
    }

    /**单例模式中获取唯一的SysApplication实例 **/
    public static synchronized SysApplication getInstance() {
        if(instance==null){
            instance = new SysApplication();
        }
        return instance;
    }

    /** 添加Activity到容器中 **/
    public void addActivity(Activity activity) {
        mList.add(activity);
    }

    public void exit() {
        try {
            if(log.isDebugEnabled()){
                log.debug("mList=" + mList);
            }
            Constant.init();
            NoticeService.stopService();
            SessionService.stopService();
            for (Activity activity : mList) {
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when a step above throws, so the process always ends.
            System.exit(0);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    public void back(){
        if(mList.size()>0){
            // Pops only when more than one activity is registered and the top one is not a tab
            // screen; otherwise the exit branch runs.
            if(mList.size()!=1 && !tabs.contains(mList.get(mList.size()-1).getClass().getName())){
                Activity thisActivity = mList.remove(mList.size()-1);
                Activity lastActivity = mList.remove(mList.size()-1);
                // For a stack [A, Login, B], B and Login are removed and Login finished, so A is
                // the screen relaunched.
                if(lastActivity.getClass().getName().equals(LoginActivity.class.getName())){
                    lastActivity.finish();
                    lastActivity = mList.remove(mList.size()-1);
                }
                Intent it = new Intent();
                if(lastActivity.getIntent().getExtras()!=null && !lastActivity.getIntent().getExtras().isEmpty()){
                    it.putExtras(lastActivity.getIntent().getExtras());
                }
                try {
                    // A new instance of the previous screen's class is started from the current
                    // activity, then both old instances are finished.
                    it.setClass(thisActivity, Class.forName(lastActivity.getClass().getName()));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                thisActivity.startActivity(it);
                Animation.startAnimation(thisActivity,Animation.TORIGHT);
                thisActivity.finish();
                lastActivity.finish();
            }else{
                // The first press shows the toast and records the time; a second press within 2000
                // ms of it calls exit.
                if(System.currentTimeMillis() - exitTime > 2000){
                    Toast.makeText(mList.get(mList.size()-1).getApplicationContext(), "再按一次退出应用！",
                            Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                } else {
                    exit();
                }
            }
        }
    }


}
