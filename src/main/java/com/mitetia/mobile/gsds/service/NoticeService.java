/*
 * Polls the server once a minute for the newest reminder of each taxpayer type and posts a system
 * notification for each reminder id not seen before. The static startService stores the caller's
 * context, which stopService reuses, so stopService must come after startService. onStart
 * schedules a single timer task per instance, and onDestroy cancels it. Each tick skips the
 * request while neither UserDetails.nsrVo nor zrrVo is set, then parses the head/data reply and
 * passes new reminders to checkServerNotice. checkServerNotice builds a notification that opens a
 * web view for that reminder.
 */
package com.mitetia.mobile.gsds.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.mitetia.mobile.gsds.R;
import com.mitetia.mobile.gsds.constants.Constant;
import com.mitetia.mobile.gsds.http.util.MyHttpClient;
import com.mitetia.mobile.gsds.sheshui.QyNsrActivity;
import com.mitetia.mobile.gsds.sheshui.ZrrActivity;
import com.mitetia.mobile.gsds.vo.UserDetails;
import com.mitetia.mobile.gsds.webview.WebViewActivity;

import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 新提醒检查service
 */
@SuppressLint("NewApi")
public class NoticeService extends Service {
	private static Context createCtx;
	public static final Logger log = Logger.getLogger(NoticeService.class);
	private Timer timer;
	private boolean hasStarted = false;
	/**
	 * Ids of reminders already notified; it is static and only grows, so it suppresses repeats for
	 * the rest of the process, even across service restarts.
	 */
	public static Set<String> noticeIds=new HashSet<String>();
	public static void startService(Context ctx) {
		createCtx = ctx;
		createCtx.startService(new Intent(createCtx, NoticeService.class));
	}
	public static void stopService() {
		if (log.isDebugEnabled()) {
			log.debug("==NoticeService stop====");
		}
		// Uses the context saved by startService; it is null if startService was never called.
		createCtx.stopService(new Intent(createCtx, NoticeService.class));
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (log.isDebugEnabled()) {
			log.debug("NoticeService onDestroy");
		}
		// When hasStarted is false, onStart never created the timer, so there is nothing to
		// cancel.
		if (hasStarted) {
			timer.cancel();
			hasStarted = false;
		}
	}

	@Override
	public void onStart(Intent intent, int startid) {
		if (log.isDebugEnabled()) {
			log.debug("NoticeService onStart");
		}
		// onStart runs again on the running instance for each repeated start request; the flag
		// keeps a second timer from being scheduled.
		if (!hasStarted) {
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					if(UserDetails.nsrVo==null&&UserDetails.zrrVo==null){
						return;
					}
					try {
						MyHttpClient httpClient = new MyHttpClient();
						String baseURL = getString(R.string.nf_server_addr) + getString(R.string.nf_server_context_path);
						httpClient.post(baseURL + "/txfw/getMyNewTxfw.do",null);
						String json = httpClient.getResponseContent();
						ObjectMapper objectMapper = new ObjectMapper();
						Map<String, Object> map = objectMapper.readValue(json, Map.class);
						System.out.println("ret:"+map);
						Map<String, Object> head = (Map<String, Object>)map.get("head");
						// Going through String means a Boolean true or the text "true" in any case
						// gives true, while a missing flag becomes "null" and gives false.
						Boolean operateFlag = Boolean.valueOf(String.valueOf(head.get("operateFlag")));
						if(operateFlag){
							Map<String, Object> data = (Map<String, Object>)map.get("data");
							// data holds at most one reminder per type key; txid, bt and zw are
							// required, and bt and zw become the notification title and content.
							Map<String, Object> nsrNew = (Map<String, Object>)data.get(Constant.NSR_TYPE_QYNSR);
							Map<String, Object> zrrNew = (Map<String, Object>)data.get(Constant.NSR_TYPE_ZRR);
							System.out.println("zrrNew:"+zrrNew);
							if(nsrNew!=null){
								String txid = (String)nsrNew.get("txid");
								String bt = (String)nsrNew.get("bt");
								String zw = (String)nsrNew.get("zw");
								String fssj = (String)nsrNew.get("fssj");
								// The id is recorded before notifying, so if checkServerNotice
								// throws, the reminder is not retried.
								if(txid!=null&&bt!=null&&zw!=null&&!noticeIds.contains(txid)){
									noticeIds.add(txid);
									checkServerNotice(bt, zw, fssj, txid, Constant.NSR_TYPE_QYNSR);
								}
							}
							if(zrrNew!=null){
								String txid = (String)zrrNew.get("txid");
								String bt = (String)zrrNew.get("bt");
								String zw = (String)zrrNew.get("zw");
								String fssj = (String)zrrNew.get("fssj");
								if(txid!=null&&bt!=null&&zw!=null&&!noticeIds.contains(txid)){
									noticeIds.add(txid);
									checkServerNotice(bt, zw, fssj, txid, Constant.NSR_TYPE_ZRR);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			timer = new Timer();
			// The first check runs one minute after start, not immediately.
			timer.schedule(timerTask, 60000, 60000);//1分钟检查一次
			hasStarted = true;
		}
	}
	
	/**
	 * Builds an intent for the reminder's web page and opens the bottom tab that matches nsrType,
	 * then posts an auto-cancelling notification with sound.
	 */
	public void checkServerNotice(String title,String content,String fssj,String txid,String nsrType){
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		String baseURL = getString(R.string.nf_server_addr) + getString(R.string.nf_server_context_path);
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), WebViewActivity.class);
		// txid and nsrType are appended to the query string without encoding.
		intent.putExtra("url",baseURL + "/assets/ssfw/bstxZw.html?nsrType=" + nsrType + "&txid=" + txid);
		if(nsrType.equals(Constant.NSR_TYPE_QYNSR)){
			intent.putExtra("currentBottomActivityName", QyNsrActivity.class.getName());
		}else if(nsrType.equals(Constant.NSR_TYPE_ZRR)){
			intent.putExtra("currentBottomActivityName", ZrrActivity.class.getName());
		}
		// The request code is a random value from 0 to 999 and FLAG_UPDATE_CURRENT is set, so a
		// repeated code overwrites the extras of an earlier notification's pending intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), new Random().nextInt(1000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification = new Notification();
		notification.icon = R.drawable.application_logo;
		notification.tickerText = title;
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(getApplicationContext(), title, content, pendingIntent);
		// The notification id is drawn separately from 0 to 999; a repeated id replaces the
		// earlier notification instead of adding a new one.
		notificationManager.notify(new Random().nextInt(1000), notification);
		
	}

}
