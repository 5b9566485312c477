/*
 * Base for screens' HTTP calls, which runs each request on its own background thread. post shows
 * an optional progress dialog, turns the params map into JSON with Jackson, sends it through
 * MyHttpClient and parses the reply body into a Map. The map goes to the handler given at
 * construction as the obj of a message. If sending or parsing throws, the error is logged and a
 * failure map with the same head/data keys is sent instead, so the handler gets a map on both
 * paths.
 */
package com.mitetia.mobile.gsds.http.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * http请求基类：在后台线程发送json请求，返回结果(Map)交给handler
 */
public abstract class AbstractHttpConsole {

	public static final Logger log = Logger.getLogger(AbstractHttpConsole.class);

	protected Context context;

	protected Handler handler;

	/** 请求期间显示的进度框 */
	protected Dialog progressDialog;

	/** 超时时间(毫秒) */
	protected int timeout = 10000;

	public AbstractHttpConsole(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	protected void post(final String url, final Map<String, Object> params) {
		// These are copied into finals before the thread starts, so changing progressDialog or
		// timeout after post returns does not affect a request already under way.
		final Dialog dialog = progressDialog;
		final int time = timeout;
		if (dialog != null) {
			dialog.show();
		}
		new Thread() {
			@Override
			public void run() {
				Map<String, Object> result;
				try {
					MyHttpClient httpClient = new MyHttpClient(time);
					httpClient.post(url, new ObjectMapper().writeValueAsString(params));
					result = new ObjectMapper().readValue(httpClient.getResponseContent(), Map.class);
				} catch (Exception e) {
					log.error("请求失败:" + url, e);
					result = failure("网络连接失败，请稍候再试!");
				}
				if (dialog != null) {
					dialog.dismiss();
				}
				Message msg = handler.obtainMessage();
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Builds a reply with the server's head/data layout: head holds operateFlag false and the
	 * given operateDesc, and data is an empty map, so handlers read it through the same keys.
	 */
	protected static Map<String, Object> failure(String desc) {
		Map<String, Object> head = new HashMap<String, Object>();
		head.put("operateFlag", false);
		head.put("operateDesc", desc);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("head", head);
		result.put("data", new HashMap<String, Object>());
		return result;
	}
}
