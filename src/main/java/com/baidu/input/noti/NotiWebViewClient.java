/*
 * Drives a notification detail web view: it hides the loading indicator when a page finishes and
 * swaps to the no-network view on error. It also intercepts every link and always returns true, so
 * the WebView never loads links itself. Links from a type 48 item open a keyed intent for that
 * item. Other links are URL-decoded and routed by suffix to an update, download or install intent,
 * falling back to a generic launcher.
 */
package com.baidu.input.noti;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.input.pub.ImeLauncher;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input_baidutv.ImeNotiCenterActivity;

import java.net.URLDecoder;

class NotiWebViewClient extends WebViewClient {
	final NotiDetailView view;

	NotiWebViewClient(NotiDetailView view) {
		this.view = view;
	}

	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		this.view.loadingView.clearAnimation();
		this.view.loadingView.setVisibility(View.INVISIBLE);
	}

	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		this.view.noNetView.setVisibility(View.VISIBLE);
		this.view.webView.setVisibility(View.INVISIBLE);
		this.view.loadingView.clearAnimation();
		this.view.loadingView.setVisibility(View.INVISIBLE);
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Intent intent = null;
		if ((this.view.info != null) && (this.view.info.type == 48)) {
			intent = this.view.createKeyedIntent(url, this.view.info.key);
			this.view.getContext().startActivity(intent);
		} else {
			String decoded;
			try {
				decoded = URLDecoder.decode(url, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				decoded = url;
			}
			String fix = null;
			// fix is the text after the last slash; with no slash, no suffix check runs and the
			// launcher gets the url.
			int lastLeft = decoded.lastIndexOf("/");
			if (lastLeft >= 0) {
				fix = (String) decoded.subSequence(lastLeft + 1, decoded.length());
			}
			if (fix != null) {
				// Suffixes are checked on the lowercased url in this order, and the first match
				// wins.
				if (decoded.toLowerCase().endsWith(
						ResourceCache.exts[11])) {
					intent = this.view.createUpdateIntent(decoded, null, 18);
				} else if (decoded.toLowerCase().endsWith(
						ResourceCache.exts[1])) {
					intent = this.view.createUpdateIntent(decoded, null, 19);
				} else if (decoded.toLowerCase().endsWith(
						ResourceCache.exts[8])) {
					intent = this.view.createDownloadIntent(decoded);
				} else if (decoded.toLowerCase().endsWith(
						ResourceCache.exts[12])) {
					intent = this.view.createInstallIntent();
				}

			}

			ImeNotiCenterActivity.externalLaunch = true;
			if (intent == null) {
				// Receives the original undecoded url.
				ImeLauncher.launchActivity(
						this.view.getContext(),
						(byte) 30, url);
			} else {
				this.view.getContext().startActivity(intent);
			}
		}
		return true;
	}
}
