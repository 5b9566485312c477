/*
 * Builds request parameter maps for account, login, password-recovery and upload endpoints and
 * sends them through the inherited post() to a base URL read from string resources. Each method
 * sets the shared timeout field before posting, and several first store a loading dialog in the
 * shared progressDialog field. Each call overwrites these values. When reading the upload file
 * fails, the result is reported as a failure message through the same handler.
 */
package com.mitetia.mobile.gsds.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.mitetia.mobile.gsds.R;
import com.mitetia.mobile.gsds.http.util.AbstractHttpConsole;
import com.mitetia.mobile.gsds.util.BitmapChange;
import com.mitetia.mobile.gsds.util.ImageUtil;
import com.mitetia.mobile.gsds.util.ProgressDialogShow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class YyptHttpConsole extends AbstractHttpConsole {

	private String baseURL;
	
	public YyptHttpConsole(Context context, Handler handler){
		super(context, handler);
		// The server address and context path are joined with no separator, and every endpoint
		// path below starts with "/".
		baseURL = context.getString(R.string.yypt_server_addr) + context.getString(R.string.yypt_server_context_path);
	}
	
	public void yanzhengma(String sjhm) {
		progressDialog = ProgressDialogShow.createLoadingDialog(context, "发送中...");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sjhm", sjhm);
		
		// Short SMS-style requests use 6000, logins use 15000, and file uploads use 120000.
		this.timeout = 6000;
		post(baseURL + "/cgi/security/user/yanzhengma.do",  params);
	}
	
	public void zhuChe(String sjhm,String password,String yanzhengma) {
		progressDialog = ProgressDialogShow.createLoadingDialog(context, "注册中，请稍候...");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sjhm", sjhm);
		params.put("password", password);
		params.put("yanzhengma", yanzhengma);
		
		this.timeout = 6000;
		post(baseURL + "/cgi/security/user/zhuche.do",  params);
	}
	
	public void denglu(String sjhm,String password){
		// Unlike yanzhengma, this login sets no loading dialog before posting.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sjhm",sjhm);
		params.put("password",password);
		
		this.timeout = 15000;
		post(baseURL + "/cgi/security/user/denglu.do",  params);
	}
	
	public void denglu2(String username,String password){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username",username);
		params.put("password",password);
		
		this.timeout = 15000;
		post(baseURL + "/cgi/security/user/denglu2.do",  params);
	}
	
	public void zrrLogin(String zjlxDm,String zjhm,String xm,String password){
		try {
			// The name is URL-encoded twice. For example, "中" becomes "%E4%B8%AD" and then
			// "%25E4%25B8%25AD". If encoding throws, xm keeps the value it was given.
			xm = URLEncoder.encode(URLEncoder.encode(xm,"utf8"), "utf8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("zjlxDm",zjlxDm);
		params.put("zjhm",zjhm);
		params.put("xm",xm);
		params.put("password",password);
		
		this.timeout = 15000;
		post(baseURL + "/cgi/security/user/zrrLogin.do",  params);
	}
	
	public void zrrLogin_checkPhoneAndSendSMS(String oldpassword,String newpassword,String phonenumber){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("oldpassword",oldpassword);
		params.put("newpassword",newpassword);
		params.put("phonenumber",phonenumber);
		
		this.timeout = 15000;
		post(baseURL + "/cgi/security/user/zrrLogin_checkPhoneAndSendSMS.do",  params);
	}
	
	public void zrrLogin_checkSMS(String phonenumber,String yzm){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phonenumber",phonenumber);
		params.put("yzm",yzm);
		
		this.timeout = 15000;
		post(baseURL + "/cgi/security/user/zrrLogin_checkSMS.do",  params);
	}
	
	/**
	 * 个人上传头像
	 * @param path
	 */
	public void uploadTouXiang(String path){
		
		//设置进度条
		progressDialog = ProgressDialogShow.createLoadingDialog(context, "上传中，请稍候...");
		
		//图片转换成bitmap
		Bitmap tx = ImageUtil.getimage(path,50);
		//bitmap转换成string
		String txst =BitmapChange.bitmapToString(tx);
		
		Map<String,Object> params = new HashMap<String,Object>();
		// The picture is sent as one string parameter, so the whole converted image sits in memory
		// in the request.
		params.put("touxiang",txst);
		
		this.timeout = 15000;
		post(baseURL + "/cgi/security/user/uploadTouXiang.do",params);
	}
	
	/**
	 * 密码找回接口
	 * @param sjhm
	 */
	public void mmzh(String sjhm) {
		progressDialog = ProgressDialogShow.createLoadingDialog(context, "请求中...");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sjhm", sjhm);
		
		this.timeout = 6000;
		post(baseURL + "/cgi/security/user/mmzh.do",  params);
	}
	
	/**
	 * 用户名密码找回接口
	 * @param loginname
	 * @param sjhm
	 * @param xm
	 * @param userType
	 * @param zjlx
	 */
	public void yhmmzh(String loginname,String sjhm,String xm,String userType,String zjlx) {
		
		// Only userType "2" gets the double-encoded name; any other type sends xm unchanged.
		if("2".equals(userType)){
			try {
				xm = URLEncoder.encode(URLEncoder.encode(xm,"utf8"),"utf8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		progressDialog = ProgressDialogShow.createLoadingDialog(context, "请求中...");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("loginname", loginname);
		params.put("sjhm", sjhm);
		params.put("userType", userType);
		params.put("zjlx", zjlx);
		params.put("xm", xm);
		
		this.timeout = 6000;
		post(baseURL + "/cgi/security/user/yhzhmm.do",  params);
	}
	
	public void attachmentUpload(String filePath, String params){
		progressDialog = ProgressDialogShow.createLoadingDialog(context, "上传中，请稍候...");
    	
        // content stays null if the file cannot be opened or read, and that selects the failure
        // branch below.
        String content = null;
		InputStream in = null;
		
		try {
			File file = new File(filePath);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			in = new FileInputStream(file);
			
			// The file is copied into memory in 1024-byte chunks. Base64 then grows it by about a
			// third, and DEFAULT adds line breaks. For example, 3000 bytes become about 4000
			// characters plus newlines.
			byte[] buffer = new byte[1024];
			int len = 0;
			while((len = in.read(buffer)) != -1){
				baos.write(buffer, 0, len);
			}
			
			content = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT );
			
		} catch (FileNotFoundException fnfe) {
			Log.e("AttachmentUpload", "File Not Found:" + filePath);
		} catch (IOException e) {
			Log.e("AttachmentUpload", "IOException:" + filePath);
		} finally {
			// in is null when FileInputStream failed, so there is nothing to close.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		
		if (content != null) {
	        Map<String, Object> param = new HashMap<String, Object>();
	        param.put("content", content);
	        param.put("params", params);
	        
	        this.timeout = 120000;
	        post(baseURL + "/cgi/attachment/upload.do",  param);
		} else { // 读取文件失败时也要通知调用方
			// The caller is notified through the handler here as well, with the failure() result
			// as the message object, so it can react to an unreadable file.
			Message msg = handler.obtainMessage();
			msg.obj = failure("读取文件出错!");
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * This overload posts the caller's map as is. It skips file reading, Base64 and the loading
	 * dialog, so the caller must supply the content itself.
	 */
	public void attachmentUpload(Map<String, Object> params){
        this.timeout = 120000;
        post(baseURL + "/cgi/attachment/upload.do",  params);
	}
}
