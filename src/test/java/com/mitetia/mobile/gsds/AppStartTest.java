/*
 * Robolectric tests of start-up and the tab screens: the tab list and services, the home layout
 * and banner indicator, the update check, tab and menu navigation with login and binding gates,
 * the back key and logout. Each test starts activities through AppTest.start after AppTest has
 * reset static state. It then inspects views by their position and the intents the shadows
 * recorded. Several tests set BaseActivity.currentTab by reflection before starting a screen,
 * because the menu a tab screen builds follows that static value.
 */
package com.mitetia.mobile.gsds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import com.mitetia.mobile.gsds.activity.CommonTabActivity;
import com.mitetia.mobile.gsds.application.SysApplication;
import com.mitetia.mobile.gsds.constants.Constant;
import com.mitetia.mobile.gsds.home.HomeActivity;
import com.mitetia.mobile.gsds.login.LoginActivity;
import com.mitetia.mobile.gsds.login.PasswordActivity;
import com.mitetia.mobile.gsds.login.RegisterActivity;
import com.mitetia.mobile.gsds.service.NoticeService;
import com.mitetia.mobile.gsds.service.SessionService;
import com.mitetia.mobile.gsds.sheshui.QyNsrActivity;
import com.mitetia.mobile.gsds.sheshui.ZrrActivity;
import com.mitetia.mobile.gsds.vo.NsrVo;
import com.mitetia.mobile.gsds.vo.UserDetails;
import com.mitetia.mobile.gsds.webview.UserCenterActivity;
import com.mitetia.mobile.gsds.webview.WebViewActivity;

import java.util.Timer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, home screen, update check, tab bar, menus, back, log out. */
public class AppStartTest extends AppTest {

	private static final String BASE = "http://127.0.0.1:18080/nf/assets";

	/**
	 * Menu items sit three to a row: row index/3 under menuContainers, whose first child holds the
	 * buttons, at column index%3. Example: index 4 is row 1, column 1.
	 */
	private static View menuButton(Activity a, int index) {
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.menuContainers);
		return ((ViewGroup) ((ViewGroup) rows.getChildAt(index / 3)).getChildAt(0)).getChildAt(index % 3);
	}

	/**
	 * Returns the index-th child of the bottom tab bar; the home screen has five of them.
	 */
	private static View tab(Activity a, int index) {
		return ((ViewGroup) a.findViewById(R.id.bottomContainers)).getChildAt(index);
	}

	/**
	 * Resolves a resource id of type string by name in the app package; getIdentifier returns 0
	 * when no such name exists.
	 */
	private static int pic(String name) {
		Context c = RuntimeEnvironment.getApplication();
		return c.getResources().getIdentifier(name, "string", c.getPackageName());
	}

	/**
	 * Returns the id of the resource that the view's background drawable was created from, as
	 * Robolectric's shadow recorded it.
	 */
	private static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * getNextStartedService pops started services in order, so this checks that NoticeService
	 * starts before SessionService.
	 */
	@Test
	public void startReadsTabsAndStartsBothServices() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof SysApplication);
		assertTrue(SysApplication.tabs.contains(QyNsrActivity.class.getName()));
		assertTrue(SysApplication.tabs.contains(UserCenterActivity.class.getName()));
		assertEquals(NoticeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(SessionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void homeScreenShowsBannerMenuBarAndLoginPicture() {
		HomeActivity home = start(HomeActivity.class);
		assertEquals("掌上税务", ((TextView) home.findViewById(R.id.header)).getText().toString());
		// Each menu row holds three buttons.
		assertEquals(3, ((ViewGroup) menuButton(home, 0).getParent()).getChildCount());
		assertEquals(5, ((ViewGroup) home.findViewById(R.id.bottomContainers)).getChildCount());
		assertEquals(R.drawable.home_activity_top01_button01, background(home.findViewById(R.id.imagelogin)));
		Gallery gallery = (Gallery) home.findViewById(R.id.gallery);
		AdapterView.OnItemSelectedListener listener = gallery.getOnItemSelectedListener();
		// Selecting gallery position 7 must light imgPoint1 and dim imgPoint0, so the indicator
		// wraps the position instead of using it directly.
		listener.onItemSelected(gallery, null, 7, 7);
		assertEquals(R.drawable.home_gallery_slide_adv_selected, background(home.findViewById(R.id.imgPoint1)));
		assertEquals(R.drawable.home_gallery_slide_adv_normal, background(home.findViewById(R.id.imgPoint0)));
	}

	@Test
	public void homeScreenToastsWhenThereIsNoNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the home screen's connectivity check fails during start and
		// shows a toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		start(HomeActivity.class);
		assertEquals("无可用网络,请更改网络设置!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateCheckOffersNewerVersionOnceAndIgnoresSameVersion() throws Exception {
		// The update check runs only while hasCheckApkUpdateCount is false, and AppTest sets it to
		// true before each test, so it is cleared here. setVersion 1.1 makes the stub report a
		// version the app should offer.
		Constant.hasCheckApkUpdateCount = false;
		stub.setVersion("1.1");
		try {
			final HomeActivity home = start(HomeActivity.class);
			assertTrue(Constant.hasCheckApkUpdateCount);
			// The version reply arrives from a worker thread, so await idles the main looper until
			// the dialog is showing.
			await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("发现新版本", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
			// Confirming starts an ACTION_VIEW intent on the apk under the stub's assets base.
			dialog.findViewById(R.id.ok).performClick();
			Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("http://127.0.0.1:18080/nf/assets/gsds.apk", view.getDataString());

			ShadowDialog.reset();
			// The second start must not check again, since the flag is now true. The direct
			// checkUpdate with version 1.0 must show no dialog. An absent dialog gives nothing to
			// await, so the test sleeps a fixed second and idles once.
			start(HomeActivity.class); // checked once already
			stub.setVersion("1.0");
			new com.mitetia.mobile.gsds.application.UpdateManager(home).checkUpdate();
			Thread.sleep(1000);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertNull(ShadowDialog.getLatestDialog());
		} finally {
			// The stub is shared by every test, so its version is put back to 1.0 even if an
			// assertion fails.
			stub.setVersion("1.0");
		}
	}

	@Test
	public void bottomTabOpensItsScreenAndHighlightsIt() {
		HomeActivity home = start(HomeActivity.class);
		// Home is tab 0 and shows its clicked background, while the other tabs show their normal
		// one.
		assertEquals(pic("bottom_1_click_pic"), background(tab(home, 0)));
		assertEquals(pic("bottom_2_pic"), background(tab(home, 1)));
		tab(home, 1).performClick();
		assertEquals(QyNsrActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// A fresh QyNsrActivity highlights tab 1 instead, so the highlight follows each screen's
		// own tab.
		QyNsrActivity qy = start(QyNsrActivity.class);
		assertEquals("企业办税", ((TextView) qy.findViewById(R.id.header)).getText().toString());
		assertEquals(pic("bottom_2_click_pic"), background(tab(qy, 1)));
		assertEquals(pic("bottom_1_pic"), background(tab(qy, 0)));
	}

	@Test
	public void userCenterTabNeedsLogin() {
		HomeActivity home = start(HomeActivity.class);
		// With no user logged in, the user center tab sends the user to LoginActivity with a
		// toast.
		tab(home, 4).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals("请登录后进入该功能!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuItemsOpenActivityPageAndDialer() {
		HomeActivity home = start(HomeActivity.class);
		// On the home screen, menu items 0 to 2 open an activity, a web page whose url extra is
		// built on BASE, and the dialer with the service number.
		menuButton(home, 0).performClick();
		assertEquals(RegisterActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		menuButton(home, 1).performClick();
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(BASE + "/ssfw/bstxZw.html", page.getStringExtra("url"));
		menuButton(home, 2).performClick();
		Intent dial = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:12366", dial.getDataString());
	}

	@Test
	public void menuRowIsPaddedAndMustLoginItemSendsToLogin() throws Exception {
		// tab4 is set before start so CommonTabActivity builds that tab's menu. Its first row has
		// one item, so slots 1 and 2 are padded with icon_pad.
		setStatic(com.mitetia.mobile.gsds.application.BaseActivity.class, "currentTab", "tab4");
		CommonTabActivity query = start(CommonTabActivity.class);
		assertEquals("查询", ((TextView) query.findViewById(R.id.header)).getText().toString());
		assertEquals(R.drawable.icon_pad, background(menuButton(query, 1)));
		assertEquals(R.drawable.icon_pad, background(menuButton(query, 2)));
		// Item 0 of this menu needs a login, so the click goes to LoginActivity.
		menuButton(query, 0).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(query).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bindingItemsRefuseWithoutTheBinding() throws Exception {
		// In the tab2 menu, item 0 needs a bound enterprise taxpayer. While UserDetails.nsrVo is
		// unset the click only shows a toast and starts nothing, yet item 1 still opens its
		// screen.
		setStatic(com.mitetia.mobile.gsds.application.BaseActivity.class, "currentTab", "tab2");
		QyNsrActivity qy = start(QyNsrActivity.class);
		menuButton(qy, 0).performClick();
		assertEquals("该功能需要先绑定企业纳税人!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(qy).getNextStartedActivity());
		assertEquals(pic("tab2_1_pic"), background(menuButton(qy, 0)));
		menuButton(qy, 1).performClick();
		assertEquals(PasswordActivity.class.getName(), shadowOf(qy).getNextStartedActivity().getComponent().getClassName());

		// Any non-null NsrVo counts as bound here, and item 0 then opens its page with nsrType=1
		// appended to the url.
		UserDetails.nsrVo = new NsrVo();
		menuButton(qy, 0).performClick();
		assertEquals(BASE + "/ssfw/bstxZw.html?nsrType=1", shadowOf(qy).getNextStartedActivity().getStringExtra("url"));

		// In tab3, item 0 checks for a bound individual instead and shows its own toast.
		setStatic(com.mitetia.mobile.gsds.application.BaseActivity.class, "currentTab", "tab3");
		ZrrActivity zrr = start(ZrrActivity.class);
		menuButton(zrr, 0).performClick();
		assertEquals("该功能需要先绑定自然人!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backReturnsToPreviousScreenWithItsExtras() {
		// Two WebViewActivity screens are stacked with distinct url extras. Back on the second
		// relaunches the first with its own url and finishes both.
		WebViewActivity first = start(WebViewActivity.class, new Intent().putExtra("url", BASE + "/ssfw/bstxZw.html?txid=a"));
		WebViewActivity second = start(WebViewActivity.class, new Intent().putExtra("url", BASE + "/ssfw/bstxZw.html?txid=b"));
		second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(second).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(BASE + "/ssfw/bstxZw.html?txid=a", back.getStringExtra("url"));
		assertTrue(first.isFinishing());
		assertTrue(second.isFinishing());
	}

	@Test
	public void backOnTabScreenAsksForSecondPress() {
		HomeActivity home = start(HomeActivity.class);
		// A single back press on a tab screen only shows a toast; the activity keeps running.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出应用！", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
	}

	@Test
	public void logoutDialogCancelKeepsSession() {
		// Setting userId before start switches the login picture to its logged-in image, and
		// clicking it then offers to log out.
		UserDetails.userId = "qy001";
		HomeActivity home = start(HomeActivity.class);
		assertEquals(R.drawable.home_activity_top01_button02, background(home.findViewById(R.id.imagelogin)));
		home.findViewById(R.id.imagelogin).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("退出登录", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		assertNotNull(dialog.findViewById(R.id.ok));
		// Cancel closes the dialog and leaves userId as it was.
		dialog.findViewById(R.id.cancel).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("qy001", UserDetails.userId);
	}

	@Test
	public void loginPictureOpensLoginWhenLoggedOut() throws Exception {
		// Built through a controller rather than start so the test can drive pause, stop and
		// destroy afterwards. Destroy must cancel the banner's private slideTimer.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		home.findViewById(R.id.imagelogin).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
		controller.pause().stop().destroy();
		assertCancelled((Timer) field(home, "slideTimer"));
	}
}
