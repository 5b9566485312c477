/*
 * Hosts any web page whose URL comes in the launching intent, and sends the results of activities
 * started for that page back to it by calling the page's onSuccess or onError function with a task
 * id. init sets up the WebView, bridge and cookies, and can first store a bottom-bar activity name
 * in SysApplication before building the bottom bar. onActivityResult reads taskId from this
 * activity's own intent and routes OK results by request code: attachment, voice recognition or QR
 * scan. For an attachment, the code checks network, path, extension and size, reports the file
 * name and a new id to the page at once, and then uploads the file. The upload handler later
 * reports the server's outcome under the same task id.
 */
package com.mitetia.mobile.gsds.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import com.mitetia.mobile.gsds.application.SysApplication;
import com.mitetia.mobile.gsds.constants.Constant;
import com.mitetia.mobile.gsds.http.FileUploader;
import com.mitetia.mobile.gsds.javascript.JavaScriptObject;
import com.mitetia.mobile.gsds.util.CheckNetwork;
import com.mitetia.mobile.gsds.util.FileUtils;
import com.mitetia.mobile.gsds.vo.UserDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class WebViewActivity extends BaseActivity{

	public static Logger log = Logger.getLogger(WebViewActivity.class);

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
	
	/**
	 * 前端回调函数对应的任务id
	 * */
	private int taskId=0;
	
	@SuppressLint("SetJavaScriptEnabled") protected void init() {
		// The extra is optional; when it is absent SysApplication keeps whatever name it already
		// held.
		String currentBottomActivityName = getIntent().getStringExtra("currentBottomActivityName");
		if(currentBottomActivityName!=null){
			SysApplication.currentBottomActivityName = currentBottomActivityName;
		}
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
		String appCacheDirPath = getFilesDir().getAbsolutePath()
				+ APP_CACHE_DIRNAME;
		webSettings.setDatabasePath(appCacheDirPath);
		webSettings.setAppCachePath(appCacheDirPath);
		webSettings.setAppCacheEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setInitialScale(1);

		webSettings.setDatabaseEnabled(true);

		// 设置定位数据库路径
		String databasePath = getApplicationContext().getDir("database",
				Context.MODE_PRIVATE).getPath();
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath(databasePath);
		webSettings.setDomStorageEnabled(true);
		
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
		webView.addJavascriptInterface(jso, "app");

		CookieSyncManager.createInstance(this); // 安卓原生登录机制
		CookieManager cookieManager = CookieManager.getInstance();// 安卓原生登录机制
		cookieManager.setAcceptCookie(true);
		// 须每次先清除cookie后再添加
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();// 立即同步（一般调用later表示稍后同步）
		if(UserDetails.cookies!=null)
		for (Cookie c : UserDetails.cookies) {
			String cookieValue = c.getName() + "=" + c.getValue() + ";domain="
					+ c.getDomain() + ";Path=" + c.getPath() + ";";
			cookieManager.setCookie(
					getString(R.string.nf_server_addr)+getString(R.string.nf_server_context_path), cookieValue);
			CookieSyncManager.getInstance().sync();// 立即同步（一般调用later表示稍后同步）
			if (log.isDebugEnabled()) {
				log.debug("set cookie to webview:" + c.getName() + ";domain=" + c.getDomain());
			}
		}
		
		// The start URL comes only from the "url" extra and is routed through the client's
		// override method, not loadUrl.
		String url = getIntent().getStringExtra("url");
		homeWebViewClient.shouldOverrideUrlLoading(webView, url); // 先登录后指定跳转地址;
	}
	
	@Override
	protected Context getThisActivityContext() {
		return WebViewActivity.this;
	}

	@Override
	protected String getThisActivityLayoutName() {
		return "webview_activity";
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { // 使用startActivityForResult得到返回结果
		// Canceled or failed results fall through with no JavaScript callback, so the page gets no
		// reply for that task.
		if (resultCode == RESULT_OK) {
			// taskId is read from the intent that started this activity, not from the result data,
			// and it stays in the field for the upload handler's later callback.
			taskId = getIntent().getExtras().getInt("taskId");
			switch (requestCode) {
			case Constant.REQUEST_CODE_FOR_ATTACHMENT:
				attachment(data);
				break;
			case Constant.REQUEST_CODE_FOR_VOICE_RECOGNITION:
				voiceRecognition(data);
				break;
			case Constant.REQUEST_CODE_FOR_SCANQRCODE:
				scanQRCode(data);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 附件上传
	 * @param data
	 */
	private void attachment(Intent data){
		CheckNetwork checkNetwork = new CheckNetwork(WebViewActivity.this);
		int networkStatus = checkNetwork.checkNetWork();
		// A status of 0 counts as no network; only a toast is shown and the page gets no callback.
		if (networkStatus == 0) {
			Toast.makeText(
					WebViewActivity.this,
					"手机当前暂无可用网络,请稍候再试!",
					Toast.LENGTH_SHORT).show();
		}else{
			String attachmentPath = null;
			// type picks the path source: 1 and 4 resolve the result Uri through FileUtils, 2
			// takes filePath from this activity's intent and asks the media scanner to index it,
			// and 3 takes filePath from the result extras. Any other type leaves the path null and
			// ends in the error callback.
			int type = getIntent().getExtras().getInt("type");
			if(type==1){
				if (data == null) {
					errorCallback("{msg:'选择文件格式有误!'}");
					return;
				}
				Uri uri = data.getData();
				if (null == uri) {
					errorCallback("{msg:'选择文件格式有误!'}");
					return;
				}
				// 查询所选文件在媒体库中的记录，没有记录时路径为空
				attachmentPath = FileUtils.getPath(this, uri);
			}else if(type==2){
				attachmentPath = getIntent().getExtras().getString("filePath");
				MediaScannerConnection.scanFile(this, new String[]{attachmentPath}, null, null);
			}else if(type==3){
				if (data == null) {
					errorCallback("{msg:'选择文件格式有误!'}");
					return;
				}
				Bundle bundle = data.getExtras();
				attachmentPath = bundle.getString("filePath");
			}else if(type==4){
				if (data == null) {
					errorCallback("{msg:'选择文件格式有误!'}");
					return;
				}
				Uri uri = data.getData();
				if (null == uri) {
					errorCallback("{msg:'选择文件格式有误!'}");
					return;
				}
				attachmentPath = FileUtils.getPath(this, uri);
			}
			if (null != attachmentPath) {
				// The extension is the text after the last dot, e.g. "/sdcard/a.b/report.pdf"
				// gives "pdf"; a path with no dot gives the whole path, since lastIndexOf returns
				// -1.
				String fileNameExtension = attachmentPath.substring(attachmentPath.lastIndexOf(".")+1);
				// Adding commas around both sides makes only whole entries match: with
				// attachment_type "doc,pdf," the text ",pdf," is found in ",doc,pdf,", but "df"
				// fails. An entry matches only if a comma follows it, and the match is
				// case-sensitive.
				if((","+getString(R.string.attachment_type)).indexOf(","+fileNameExtension+",")>=0){
					InputStream inputStream =null;
					File file;
					try {
						file = new File(attachmentPath);
						inputStream = new FileInputStream(file);
						// attachment_size is in megabytes; for 5 the limit is 5*1024*1024 =
						// 5242880 bytes, compared with available() on the freshly opened stream.
						int file_size = Integer.parseInt(getString(R.string.attachment_size));
						if(inputStream.available()>file_size*1024*1024){
							errorCallback("{msg:'只允许上传"+file_size+"M大小文件!'}");
							return;
						}
					} catch (Exception e) {
						errorCallback("{msg:'读取文件出错!'}");
						return;
					} finally {
						// inputStream is still null if opening the file failed; any exception from
						// close is ignored.
						try {
							inputStream.close();
						} catch (Exception e) {
						}
					}
					// A random UUID with its dashes removed gives a 32-character hex id that ties
					// the first callback to the later upload.
					String fileId = UUID.randomUUID().toString().replaceAll("-", "");
					String fileName = attachmentPath.substring(attachmentPath.lastIndexOf(File.separator)+1,attachmentPath.length());
					// The page gets the name and id before the upload starts, and the upload
					// handler sends a second callback under the same taskId.
					successCallback("{fileName:'"+escapeJs(fileName)+"',fileId:'"+fileId+"'}");
					String params = getIntent().getExtras().getString("params");
					Map<String,Object> fMap = new HashMap<String,Object>();
					// params is JSON text from the launching intent; if parsing throws, the empty
					// map is kept and only the file keys are sent.
					try {
						fMap = new ObjectMapper().readValue(params, Map.class);
					} catch (Exception e) {
					}
					fMap.put("fileId", fileId);
					fMap.put("fileName", fileName);
					upload(file,fMap);
				}else{
					errorCallback("{msg:'不支持此格式文件上传!'}");
				}
			} else {
				errorCallback("{msg:'选择文件格式有误!'}");
			}
		}
	}
	
	/**
	 * 文件上传
	 * @param file
	 * @param params
	 */
	@SuppressLint("HandlerLeak") private void upload(File file, Map<String,Object> params){
		// These keys overwrite any count or index that came in the intent's params.
		params.put("count", "1"); // 暂只支持单个文件处理
		params.put("index", "0"); // 暂只支持单个文件处理
		// On success the page receives the server's "data" map as JSON; on failure it receives the
		// sent params plus msg. If serialization throws, no callback is made.
		Handler handler = new Handler(){ // http消息接收后回调
			public void handleMessage(Message msg) {
				Map<String, Object> msgobj = (Map<String, Object>) msg.obj;
				Map<String, Object> head = (Map<String, Object>) msgobj.get("head");
				boolean flag = Boolean.valueOf(String.valueOf(head.get("operateFlag")));
				if (flag) {
					Map<String,Object> data = (Map<String,Object>) msgobj.get("data");
					try {
						successCallback(new ObjectMapper().writeValueAsString(data));
					} catch (Exception e) {
					}
				} else {
					params.put("msg", String.valueOf(head.get("operateDesc")));
					try {
						errorCallback(new ObjectMapper().writeValueAsString(params));
					} catch (Exception e) {
					}
				}
			}
		};
		
		new FileUploader(this,handler).upload(file, params);
	}
	
	/**
	 * 语音识别
	 * @param data
	 */
	private void voiceRecognition(Intent data){
		// Only the exact flag "fail" goes to onError; a missing or any other flag counts as
		// success.
		String flag = data.getExtras().getString("flag");
		if("fail".equals(flag)){
			errorCallback("{msg:'"+escapeJs(data.getExtras().getString("msg"))+"'}");
		}else{
			successCallback("{text:'"+escapeJs(data.getExtras().getString("text"))+"'}");
		}
	}
	
	/**
	 * 扫描二维码
	 * @param data
	 */
	private void scanQRCode(Intent data){
		String str = data.getExtras().getString("text");
		// A null text becomes an empty string, so the page gets {text:''}.
		successCallback("{text:'"+escapeJs(str==null?"":str)+"'}");
	}
	
	/**
	 * 转义文本，使其可安全放入前端js单引号字符串
	 * @param s
	 */
	private static String escapeJs(String s){
		// null comes back as null, and string concatenation then turns it into the text null, e.g.
		// {msg:'null'}.
		if(s==null){
			return null;
		}
		// Backslashes are doubled first so the escapes added after are not escaped again; e.g.
		// it's becomes it\'s.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}
	
	/**
	 * 调用前端成功回调函数
	 * @param d
	 */
	public void successCallback(String d){ 
		// d is inserted as a raw JavaScript expression, e.g. taskId 3 and {text:'hi'} give
		// "javascript:onSuccess(3, {text:'hi'})".
		webView.loadUrl("javascript:onSuccess(" + taskId + ", "+d+")");
	}
	
	/**
	 * 调用前端异常回调函数
	 * @param d
	 */
	public void errorCallback(String d){
		// Same form as successCallback, but it calls the page's onError with the current taskId.
		webView.loadUrl("javascript:onError(" + taskId + ", "+d+")");
	}
}
