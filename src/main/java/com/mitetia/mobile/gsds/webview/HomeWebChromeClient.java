/*
 * Copies a WebView's load progress, reported by the platform as 0 to 100, onto the ProgressBar
 * passed in at construction.
 */
package com.mitetia.mobile.gsds.webview;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * 进度条跟随页面加载进度
 */
public class HomeWebChromeClient extends WebChromeClient {

	private ProgressBar progressBar;

	public HomeWebChromeClient(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		progressBar.setProgress(newProgress);
	}
}
