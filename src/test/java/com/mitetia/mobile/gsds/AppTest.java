/*
 * Common base of the Robolectric tests. Before each test it picks up the shared StubServer and
 * resets static state: user details, the update-check flag, the current bottom activity, notice
 * ids, the SysApplication instance and the current tab, which starts as tab1. Helpers set or read
 * private fields by reflection, start activities with an explicit component, type into fields and
 * poll the main looper for results that come from worker threads. newUser and loginQy set up
 * accounts and log in the way the tests need.
 */
package com.mitetia.mobile.gsds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.mitetia.mobile.gsds.application.BaseActivity;
import com.mitetia.mobile.gsds.application.SysApplication;
import com.mitetia.mobile.gsds.constants.Constant;
import com.mitetia.mobile.gsds.login.LoginActivity;
import com.mitetia.mobile.gsds.service.NoticeService;
import com.mitetia.mobile.gsds.stub.StubServer;
import com.mitetia.mobile.gsds.vo.UserDetails;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Base of the app's tests: the stand-in server, a clean app state, and helpers that drive screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Obtained through StubServer.shared(), so any test that changes it, such as its version, must
	 * restore it.
	 */
	protected static StubServer stub;

	/**
	 * Counter for newUser that resetApp does not reset, so each call in a run gets a new number.
	 */
	private static int seq;

	@Before
	public void resetApp() throws Exception {
		stub = StubServer.shared();
		UserDetails.init();
		// True means the update check has already run, so screens skip it unless a test clears
		// this.
		Constant.hasCheckApkUpdateCount = true;
		SysApplication.currentBottomActivityName = null;
		NoticeService.noticeIds.clear();
		// Nulls the private static instance so an application object from an earlier test is not
		// reached through it.
		setStatic(SysApplication.class, "instance", null);
		setStatic(BaseActivity.class, "currentTab", "tab1");
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Looks only at fields declared on the object's own class; an inherited field throws
	 * NoSuchFieldException.
	 */
	protected static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Fails unless the timer was cancelled (a cancelled Timer takes no more tasks). */
	protected static void assertCancelled(Timer timer) {
		// A delay of 0 is valid, so the only exception expected is the one a cancelled Timer
		// throws.
		try {
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
		} catch (IllegalStateException cancelled) {
			return;
		}
		throw new AssertionError("timer still runs");
	}

	/** Idles the main looper until the condition holds (replies arrive from worker threads). */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// Polls for up to 10 seconds, idling the main looper and sleeping 20 ms between checks so
		// worker threads can post their replies.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	protected static <T extends Activity> T start(Class<T> c) {
		return start(c, new Intent());
	}

	protected static <T extends Activity> T start(Class<T> c, Intent intent) {
		// The explicit component makes a bare Intent that carries only extras resolve to this
		// class.
		intent.setClassName("com.mitetia.mobile.gsds", c.getName());
		// setup runs the creation lifecycle through resume and makes the activity visible, so its
		// views are ready when it is returned.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static Intent awaitStarted(final Activity a) throws Exception {
		final Intent[] next = new Intent[1];
		// The lambda keeps the intent it pops, because getNextStartedActivity removes it from the
		// queue and a later call would miss it.
		await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	protected static void awaitToast(final String text) throws Exception {
		await(() -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}

	/** A new account or person on the stub, unique to the calling test. */
	protected static Map<String, Object> newUser(String type, String password, boolean firstLogin) {
		// Example: the third call with type gr gives userId grt3, phone 15900000003 and zjhm
		// 440301198001010003.
		seq++;
		Map<String, Object> u = new HashMap<String, Object>();
		u.put("userId", type + "t" + seq);
		u.put("type", type);
		u.put("password", password);
		u.put("phone", "1590000" + String.format("%04d", seq));
		// Enterprise users get a username, nsrsbh and company name; other users get zjlxDm, an ID
		// number, a name and the firstLogin flag.
		if ("qy".equals(type)) {
			u.put("username", "qyuser" + seq);
			u.put("nsrsbh", "9144000000000" + seq);
			u.put("yhmc", "测试企业" + seq);
		} else {
			u.put("zjlxDm", "201");
			u.put("zjhm", "44030119800101" + String.format("%04d", seq));
			u.put("xm", "王五" + seq);
			u.put("firstLogin", firstLogin);
		}
		// The stub keeps this same map, so tests later see the password and phone changes the
		// server makes through it.
		stub.addUser(u);
		return u;
	}

	/** Logs in through the login screen as a user does (enterprise account). */
	protected static Activity loginQy(String username, String password) throws Exception {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.qy_username, username);
		type(login, R.id.qy_password, password);
		login.findViewById(R.id.btn_login).performClick();
		// Waits for the next started activity, so the login reply has been handled when the caller
		// resumes.
		awaitStarted(login);
		return login;
	}
}
