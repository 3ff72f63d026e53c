/*
 * Shows the Twitter authorization page in a WebView, takes the PIN from the page through a
 * JavaScript bridge, saves it to preferences, and reports the outcome to the handler passed in the
 * intent. When a page on the auth URL's scheme and host finishes loading, injected script reads
 * the oauth_pin element and calls JSKicker. JSKicker posts the HTML to handler_ on the main
 * thread, which extracts the text between code tags, stores it and finishes. The back key, a
 * dialog cancel and load errors also finish, with a cancel or error code; each of these goes
 * through activityFinish, which sends arg1 to the caller's handler before finish().
 */
package com.galveno.twittermanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galveno.ride100days.R;

public class WebViewActivity extends Activity {
	
	WebView webView_;
	Messenger messenger_;
	Handler twitterMgrHandler_;
	Uri authUri_;
	/**
	 * Message code for PIN HTML posted by JSKicker; any other code goes to the default Handler
	 * handling.
	 */
	static final int JS_NOTIFY = 1000;

	/**
	 * Result codes sent in arg1; GetPINCodeHandler compares against these same values.
	 */
	public static final int WV_RESULT_CANCELED   = 0;   // キャンセル
	public static final int WV_RESULT_COMPLETED  = 1;   // 成功終了
	public static final int WV_RESULT_ERROR      = 2;   // エラー	
	
	/**
	 * Created on the main thread, so bridge calls that arrive on a WebView thread are moved onto
	 * the UI thread before they touch webView_ or finish the activity.
	 */
	private Handler handler_ = new Handler(){
	  @Override
	    public void handleMessage(Message msg){
	        switch(msg.what){
	            case JS_NOTIFY:
	            			// Ignores the notification unless the current page is still on the
	            			// auth URL's scheme and host, because page script on any loaded page
	            			// can reach the bridge.
	            			if (webView_ == null || !isAuthPage(webView_.getUrl())) {
	            				break;
	            			}
	            			try{
		                    	String src = (String)msg.obj;
		                    	// Example: for "<kbd><code>1234567</code></kbd>", index1 is the
		                    	// position of "<code>" plus its 6 characters and index2 is the
		                    	// position of "</code>", giving "1234567"; a null source or a
		                    	// missing "</code>" throws, and the catch reports that as
		                    	// WV_RESULT_ERROR.
		                    	int index1 = src.indexOf("<code>");
		                    	index1 += 6;
		                    	int index2 = src.indexOf("</code>");
		                    	String pinCode = src.substring(index1, index2);
		                    	
				                // プリファレンスオブジェクトのインスタンスを取得
				                SharedPreferences pref  = getSharedPreferences(CONST.PREF_NAME, MODE_PRIVATE);
				                SharedPreferences.Editor editor = pref.edit();
				                
				                // 取得したPINコードを保存
				                editor.putString(CONST.PREF_KEY_PIN_CODE, pinCode);
				                // Committed synchronously before the message is sent, because
				                // GetPINCodeHandler reads the PIN back from preferences when the
				                // message arrives.
				                editor.commit();
	
				                activityFinish(WV_RESULT_COMPLETED);
	            			}
	                    	catch(Exception exception){
	                    		activityFinish(WV_RESULT_ERROR);
	                    	}
	            			
	                break;
	            default:
	                super.handleMessage(msg);
	        }
	    }	
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String authURL = getIntent().getStringExtra("AUTH_URL");
		if (authURL != null) {
			authUri_ = Uri.parse(authURL);
		}
		
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// Cast back to Handler; if the extra is missing, twitterMgrHandler_ stays null and
        	// activityFinish only logs the failed send.
        	twitterMgrHandler_ = (Handler)(extras.getSerializable("HANDLER"));
        }
			
		try {
			webView_ = new WebView(this);

			setContentView(webView_);
			webView_.setWebViewClient(new CustomWebViewClient());
			// JavaScript must be enabled for the injected javascript: URL in onPageFinished to
			// run.
			webView_.getSettings().setJavaScriptEnabled(true);

			// Exposed to page script as window.JSKicker; only its methods annotated with
			// @JavascriptInterface can be called.
			webView_.addJavascriptInterface(new JSKicker(), "JSKicker");

			webView_.loadUrl(authURL);
		}
		catch (Exception e) {
			Log.d(CONST.APP_NAME, e.getMessage());
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent ke) {

		boolean returnValue = false;
		// On back-key down the result is sent as canceled and the activity finishes; the matching
		// key-up and other actions return true.
		if (ke.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// 「戻る」押下時
			if (ke.getAction() == KeyEvent.ACTION_DOWN) {

				activityFinish(WV_RESULT_CANCELED);
				// メソッドの評価値
				// trueにした場合は「戻る」キーは伝播しない
				returnValue = false;
			} else {
				returnValue = true;
			}

		} else {

			// バックキー以外は親クラスのメソッドを呼び出す
			returnValue = super.dispatchKeyEvent(ke);
		}

		return returnValue;
	}	

	private boolean isAuthPage(String url) {
		// A null URL, a missing auth URL or an auth URL without a host gives false.
		if (url == null || authUri_ == null || authUri_.getHost() == null) return false;
		Uri uri = Uri.parse(url);
		// Only scheme and host are compared, ignoring case, so any path on the auth host counts as
		// an auth page.
		return authUri_.getHost().equalsIgnoreCase(uri.getHost())
				&& authUri_.getScheme() != null
				&& authUri_.getScheme().equalsIgnoreCase(uri.getScheme());
	}

	private void activityFinish(int nResultVal){
        try {
            // Sends the result code through a Messenger to the caller's handler; finish() still
            // runs if the send throws.
            Messenger messenger = new Messenger(twitterMgrHandler_);
            Message message = new Message();
            message.arg1 = nResultVal;
            messenger.send(message);                
        }
        catch (Exception e){
            Log.w(CONST.APP_NAME, e.getMessage());
        }	
        
        finish();
	}
	
	class CustomWebViewClient extends WebViewClient {
		
		ProgressDialog progressDialog_;
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Context context = view.getContext();
			showProgressDialog(context, context.getString(R.string.progress_msg_loading));
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			try {
				dismissProgressDialog();
				// Script is injected only on the auth host, so other pages never feed the bridge
				// from here.
				if (isAuthPage(url)) {
					// Passes the innerHTML of the oauth_pin element to JSKicker.setPINCode; on a
					// page without that element the script fails inside the page and Java is never
					// called.
					webView_.loadUrl("javascript:window.JSKicker.setPINCode(document.getElementById('oauth_pin').innerHTML);");
				}
			}
			catch (NullPointerException e){
				Log.d(CONST.APP_NAME, "CustomWebViewClient onPageFinished NullPointerException Called");
                // A null webView_ or other failure during page-finish handling ends the activity
                // with WV_RESULT_ERROR.
                activityFinish(WV_RESULT_ERROR);
			}
			catch (Exception e) {
				Log.d(CONST.APP_NAME, "CustomWebViewClient Exception called. "
						+ e.getMessage());
                activityFinish(WV_RESULT_ERROR);
			}
		}

		private void showProgressDialog(Context context, String msg) {
			// A new dialog is built only when none is showing, so a chain of redirects does not
			// stack dialogs.
			if (progressDialog_ == null || !progressDialog_.isShowing()) {
				progressDialog_ = new ProgressDialog(context);
				progressDialog_.setMessage(msg);
				progressDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Cancelable, so backing out of the loading dialog reports WV_RESULT_CANCELED and
				// closes the activity.
				progressDialog_.setCancelable(true);
				progressDialog_.setOnCancelListener(
					new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
	                        activityFinish(WV_RESULT_CANCELED); // プログレスでのキャンセル（ユーザ操作）
						}
				});
				progressDialog_.show();
			}
		}

		private void dismissProgressDialog(){
			if (progressDialog_ != null && progressDialog_.isShowing()) {
				progressDialog_.dismiss();
			}
		}
	}

	/**
	 * Bridge object called from page script on a WebView thread; it only posts the HTML to
	 * handler_ and leaves parsing and UI work to the main thread.
	 */
	private class JSKicker {

		@JavascriptInterface
		public void setPINCode(String argument) {
			handler_.sendMessage(handler_.obtainMessage(JS_NOTIFY, argument));
		}
	}	
}
