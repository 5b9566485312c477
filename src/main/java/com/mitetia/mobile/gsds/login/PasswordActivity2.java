/*
 * Drives a password-reset form with two modes: an enterprise mode (QY) asking for account and
 * bound phone, and a personal mode (GR) that also asks for an ID type and a name field. The
 * embedded AccountTypeView switches modes through its change() callback. init() binds the views,
 * preselects the first ID type, restores the last login account type from SharedSave and then
 * registers listeners. Submitting sends the fields through YyptHttpConsole.yhmmzh, and a Handler
 * reads the response head. On success a one-second Timer counts down on the submit button and
 * keeps it disabled until the count reaches zero. The timer field is shared by the text watcher,
 * the countdown and onDestroy, and its being non-null marks a running countdown.
 */
package com.mitetia.mobile.gsds.login;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitetia.mobile.gsds.R;
import com.mitetia.mobile.gsds.application.BaseActivity;
import com.mitetia.mobile.gsds.application.SharedSave;
import com.mitetia.mobile.gsds.application.SysApplication;
import com.mitetia.mobile.gsds.basic.view.AccountTypeView;
import com.mitetia.mobile.gsds.basic.view.AccountTypeView.AccountType;
import com.mitetia.mobile.gsds.basic.view.AccountTypeView.OnAccountTypeChangeListener;
import com.mitetia.mobile.gsds.basic.view.BottomSimpleListView;
import com.mitetia.mobile.gsds.basic.view.BottomSimpleListView.OnItemClickListener;
import com.mitetia.mobile.gsds.constants.Constant;
import com.mitetia.mobile.gsds.data.ListItem;
import com.mitetia.mobile.gsds.data.manager.ZjlxManager;
import com.mitetia.mobile.gsds.http.YyptHttpConsole;
import com.mitetia.mobile.gsds.view.OnEditTextChangedListener;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 重置密码页
 */
public class PasswordActivity2 extends BaseActivity implements OnAccountTypeChangeListener {
	public static final Logger	log	= Logger.getLogger(PasswordActivity2.class);

	private AccountTypeView		accountTypeView;												// 账户类型
	private ViewGroup			accountTypeViewGroup;											// 账户类型视图

	/**
	 * Current mode; the text watcher, the submit click and change() all switch on it, and it is
	 * assigned only in change().
	 */
	private AccountType			accountType;													// 账户类型

	private Button				resetpasswordButton;

	private RelativeLayout		qyRowUsername;
	private RelativeLayout		qyRowPassword;
	private EditText			qyUsername;
	private EditText			qyphone;

	private RelativeLayout		grRowUsernameType;
	private RelativeLayout		grRowUsername;
	private RelativeLayout		grRowPassword;
	private RelativeLayout		grRowZwxm;
	private TextView			grUsernameType;
	private EditText			grUsername;
	private EditText			grphone;
	private EditText			grZwxm;

	private ImageView			imageback;

	private int					period	= 60;												// 1代表1s
	private int					mm		= period;											// 默认60秒倒计时 可自行更改
	/**
	 * Set by setTimer and reset to null when the count reaches zero; the text watcher reads it to
	 * keep the button disabled meanwhile.
	 */
	private Timer				timer;

	private Handler				handlerHttp;

	// 证件类型列表
	List<ListItem>				idTypes;
	/**
	 * Value sent as zjlx in personal mode; starts as the first list entry's value and is changed
	 * by the picker, or by change() when a saved type is found.
	 */
	private String				idType;

	@Override
	protected Context getThisActivityContext() {
		return this;
	}

	@Override
	protected String getThisActivityLayoutName() {
		return "reset_password_activity2";
	}

	@Override
	public void onResume() {
		if (log.isDebugEnabled()) {
			log.debug("PasswordActivity2 onResume");
		}
		super.onResume();
	}

	@Override
	protected void init() {
		Constant.init();
		SharedSave sharedSave = new SharedSave(this);

		imageback = (ImageView) findViewById(R.id.imageback);

		qyRowUsername = (RelativeLayout) findViewById(R.id.reset_qy_row_username);
		qyRowPassword = (RelativeLayout) findViewById(R.id.reset_qy_row_password);
		grRowUsernameType = (RelativeLayout) findViewById(R.id.reset_gr_row_username_type);
		grRowUsername = (RelativeLayout) findViewById(R.id.reset_gr_row_username);
		grRowPassword = (RelativeLayout) findViewById(R.id.reset_gr_row_password);
		grRowZwxm = (RelativeLayout) findViewById(R.id.reset_gr_row_zwxm);

		qyUsername = (EditText) findViewById(R.id.reset_qy_username);
		qyphone = (EditText) findViewById(R.id.reset_qy_bind_phone);

		grUsernameType = (TextView) findViewById(R.id.reset_gr_username_type);
		grUsername = (EditText) findViewById(R.id.reset_gr_username);
		grphone = (EditText) findViewById(R.id.reset_gr_bind_phone);
		grZwxm = (EditText) findViewById(R.id.reset_gr_zwxm);

		resetpasswordButton = (Button) findViewById(R.id.btn_reset_password_submit);

		// 帐号类型
		accountTypeViewGroup = (ViewGroup) findViewById(R.id.reset_layout_accountType);
		accountTypeView = new AccountTypeView(this);
		accountTypeView.setAccountTypeChangeListener(this); // 设置切换监听
		accountTypeViewGroup.addView(accountTypeView.getView());

		// 证件类型
		idTypes = ZjlxManager.getInstance().getDatas();
		// With a null or empty list the label and idType stay unset, so personal-mode submits pass
		// a null ID type.
		if (idTypes != null && idTypes.size() > 0) {
			grUsernameType.setText(idTypes.get(0).getName());
			idType = idTypes.get(0).getValue();
		}

		// The saved type is an integer string handed to AccountType.fromValue; null or empty falls
		// back to enterprise mode, while a non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		String accountType = sharedSave.getValue("login_account_type");
		if (accountType == null || "".equals(accountType)) {
			accountTypeView.setAccountType(AccountType.QY);
		} else {
			accountTypeView.setAccountType(AccountType.fromValue(Integer.parseInt(accountType)));
		}

		// 页面抬头
		((TextView) findViewById(R.id.header)).setText(R.string.txt_reset_password_header);

		// 设置侦听
		setListener();
	}

	private void setListener() {
		imageback.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SysApplication.getInstance().back();
			}
		});

		// 输入变化时根据账户类型更新按钮状态，倒计时期间不启用
		OnEditTextChangedListener onEditTextChangedListener = new OnEditTextChangedListener() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// One watcher serves all five fields, so it checks only the current mode's fields;
				// e.g. in QY mode with both fields filled the button is enabled, unless a
				// countdown is running, in which case timer is non-null and it stays disabled.
				switch (accountType) {
					case QY:
						if ("".equals(qyUsername.getText().toString())
								|| "".equals(qyphone.getText().toString())) {
							resetpasswordButton.setEnabled(false);
						} else {
							resetpasswordButton.setEnabled(timer == null); // 倒计时期间保持禁用
						}
						break;
					case GR:
						if ("".equals(grUsername.getText().toString())
								|| "".equals(grphone.getText().toString())
								|| "".equals(grZwxm.getText().toString())) {
							resetpasswordButton.setEnabled(false);
						} else {
							resetpasswordButton.setEnabled(timer == null); // 倒计时期间保持禁用
						}
						break;
				}
			}
		};

		qyUsername.addTextChangedListener(onEditTextChangedListener);
		qyphone.addTextChangedListener(onEditTextChangedListener);
		grUsername.addTextChangedListener(onEditTextChangedListener);
		grphone.addTextChangedListener(onEditTextChangedListener);
		grZwxm.addTextChangedListener(onEditTextChangedListener);

		// 选择证件类型
		grUsernameType.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A new bottom list is built on each tap with the current idType preselected; the
				// chosen item updates both the shown label and the value sent on submit.
				BottomSimpleListView bottomSimpleListView = new BottomSimpleListView(PasswordActivity2.this);
				bottomSimpleListView
						.setData(idTypes)
						.setTitle("证件类型")
						.setSelectedKey(idType);
				bottomSimpleListView.setListener(new OnItemClickListener() {
					@Override
					public void onItemClick(View view, ListItem item) {
						grUsernameType.setText(item.getName());
						idType = item.getValue();
					}
				});
				bottomSimpleListView.showBottomView(true);
			}
		});

		resetpasswordButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Enterprise requests use user type "1" with no name or ID type; personal requests
				// use "2" and pass the name and the selected ID type.
				switch (accountType) {
					case QY:
						resetPassword(qyUsername.getText().toString(), qyphone.getText().toString(), null, "1", null);
						break;
					case GR:
						resetPassword(grUsername.getText().toString(), grphone.getText().toString(), grZwxm.getText().toString(), "2", idType);
						break;
				}
			}
		});
	}

	/**
	 * 重置密码
	 * 
	 * @param username
	 * @param mobile
	 * @param xm
	 */
	private void resetPassword(String username, String mobile, String xm, String userType, String zjlx) {
		// A fresh Handler replaces the previous one on each submit; it is created on the main
		// thread from the click, so handleMessage runs there and may touch views.
		handlerHttp = new Handler() {
			public void handleMessage(Message msg) {
				// 解析返回的数据
				Map<String, Object> result = (Map<String, Object>) msg.obj;
				// 获取头信息head
				Map<String, Object> head = (Map<String, Object>) result.get("head");
				// The flag is turned into a string and parsed, so only the text "true" (any case)
				// counts as success; a missing flag becomes "null" and leads to the toast showing
				// operateDesc.
				if (Boolean.valueOf(String.valueOf(head.get("operateFlag")))) { // 操作是否成功，失败则弹出错误信息
					// Resetting mm first makes every successful send start a full countdown from
					// period.
					mm = period;
					setTimer(); // 发送成功后按钮开始倒计时
					Toast.makeText(PasswordActivity2.this, "新密码发送成功！", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PasswordActivity2.this, String.valueOf(head.get("operateDesc")), Toast.LENGTH_SHORT).show();
				}
			}
		};

		YyptHttpConsole console = new YyptHttpConsole(this, handlerHttp);
		console.yhmmzh(username, mobile, xm, userType, zjlx);
	}

	@Override
	public void change(AccountType accountType) {
		// Assigned before the setText calls below, because each of them fires the shared text
		// watcher, which must judge the button against the new mode.
		this.accountType = accountType;
		SharedSave sharedSave = new SharedSave(this);
		switch (this.accountType) {
			case QY:
				qyRowUsername.setVisibility(View.VISIBLE);
				qyRowPassword.setVisibility(View.VISIBLE);
				grRowUsernameType.setVisibility(View.GONE);
				grRowUsername.setVisibility(View.GONE);
				grRowPassword.setVisibility(View.GONE);
				grRowZwxm.setVisibility(View.GONE);

				// Clearing the hidden mode's fields means that mode starts empty when shown again,
				// apart from saved values restored on entry.
				grUsername.setText("");
				grphone.setText("");
				grZwxm.setText("");

				// Prefills the last enterprise login name and moves focus to the phone field; with
				// none saved, focus starts on the name field.
				String username = sharedSave.getValue("login_qy_username");
				if (!TextUtils.isEmpty(username)) {
					qyUsername.setText(username);
					qyphone.requestFocus();
				} else {
					qyUsername.requestFocus();
				}
				break;

			case GR:
				qyRowUsername.setVisibility(View.GONE);
				qyRowPassword.setVisibility(View.GONE);
				grRowUsernameType.setVisibility(View.VISIBLE);
				grRowUsername.setVisibility(View.VISIBLE);
				grRowPassword.setVisibility(View.VISIBLE);
				grRowZwxm.setVisibility(View.VISIBLE);

				qyUsername.setText("");
				qyphone.setText("");

				String idType = sharedSave.getValue("login_gr_id_type");
				String idNum = sharedSave.getValue("login_gr_id_num");

				// Both the saved ID type and ID number are needed to prefill; the label is
				// replaced only if the saved type is in ZjlxManager's map, otherwise the earlier
				// selection stays while the number is still filled in.
				if (TextUtils.isEmpty(idNum) || TextUtils.isEmpty(idType)) {
					grUsername.requestFocus();
				} else {
					Map<String, ListItem> idTypeMap = ZjlxManager.getInstance().getDataMap();
					if (idTypeMap != null && idTypeMap.containsKey(idType)) {
						grUsernameType.setText(idTypeMap.get(idType).getName());
						PasswordActivity2.this.idType = idType;
					}
					grUsername.setText(idNum);

					grphone.requestFocus();
					// The last focus request wins, so focus ends on the name field.
					grZwxm.requestFocus();
				}
				break;

		}
	}

	/**
	 * 离开页面时停止倒计时
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further ticks from posting button updates once the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * 设置定时器
	 */
	private void setTimer() {
		// Runs on the UI thread and shows the remaining seconds as two digits; at zero it stops
		// the timer, nulls the field so the watcher treats the countdown as over, restores mm and
		// the button label, and re-enables the button.
		final Runnable updateThread = new Runnable() {
			public void run() {
				resetpasswordButton.setText(String.format("%02d", mm));
				if (mm == 0) {
					timer.cancel();
					timer = null;
					mm = period;
					resetpasswordButton.setText(R.string.txt_reset_resetbtn);
					resetpasswordButton.setEnabled(true);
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

		resetpasswordButton.setEnabled(false);
		// 定时器执行
		timer = new Timer();
		// The first tick runs at once, so with period 60 the label shows "59" immediately; the
		// sixtieth tick, about 59 seconds later, brings mm to 0 and re-enables the button.
		timer.schedule(timerTask, 0, 1000);
	}
}
