/*
 * Shows an authorization page in a WebView inside a dialog and watches each page load. When the
 * success redirect starts, it stops loading, closes the dialog, and passes either the error
 * parameter or the code parameter to the listener. A load error, or the user cancelling the
 * dialog, also reports to the listener.
 */
package com.galveno.ride100days.mixilib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

/**
 * mixi認可ダイアログ<br>
 * 認可ページを表示し、認可成功のリダイレクトに付いた code を listener に渡す。
 */
public class MixiDialog extends Dialog {

	private static final String SUCCESS_URI = "http://mixi.jp/connect_authorize_success.html";

	private final String mUrl;
	private final CallbackListener mListener;

	public MixiDialog(Context context, String url, HashMap<String, String> param, CallbackListener listener) {
		super(context);
		mUrl = url;
		mListener = listener;
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mListener.onCancel();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Matched by prefix, so the redirect still counts when query parameters follow the
				// fixed URI.
				if (url.startsWith(SUCCESS_URI)) {
					view.stopLoading();
					// dismiss does not fire the cancel listener, so only the result callback below
					// runs.
					dismiss();
					Uri uri = Uri.parse(url);
					String error = uri.getQueryParameter("error");
					// An error parameter takes priority; otherwise the code goes into the bundle
					// under "code", as null if it is absent.
					if (error != null) {
						mListener.onError(new ErrorInfo(error));
					} else {
						Bundle values = new Bundle();
						values.putString("code", uri.getQueryParameter("code"));
						mListener.onComplete(values);
					}
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Dismissing here does not trigger onCancel, so the listener gets only this error.
				dismiss();
				mListener.onError(new ErrorInfo(description));
			}
		});
		setContentView(webView);
		webView.loadUrl(mUrl);
	}
}
