/*
 * Gives each screen a shared base: onCreate picks a layout by display, sets it as the content
 * view, registers the activity with SysApplication and then calls the subclass's init(). The
 * protected helpers initBottom and initMenu build button bars from numbered string resources, each
 * holding a JSON action with keys such as uri, type, mustLogin and nsrType. A click on a button
 * checks login and binding, then opens an activity, a web view or the dialer. The static
 * currentTab and SysApplication.currentBottomActivityName carry the highlighted bottom button from
 * one screen to the next.
 */
package com.mitetia.mobile.gsds.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitetia.mobile.gsds.R;
import com.mitetia.mobile.gsds.constants.Animation;
import com.mitetia.mobile.gsds.constants.Constant;
import com.mitetia.mobile.gsds.login.LoginActivity;
import com.mitetia.mobile.gsds.util.CheckDisplay;
import com.mitetia.mobile.gsds.vo.UserDetails;
import com.mitetia.mobile.gsds.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public abstract class BaseActivity extends Activity {

    protected GestureDetector mGestureDetector;

    /**
     * Static, so every BaseActivity shares it; it holds "tab" plus the 1-based index of the bottom
     * button last used to reach a tab activity, and initMenu(null) uses it as the resource prefix.
     */
    protected static String currentTab = "tab1";

    /**
     * Set by initBottom when one of the bottom actions has a uri equal to this activity's class
     * name; initButton and onStart read it afterwards.
     */
    private boolean isBottomActivity = false;

    private List<Map<String, String>> bottomActionMaps = new ArrayList<Map<String, String>>();

    /**
     * Only assigned inside initButton's third highlight case, where it takes the value recorded in
     * SysApplication.
     */
    private String currentBottomActivityName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paired with the print at the end of onCreate to log how many milliseconds creation took.
        long start = System.currentTimeMillis();//测试执行效率
        super.onCreate(savedInstanceState);
        // Android only accepts window features before content is added, so this has to come before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //屏幕分辨率适配
        Display mDisplay = getWindowManager().getDefaultDisplay();
        // The resource id comes back from CheckDisplay, which receives the display and the layout
        // name supplied by the subclass.
        int layout = CheckDisplay.checkDisplay(mDisplay, getThisActivityLayoutName(), this);
        setContentView(layout);
        SysApplication.getInstance().addActivity(this);
        // Runs last, so subclass setup can already find views in the content layout.
        init();
        System.out.println("=====total:" + (System.currentTimeMillis() - start));
        System.out.println("======onCreate");
    }

    protected abstract String getThisActivityLayoutName();

    protected abstract void init();

    protected abstract Context getThisActivityContext();

    @Override
    protected void onStart() {
        super.onStart();
        // Records this screen as the active bottom-bar activity each time it becomes visible, so
        // screens opened from it can highlight the matching button.
        if (isBottomActivity) {
            SysApplication.currentBottomActivityName = getThisActivityContext().getClass().getName();
        }
        System.out.println("======onStart");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled by SysApplication and consumed; other keys keep the default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SysApplication.getInstance().back();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    protected void initBottom() {
        long start = System.currentTimeMillis();
        // bottom_sum is a string resource parsed as an int; a value of 0 skips the loop and leaves
        // isBottomActivity false.
        int bottom_sum = Integer.parseInt(getString(getResources().getIdentifier("bottom_sum", "string", getPackageName())));
        for (int i = 1; i <= bottom_sum; i++) {
            int actionId = getResources().getIdentifier("bottom_" + i + "_action", "string", getPackageName());
            String actionStr = getString(actionId);
            Map<String, String> actionMap = null;
            try {
                actionMap = new ObjectMapper().readValue(actionStr, Map.class);
            } catch (Exception e) {
            }
            // These action strings are parsed without the base_uri formatting used in initButton;
            // matching stops at the first uri equal to this class name.
            if (actionMap.get("uri").equals(this.getThisActivityContext().getClass().getName())) {
                isBottomActivity = true;
                break;
            }
        }
        // Must run after the loop, because the highlight choice in initButton depends on
        // isBottomActivity.
        initButton("bottom");
        System.out.println("====initBottom:" + (System.currentTimeMillis() - start));
    }

    protected void initMenu(String type) {
        // With a null type the prefix falls back to the shared currentTab, e.g. "tab2" reads
        // tab2_header and the tab2_ resources.
        if (type == null) {
            type = currentTab;
        }
        long start = System.currentTimeMillis();
        int header = getResources().getIdentifier(type + "_header", "string",
                getPackageName());
        TextView headerText = (TextView) findViewById(R.id.header);
        headerText.setText(header);
        initButton(type);
        System.out.println("====initMenu:" + (System.currentTimeMillis() - start));
    }


    /**
     * 初始化按钮
     */
    private void initButton(String type) {
        // type_sum gives the button count; resources are looked up by name, e.g. type "bottom" and
        // i = 2 read bottom_2_pic, bottom_2_click_pic and bottom_2_action.
        int bottom_sum = Integer.parseInt(getString(getResources().getIdentifier(type + "_sum", "string", getPackageName())));
        int menuNum = 1;
        LinearLayout menus = null;
        for (int i = 1; i <= bottom_sum; i++) {
            final String tab = "tab" + String.valueOf(i);
            final int picId = getResources().getIdentifier(type + "_" + i + "_pic", "string", getPackageName());
            final int click_picId = getResources().getIdentifier(type + "_" + i + "_click_pic", "string", getPackageName());
            int actionId = getResources().getIdentifier(type + "_" + i + "_action", "string", getPackageName());
            // The action string is a format pattern whose argument is the base_uri string, so the
            // JSON can embed the base address.
            final String actionStr = String.format(getString(actionId), getString(R.string.base_uri));

            Map<String, String> actionMap = null;
            try {
                actionMap = new ObjectMapper().readValue(actionStr, Map.class);
            } catch (Exception e) {
            }
            LayoutInflater inflate = getLayoutInflater();
            // A fresh items layout is inflated for each entry, and only the needed child view is
            // taken out of it.
            final LinearLayout items = (LinearLayout) inflate.inflate(R.layout.items, null).findViewById(R.id.items);
            final ImageButton menu;
            if ("bottom".equals(type)) {
                bottomActionMaps.add(actionMap);
                menus = (LinearLayout) findViewById(R.id.bottomContainers);
                menu = (ImageButton) items.findViewById(R.id.bottom_button);
                // The button is shown pressed only when its tab equals currentTab and its uri
                // matches this activity, the name recorded for this instance, or the name kept in
                // SysApplication, checked in that order.
                if (isBottomActivity && actionMap.get("uri").equals(this.getThisActivityContext().getClass().getName()) && tab.equals(currentTab)) {
                    SysApplication.currentBottomActivityName = this.getThisActivityContext().getClass().getName();
                    menu.setBackgroundResource(click_picId);
                } else if (!isBottomActivity && actionMap.get("uri").equals(currentBottomActivityName) && tab.equals(currentTab)) {
                    //二级activity初始化时初始化成被点击的按钮
                    menu.setBackgroundResource(click_picId);
                } else if (!isBottomActivity && actionMap.get("uri").equals(SysApplication.currentBottomActivityName) && tab.equals(currentTab)) {
                    //三级以上activity初始化时初始化成被点击的按钮
                    currentBottomActivityName = SysApplication.currentBottomActivityName;
                    menu.setBackgroundResource(click_picId);
                } else {
                    menu.setBackgroundResource(picId);
                }
            } else {
                //更多按钮
                if (menuNum % 3 == 1) {
                    LinearLayout menuContainers = (LinearLayout) findViewById(R.id.menuContainers);
                    RelativeLayout menu_rl = (RelativeLayout) items.findViewById(R.id.menu_rl);
                    items.removeView(menu_rl);
                    menuContainers.addView(menu_rl);
                    menus = (LinearLayout) menu_rl.findViewById(R.id.menu_ll);
                }
                menu = (ImageButton) items.findViewById(R.id.menu);
                menu.setBackgroundResource(picId);
                menuNum++;
            }
            // A view can have only one parent, so the button is detached from the inflated items
            // layout before it goes into the row or the bottom bar.
            items.removeView(menu);
            menus.addView(menu);
            menu.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String targetActivity = null;
                    // The pressed image is set at once; only the binding checks below put the
                    // normal image back.
                    v.setBackgroundResource(click_picId);
                    try {
                        Map<String, String> actionMap = new ObjectMapper().readValue(actionStr, Map.class);
                        String uri = actionMap.get("uri");
                        // An action with a null or empty uri does nothing beyond the pressed
                        // image.
                        if (uri == null || "".equals(uri)) {
                            return;
                        }
                        Intent it = new Intent();
                        // Boolean.valueOf gives false for a missing key, so only a mustLogin of
                        // "true" in any case sends users who have no userId to the login screen.
                        Boolean mustLogin = Boolean.valueOf(actionMap.get("mustLogin"));
                        if (mustLogin && UserDetails.userId == null) {
                            targetActivity = LoginActivity.class.getName();
                            it.setClass(getThisActivityContext(), LoginActivity.class);
                            startActivity(it);
                            Animation.startAnimation((Activity) getThisActivityContext(), Animation.TOLEFT);
                            Toast.makeText(getThisActivityContext(), "请登录后进入该功能!", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (actionMap.get("nsrType") != null) {
                            if (Constant.NSR_TYPE_QYNSR.equals(actionMap.get("nsrType")) && UserDetails.nsrVo == null) {
                                Toast.makeText(getThisActivityContext(), "该功能需要先绑定企业纳税人!", Toast.LENGTH_SHORT).show();
                                v.setBackgroundResource(picId);
                                return;
                            } else if (Constant.NSR_TYPE_ZRR.equals(actionMap.get("nsrType")) && UserDetails.zrrVo == null) {
                                Toast.makeText(getThisActivityContext(), "该功能需要先绑定自然人!", Toast.LENGTH_SHORT).show();
                                v.setBackgroundResource(picId);
                                return;
                            }
                        }
                        // Types other than activity, url and tel open nothing, yet targetActivity
                        // is still set to the uri.
                        String type = actionMap.get("type");
                        if (type.equals("activity")) {
                            it.setClass(getThisActivityContext(), Class.forName(uri));
                            startActivity(it);
                            Animation.startAnimation((Activity) getThisActivityContext(), Animation.ALPHA);
                        } else if (type.equals("url")) {
                            it.setClass(getThisActivityContext(), WebViewActivity.class);
                            it.putExtra("url", uri);
                            startActivity(it);
                            Animation.startAnimation((Activity) getThisActivityContext(), Animation.TOLEFT);
                        } else if (type.equals("tel")) {
                            Uri telUri = Uri.parse(uri);
                            Intent it1 = new Intent(Intent.ACTION_DIAL, telUri);
                            startActivity(it1);
                            Animation.startAnimation((Activity) getThisActivityContext(), Animation.TOLEFT);
                        }
                        targetActivity = uri;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // finally also runs after early returns, so currentTab moves to this
                        // button's tab whenever a bottom click leaves a targetActivity listed in
                        // SysApplication.tabs, including the login screen name.
                        if ("bottom".equals(type) && SysApplication.tabs.contains(targetActivity)) {
                            BaseActivity.currentTab = tab;
                        }
                    }
                }
            });

        }
        //更多按钮补全空白
        if (!"bottom".equals(type)) {
            // Pads the last row to three cells with icon_pad buttons; e.g. 7 entries end with
            // menuNum 8, (8-1)%3 = 1, so 2 pads are added.
            if ((menuNum - 1) % 3 != 0) {
                int out = 3 - ((menuNum - 1) % 3);
                for (int i = 1; i <= out; i++) {
                    LayoutInflater inflate = getLayoutInflater();
                    LinearLayout items = (LinearLayout) inflate.inflate(R.layout.items, null).findViewById(R.id.items);
                    ImageButton menu = (ImageButton) items.findViewById(R.id.menu);
                    menu.setBackgroundResource(R.drawable.icon_pad);
                    items.removeView(menu);
                    menus.addView(menu);
                }
            }
        }
    }




}
