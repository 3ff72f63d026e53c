/*
 * Runs the mixi OAuth flow and posts status text. authorize shows a MixiDialog, and its
 * MixiDialogListener takes the returned code and calls getToken. GetTokenListener then stores the
 * refresh token in the default SharedPreferences before it notifies the caller's listener.
 * isAuthenticated rereads that preference, tweet trades the stored refresh token for a new access
 * token through refreshToken before each post, and logout clears cookies and the stored token.
 * mRefreshToken and mContext are the shared state, and every network call runs on the calling
 * thread.
 */
package com.galveno.ride100days.mixilib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class MixiContainer {

	/**
	 * Preference key for the refresh token; reads use "NO_DATA" as the default to mean that none
	 * is stored.
	 */
	private static final String MIXI_REFRESH_TOKEN = "MIXI_REFRESH_TOKEN";
	private Context mContext = null;
	/**
	 * Cached copy of the stored refresh token: loaded by the constructor and isAuthenticated, set
	 * by GetTokenListener and set to null by logout.
	 */
	private String mRefreshToken = null;

	private static final String MIXI_CLIENT_ID = "YOUR_MIXI_CLIENT_ID";
	private static final String MIXI_CLIENT_SECRET = "YOUR_MIXI_CLIENT_SECRET";
	private static final String MIXI_AUTH_URI = "https://mixi.jp/connect_authorize.pl";
	private static final String MIXI_GET_TOKEN_URI = "https://secure.mixi-platform.com/2/token";
	private static final String MIXI_VOICE_API_STATUSES = "https://api.mixi-platform.com/2/voice/statuses/update";

	public MixiContainer(Context context) {
		mContext = context;
		// Loaded at construction so that tweet can use it without calling isAuthenticated first.
		mRefreshToken = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
				MIXI_REFRESH_TOKEN, "NO_DATA");
	}
	
	/*
	 * RefreshTokenがあるかどうか調べる
	 */
	public boolean isAuthenticated() {
		// Rereads the preference instead of trusting the cache, since GetTokenListener or logout
		// may have changed it since construction.
		mRefreshToken = PreferenceManager.getDefaultSharedPreferences(mContext).getString(
				MIXI_REFRESH_TOKEN, "NO_DATA");
		// logout removes the key, so a later read returns the default and this yields false.
		return !mRefreshToken.equals("NO_DATA");
	}
	
	/*
	 * 認可ダイアログを表示する
	 */
	public void authorize(Activity activity, String scope, String state, final CallbackListener listener) {
		// The parameter map passed to MixiDialog stays empty; only the URL carries the request.
		HashMap<String, String> param = new HashMap<>();
		
		// Replaces the stored context with the activity, so later preference reads and writes in
		// GetTokenListener and logout go through it.
		mContext = activity;
		
		try {
			// Only scope is URL-encoded and state is inserted as given; for example, a scope of
			// "r_voice w_voice" is sent as "r_voice+w_voice".
			String url = MIXI_AUTH_URI + "?" + String.format(
					"client_id=%s&response_type=code&scope=%s&display=touch&state=%s",
						MIXI_CLIENT_ID, URLEncoder.encode(scope, "UTF-8"), state);
			// The wrapper listener turns the dialog's completion into a token request instead of
			// passing it straight to the caller.
			MixiDialog dialog = new MixiDialog(activity, url, param, new MixiDialogListener(listener));
			dialog.show();
			
		} catch (Exception e) {
			// A failure while building the URL or showing the dialog is logged frame by frame and
			// reported through onError, not thrown.
			for (StackTraceElement errStack : e.getStackTrace()) {
				Log.e(getClass().getSimpleName(), errStack.toString());
			}
			ErrorInfo errorInfo = new ErrorInfo(e);
			listener.onError(errorInfo);
		}
	}
	
	public boolean logout(Activity activity) {
		boolean ret = false;
		
    	try {
    		// Removes all WebView cookies, which drops the session the login dialog used.
    		CookieSyncManager.createInstance(activity);
    		CookieManager cookieManager = CookieManager.getInstance();
    		cookieManager.removeAllCookie();
			
			// Uses mContext, which authorize may have replaced, rather than the activity argument.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = pref.edit();
			editor.remove(MIXI_REFRESH_TOKEN);
			editor.commit();
			mRefreshToken = null;
			
			ret = true;
		} catch (Exception e) {
			for (StackTraceElement errStack : e.getStackTrace()) {
				Log.e(getClass().getSimpleName(), errStack.toString());
			}
		}
    	// Returns true only when both the cookie and the preference clearing finished without an
    	// exception.
    	return ret;
	}
	
	/*
	 * アクセストークン、リフレッシュトークンを取得する
	 */
	public void getToken(String authCode, CallbackListener listener) {
		try {
			URL url = new URL(MIXI_GET_TOKEN_URI);
			
			HttpURLConnection httpUrlConnection = null;
            // Uses the system default HTTP proxy when one is set (host non-null and port not -1)
            // and otherwise connects directly; refreshToken and tweet make the same choice.
            String proxyHost = android.net.Proxy.getDefaultHost();
            int proxyPort = android.net.Proxy.getDefaultPort();
            if (proxyHost != null && proxyPort != -1){
                java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            	httpUrlConnection = (HttpURLConnection)url.openConnection(proxy);
            } else{
            	httpUrlConnection = (HttpURLConnection)url.openConnection();
            }
            
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestMethod("POST");
            
            // The form body holds the grant type, the client credentials, the authorization code
            // as given and a fixed redirect URI.
            PrintWriter out = new PrintWriter(httpUrlConnection.getOutputStream());
            out.print("grant_type=authorization_code");
            out.print("&client_id="+MIXI_CLIENT_ID);
            out.print("&client_secret="+MIXI_CLIENT_SECRET);
            out.print("&code="+authCode);
            out.print("&redirect_uri=http://mixi.jp/connect_authorize_success.html");
            out.close();
            httpUrlConnection.connect();
            int responseCode = httpUrlConnection.getResponseCode();
            // Any status below 400 counts as success and its body is parsed; 400 and above take
            // the error branch.
            if(responseCode < 400){
            	InputStream inputStream = httpUrlConnection.getInputStream();
            	String res = readResponse(inputStream);
            	// Flattens a JSON object by stripping quotes and braces, then splits on commas and
            	// colons; for example, {"a":"1","b":"2"} becomes a:1,b:2 and yields keys a and b
            	// with values 1 and 2.
            	res = res.replace("\"", "");
            	res = res.replace("{", "");
            	res = res.replace("}", "");
            	
            	String[] line = res.split(",");
            	Bundle bundle = new Bundle();
            	for(String req : line) {
            		String[] tmpr = req.split(":");
            		bundle.putString(tmpr[0], tmpr[1]);
            	}

    			// Even a success status is reported through onError when the parsed body has an
    			// "error" key.
    			String errorstr = bundle.getString("error");
    			if (errorstr != null) {
    				ErrorInfo err = new ErrorInfo(errorstr);
    				listener.onError(err);
    			} else {
    			listener.onComplete(bundle);
    			}
            } else {
				// エラーが返ってきた場合
            	String errorstr = httpUrlConnection.getHeaderField(0);
            	Log.d("" , "");
				ErrorInfo err = new ErrorInfo(errorstr);
				listener.onError(err);
            }
		} catch(Exception e) {
			for(StackTraceElement s : e.getStackTrace()) {
				Log.e(getClass().getSimpleName(), s.toString());
			}
			ErrorInfo errorInfo = new ErrorInfo(e);
			listener.onError(errorInfo);
		}

	}

	/*
	 * リフレッシュトークンでトークンを更新する
	 */
	public Bundle refreshToken(String refreshToken, CallbackListener listener) {

		// Returns the parsed token Bundle on success and null on every failure, after reporting
		// the failure to the listener; it never calls onComplete, so callers must check the return
		// value.
		try {
			URL url = new URL(MIXI_GET_TOKEN_URI);

			HttpURLConnection httpUrlConnection = null;
			String proxyHost = android.net.Proxy.getDefaultHost();
			int proxyPort = android.net.Proxy.getDefaultPort();
			if (proxyHost != null && proxyPort != -1) {
				java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(
						proxyHost, proxyPort));
				httpUrlConnection = (HttpURLConnection) url
						.openConnection(proxy);
			} else {
				httpUrlConnection = (HttpURLConnection) url.openConnection();
			}

			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setRequestMethod("POST");

			PrintWriter out = new PrintWriter(
					httpUrlConnection.getOutputStream());
			// Same request as getToken, but with grant_type=refresh_token and the refresh token in
			// place of the code and the redirect URI.
			out.print("grant_type=refresh_token");
			out.print("&client_id=" + MIXI_CLIENT_ID);
			out.print("&client_secret=" + MIXI_CLIENT_SECRET);
			out.print("&refresh_token=" + refreshToken);
			out.close();
			httpUrlConnection.connect();
			int responseCode = httpUrlConnection.getResponseCode();
			if (responseCode < 400) {
				InputStream inputStream = httpUrlConnection.getInputStream();
				String res = readResponse(inputStream);
				res = res.replace("\"", "");
				res = res.replace("{", "");
				res = res.replace("}", "");

				String[] line = res.split(",");
				Bundle bundle = new Bundle();
				for (String req : line) {
					String[] tmpr = req.split(":");
					bundle.putString(tmpr[0], tmpr[1]);
				}

				String errorstr = bundle.getString("error");
				if (errorstr != null) {
					ErrorInfo err = new ErrorInfo(errorstr);
					listener.onError(err);
					// Nulling the bundle makes an error body return null after onError.
					bundle = null;
				}
				return bundle;
			} else {
				// エラーが返ってきた場合
				String errorstr = httpUrlConnection.getHeaderField(0);
				Log.d("", "");
				ErrorInfo err = new ErrorInfo(errorstr);
				listener.onError(err);
				return null;
			}
		} catch (Exception e) {
			for (StackTraceElement s : e.getStackTrace()) {
				Log.e(getClass().getSimpleName(), s.toString());
			}
			ErrorInfo err = new ErrorInfo(e);
			listener.onFatal(err);
		}
		// Reached only after the catch block has called onFatal.
		return null;
	}

	/*
	 * mixiにポストする
	 */
	public void tweet(String strPost, CallbackListener listener) {
		try {
			// A new access token is fetched before every post; a null result means refreshToken
			// has already reported the failure, so nothing is posted.
			Bundle refreshToken_Bundle = refreshToken(mRefreshToken , listener);
			if (refreshToken_Bundle != null) {
				// The token comes from the stripped and split response, so it is the text after
				// the colon in its field.
				String access_token = refreshToken_Bundle.getString("access_token");
				
				URL url = new URL(MIXI_VOICE_API_STATUSES);
				
				HttpURLConnection httpUrlConnection = null;
				String proxyHost = android.net.Proxy.getDefaultHost();
				int proxyPort = android.net.Proxy.getDefaultPort();
				if (proxyHost != null && proxyPort != -1) {
					java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(
							proxyHost, proxyPort));
					httpUrlConnection = (HttpURLConnection) url
							.openConnection(proxy);
				} else {
					httpUrlConnection = (HttpURLConnection) url.openConnection();
				}
				
	            httpUrlConnection.setDoOutput(true);
	            httpUrlConnection.setRequestMethod("POST");
	            // アクセストークンはURLではなくヘッダで送る
	            httpUrlConnection.setRequestProperty("Authorization", "OAuth " + access_token);
	            
	            PrintWriter out = new PrintWriter(httpUrlConnection.getOutputStream());
	            // Only the post text is URL-encoded, and it is sent as the status field.
	            out.print("status="+ URLEncoder.encode(strPost, "UTF-8"));
	            out.close();
	            httpUrlConnection.connect();
	            int responseCode = httpUrlConnection.getResponseCode();
	            if(responseCode < 400){
	            	InputStream inputStream = httpUrlConnection.getInputStream();
	            	String res = readResponse(inputStream);
	            	
	            	res = res.replace("\"", "");
	            	res = res.replace("{", "");
	            	res = res.replace("}", "");
	            	
	            	String[] line = res.split(",");
	            	Bundle bundle = new Bundle();
	            	for(String req : line) {
	            		// 値の中のコロンは値に含め、コロンの無い断片は読み飛ばす
	            		String[] tmpr = req.split(":", 2);
	            		if (tmpr.length == 2) {
	            			bundle.putString(tmpr[0], tmpr[1]);
	            		}
	            	}

	    			// As in getToken, an "error" key in a success body goes to onError instead of
	    			// onComplete.
	    			String errorstr = bundle.getString("error");
	    			if (errorstr != null) {
	    				ErrorInfo err = new ErrorInfo(errorstr);
	    				listener.onError(err);
	    				return;
	    			} else {
	    			listener.onComplete(bundle);
	    			}
	            } else {
					// エラーが返ってきた場合
	            	String errorstr = httpUrlConnection.getHeaderField(0);
					ErrorInfo err = new ErrorInfo(errorstr);
					listener.onError(err);
	            }
			}
		} catch (Exception e) {
			// Exceptions from the post request are reported through onFatal, as in refreshToken.
			for (StackTraceElement errStack : e.getStackTrace()) {
				Log.e(getClass().getSimpleName(), errStack.toString());
			}
			ErrorInfo errorInfo = new ErrorInfo(e);
			listener.onFatal(errorInfo);
		}
	}
	
	/*
	 * 応答を最後まで読んで閉じる
	 */
	private static String readResponse(InputStream inputStream) throws IOException {
		// Decodes with the platform default charset and reads 1024-char chunks until read returns
		// a count of zero or less, then closes the reader.
		InputStreamReader isr = new InputStreamReader(inputStream);
		StringBuilder sb = new StringBuilder();
		char[] tmp = new char[1024];
		int len;
		while ((len = isr.read(tmp, 0, tmp.length)) > 0) {
			sb.append(tmp, 0, len);
		}
		isr.close();
		return sb.toString();
	}

	/**
	 * Sits between getToken and the caller: on success it stores the refresh token before
	 * forwarding, and failures go to mListener, which MixiDialogListener sets to itself, so they
	 * reach the caller's listener one hop later.
	 */
	private class GetTokenListener implements CallbackListener {
		private CallbackListener mListener;
		private CallbackListener mParentListener;
		public GetTokenListener(CallbackListener listener, CallbackListener parentListener) {
			mListener = listener;
			mParentListener = parentListener;
		}
		@Override
		// トークンが取得された時点でイベント実行
		public void onComplete(Bundle values) {
			try {
				// commit writes the token before the caller's onComplete runs, so isAuthenticated
				// already sees it by then.
				mRefreshToken = values.getString("refresh_token");
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor ed = settings.edit();
				ed.putString(MIXI_REFRESH_TOKEN, mRefreshToken);
				ed.commit();
				// The caller receives the whole token Bundle, access token included.
				mParentListener.onComplete(values);
			} catch (Exception e) {
				for (StackTraceElement errStack : e.getStackTrace()) {
					Log.e(getClass().getSimpleName(), errStack.toString());
				}
				// A failure while saving the token becomes onError on the caller's listener.
				ErrorInfo err = new ErrorInfo(e);
				mParentListener.onError(err);
			}
		}
		@Override
		public void onCancel() {
			mListener.onCancel();
		}
		@Override
		public void onFatal(ErrorInfo e) {
			mListener.onFatal(e);
		}
		@Override
		public void onError(ErrorInfo e) {
			mListener.onError(e);
		}
	}
	
	private class MixiDialogListener implements CallbackListener {
		private CallbackListener mListener;

		public MixiDialogListener(CallbackListener listener) {
			mListener = listener;
		}
		@Override
		public void onFatal(ErrorInfo e) {
			mListener.onFatal(e);
		}
		@Override
		public void onError(ErrorInfo e) {
			mListener.onError(e);
		}
		@Override
		public void onComplete(Bundle values) {
			// Reads the authorization code from the dialog's result and exchanges it for tokens,
			// so the caller's listener is told of success only after that exchange.
			String auth_code = String.valueOf(values.get("code"));
			getToken(auth_code, new GetTokenListener(this, mListener));
		}
		@Override
		public void onCancel() {
			mListener.onCancel();
		}
	}

	public void init(Context context) {
		
	}
}
