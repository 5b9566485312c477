package com.mitetia.mobile.gsds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.mitetia.mobile.gsds.javascript.JavaScriptObject;
import com.mitetia.mobile.gsds.vo.UserDetails;
import com.mitetia.mobile.gsds.webview.UserCenterActivity;
import com.mitetia.mobile.gsds.webview.WebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** User center, avatar upload, web page screen, JS bridge, attachment upload. */
public class WebTest extends AppTest {

	static final String BASE = "http://127.0.0.1:18080/nf/assets";

	/** Stands in for the media store: every picked item is the file last put here (none while it is null). */
	public static class MediaProvider extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			if (path != null) {
				c.addRow(new Object[] { path });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static String lastUrl(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.oneWebView)).getLastLoadedUrl();
	}

	static WebViewActivity page() {
		return start(WebViewActivity.class, new Intent().putExtra("url", BASE + "/ssfw/bstxZw.html"));
	}

	static File write(Activity a, String name, byte[] content) throws Exception {
		File f = new File(a.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();
		return f;
	}

	/** The JSON object that the page's callback receives, after its "javascript:onX(taskId, " prefix. */
	static Map<String, Object> callbackData(String url) throws Exception {
		return new ObjectMapper().readValue(url.substring(url.indexOf(", ") + 2, url.length() - 1), Map.class);
	}

	@Test
	public void userCenterLoadsPageWithSessionCookie() throws Exception {
		loginQy("gsds", "12345678");
		UserCenterActivity uc = start(UserCenterActivity.class);
		assertEquals(BASE + "/user/userCenter.html", lastUrl(uc));
		String nfSession = null;
		for (Cookie c : UserDetails.cookies) {
			if ("/nf".equals(c.getPath())) {
				nfSession = c.getValue();
			}
		}
		assertTrue(CookieManager.getInstance().getCookie("http://127.0.0.1:18080/nf").contains("NFSESSIONID=" + nfSession));
	}

	@Test
	public void pickedAvatarIsUploadedAndPageReloaded() throws Exception {
		loginQy("gsds", "12345678");
		UserCenterActivity uc = start(UserCenterActivity.class);
		uc.jso.postMessage("{\"method\":\"pickPhoto\",\"taskId\":1}");
		ShadowActivity.IntentForResult pick = shadowOf(uc).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		int toasts = ShadowToast.shownToastCount();
		shadowOf(uc).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		uc.jso.postMessage("{\"method\":\"scanQRCode\",\"taskId\":2}");
		shadowOf(uc).receiveResult(shadowOf(uc).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("text", "GSDS"));
		assertEquals(toasts, ShadowToast.shownToastCount()); // 取消和其他请求的结果都不是头像
		MediaProvider.path = null;
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		shadowOf(uc).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		awaitToast("选择图片文件不正确!");
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: no picture is decoded from other data
		File broken = new File(uc.getCacheDir(), "broken.jpg");
		FileOutputStream out = new FileOutputStream(broken);
		out.write("not a picture".getBytes());
		out.close();
		MediaProvider.path = broken.getAbsolutePath();
		shadowOf(uc).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		awaitToast("头像图片不正确!");

		File photo = new File(uc.getCacheDir(), "me.png");
		out = new FileOutputStream(photo);
		Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		MediaProvider.path = photo.getAbsolutePath();
		shadowOf(uc).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		awaitToast("上传成功！");
		assertEquals(1, shadowOf((WebView) uc.findViewById(R.id.oneWebView)).getReloadInvocations());
		byte[] avatar = Base64.decode((String) ((Map<?, ?>) field(stub, "avatars")).get(UserDetails.userId), Base64.DEFAULT);
		assertEquals(500, BitmapFactory.decodeByteArray(avatar, 0, avatar.length).getWidth()); // 正方形大图也按比例缩小
	}

	@Test
	public void pageScreenLoadsUrlWithBridge() {
		WebViewActivity w = page();
		assertEquals(BASE + "/ssfw/bstxZw.html", lastUrl(w));
		assertTrue(shadowOf((WebView) w.findViewById(R.id.oneWebView)).getJavascriptInterface("app") instanceof JavaScriptObject);
	}

	@Test
	public void bridgeCallsMethodsByName() throws Exception {
		WebViewActivity w = page();
		w.jso.postMessage("{\"method\":\"noSuchMethod\",\"taskId\":5}");
		w.jso.postMessage("{\"method\":\"setZrrVo\",\"taskId\":9}"); // 紧接着的调用不改变上一个调用回报的taskId
		await(() -> lastUrl(w).startsWith("javascript:"));
		assertEquals("javascript:onError(5, {msg : '接口不存在!'})", lastUrl(w));
		w.jso.postMessage("not json");
		await(() -> lastUrl(w).endsWith("{msg : '调用接口出错!'})"));

		w.jso.postMessage("{\"method\":\"setNsrVo\",\"taskId\":6,\"nsrsbh\":\"914400001\",\"nsrmc\":\"某企业\"}");
		assertEquals("914400001", UserDetails.nsrVo.getNsrsbh());
		assertEquals("某企业", UserDetails.nsrVo.getNsrmc());
		w.jso.postMessage("{\"method\":\"setNsrVo\",\"taskId\":7}");
		assertNull(UserDetails.nsrVo);
		w.jso.postMessage("{\"method\":\"setZrrVo\",\"taskId\":8,\"nsrsbh\":\"440301\",\"nsrmc\":\"张三\"}");
		assertEquals("440301", UserDetails.zrrVo.getNsrsbh());
		w.jso.postMessage("{\"method\":\"setZrrVo\",\"taskId\":9}");
		assertNull(UserDetails.zrrVo);

		w.jso.postMessage("{\"method\":\"downloadFile\",\"taskId\":10,\"url\":\"" + BASE + "/a.pdf\"}");
		Intent view = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(BASE + "/a.pdf", view.getDataString());
	}

	@Test
	public void cameraAttachmentIsUploadedWithItsParams() throws Exception {
		WebViewActivity w = page();
		w.jso.postMessage("{\"method\":\"attachment\",\"taskId\":7,\"type\":2,\"lb_dm\":\"01\"}");
		ShadowActivity.IntentForResult camera = shadowOf(w).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File photo = new File(w.getIntent().getStringExtra("filePath"));
		photo.getParentFile().mkdirs();
		byte[] content = "photo-bytes".getBytes("UTF-8");
		new FileOutputStream(photo).write(content);
		shadowOf(w).receiveResult(camera.intent, Activity.RESULT_OK, null);
		await(() -> lastUrl(w).startsWith("javascript:onSuccess(7, {\""));
		Map<String, Object> data = callbackData(lastUrl(w));
		assertEquals(photo.getName(), data.get("fileName"));
		assertEquals(content.length, data.get("size"));
		Map<String, Object> stored = stub.attachment((String) data.get("fileId"));
		assertArrayEquals(content, (byte[]) stored.get("content"));
		assertEquals("01", stored.get("lb_dm"));
	}

	@Test
	public void attachmentRefusesOtherTypesAndLargeFiles() throws Exception {
		WebViewActivity w = page();
		w.jso.postMessage("{\"method\":\"attachment\",\"taskId\":8,\"type\":4}");
		ShadowActivity.IntentForResult chooser = shadowOf(w).getNextStartedActivityForResult();
		File exe = write(w, "setup.exe", new byte[10]);
		shadowOf(w).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exe)));
		assertEquals("javascript:onError(8, {msg:'不支持此格式文件上传!'})", lastUrl(w));

		File big = new File(w.getCacheDir(), "big.txt");
		RandomAccessFile raf = new RandomAccessFile(big, "rw");
		raf.setLength(6 * 1024 * 1024);
		raf.close();
		shadowOf(w).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
		assertEquals("javascript:onError(8, {msg:'只允许上传5M大小文件!'})", lastUrl(w));
		File ocx = write(w, "control.ocx", new byte[10]); // 扩展名是docx的后缀
		shadowOf(w).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ocx)));
		assertEquals("javascript:onError(8, {msg:'不支持此格式文件上传!'})", lastUrl(w));

		w.jso.postMessage("{\"method\":\"attachment\",\"taskId\":9,\"type\":1}");
		ShadowActivity.IntentForResult pick = shadowOf(w).getNextStartedActivityForResult();
		MediaProvider.path = null;
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		shadowOf(w).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals("javascript:onError(9, {msg:'选择文件格式有误!'})", lastUrl(w));
	}
}
