/*
 * Holds the process-wide login state in static fields: user id, NsrVo and ZrrVo records, and
 * session cookies. MyHttpClient refreshes the cookies after each request, and init() resets every
 * field to null.
 */
package com.mitetia.mobile.gsds.vo;

import org.apache.http.cookie.Cookie;

import java.util.List;

/**
 * 当前登录用户信息
 */
public class UserDetails {

	public static String userId;

	public static NsrVo nsrVo;  //绑定的企业纳税人

	public static ZrrVo zrrVo;  //绑定的自然人

	public static List<Cookie> cookies;  //服务器session的cookie

	/**
	 * 清空用户信息
	 */
	public static void init() {
		userId = null;
		nsrVo = null;
		zrrVo = null;
		cookies = null;
	}
}
