/*
 * Keeps link navigation inside the same WebView and shows the progress bar while a page loads,
 * hiding it when the page finishes.
 */
package com.mitetia.mobile.gsds.webview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * 页面在当前webview中打开，加载期间显示进度条
 */
public class HomeWebViewClient extends WebViewClient {

	private ProgressBar progressBar;

	public HomeWebViewClient(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Loading the url here and returning true keeps the page in this view instead of passing
		// it to another app.
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		progressBar.setVisibility(View.GONE);
	}
}
