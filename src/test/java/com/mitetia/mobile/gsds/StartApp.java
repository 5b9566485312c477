package com.mitetia.mobile.gsds;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitetia.mobile.gsds.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app here as a phone's launcher does: the stand-in server, then the activity that
 * the manifest's MAIN/LAUNCHER intent resolves to; prints what the home screen shows.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.shared();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		android.app.Activity home = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(android.app.Activity.class), launcher).setup().get();
		ViewGroup menus = (ViewGroup) home.findViewById(R.id.menuContainers);
		int buttons = 0;
		for (int i = 0; i < menus.getChildCount(); i++) {
			buttons += ((ViewGroup) ((ViewGroup) menus.getChildAt(i)).getChildAt(0)).getChildCount();
		}
		System.out.println("launcher activity: " + info.activityInfo.name);
		System.out.println("header: " + ((TextView) home.findViewById(R.id.header)).getText());
		System.out.println("menu buttons: " + buttons);
		System.out.println("tabs: " + ((ViewGroup) home.findViewById(R.id.bottomContainers)).getChildCount());
	}
}
