/*
 * Runs a natural person's first login in two steps. The first button checks the old password, the
 * new password twice and the phone number, starts a 180-second countdown and asks the service to
 * send an SMS code. The login button checks the phone and the code and submits them. A success
 * reply carries a token, which is passed to a second login call. That call's reply fills the
 * static UserDetails fields and opens UserCenterActivity. Replies arrive on Handlers as Message
 * objects whose obj is a map with a "head" section (operateFlag, operateDesc) and, on success, a
 * "data" section.
 */
package com.mitetia.mobile.gsds.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitetia.mobile.gsds.R;
import com.mitetia.mobile.gsds.application.BaseActivity;
import com.mitetia.mobile.gsds.application.SysApplication;
import com.mitetia.mobile.gsds.constants.Animation;
import com.mitetia.mobile.gsds.home.HomeActivity;
import com.mitetia.mobile.gsds.http.NfHttpConsole;
import com.mitetia.mobile.gsds.http.YyptHttpConsole;
import com.mitetia.mobile.gsds.view.OnEditTextChangedListener;
import com.mitetia.mobile.gsds.vo.NsrVo;
import com.mitetia.mobile.gsds.vo.UserDetails;
import com.mitetia.mobile.gsds.vo.ZrrVo;
import com.mitetia.mobile.gsds.webview.UserCenterActivity;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 自然人——首次登录
 */
public class ZrrFirstloginActivity extends BaseActivity {

    /**
     * Used only for debug messages after the second login; each message is guarded by
     * isDebugEnabled so the string is not built when debug logging is off.
     */
    public static final Logger log = Logger.getLogger(ZrrFirstloginActivity.class);

    private Button getVerificationCodeButton;
    private Button zrrLoginButton;
    private EditText zrr_phone;
    private EditText zrr_verificationCode;
    private EditText zrr_password;
    private EditText zrr_confirmPassword;
    private EditText zrr_newPassword;
    private ImageView imageback;

    private String zrr_phoneText;
    private String zrr_verificationCodeText;
    private String zrr_passwordText;
    private String zrr_newPasswordText;
    private String zrr_confirmPasswordText;

    /**
     * Each handler is created inside its button's click listener, so it is null until that button
     * has passed validation at least once.
     */
    private Handler verificationCodeHandler;
    private Handler checkSmsHandler;
    private Handler nfLoginHandler;

    /**
     * Non-null only while a countdown runs; the countdown sets it back to null when it reaches
     * zero, and onDestroy cancels it if it is still set.
     */
    private Timer timer;
    /**
     * Countdown length in seconds, given as a count of one-second ticks.
     */
    private int period = 180;
    /**
     * Seconds left in the current countdown; it is reset to period when the countdown ends so the
     * next one starts again from 180.
     */
    private int mm = period;

    @Override
    protected Context getThisActivityContext() {
        return this;
    }

    @Override
    protected String getThisActivityLayoutName() {
        // The base class uses this name to find the layout resource, which must contain every view
        // id looked up in init.
        return "zrr_firstlogin_activity";
    }

    @Override
    public void onResume() {
        super.onResume();
        // If a user id is already stored, for example after the login flow below has run, the home
        // screen is opened at once instead of showing this form.
        if (UserDetails.userId != null)
            startActivity(new Intent(this, HomeActivity.class));
    }

    @Override
    protected void init() {
        imageback = (ImageView) findViewById(R.id.imageback);
        zrr_phone = (EditText) findViewById(R.id.zrr_bind_phone);
        zrr_verificationCode = (EditText) findViewById(R.id.zrr_verification_code);
        zrr_password = (EditText) findViewById(R.id.zrr_ymm_password);
        zrr_confirmPassword = (EditText) findViewById(R.id.zrr_confirm_password);
        zrr_newPassword = (EditText) findViewById(R.id.zrr_xmm_password);
        getVerificationCodeButton = (Button) findViewById(R.id.zrr_btn_get_verification_code);
        zrrLoginButton = (Button) findViewById(R.id.zrr_btn_zrr_firstlogin);

        // The old-password field gets focus first because the code request needs the password
        // fields filled before it checks the phone.
        zrr_password.requestFocus();
        ((TextView) findViewById(R.id.header)).setText(R.string.txt_user_register);
        setListener();
    }

    private void setListener() {

        imageback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow leaves through the application's own navigation rather than
                // finish().
                SysApplication.getInstance().back();
            }
        });

        OnEditTextChangedListener onEditTextChangedListener = new OnEditTextChangedListener() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The login button is enabled only when all five fields are non-empty, even though
                // its click only reads the phone and code. Any single empty field, for example a
                // cleared confirm-password box, disables it again.
                if ("".equals(zrr_phone.getText().toString())
                        || "".equals(zrr_password.getText().toString())
                        || "".equals(zrr_verificationCode.getText().toString())
                        || "".equals(zrr_confirmPassword.getText().toString())
                        || "".equals(zrr_newPassword.getText().toString())) {
                    zrrLoginButton.setEnabled(false);
                } else {
                    zrrLoginButton.setEnabled(true);
                }
            }
        };

        // The same listener goes on all five fields, so editing any one of them re-evaluates all
        // five.
        zrr_phone.addTextChangedListener(onEditTextChangedListener);
        zrr_verificationCode.addTextChangedListener(onEditTextChangedListener);
        zrr_password.addTextChangedListener(onEditTextChangedListener);
        zrr_newPassword.addTextChangedListener(onEditTextChangedListener);
        zrr_confirmPassword.addTextChangedListener(onEditTextChangedListener);

        // 点击获取验证码
        getVerificationCodeButton.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("HandlerLeak")
            @Override
            public void onClick(View v) {
                zrr_passwordText = zrr_password.getText().toString(); // 原密码
                zrr_newPasswordText = zrr_newPassword.getText().toString(); // 新密码
                zrr_confirmPasswordText = zrr_confirmPassword.getText().toString(); // 再次输入新密码
                zrr_phoneText = zrr_phone.getText().toString();

                // Checks run in a fixed order and only the first failure is shown. For example, a
                // 7-character new password that matches its confirmation gets past the first check
                // but fails the length check.
                if (!zrr_newPasswordText.equals(zrr_confirmPasswordText)) {
                    Toast.makeText(ZrrFirstloginActivity.this, "两次输入密码不一致!", Toast.LENGTH_SHORT).show();
                } else if ("".equals(zrr_passwordText)) {
                    Toast.makeText(ZrrFirstloginActivity.this, "原密码不能为空!", Toast.LENGTH_SHORT).show();
                } else if (!checkPw(zrr_newPasswordText)) {
                    Toast.makeText(ZrrFirstloginActivity.this, "密码长度必须是8到16位!", Toast.LENGTH_SHORT).show();
                } else if ("".equals(zrr_phoneText)) {
                    Toast.makeText(ZrrFirstloginActivity.this, "手机号不能为空!", Toast.LENGTH_SHORT).show();
                } else if (!checkUserId(zrr_phoneText)) {
                    Toast.makeText(ZrrFirstloginActivity.this, "手机号格式有误!", Toast.LENGTH_SHORT).show();
                } else {
                    // The countdown starts before the request is sent and does not depend on
                    // whether the SMS send succeeds. This keeps the button disabled for the full
                    // 180 seconds.
                    setTimer();
                    verificationCodeHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            Map<String, Object> msgobj = (Map<String, Object>) msg.obj;
                            Map<String, Object> head = (Map<String, Object>) msgobj.get("head");
                            // operateFlag counts as true only when its text is "true" in any
                            // letter case; a missing flag becomes "null" and is treated as
                            // failure.
                            if (Boolean.valueOf(String.valueOf(head.get("operateFlag")))) {
                                Toast.makeText(ZrrFirstloginActivity.this, "验证码发送成功！", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ZrrFirstloginActivity.this, String.valueOf(head.get("operateDesc")), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    // Sends the old password, new password and phone together, so the server can
                    // check them before it sends the code.
                    new YyptHttpConsole(ZrrFirstloginActivity.this, verificationCodeHandler).zrrLogin_checkPhoneAndSendSMS(zrr_passwordText, zrr_newPasswordText, zrr_phoneText);
                }
            }
        });

        // 点击登录
        zrrLoginButton.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("HandlerLeak")
            @Override
            public void onClick(View v) {
                zrr_phoneText = zrr_phone.getText().toString();
                zrr_verificationCodeText = zrr_verificationCode.getText().toString();
                if ("".equals(zrr_phoneText)) {
                    Toast.makeText(ZrrFirstloginActivity.this, "手机号码不能为空!", Toast.LENGTH_SHORT).show();
                } else if (!checkUserId(zrr_phoneText)) {
                    Toast.makeText(ZrrFirstloginActivity.this, "手机号格式有误!", Toast.LENGTH_SHORT).show();
                } else if ("".equals(zrr_verificationCodeText)) {
                    Toast.makeText(ZrrFirstloginActivity.this, "短信验证码不能为空!", Toast.LENGTH_SHORT).show();
                } else {
                    checkSmsHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {

                            Map<String, Object> msgobj = (Map<String, Object>) msg.obj;
                            Map<String, Object> head = (Map<String, Object>) msgobj.get("head");

                            // On success, data must hold a "token" string; the token is handed to
                            // the second login together with nfLoginHandler.
                            if (Boolean.valueOf(String.valueOf(head.get("operateFlag")))) {
                                // head模块成功时，获取token，data模块中包里面
                                Map<String, Object> data = (Map<String, Object>) msgobj.get("data");
                                String token = (String) data.get("token");
                                // 用token登入到纳服平台
                                new NfHttpConsole(ZrrFirstloginActivity.this, nfLoginHandler).login(token);
                            } else {
                                Toast.makeText(ZrrFirstloginActivity.this, String.valueOf(head.get("operateDesc")), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    new YyptHttpConsole(ZrrFirstloginActivity.this, checkSmsHandler).zrrLogin_checkSMS(zrr_phoneText, zrr_verificationCodeText);

                    // 处理纳服平台登录结果
                    nfLoginHandler = new Handler() {
                        // Stores the logged-in identity in static UserDetails fields, which
                        // onResume checks to skip this screen later.
                        @Override
                        public void handleMessage(Message msg) {

                            Map<String, Object> msgobj = (Map<String, Object>) msg.obj;

                            Map<String, Object> head = (Map<String, Object>) msgobj.get("head");
                            if (Boolean.valueOf(String.valueOf(head.get("operateFlag")))) {

                                Map<String, Object> data = (Map<String, Object>) msgobj.get("data");

                                // A non-null userId here is what makes onResume redirect to
                                // HomeActivity if this screen is shown again.
                                UserDetails.userId = (String) data.get("userId");

                                // The presence of nsrBindInfo is tested, but the number and name
                                // are read from the separate nsrYh map, which must then be
                                // present.
                                if (data.get("nsrBindInfo") != null) {
                                    NsrVo nsrVo = new NsrVo();
                                    nsrVo.setNsrsbh((String) ((Map<String, Object>) data.get("nsrYh")).get("nsrsbh"));
                                    nsrVo.setNsrmc((String) ((Map<String, Object>) data.get("nsrYh")).get("yhmc"));
                                    UserDetails.nsrVo = nsrVo;
                                }

                                // Same pattern for the natural-person binding: zrrBindInfo is
                                // tested, but values come from zrrYh. Either, both or neither
                                // binding may be set.
                                if (data.get("zrrBindInfo") != null) {
                                    ZrrVo zrrVo = new ZrrVo();
                                    zrrVo.setNsrsbh((String) ((Map<String, Object>) data.get("zrrYh")).get("nsrsbh"));
                                    zrrVo.setNsrmc((String) ((Map<String, Object>) data.get("zrrYh")).get("yhmc"));
                                    UserDetails.zrrVo = zrrVo;
                                }

                                if (log.isDebugEnabled())
                                    log.debug("登录纳服平台成功！");

                                // 跳转到UserCenterActivity
                                Intent it = new Intent();
                                // The next screen is UserCenterActivity, not HomeActivity, so the
                                // user goes to the user center right after the first login.
                                it.setClass(ZrrFirstloginActivity.this, UserCenterActivity.class);
                                startActivity(it);
                                // Applies the slide-left transition after startActivity.
                                Animation.startAnimation(ZrrFirstloginActivity.this,Animation.TOLEFT);
                                Toast.makeText(ZrrFirstloginActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
                            } else {
                                if (log.isDebugEnabled())
                                    log.debug("登录纳服平台失败！" + head.get("operateDesc"));
                                Toast.makeText(ZrrFirstloginActivity.this, "登录失败，请重新登录！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                }
            }
        });
    }

    /**
     * 验证手机号码
     */
    private boolean checkUserId(String userId) {

        // Accepts exactly 11 digits that start with 13, 14, 15, 17 or 18. For example, 13812345678
        // passes, while 16812345678 and the 10-digit 1381234567 fail.
        String regex = "^((13)|(14)|(15)|(17)|(18)){1}[0-9]{9}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher m = pattern.matcher(userId);
        return m.matches();

    }

    /**
     * 验证密码
     */
    private boolean checkPw(String pw) {
        // Length is checked inclusively from 8 to 16. A 16-character password passes and a
        // 17-character one fails; any content is allowed.
        if (pw == null || pw == "" || pw.length() < 8 || pw.length() > 16)
            return false;
        return true;
    }

    /**
     * 离开页面时停止倒计时
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its task does not keep posting button updates after the screen is
        // gone.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * 设置倒计时
     */
    private void setTimer() {

        // Runs on the UI thread because the TimerTask runs on the Timer's own thread and cannot
        // touch views.
        final Runnable updateThread = new Runnable() {
            @Override
            public void run() {
                // %02d pads only to two digits. For example, 5 shows as "05" and 179 stays "179".
                getVerificationCodeButton.setText(String.format("%02d", mm));
                // At zero the button briefly shows "00", then the timer is stopped and cleared, mm
                // is reset to 180, and the button gets its original label back and is enabled.
                if (mm == 0) {
                    timer.cancel();
                    timer = null;
                    mm = period;
                    getVerificationCodeButton.setText(R.string.txt_get_verification_code);
                    getVerificationCodeButton.setEnabled(true);
                }
            }
        };

        // Counts down by decrementing mm before each UI update, so the first tick shows 179 and
        // the 180th tick reaches 0.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mm = mm - 1;
                runOnUiThread(updateThread);

            }
        };

        // Disabling the button stops a second tap from starting another timer while one is
        // running.
        getVerificationCodeButton.setEnabled(false);
        timer = new Timer();
        // Zero delay makes the first tick happen at once, then one tick runs every 1000 ms.
        timer.schedule(timerTask, 0, 1000);
    }
}
