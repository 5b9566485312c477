/*
 * Uploads one file with its parameters. The map is serialized to JSON with Jackson, then passed
 * with the file's absolute path to YyptHttpConsole, which reports back to the given handler.
 */
package com.mitetia.mobile.gsds.http;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 附件上传
 */
public class FileUploader {

	private Context context;

	private Handler handler;

	public FileUploader(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void upload(File file, Map<String, Object> params) {
		String paramsStr = null;
		try {
			// If serialization fails, paramsStr stays null and the upload is still sent.
			paramsStr = new ObjectMapper().writeValueAsString(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		new YyptHttpConsole(context, handler).attachmentUpload(file.getAbsolutePath(), paramsStr);
	}
}
