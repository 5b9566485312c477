/*
 * Shows the user-center web page in an embedded WebView and uploads a new avatar image picked from
 * the device. init sets up the WebView (JavaScript, zoom, storage and cache paths, geolocation)
 * and attaches page and chrome clients that share the progress bar. It exposes a JavaScriptObject
 * to pages as "app" and copies the session cookies held in UserDetails.cookies into the WebView
 * cookie store. It then opens the user-center URL built from base_uri. A picker result with
 * request code 1 goes to picPhotoResult, which checks the file type, sends the path to
 * YyptHttpConsole, and then reloads the page or shows the server's message.
 */
package com.mitetia.mobile.gsds.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mitetia.mobile.gsds.R;
import com.mitetia.mobile.gsds.application.BaseActivity;
import com.mitetia.mobile.gsds.http.YyptHttpConsole;
import com.mitetia.mobile.gsds.javascript.JavaScriptObject;
import com.mitetia.mobile.gsds.util.FileUtils;
import com.mitetia.mobile.gsds.vo.UserDetails;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.log4j.Logger;

public class UserCenterActivity extends BaseActivity{
	
	public static Logger log = Logger.getLogger(UserCenterActivity.class);

	/**
	 * 网络请求webview
	 * */
	private WebView webView;
	
	/**
	 * 网络请求加载页面用的进度条
	 * */
	private ProgressBar progressBar;

	public CookieManager cm;
	
	HttpURLConnection connection;
	
	int length;
	
	/**
	 * 程序缓存
	 * */
	private static final String APP_CACHE_DIRNAME = "/webcache";
	
	/**
	 * handler处理其他线程发送和接收消息
	 * */
	public Handler handler_js = new Handler();
	
	/**
	 * js对象，前端使用
	 * */
	public JavaScriptObject jso;
	
	/**
	 * 手机sdcard目录
	 * */
	public static final String SDpath = Environment
			.getExternalStorageDirectory()
			+ "/"; // 获取手机的根目录
	
	protected void init() {
		currentTab="tab5";
		super.initBottom();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // 取消软键盘自动弹出
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 锁定屏幕为竖屏
		cm = CookieManager.getInstance();
		progressBar = (ProgressBar) findViewById(R.id.mProgress);
		webView = (WebView) findViewById(R.id.oneWebView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setAllowFileAccess(true);
		// 提高渲染优先级
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// 缓存策略
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// The app cache and the database share one directory under the app's private files dir,
		// e.g. <filesDir>/webcache.
		String appCacheDirPath = getFilesDir().getAbsolutePath()
				+ APP_CACHE_DIRNAME;
		webSettings.setDatabasePath(appCacheDirPath);
		webSettings.setAppCachePath(appCacheDirPath);
		webSettings.setAppCacheEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The value is a percentage, so 1 asks for the most zoomed-out view the WebView allows.
		webView.setInitialScale(1);

		webSettings.setDatabaseEnabled(true);

		// 设置定位数据库路径
		String databasePath = getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath(databasePath);
		webSettings.setDomStorageEnabled(true);
		
		// The method is looked up by reflection and only on API 16 and above; any reflection
		// failure is printed and init goes on with the default setting.
		try{
			// 通过反射允许 file URL 中的页面访问任意来源
			if (Build.VERSION.SDK_INT >= 16) {
				Class<?> clazz = webView.getSettings().getClass();
				Method method = clazz.getMethod(
						"setAllowUniversalAccessFromFileURLs",
						boolean.class);
				if (method != null) {
					method.invoke(webView.getSettings(), true);
					if (log.isDebugEnabled()) {
						log.debug("setAllowUniversalAccessFromFileURLs = true");
					}
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// 加载进度条
		HomeWebViewClient homeWebViewClient = new HomeWebViewClient(progressBar);
		HomeWebChromeClient homeWebChromeClient = new HomeWebChromeClient(progressBar);
		webView.setWebViewClient(homeWebViewClient);
		webView.setWebChromeClient(homeWebChromeClient);
		jso = new JavaScriptObject(this, handler_js, webView);
		// handler_js is created when the activity is built on the main thread, so the bridge
		// object holds a main-thread handler.
		webView.addJavascriptInterface(jso, "app");

		// createInstance must run before CookieSyncManager.getInstance, which throws
		// IllegalStateException if no instance exists.
		CookieSyncManager.createInstance(this); // 安卓原生登录机制
		CookieManager cookieManager = CookieManager.getInstance();// 安卓原生登录机制
		cookieManager.setAcceptCookie(true);
		// 须每次先清除cookie后再添加
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();// 立即同步（一般调用later表示稍后同步）
		// When UserDetails.cookies is null no cookie is set and the page loads without the
		// session.
		if(UserDetails.cookies!=null)
		for (Cookie c : UserDetails.cookies) {
			// For a cookie named S with value v, domain h and path / this builds
			// "S=v;domain=h;Path=/;".
			String cookieValue = c.getName() + "=" + c.getValue() + ";domain="
					+ c.getDomain() + ";Path=" + c.getPath() + ";";
			// Every cookie is stored against one URL, nf_server_addr followed by
			// nf_server_context_path; the domain and path inside the value string are passed as
			// they are.
			cookieManager.setCookie(
					getString(R.string.nf_server_addr)+getString(R.string.nf_server_context_path), cookieValue);
			CookieSyncManager.getInstance().sync();// 立即同步（一般调用later表示稍后同步）
			if (log.isDebugEnabled()) {
				log.debug("set cookie to webview:" + c.getName() + ";domain=" + c.getDomain());
			}
		}
		String url=String.format("%1$s/user/userCenter.html",getString(R.string.base_uri));
		// The first page goes through the client's override method, not webView.loadUrl, so
		// whatever that client does with a URL also applies here.
		homeWebViewClient.shouldOverrideUrlLoading(webView, url); // 先登录后指定跳转地址
	}
	
	@Override
	protected Context getThisActivityContext() {
		return UserCenterActivity.this;
	}

	@Override
	protected String getThisActivityLayoutName() {
		return "webview_activity";
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { // 使用startActivityForResult得到返回结果
		if (requestCode != 1 || resultCode == RESULT_CANCELED) { // 只处理选择头像(pickPhoto)的结果，取消时不提示
			return;
		}
		// A result code that is neither canceled nor OK, such as a custom code, ends in the error
		// toast.
		if (resultCode == RESULT_OK) {
			picPhotoResult(requestCode, data);
		} else {
			Toast.makeText(this, "图片文件不正确!", Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressLint("HandlerLeak")
	private void picPhotoResult(int requestCode, Intent data) {
		if (null == data) {
			Toast.makeText(this, "选择图片文件不正确!", Toast.LENGTH_SHORT).show();
			return;
		}
		Uri uri = data.getData();
		if (null == uri) {
			Toast.makeText(this, "选择图片文件不正确!", Toast.LENGTH_SHORT).show();
			return;
		}
		// 查询所选图片在媒体库中的记录，没有记录时路径为空
		String picPath = FileUtils.getPath(this, uri);
		// The check is case-sensitive and exact, so ".png", ".PNG", ".jpg" and ".JPG" pass, but
		// ".Png" or ".jpeg" is rejected.
		if (null == picPath
				|| (!picPath.endsWith(".png") && !picPath.endsWith(".PNG") && !picPath.endsWith(".jpg") && !picPath.endsWith(".JPG"))) {
			Toast.makeText(this, "选择图片文件不正确!", Toast.LENGTH_SHORT).show();
			return;
		}
		log.debug(picPath);
		
		/**
		 * http消息接收后回调
		 * */
		Handler uploadHandler = new Handler() {
			public void handleMessage(Message msg) {
				Map<String, Object> msgobj = (Map<String, Object>) msg.obj;
				Map<String, Object> head = (Map<String, Object>) msgobj.get("head");
				// operateFlag goes through String.valueOf and Boolean.valueOf, so only text equal
				// to "true" (any case) counts as success, and a missing flag becomes "null" and
				// counts as failure.
				boolean flag = Boolean.valueOf(String.valueOf(head.get("operateFlag")));
				if (flag) {
					Toast.makeText(UserCenterActivity.this, "上传成功！", Toast.LENGTH_SHORT).show();
					// The reload fetches the page again so it shows the result of the upload.
					webView.reload();
				} else {
					Toast.makeText(UserCenterActivity.this, String.valueOf(head.get("operateDesc")), Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
		new YyptHttpConsole(this,uploadHandler).uploadTouXiang(picPath);
	}
}
