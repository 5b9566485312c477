/*
 * Robolectric tests of account flows against the StubServer: enterprise and individual login,
 * first login, registration and two ways of resetting a password. Tests create accounts with
 * newUser, fill fields by id and click. They then wait for a toast or a started activity, because
 * replies arrive on worker threads. The stub keeps the user maps that newUser returns, so password
 * and phone changes can be checked on those maps, and SMS codes are read back with lastSms.
 * Screens with a resend countdown are built through a controller so the test can check that
 * destroying them mid-countdown cancels their timer.
 */
package com.mitetia.mobile.gsds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mitetia.mobile.gsds.application.SharedSave;
import com.mitetia.mobile.gsds.login.LoginActivity;
import com.mitetia.mobile.gsds.login.PasswordActivity;
import com.mitetia.mobile.gsds.login.PasswordActivity2;
import com.mitetia.mobile.gsds.login.RegisterActivity;
import com.mitetia.mobile.gsds.login.ZrrFirstloginActivity;
import com.mitetia.mobile.gsds.vo.UserDetails;
import com.mitetia.mobile.gsds.webview.UserCenterActivity;

import java.util.Map;
import java.util.Timer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Login, first login, registration and password resets against the stand-in server. */
public class LoginTest extends AppTest {

	/**
	 * Returns the class name of the next started activity, waiting until one appears.
	 */
	private static String started(Activity a) throws Exception {
		return awaitStarted(a).getComponent().getClassName();
	}

	/**
	 * Switches to the individual tab and submits the user's ID number, name and password. It
	 * returns without waiting so each caller can await the screen it expects.
	 */
	private static LoginActivity individualLogin(Map<String, Object> u) {
		LoginActivity login = start(LoginActivity.class);
		login.findViewById(R.id.account_type_gr).performClick();
		type(login, R.id.gr_username, (String) u.get("zjhm"));
		type(login, R.id.gr_zwxm, (String) u.get("xm"));
		type(login, R.id.gr_password, (String) u.get("password"));
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	@Test
	public void enterpriseLoginSetsUserAndRemembersName() throws Exception {
		// The login button stays disabled until both the username and the password are filled in.
		LoginActivity login = start(LoginActivity.class);
		Button button = (Button) login.findViewById(R.id.btn_login);
		type(login, R.id.qy_username, "gsds");
		assertFalse(button.isEnabled());
		type(login, R.id.qy_password, "12345678");
		assertTrue(button.isEnabled());
		// gsds with password 12345678 is an account the stub already holds, with userId qy001.
		// Logging in fills UserDetails with an enterprise NsrVo and no individual.
		button.performClick();
		assertEquals(UserCenterActivity.class.getName(), started(login));
		assertEquals("qy001", UserDetails.userId);
		assertEquals("91440300MA5F000001", UserDetails.nsrVo.getNsrsbh());
		assertNull(UserDetails.zrrVo);
		// The username is saved under login_qy_username and filled in when the screen opens again.
		assertEquals("gsds", new SharedSave(login).getValue("login_qy_username"));
		LoginActivity again = start(LoginActivity.class);
		assertEquals("gsds", ((TextView) again.findViewById(R.id.qy_username)).getText().toString());
	}

	@Test
	public void enterpriseLoginShowsServerMessageOnWrongPassword() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.qy_username, "gsds");
		type(login, R.id.qy_password, "wrong-password");
		login.findViewById(R.id.btn_login).performClick();
		// The toast shows the server's message text, and no user is set.
		awaitToast("用户名或密码错误!");
		assertNull(UserDetails.userId);
	}

	@Test
	public void individualLoginWithIdTypePicker() throws Exception {
		Map<String, Object> u = newUser("gr", "abc12345", false);
		// The stored ID type is changed after creation, so login succeeds only if the picker's
		// final choice sends the matching code.
		u.put("zjlxDm", "208");
		LoginActivity login = start(LoginActivity.class);
		login.findViewById(R.id.account_type_gr).performClick();
		TextView idType = (TextView) login.findViewById(R.id.gr_username_type);
		assertEquals("居民身份证", idType.getText().toString());
		// Each tap opens a bottom list dialog, and clicking a position sets the label. Picking
		// twice shows that the label follows the latest choice.
		idType.performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_list);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("军官证", idType.getText().toString());
		idType.performClick();
		list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_list);
		list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
		assertEquals("中国护照", idType.getText().toString());
		type(login, R.id.gr_username, (String) u.get("zjhm"));
		type(login, R.id.gr_zwxm, (String) u.get("xm"));
		type(login, R.id.gr_password, (String) u.get("password"));
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(UserCenterActivity.class.getName(), started(login));
		assertEquals(u.get("userId"), UserDetails.userId);
		assertEquals(u.get("zjhm"), UserDetails.zrrVo.getNsrsbh());
		// A successful individual login stores account type 2 and the ID number. Reopening the
		// screen restores both, together with the ID type label.
		assertEquals("2", new SharedSave(login).getValue("login_account_type"));
		assertEquals(u.get("zjhm"), new SharedSave(login).getValue("login_gr_id_num"));

		// 再次打开登录页：记住的证件类型和号码
		LoginActivity again = start(LoginActivity.class);
		assertEquals("中国护照", ((TextView) again.findViewById(R.id.gr_username_type)).getText().toString());
		assertEquals(u.get("zjhm"), ((TextView) again.findViewById(R.id.gr_username)).getText().toString());
		type(again, R.id.gr_zwxm, (String) u.get("xm"));
		type(again, R.id.gr_password, (String) u.get("password"));
		again.findViewById(R.id.btn_login).performClick();
		assertEquals(UserCenterActivity.class.getName(), started(again));
	}

	@Test
	public void individualFirstLoginGoesToFirstLoginScreen() throws Exception {
		// With firstLogin true, the app goes to ZrrFirstloginActivity with a prompt to change the
		// password and bind a phone, and it leaves userId unset.
		LoginActivity login = individualLogin(newUser("gr", "000000", true));
		assertEquals(ZrrFirstloginActivity.class.getName(), started(login));
		awaitToast("初次登录，请修改密码及绑定手机号码！");
		assertNull(UserDetails.userId);
	}

	@Test
	public void firstLoginChangesPasswordBindsPhoneAndLogsIn() throws Exception {
		Map<String, Object> u = newUser("gr", "000000", true);
		started(individualLogin(u));
		// Built with a controller from a bare intent so the test can destroy it while the code
		// countdown is running.
		ActivityController<ZrrFirstloginActivity> screen = Robolectric.buildActivity(ZrrFirstloginActivity.class).setup();
		ZrrFirstloginActivity first = screen.get();
		String phone = "13912340001";
		type(first, R.id.zrr_ymm_password, "000000");
		type(first, R.id.zrr_xmm_password, "newpass123");
		// A mismatched confirmation is rejected with a toast before any code is sent.
		type(first, R.id.zrr_confirm_password, "newpass12");
		type(first, R.id.zrr_bind_phone, phone);
		first.findViewById(R.id.zrr_btn_get_verification_code).performClick();
		awaitToast("两次输入密码不一致!");
		type(first, R.id.zrr_confirm_password, "newpass123");
		first.findViewById(R.id.zrr_btn_get_verification_code).performClick();
		awaitToast("验证码发送成功！");
		// The verification code is the stub's last SMS to this phone.
		type(first, R.id.zrr_verification_code, stub.lastSms(phone));
		first.findViewById(R.id.zrr_btn_zrr_firstlogin).performClick();
		assertEquals(UserCenterActivity.class.getName(), started(first));
		assertEquals(u.get("userId"), UserDetails.userId);
		// The stub's user map now holds the new password and the bound phone.
		assertEquals("newpass123", u.get("password"));
		assertEquals(phone, u.get("phone"));
		screen.pause().stop().destroy(); // 倒计时中离开页面
		assertCancelled((Timer) field(first, "timer"));
	}

	@Test
	public void registerChecksInputThenRegistersAndLogsIn() throws Exception {
		String phone = "13700000001";
		ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
		RegisterActivity reg = screen.get();
		type(reg, R.id.phone, phone);
		// A code is requested first, so the countdown timer is running when the screen is
		// destroyed.
		reg.findViewById(R.id.btn_get_verification_code).performClick();
		awaitToast("验证码发送成功！");
		type(reg, R.id.verification_code, stub.lastSms(phone));
		type(reg, R.id.password, "abcd1234");
		// Invalid inputs are tried in turn: a mismatched confirmation, a phone the app rejects,
		// then a password shorter than 8 characters. Each one only shows a toast.
		type(reg, R.id.confirm_password, "abcd12345");
		Button register = (Button) reg.findViewById(R.id.btn_register);
		register.performClick();
		awaitToast("两次输入密码不一致!");
		type(reg, R.id.confirm_password, "abcd1234");
		type(reg, R.id.phone, "12345678901");
		register.performClick();
		awaitToast("手机号格式有误!");
		type(reg, R.id.phone, phone);
		type(reg, R.id.password, "abc");
		type(reg, R.id.confirm_password, "abc");
		register.performClick();
		awaitToast("密码长度必须是8到16位!");
		type(reg, R.id.password, "abcd1234");
		type(reg, R.id.confirm_password, "abcd1234");
		register.performClick();
		assertEquals(UserCenterActivity.class.getName(), started(reg));
		// Registration logs the new user in with userId sj followed by the phone, here
		// sj13700000001.
		assertEquals("sj" + phone, UserDetails.userId);
		screen.pause().stop().destroy(); // 倒计时中离开页面
		assertCancelled((Timer) field(reg, "timer"));
	}

	@Test
	public void registerRefusesWrongCode() throws Exception {
		RegisterActivity reg = start(RegisterActivity.class);
		type(reg, R.id.phone, "13700000002");
		// No code was requested for this phone, so the server rejects the one typed.
		type(reg, R.id.verification_code, "000000");
		type(reg, R.id.password, "abcd1234");
		type(reg, R.id.confirm_password, "abcd1234");
		reg.findViewById(R.id.btn_register).performClick();
		awaitToast("验证码错误!");
	}

	@Test
	public void resetByPhoneSendsNewPasswordWithCountdown() throws Exception {
		Map<String, Object> u = newUser("qy", "oldpass1", false);
		ActivityController<PasswordActivity> screen = Robolectric.buildActivity(PasswordActivity.class).setup();
		final PasswordActivity p = screen.get();
		final Button button = (Button) p.findViewById(R.id.btn_reset_password);
		// The reset button starts disabled and becomes usable once a phone is typed; an
		// unregistered number only shows a toast.
		assertFalse(button.isEnabled());
		type(p, R.id.phone, "13000000000");
		button.performClick();
		awaitToast("该手机号未注册!");
		type(p, R.id.phone, (String) u.get("phone"));
		button.performClick();
		// After a successful request the button is disabled at once and then shows a two-digit
		// count from 00 to 59. Typing another phone does not enable it while the count runs.
		assertFalse(button.isEnabled());
		awaitToast("新密码发送成功！");
		await(() -> button.getText().toString().matches("[0-5][0-9]"));
		type(p, R.id.phone, "13000000001");
		assertFalse(button.isEnabled());
		assertNotEquals("oldpass1", u.get("password"));
		// The new password is exactly the text of the SMS the stub sent.
		assertEquals(stub.lastSms((String) u.get("phone")), u.get("password"));
		screen.pause().stop().destroy(); // 倒计时中离开页面
		assertCancelled((Timer) field(p, "timer"));
	}

	@Test
	public void resetByAccountNeedsTheBoundPhone() throws Exception {
		// An enterprise reset must match the username with the bound phone; the individual case
		// below uses the ID number, name and phone instead.
		Map<String, Object> qy = newUser("qy", "oldpass1", false);
		ActivityController<PasswordActivity2> screen = Robolectric.buildActivity(PasswordActivity2.class).setup();
		PasswordActivity2 p = screen.get();
		Button button = (Button) p.findViewById(R.id.btn_reset_password_submit);
		type(p, R.id.reset_qy_username, (String) qy.get("username"));
		type(p, R.id.reset_qy_bind_phone, "13000000000");
		button.performClick();
		awaitToast("账号与绑定手机号不匹配!");
		type(p, R.id.reset_qy_bind_phone, (String) qy.get("phone"));
		button.performClick();
		awaitToast("新密码发送成功！");
		assertFalse(button.isEnabled());
		type(p, R.id.reset_qy_bind_phone, (String) qy.get("phone"));
		assertFalse(button.isEnabled());
		assertEquals(stub.lastSms((String) qy.get("phone")), qy.get("password"));
		screen.pause().stop().destroy(); // 倒计时中离开页面
		assertCancelled((Timer) field(p, "timer"));

		Map<String, Object> gr = newUser("gr", "oldpass1", false);
		p = start(PasswordActivity2.class);
		p.findViewById(R.id.account_type_gr).performClick();
		type(p, R.id.reset_gr_username, (String) gr.get("zjhm"));
		type(p, R.id.reset_gr_zwxm, (String) gr.get("xm"));
		type(p, R.id.reset_gr_bind_phone, (String) gr.get("phone"));
		p.findViewById(R.id.btn_reset_password_submit).performClick();
		// For the individual case, the test only waits until the password in the stub's map has
		// changed.
		await(() -> !"oldpass1".equals(gr.get("password")));
	}
}
