/*
 * Posts optional JSON bodies over HTTP and keeps the response text for getResponseContent. Each
 * call builds a new DefaultHttpClient, but all instances share one static cookie store, so cookies
 * carry across every request in the process. After each call the cookie list is copied into
 * UserDetails.cookies.
 */
package com.mitetia.mobile.gsds.http.util;

import com.mitetia.mobile.gsds.vo.UserDetails;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * http客户端，全应用共用一个cookie存储以保持服务器session
 */
public class MyHttpClient {

	public static final Logger log = Logger.getLogger(MyHttpClient.class);

	private static final BasicCookieStore cookieStore = new BasicCookieStore();

	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout.
	 */
	private int timeout = 10000;

	private String responseContent;

	public MyHttpClient() {
	}

	public MyHttpClient(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * 以json报文post请求
	 * @param url
	 * @param json 可为null
	 */
	public void post(String url, String json) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
		client.setCookieStore(cookieStore);
		try {
			HttpPost post = new HttpPost(url);
			// A null json sends a POST with no body.
			if (json != null) {
				StringEntity entity = new StringEntity(json, "UTF-8");
				entity.setContentType("application/json;charset=UTF-8");
				post.setEntity(entity);
			}
			HttpResponse response = client.execute(post);
			responseContent = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (log.isDebugEnabled()) {
				log.debug(url + " 返回:" + responseContent);
			}
		} finally {
			// This runs even when execute throws, so UserDetails.cookies reflects the store after
			// every attempt. The per-call client's connection manager is shut down each time.
			UserDetails.cookies = cookieStore.getCookies();
			client.getConnectionManager().shutdown();
		}
	}

	public String getResponseContent() {
		return responseContent;
	}
}
