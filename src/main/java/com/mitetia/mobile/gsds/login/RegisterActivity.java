/*
 * Runs a phone-number registration form. The verification-code button sends the phone through
 * YyptHttpConsole.yanzhengma and starts a one-second countdown on itself. The register button
 * checks the entries locally before calling zhuChe. Each request gets its own Handler that reads
 * the response head and toasts operateDesc on failure, and a successful registration is followed
 * by LoginManager.login with the same phone and password. onResume opens the home page whenever
 * UserDetails.userId is set.
 */
package com.mitetia.mobile.gsds.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.mitetia.mobile.gsds.http.YyptHttpConsole;
import com.mitetia.mobile.gsds.view.OnEditTextChangedListener;
import com.mitetia.mobile.gsds.vo.UserDetails;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 注册页
 */
public class RegisterActivity extends BaseActivity {
	public static final Logger	log	= Logger.getLogger(RegisterActivity.class);

	private ImageView			imageback;

	private EditText			phone;
	private EditText			verificationCode;
	private EditText			password;
	private EditText			confirmPassword;

	private Button				getVerificationCodeButton;
	private Button				registerButton;
	private Button				registerAlreadyButton;

	/**
	 * Copies of the entries taken at click time; the register Handler reads phoneText and
	 * passwordText later, when the response arrives, to log in.
	 */
	private String				phoneText;
	private String				verificationCodeText;
	private String				passwordText;
	private String				confirmPasswordText;

	private int					period	= 60;									// 1代表1s
	private int					mm		= period;								// 默认60秒倒计时 可自行更改
	/**
	 * Set by setTimer and reset to null when the countdown reaches zero.
	 */
	private Timer				timer;

	private Handler				verificationCodeHandler;						// 获取验证码
	private Handler				registerHandler;								// 注册

	@Override
	protected Context getThisActivityContext() {
		return this;
	}

	@Override
	protected String getThisActivityLayoutName() {
		return "register_activity";
	}

	@Override
	public void onResume() {
		super.onResume();
		// 已有用户数据时进入首页
		if (UserDetails.userId != null) {
			startActivity(new Intent(RegisterActivity.this, HomeActivity.class));
		}
	}

	@Override
	protected void init() {
		imageback = (ImageView) findViewById(R.id.imageback);

		phone = (EditText) findViewById(R.id.phone);
		verificationCode = (EditText) findViewById(R.id.verification_code);
		password = (EditText) findViewById(R.id.password);
		confirmPassword = (EditText) findViewById(R.id.confirm_password);

		getVerificationCodeButton = (Button) findViewById(R.id.btn_get_verification_code);
		registerButton = (Button) findViewById(R.id.btn_register);
		registerAlreadyButton = (Button) findViewById(R.id.btn_register_already);

		phone.requestFocus();

		// 页面抬头
		((TextView) findViewById(R.id.header)).setText(R.string.txt_user_register);

		// 设置侦听
		setListener();
	}

	/**
	 * 侦听
	 */
	private void setListener() {
		imageback.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SysApplication.getInstance().back();
			}
		});

		OnEditTextChangedListener onEditTextChangedListener = new OnEditTextChangedListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Register is enabled as soon as all four fields are non-empty; format and length
				// rules are checked only on click.
				if ("".equals(phone.getText().toString())
						|| "".equals(verificationCode.getText().toString())
						|| "".equals(password.getText().toString())
						|| "".equals(confirmPassword.getText().toString())) {
					registerButton.setEnabled(false);
				} else {
					registerButton.setEnabled(true);
				}
			}
		};

		phone.addTextChangedListener(onEditTextChangedListener);
		verificationCode.addTextChangedListener(onEditTextChangedListener);
		password.addTextChangedListener(onEditTextChangedListener);
		confirmPassword.addTextChangedListener(onEditTextChangedListener);

		getVerificationCodeButton.setOnClickListener(new OnClickListener() {
			@SuppressLint("HandlerLeak")
			public void onClick(View v) {
				phoneText = phone.getText().toString();

				// Only an empty phone is rejected here; otherwise the countdown starts before the
				// request and runs whatever the response, so a failed send still blocks another
				// request until it ends.
				if ("".equals(phoneText)) {
					Toast.makeText(RegisterActivity.this, "手机号不能为空!", Toast.LENGTH_SHORT).show();
				} else {
					// 点击后即开始倒计时，倒计时结束前不能再次获取验证码
					setTimer();

					verificationCodeHandler = new Handler() {
						public void handleMessage(Message msg) {
							// 解析返回的数据
							Map<String, Object> result = (Map<String, Object>) msg.obj;
							// 获取头信息head
							Map<String, Object> head = (Map<String, Object>) result.get("head");
							// Only the text "true" (any case) in operateFlag counts as success;
							// anything else, including a missing flag, shows operateDesc.
							if (Boolean.valueOf(String.valueOf(head.get("operateFlag")))) { // 操作是否成功，失败则弹出错误信息
								Toast.makeText(RegisterActivity.this, "验证码发送成功！", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(RegisterActivity.this, String.valueOf(head.get("operateDesc")), Toast.LENGTH_SHORT).show();
							}
						}
					};

					YyptHttpConsole console = new YyptHttpConsole(RegisterActivity.this, verificationCodeHandler);
					console.yanzhengma(phoneText);
				}
			}
		});

		registerButton.setOnClickListener(new OnClickListener() {
			@SuppressLint("HandlerLeak")
			public void onClick(View v) {
				phoneText = phone.getText().toString();
				verificationCodeText = verificationCode.getText().toString();
				passwordText = password.getText().toString();
				confirmPasswordText = confirmPassword.getText().toString();
				// Checks run in this order: password match, phone format, password length, and
				// only the first failure is shown; e.g. mismatched passwords with a malformed
				// phone show only the mismatch message.
				if (!passwordText.equals(confirmPasswordText)) {
					Toast.makeText(RegisterActivity.this, "两次输入密码不一致!", Toast.LENGTH_SHORT).show();
				} else if (!checkUserId(phoneText)) {
					Toast.makeText(RegisterActivity.this, "手机号格式有误!", Toast.LENGTH_SHORT).show();
				} else if (!checkPw(passwordText)) {
					Toast.makeText(RegisterActivity.this, "密码长度必须是8到16位!", Toast.LENGTH_SHORT).show();
				} else {
					registerHandler = new Handler() {
						public void handleMessage(Message msg) {
							// 解析返回的数据
							Map<String, Object> result = (Map<String, Object>) msg.obj;
							// 获取头信息head
							Map<String, Object> head = (Map<String, Object>) result.get("head");
							// Logs in with the phone and password captured when register was
							// clicked, not the fields' current text.
							if (Boolean.valueOf(String.valueOf(head.get("operateFlag")))) { // 操作是否成功，成功则登录，反之则弹出错误信息
								LoginManager.login(RegisterActivity.this, phoneText, passwordText);
							} else {
								Toast.makeText(RegisterActivity.this, String.valueOf(head.get("operateDesc")), Toast.LENGTH_SHORT).show();
							}
						}
					};

					YyptHttpConsole console = new YyptHttpConsole(RegisterActivity.this, registerHandler);
					console.zhuChe(phoneText, passwordText, verificationCodeText);
				}
			}
		});

		registerAlreadyButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens the login page and applies the TOLEFT transition to this activity.
				startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
				Animation.startAnimation((Activity) getThisActivityContext(), Animation.TOLEFT);
			}
		});
	}

	/**
	 * 验证手机号是否合法
	 * 
	 * @param userId
	 * @return
	 */
	private boolean checkUserId(String userId) {
		// Accepts exactly 11 digits whose first two are 13, 14, 15, 17 or 18; a number starting
		// with 16, or one with only 10 digits, fails.
		Pattern p = Pattern.compile("^((13)|(14)|(15)|(17)|(18)){1}[0-9]{9}$");
		Matcher m = p.matcher(userId);
		return m.matches();
	}

	/**
	 * 验证密码是否合法
	 * 
	 * @param pw
	 * @return
	 */
	private boolean checkPw(String pw) {
		// Length must be 8 to 16 inclusive: 7 characters fail, 8 and 16 pass, 17 fail.
		return pw != null && pw != "" && pw.length() >= 8 && pw.length() <= 16;
	}

	/**
	 * 离开页面时停止倒计时
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further ticks from posting button updates after the activity is destroyed.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * 设置定时器
	 */
	private void setTimer() {
		// On the UI thread, shows the remaining seconds as two digits; at zero it stops and nulls
		// the timer, restores mm and the button label, and re-enables the button.
		final Runnable updateThread = new Runnable() {
			public void run() {
				getVerificationCodeButton.setText(String.format("%02d", mm));
				if (mm == 0) {
					timer.cancel();
					timer = null;
					mm = period;
					getVerificationCodeButton.setText(R.string.txt_get_verification_code);
					getVerificationCodeButton.setEnabled(true);
				}
			}

		};

		// Runs on the Timer's own thread, so it only decrements mm and posts the view change
		// through runOnUiThread.
		TimerTask timerTask = new TimerTask() {
			public void run() {
				mm--;
				runOnUiThread(updateThread);
			}
		};

		getVerificationCodeButton.setEnabled(false);
		// 定时器执行
		timer = new Timer();
		// The first tick runs immediately, so with period 60 the button shows "59" at once and is
		// re-enabled on the sixtieth tick, about 59 seconds later.
		timer.schedule(timerTask, 0, 1000);
	}
}
