/*
 * Logs a user in through two platforms in sequence: the first request checks the credentials and
 * returns a token, and a second request exchanges that token for a session on the other platform.
 * Each overload builds two Handlers that chain these steps. The first handler starts the second
 * request. The second handler stores the user id and any bound accounts in static UserDetails
 * fields, remembers the login in SharedSave, and opens UserCenterActivity. One loading dialog
 * covers both steps.
 */
package com.mitetia.mobile.gsds.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mitetia.mobile.gsds.application.SharedSave;
import com.mitetia.mobile.gsds.basic.view.AccountTypeView;
import com.mitetia.mobile.gsds.constants.Animation;
import com.mitetia.mobile.gsds.http.NfHttpConsole;
import com.mitetia.mobile.gsds.http.YyptHttpConsole;
import com.mitetia.mobile.gsds.util.ProgressDialogShow;
import com.mitetia.mobile.gsds.vo.NsrVo;
import com.mitetia.mobile.gsds.vo.UserDetails;
import com.mitetia.mobile.gsds.vo.ZrrVo;
import com.mitetia.mobile.gsds.webview.UserCenterActivity;

import java.util.Map;

import org.apache.log4j.Logger;

public class LoginManager {

	/**
	 * Each login call overwrites both fields. yyptLoginHandler is passed straight to the first
	 * request, while nfLoginHandler is read only when the first response arrives, so it is
	 * whichever handler the latest login call set.
	 */
	static Handler yyptLoginHandler;
	static Handler nfLoginHandler;

	public static final Logger log = Logger.getLogger(LoginManager.class);

	/**
	 * 法人登录
	 * 
	 * @param ctx
	 * @param user_id
	 * @param password
	 */
	public static void login(final Context ctx, final String user_id,
			final String password) {
		
		// The dialog stays up across both network steps and is dismissed either on a first-step
		// failure or when the second step answers, whatever its result.
		final Dialog progressDialog = ProgressDialogShow.createLoadingDialog(
				ctx, "登录中，请稍候...");
		progressDialog.show();
		
		yyptLoginHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Map<String, Object> msgobj = (Map<String, Object>) msg.obj;
				Map<String, Object> head = (Map<String, Object>) msgobj
						.get("head");
				// operateFlag is turned into text before parsing, so only a value reading "true"
				// in any letter case counts as success; a missing flag becomes "null" and is
				// treated as failure.
				if (Boolean.valueOf(String.valueOf(head.get("operateFlag")))) {
					Map<String, Object> body = (Map<String, Object>) msgobj
							.get("data");
					String token = (String) body.get("token");

					// Second step: the token from the first platform is sent to the second one,
					// and nfLoginHandler is looked up now, at response time, not when this handler
					// was built.
					new NfHttpConsole(ctx, nfLoginHandler).login(token);

				} else {
					progressDialog.dismiss();
					Toast.makeText(ctx, String.valueOf(head.get("operateDesc")),
							Toast.LENGTH_SHORT).show();
				}

			}
		};
		// The request starts before nfLoginHandler is assigned below. A Handler made on the
		// calling looper thread cannot handle its message until this method returns, and by then
		// the field is set.
		new YyptHttpConsole(ctx, yyptLoginHandler).denglu2(user_id, password);

		nfLoginHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				Map<String, Object> msgobj = (Map<String, Object>) msg.obj;
				Map<String, Object> head = (Map<String, Object>) msgobj
						.get("head");
				if (Boolean.valueOf(String.valueOf(head.get("operateFlag")))) {
					Map<String, Object> body = (Map<String, Object>) msgobj
							.get("data");
					UserDetails.userId = (String) body.get("userId");// 存储全局变量

					// 把绑定的业务账号信息保存到全局变量中
					if (body.get("nsrBindInfo") != null) {
						// When a bind entry is absent, its UserDetails field keeps whatever an
						// earlier login stored there.
						NsrVo nsrvo = new NsrVo();
						nsrvo.setNsrsbh((String) ((Map<String, Object>) body
								.get("nsrYh")).get("nsrsbh"));
						nsrvo.setNsrmc((String) ((Map<String, Object>) body
								.get("nsrYh")).get("yhmc"));
						UserDetails.nsrVo = nsrvo;
					}
					if (body.get("zrrBindInfo") != null) {
						ZrrVo zrrvo = new ZrrVo();
						zrrvo.setNsrsbh((String) ((Map<String, Object>) body
								.get("zrrYh")).get("nsrsbh"));
						zrrvo.setNsrmc((String) ((Map<String, Object>) body
								.get("zrrYh")).get("yhmc"));
						UserDetails.zrrVo = zrrvo;
					}

					if (log.isDebugEnabled())
						log.debug("登录纳服平台成功！");

					// 记住法人用户名
					SharedSave ss = new SharedSave(ctx);
					// The username key is used only by this enterprise login, but
					// login_account_type is shared with the personal login, and each overwrites it
					// with its own type.
					ss.setValue("login_qy_username", user_id);
					ss.setValue("login_account_type", String
							.valueOf(AccountTypeView.AccountType.QY.getValue()));

					Intent it = new Intent();
					it.setClass(ctx, UserCenterActivity.class);
					ctx.startActivity(it);
					// ctx must be an Activity, or this cast throws ClassCastException.
					Animation.startAnimation((Activity) ctx,
							Animation.TOLEFT);
					Toast.makeText(ctx, "登录成功！", Toast.LENGTH_SHORT).show();
				} else {
					if (log.isDebugEnabled())
						log.debug("登录纳服平台失败！" + head.get("operateDesc"));
					// The server's operateDesc is only logged here; the user always sees this
					// fixed message.
					Toast.makeText(ctx, "登录失败，请重新登录！", Toast.LENGTH_SHORT)
							.show();
				}

			}
		};
	}

	/**
	 * 个人办税登录
	 * 
	 * @param ctx
	 * @param zjlx_dm
	 *            证件类型
	 * @param zjhm
	 *            证件号码
	 * @param xm
	 *            姓名
	 * @param password
	 *            密码
	 */
	public static void login(final Context ctx, final String zjlx_dm,
			final String zjhm, final String xm, final String password) {
		
		final Dialog progressDialog = ProgressDialogShow.createLoadingDialog(
				ctx, "登录中，请稍候...");
		progressDialog.show();
		
		yyptLoginHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Map<String, Object> msgobj = (Map<String, Object>) msg.obj;
				Map<String, Object> head = (Map<String, Object>) msgobj
						.get("head");
				if (Boolean.valueOf(String.valueOf(head.get("operateFlag")))) {
					Map<String, Object> body = (Map<String, Object>) msgobj
							.get("data");
					String token = (String) body.get("token");
					
					// Same second step as the enterprise login, but it feeds the personal-login
					// version of nfLoginHandler.
					new NfHttpConsole(ctx, nfLoginHandler).login(token);

				} else {
					progressDialog.dismiss();
					Map<String, Object> mapData = (Map<String, Object>) msgobj
							.get("data");
					// A failed first step can still mean a first-time user. firstLogin is parsed
					// the same way as operateFlag, and "true" routes to the first-login screen
					// instead of showing the server message.
					boolean isFirstLogin = Boolean.valueOf(String
							.valueOf(mapData.get("firstLogin")));
					if (isFirstLogin) {
						Intent it = new Intent();
						it.setClass(ctx, ZrrFirstloginActivity.class);
						ctx.startActivity(it);
						Animation.startAnimation((Activity) ctx,
								Animation.TOLEFT);
						Toast.makeText(ctx
								, "初次登录，请修改密码及绑定手机号码！"
								, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ctx, String.valueOf(head.get("operateDesc")), Toast.LENGTH_SHORT).show();
					}
				}

			}
		};
		new YyptHttpConsole(ctx, yyptLoginHandler).zrrLogin(zjlx_dm, zjhm, xm,
				password);

		nfLoginHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				Map<String, Object> msgobj = (Map<String, Object>) msg.obj;
				Map<String, Object> head = (Map<String, Object>) msgobj
						.get("head");
				if (Boolean.valueOf(String.valueOf(head.get("operateFlag")))) {
					Map<String, Object> body = (Map<String, Object>) msgobj
							.get("data");
					UserDetails.userId = (String) body.get("userId");// 存储全局变量

					// 把绑定的业务账号信息保存到全局变量中
					if (body.get("nsrBindInfo") != null) {
						NsrVo nsrvo = new NsrVo();
						nsrvo.setNsrsbh((String) ((Map<String, Object>) body
								.get("nsrYh")).get("nsrsbh"));
						nsrvo.setNsrmc((String) ((Map<String, Object>) body
								.get("nsrYh")).get("yhmc"));
						UserDetails.nsrVo = nsrvo;
					}
					if (body.get("zrrBindInfo") != null) {
						ZrrVo zrrvo = new ZrrVo();
						zrrvo.setNsrsbh((String) ((Map<String, Object>) body
								.get("zrrYh")).get("nsrsbh"));
						zrrvo.setNsrmc((String) ((Map<String, Object>) body
								.get("zrrYh")).get("yhmc"));
						UserDetails.zrrVo = zrrvo;
					}
					
					if (log.isDebugEnabled())
						log.debug("登录纳服平台成功！");


					// 记住个人登录的证件类型及证件号码
					SharedSave ss = new SharedSave(ctx);
					// Only the ID type code and number are remembered; the name and password are
					// not stored.
					ss.setValue("login_gr_id_type", zjlx_dm);
					ss.setValue("login_gr_id_num", zjhm);
					ss.setValue("login_account_type", String.valueOf(AccountTypeView.AccountType.GR.getValue()));

					Intent it = new Intent();
					it.setClass(ctx, UserCenterActivity.class);
					ctx.startActivity(it);
					Animation.startAnimation((Activity) ctx,
							Animation.TOLEFT);

					Toast.makeText(ctx, "登录成功！", Toast.LENGTH_SHORT).show();
				} else {
					if (log.isDebugEnabled())
						log.debug("登录纳服平台失败！" + head.get("operateDesc"));
					Toast.makeText(ctx, "登录失败，请重新登录！", Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
	}
	
}
