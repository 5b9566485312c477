/*
 * Maps an animation type string to a pair of enter and exit animation resources and applies them
 * with overridePendingTransition.
 */
package com.mitetia.mobile.gsds.constants;

import android.app.Activity;

import com.mitetia.mobile.gsds.R;

public class Animation {
	public static String TOLEFT = "TOLEFT";
	public static String TORIGHT = "TORIGHT";
	public static String ZOOM = "ZOOM";
	public static String ALPHA = "ALPHA";
	
	/**
	 * Call right after startActivity or finish. Any other string, including null, leaves the
	 * default transition unchanged.
	 */
	public static  void startAnimation(Activity activity, String animType){
		if(ZOOM.equals(animType)){
			activity.overridePendingTransition(R.anim.alphain, R.anim.zoomout);
		}else if(TOLEFT.equals(animType)){
			activity.overridePendingTransition(R.anim.infromright, R.anim.outtoleft);
		}else if(TORIGHT.equals(animType)){
			activity.overridePendingTransition(R.anim.infromleft, R.anim.outtoright);
		}else if(ALPHA.equals(animType)){
			activity.overridePendingTransition(R.anim.alphain, R.anim.alphaout);
		}
	}
}
