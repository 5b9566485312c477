/*
 * Keeps the server session alive by posting an empty JSON object to keepSession every 25 minutes
 * while a user id is set. Static startService saves the caller's context, which stopService
 * reuses, so stopService depends on startService having run first. The hasStarted flag limits each
 * instance to one timer, which onDestroy cancels. The reply's head.operateFlag is only logged, as
 * kept alive or timed out.
 */
package com.mitetia.mobile.gsds.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.mitetia.mobile.gsds.R;
import com.mitetia.mobile.gsds.http.util.MyHttpClient;
import com.mitetia.mobile.gsds.vo.UserDetails;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * session保持service
 */
public class SessionService extends Service {
	private static Context createCtx;
	public static final Logger log = Logger.getLogger(SessionService.class);
	private Timer timer;
	private boolean hasStarted = false;

	public static void startService(Context ctx) {
		createCtx = ctx;
		createCtx.startService(new Intent(createCtx, SessionService.class));
	}

	public static void stopService() {
		if (log.isDebugEnabled()) {
			log.debug("==SessionService stop====");
		}
		createCtx.stopService(new Intent(createCtx, SessionService.class));
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (log.isDebugEnabled()) {
			log.debug("SessionService onDestroy");
		}
		if (hasStarted) {
			timer.cancel();
			hasStarted = false;
		}
	}

	@Override
	public void onStart(Intent intent, int startid) {
		if (log.isDebugEnabled()) {
			log.debug("SessionService onStart");
		}
		if (!hasStarted) {
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					// Checked on every tick, so a login after the service starts is picked up at
					// the next tick.
					if(UserDetails.userId==null){
						return;
					}
					try {
						MyHttpClient httpClient = new MyHttpClient();
						// The empty map serialises to "{}", which is the request body.
						Map<String, Object> params = new HashMap<String, Object>();
						String baseURL = getString(R.string.nf_server_addr) + getString(R.string.nf_server_context_path);
						httpClient.post(baseURL + "/system/keepSession.do",new ObjectMapper().writeValueAsString(params));
						String json = httpClient.getResponseContent();
						ObjectMapper objectMapper = new ObjectMapper();
						Map<String, Object> map = objectMapper.readValue(json, Map.class);
						Map<String, Object> head = (Map<String, Object>)map.get("head");
						// Boolean.valueOf on the string form yields true for "true" in any case; a
						// missing flag becomes "null" and yields false.
						Boolean operateFlag = Boolean.valueOf(String.valueOf(head.get("operateFlag")));
						if(operateFlag){
							if (log.isDebugEnabled()) {
								log.debug("session保持成功！");
							}
						}else{
							if (log.isDebugEnabled()) {
								log.debug("session已超时！");
							}
						}
					} catch (Exception e) {
						// Failures are only printed; because the exception is caught, the Timer
						// thread survives and the next tick retries.
						e.printStackTrace();
					}
				}
			};
			timer = new Timer();
			// 25*60*1000 = 1,500,000 ms, so the first keep-alive call is sent 25 minutes after
			// start and then every 25 minutes.
			timer.schedule(timerTask, 25*60*1000, 25*60*1000);
			hasStarted = true;
		}
	}

}
