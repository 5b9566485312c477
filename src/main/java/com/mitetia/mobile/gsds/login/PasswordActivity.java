/*
 * Lets a user request a password reset for an account typed into one field. Tapping the button
 * sends the request and starts a 60-second countdown that shows the remaining seconds on the
 * button and keeps it disabled. A Timer thread decrements the counter and hands each update to the
 * UI thread. At zero it clears the timer so the text listener can enable the button again.
 */
package com.mitetia.mobile.gsds.login;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.mitetia.mobile.gsds.http.YyptHttpConsole;
import com.mitetia.mobile.gsds.view.OnEditTextChangedListener;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PasswordActivity extends BaseActivity {
	// 用户账号输入框
	private EditText phone;
	// 重置密码按钮
	private Button resetPasswordButton;
	// 返回按钮
	private ImageView imageback;
	/**
	 * Captured at tap time, so later edits to the field do not affect the request already sent.
	 */
	private String user_id;
	// 重新获取规定时间
	private int period = 60;
	// 时间 单位秒
	private int mm = period;
	// 计时器
	private Timer timer;
	/**
	 * Replaced on every tap, so each request reports to the handler built for it.
	 */
	private Handler handlerHttp;

	@Override
	protected Context getThisActivityContext() {
		return PasswordActivity.this;
	}

	@Override
	protected String getThisActivityLayoutName() {
		return "reset_password_activity";
	}

	@Override
	protected void init() {
		imageback = (ImageView) findViewById(R.id.imageback);
		phone = (EditText) findViewById(R.id.phone);
		resetPasswordButton = (Button) findViewById(R.id.btn_reset_password);
		phone.requestFocus();

		TextView header = (TextView) findViewById(R.id.header);
		header.setText(R.string.txt_reset_password);

		setListener();
	}

	private void setListener() {
		imageback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SysApplication.getInstance().back();
			}
		});

		OnEditTextChangedListener onEditTextChangedListener = new OnEditTextChangedListener() {

			// The button is enabled only when no countdown is running (timer is null) and the
			// field is non-empty, so typing during the countdown cannot re-enable it.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 重置按钮（倒计时期间保持禁用）
				resetPasswordButton.setEnabled(timer == null && !("".equals(phone.getText()
						.toString())));
			}
		};
		// 设置监听
		phone.addTextChangedListener(onEditTextChangedListener);

		// The countdown starts before the request is sent, so the button is disabled at once while
		// the request is still pending.
		resetPasswordButton.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("HandlerLeak")
			@Override
			public void onClick(View v) {
				// 获取用户账号
				user_id = phone.getText().toString();
				// 倒计时60秒
				setTimer();

				handlerHttp = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Map<String, Object> msgobj = (Map<String, Object>) msg.obj;
						Map<String, Object> head = (Map<String, Object>) msgobj
								.get("head");
						// Same success test as the login responses: only an operateFlag reading
						// "true" counts as sent.
						if (Boolean.valueOf(String.valueOf(head
								.get("operateFlag")))) {
							Toast.makeText(PasswordActivity.this, "新密码发送成功！",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(PasswordActivity.this,
									String.valueOf(head.get("operateDesc")),
									Toast.LENGTH_SHORT).show();
						}
					}
				};
				new YyptHttpConsole(PasswordActivity.this, handlerHttp)
						.mmzh(user_id);
			}
		});
	}

	// 离开页面时停止倒计时
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer thread so it does not keep posting button updates after the screen is
		// gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	// 设置计时器
	private void setTimer() {
		// Runs on the UI thread after the task has already decremented mm. The first run therefore
		// shows "59", and the 60th shows "00" and then restores the button.
		final Runnable updateThread = new Runnable() {
			@Override
			public void run() {
				// 重置按钮文本改为字符格式（倒计数）
				resetPasswordButton.setText(String.format("%02d", mm));
				// 如果时间为0
				if (mm == 0) {
					// 取消倒数
					timer.cancel();
					// Clearing the field is what lets the text listener enable the button again
					// after the countdown.
					timer = null;
					// 将计时器初始化防止下次再点无效
					mm = period;
					// 恢复重置按钮状态
					resetPasswordButton
							.setText(R.string.txt_reset_password4btn);
					resetPasswordButton.setEnabled(true);
				}
			}
		};
		// Runs on the Timer's own thread, so it only changes the counter and leaves view updates
		// to the UI thread.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The delay of 0 makes the first decrement happen immediately, then once every
				// 1000 ms.
				mm--;
				// 每次执行更新按钮操作
				runOnUiThread(updateThread);
			}
		};
		// 倒计时期间禁用重置按钮
		resetPasswordButton.setEnabled(false);
		// 初始化计时器
		timer = new Timer();
		// 启动倒计时计时器，并每秒执行一次
		timer.schedule(task, 0, 1000);
	}

}
