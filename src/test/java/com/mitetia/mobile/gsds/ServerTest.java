package com.mitetia.mobile.gsds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.mitetia.mobile.gsds.http.NfHttpConsole;
import com.mitetia.mobile.gsds.http.YyptHttpConsole;
import com.mitetia.mobile.gsds.service.NoticeService;
import com.mitetia.mobile.gsds.service.SessionService;
import com.mitetia.mobile.gsds.sheshui.QyNsrActivity;
import com.mitetia.mobile.gsds.webview.WebViewActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Notices, keep-alive, 分类资料 calls, phone login and upload; the reply when the server is down. */
public class ServerTest extends AppTest {

	private final List<Map<String, Object>> replies = new ArrayList<Map<String, Object>>();

	private final Handler handler = new Handler(Looper.getMainLooper(), msg -> replies.add((Map<String, Object>) msg.obj));

	/** Waits for the next reply that the console hands to the handler. */
	private Map<String, Object> reply() throws Exception {
		final int n = replies.size() + 1;
		await(() -> replies.size() >= n);
		return replies.get(n - 1);
	}

	private static Object data(Map<String, Object> reply) {
		assertEquals(true, ((Map<String, Object>) reply.get("head")).get("operateFlag"));
		return reply.get("data");
	}

	/** The task that a service scheduled on its Timer, taken out rather than waited for. */
	private static TimerTask scheduled(Object service) throws Exception {
		Timer timer = (Timer) field(service, "timer");
		Field queue = Timer.class.getDeclaredField("queue");
		queue.setAccessible(true);
		Object taskQueue = queue.get(timer);
		Field tasks = taskQueue.getClass().getDeclaredField("queue");
		tasks.setAccessible(true);
		return ((TimerTask[]) tasks.get(taskQueue))[1];
	}

	@Test
	public void publishedNoticeBecomesOneNotificationOpeningItsPage() throws Exception {
		NoticeService service = Robolectric.buildService(NoticeService.class).create().startCommand(0, 1).get();
		TimerTask task = scheduled(service);
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
		String txid = stub.publishNotice("1", "91440300MA5F000001", "申报提醒", "请按时申报");
		task.run(); // no binding yet: nothing asked
		assertEquals(0, notifications.size());

		loginQy("gsds", "12345678");
		task.run();
		assertEquals(1, notifications.size());
		Notification n = notifications.getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18080/nf/assets/ssfw/bstxZw.html?nsrType=1&txid=" + txid, open.getStringExtra("url"));
		assertEquals(QyNsrActivity.class.getName(), open.getStringExtra("currentBottomActivityName"));
		task.run();
		assertEquals(1, notifications.size());
		service.onDestroy();
	}

	@Test
	public void keepAliveCallsServerWithSessionCookie() throws Exception {
		SessionService service = Robolectric.buildService(SessionService.class).create().startCommand(0, 1).get();
		loginQy("gsds", "12345678");
		int before = stub.keptAlive().size();
		scheduled(service).run();
		assertEquals(before + 1, stub.keptAlive().size());
		assertEquals("qy001", stub.keptAlive().get(before));
		service.onDestroy();
	}

	@Test
	public void flzlRecordsAreListedStoredAndDeleted() throws Exception {
		Activity a = loginQy("gsds", "12345678");
		NfHttpConsole nf = new NfHttpConsole(a, handler);
		nf.listFlzlLb("01");
		assertEquals(2, ((List<?>) data(reply())).size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Map<String, Object> record = new HashMap<String, Object>();
		record.put("lb_dm", "01");
		record.put("zl_dm", "0101");
		record.put("fileName", "执照.jpg");
		nf.addFlzl(record);
		String zlId = (String) ((Map<String, Object>) data(reply())).get("zlId");
		assertNotNull(zlId);
		nf.getFlzl("0101");
		Map<String, Object> flzl = (Map<String, Object>) data(reply());
		assertEquals("营业执照", flzl.get("zlmc"));
		assertEquals(zlId, ((Map<String, Object>) ((List<?>) flzl.get("list")).get(0)).get("zlId"));
		nf.listFlzl("01");
		assertEquals(1, ((List<?>) data(reply())).size());
		nf.deleteFlzl(zlId);
		assertEquals(1, ((Map<String, Object>) data(reply())).get("count"));
		nf.listFlzl("01");
		assertTrue(((List<?>) data(reply())).isEmpty());
	}

	@Test
	public void phoneLoginGivesTokenAndUploadStoresFile() throws Exception {
		Activity a = start(com.mitetia.mobile.gsds.home.HomeActivity.class);
		YyptHttpConsole yypt = new YyptHttpConsole(a, handler);
		yypt.denglu("13800000001", "12345678");
		assertNotNull(((Map<String, Object>) data(reply())).get("token"));
		yypt.denglu("13800000001", "bad");
		assertEquals("手机号或密码错误!", ((Map<String, Object>) reply().get("head")).get("operateDesc"));

		Map<String, Object> file = new HashMap<String, Object>();
		file.put("content", Base64.encodeToString("附件内容".getBytes("UTF-8"), Base64.DEFAULT));
		file.put("fileName", "a.txt");
		yypt.attachmentUpload(file);
		Map<String, Object> stored = (Map<String, Object>) data(reply());
		assertEquals("a.txt", stored.get("fileName"));
		assertEquals("附件内容", new String((byte[]) stub.attachment((String) stored.get("fileId")).get("content"), "UTF-8"));
	}

	@Test
	public void serverDownGivesFailureReply() throws Exception {
		Activity a = start(com.mitetia.mobile.gsds.home.HomeActivity.class);
		stub.stop();
		try {
			new NfHttpConsole(a, handler).checkUpdateApk("1.0");
			Map<String, Object> head = (Map<String, Object>) reply().get("head");
			assertEquals(false, head.get("operateFlag"));
			assertEquals("网络连接失败，请稍候再试!", head.get("operateDesc"));
			assertNotNull(replies.get(0).get("data"));
		} finally {
			stub.start();
		}
	}
}
