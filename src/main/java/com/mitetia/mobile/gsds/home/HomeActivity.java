/*
 * Drives the home screen. It sets the login button's image and click action from whether
 * UserDetails.userId is set. It runs a banner gallery that a Timer advances every five seconds by
 * posting to a Handler, and three indicator dots track the selection modulo their count. On entry
 * it warns when there is no network; otherwise it runs the app update check once, guarded by a
 * static flag. Leaving the screen cancels the timer.
 */
package com.mitetia.mobile.gsds.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitetia.mobile.gsds.R;
import com.mitetia.mobile.gsds.application.BaseActivity;
import com.mitetia.mobile.gsds.application.SysApplication;
import com.mitetia.mobile.gsds.application.UpdateManager;
import com.mitetia.mobile.gsds.constants.Animation;
import com.mitetia.mobile.gsds.constants.Constant;
import com.mitetia.mobile.gsds.login.LoginActivity;
import com.mitetia.mobile.gsds.util.CheckNetwork;
import com.mitetia.mobile.gsds.vo.UserDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class HomeActivity extends BaseActivity{
	
	public static final Logger log=Logger.getLogger(HomeActivity.class);
	/*主页滚动幻灯图*/
	private Gallery gallery;
	private List<ImageView> slideViews;
	/*个人登录/退出*/
	private ImageView imagelogin;
	/**
	 * This is written only by the handler, which reloads it from the gallery before each step.
	 */
	private int position=0;
	private Timer slideTimer;
	/**
	 * This runs on the Timer's background thread, so it never touches the gallery itself and only
	 * posts a message to the handler.
	 */
	private TimerTask slideTask= new TimerTask(){
	   @Override
	   public void run() {
	     Message message = new Message(); 
	     message.what = 1; 
	     handler.sendMessage(message);	   
	   }
	};
	/**
	 * The handler is created with the activity, so this runs on that thread. msg.what is not
	 * checked: every message advances the selection by exactly one.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			position = gallery.getSelectedItemPosition(); // 在界面线程读取当前位置
			// The index keeps growing past the dot count. For example, 2 becomes 3, and the
			// selection listener maps 3 back to dot 0.
			position++;
			gallery.setSelection(position);
		};
	};
	/**
	 * 获得当前Activity布局
	 */
	@Override
	protected String getThisActivityLayoutName() {
		return "home_activity";
	}
	@Override
	protected Context getThisActivityContext() {
		return this;
	}
	
	/**
	 * 添加监听方法
	 */
	private void setListener(){
		imagelogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//未登陆
				if(UserDetails.userId == null){
					Intent it = new Intent();
					it.setClass(HomeActivity.this, LoginActivity.class);
					it.putExtra("item", "");
					HomeActivity.this.startActivity(it);
					Animation.startAnimation((Activity)getThisActivityContext(),Animation.TOLEFT);
					// Finishing removes the home screen, so going back from login does not return
					// to it.
					HomeActivity.this.finish();
				}else{
					//已登陆，显示退出登陆警告
					showCustomMessage("退出登录","");
				}
			}
		});
		//设置滑动监听
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int index, long id) {
				// Example: index 4 with three dots gives selectIndex 1, so dot 1 gets the selected
				// image and dots 0 and 2 get the normal one.
				int count = slideViews.size();
				for (int i = 0; i < count; i++) {
					int selectIndex = index % count;
					ImageView pointim = slideViews.get(i);
					if (selectIndex == i) {
						pointim.setBackgroundResource(R.drawable.home_gallery_slide_adv_selected);
					} else {
						pointim.setBackgroundResource(R.drawable.home_gallery_slide_adv_normal);
					}
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	private void showCustomMessage(String pTitle, String pMsg) {
		final Dialog dialog = new Dialog(HomeActivity.this,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		// This layout must contain the dialog_title, cancel and ok views, or the findViewById
		// lookups below return null.
		dialog.setContentView(R.layout.dialog_ok_cancel_view03);
		TextView titleView = (TextView) dialog
				.findViewById(R.id.dialog_title);
		titleView.setText(pTitle);
		Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button okButton = (Button) dialog.findViewById(R.id.ok);
		okButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Confirming the logout exits through the application object after the dialog is
				// closed.
				SysApplication.getInstance().exit();
			}
		});
		dialog.show();
	}
	
	/**
	 * 离开主页时停止幻灯图轮播
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops all further timer ticks for this screen.
		slideTimer.cancel();
	}
	
	/**
	 * 实现初始化
	 */
	@Override
	protected void init() {
		super.initBottom();
		super.initMenu("home");
		imagelogin = (ImageView)findViewById(R.id.imagelogin);
		if(UserDetails.userId == null){
			imagelogin.setBackgroundResource(R.drawable.home_activity_top01_button01);
		}else{
			imagelogin.setBackgroundResource(R.drawable.home_activity_top01_button02);
		}
		//读取图片信息
		gallery = (Gallery)findViewById(R.id.gallery);
		slideViews = new ArrayList<ImageView>();
		// These three dots define the count used by the selection listener.
		slideViews.add((ImageView) findViewById(R.id.imgPoint0));
		slideViews.add((ImageView) findViewById(R.id.imgPoint1));
		slideViews.add((ImageView) findViewById(R.id.imgPoint2));
		//适配器
		HomeBannerAdapter ba = new HomeBannerAdapter(this);
		gallery.setAdapter(ba);
		slideTimer= new Timer();
		// The first advance comes after 5000 ms, then one every 5000 ms. A TimerTask can be
		// scheduled only once, so init must not run twice on the same instance.
		slideTimer.schedule(slideTask,5000,5000);
		//监听
		setListener();
		
		//检测网络状态
		CheckNetwork checkNetwork=new CheckNetwork(this);
		// A result of 0 is treated as no network, and the update check is skipped.
		if(checkNetwork.checkNetWork()==0){
			Toast.makeText(this, "无可用网络,请更改网络设置!", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// The static flag is set after the first check, so the update check and the "network
			// OK" toast happen once per process while the flag stays set.
			if(!Constant.hasCheckApkUpdateCount)//检查app是否有更新
			{
				UpdateManager updateManager=new UpdateManager(this);
				updateManager.checkUpdate();
				Toast.makeText(this, "当前网络状态正常!", Toast.LENGTH_SHORT).show();
				Constant.hasCheckApkUpdateCount=true;
			}
		}
		
	}
}
