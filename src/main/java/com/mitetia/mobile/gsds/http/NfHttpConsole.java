/*
 * Sends requests to one server, whose base URL the constructor builds from two string resources.
 * Each public method fills a parameter map and passes it to the inherited post() with a path under
 * that base. The list, get, add and delete calls first put a loading dialog in progressDialog.
 */
package com.mitetia.mobile.gsds.http;

import android.content.Context;
import android.os.Handler;

import com.mitetia.mobile.gsds.R;
import com.mitetia.mobile.gsds.http.util.AbstractHttpConsole;
import com.mitetia.mobile.gsds.util.ProgressDialogShow;

import java.util.HashMap;
import java.util.Map;

public class NfHttpConsole extends AbstractHttpConsole {

	private String baseURL;
	
	public NfHttpConsole(Context context, Handler handler){
		super(context, handler);
		baseURL = context.getString(R.string.nf_server_addr) + context.getString(R.string.nf_server_context_path);
	}
	
	public void checkUpdateApk(String versionNo) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("versionNo", versionNo);
		
		post(baseURL + "/cgi/system/checkApkVersion.do",  params);
	}
	
	public void login(String token){
		Map<String, Object> params = new HashMap<String, Object>();
		
		// The timeout stays set on this instance for later posts, since nothing in this class
		// resets it; addFlzl sets 30000 the same way.
		this.timeout = 15000;
		// The token goes in the query string, so the posted map stays empty.
		post(baseURL + "/cgi/system/login.do?token=" + token,  params);
	}
	
	public void listFlzlLb(String lb_dm) {
		progressDialog = ProgressDialogShow.createLoadingDialog(context, "获取中，请稍候...");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("lb_dm", lb_dm);
		
		post(baseURL + "/cgi/biz/listFlzlDm.do",  params);
	}
	
	public void getFlzl(String zl_dm) {
		progressDialog = ProgressDialogShow.createLoadingDialog(context, "获取中，请稍候...");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("zl_dm", zl_dm);
		
		post(baseURL + "/cgi/biz/getFlzl.do",  params);
	}
	
	/**
	 * The caller builds the whole parameter map, and nothing is added here.
	 */
	public void addFlzl(Map<String, Object> params) {
		progressDialog = ProgressDialogShow.createLoadingDialog(context, "上传中，请稍候...");
		
		this.timeout = 30000;
		post(baseURL + "/cgi/biz/addFlzl.do",  params);
	}
	
	public void listFlzl(String lb_dm) {
		progressDialog = ProgressDialogShow.createLoadingDialog(context, "获取中，请稍候...");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("lb_dm", lb_dm);
		
		post(baseURL + "/cgi/biz/listFlzl.do",  params);
	}
	
	/**
	 * zlIds is sent as a single string value.
	 */
	public void deleteFlzl(String zlIds){
		progressDialog = ProgressDialogShow.createLoadingDialog(context, "删除文件中，请稍候...");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("zlIds", zlIds);
		
		post(baseURL + "/cgi/biz/deleteFlzl.do",  params);
	}
}
