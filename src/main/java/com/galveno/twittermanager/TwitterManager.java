/*
 * Wraps twitter4j for an Android app: it restores stored OAuth tokens from private preferences,
 * runs the PIN-based OAuth login, and offers tweet, profile, friend-ID, timeline and image-upload
 * calls. Login runs in a fixed order: authenticate() starts RequestTokenTask, whose result opens
 * WebViewActivity with a GetPINCodeHandler. The activity stores the PIN and messages that handler,
 * which starts AccessTokenTask; the task saves the token, secret and user id, rebuilds the shared
 * client and reports through the registered TwitterMgrCallBack. Seven of the nine fields are
 * static, so every instance shares the context, client, pending request token and callback.
 */
package com.galveno.twittermanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import twitter4j.IDs;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TwitterManager {

	/**
	 * Static and overwritten by each constructor call, so the most recently constructed instance's
	 * context is the one the static tasks and handler use for preferences and startActivity.
	 */
	private static Context                	context_			  	= null;
	/**
	 * Request token of the login in progress; AccessTokenTask exchanges the PIN against it and
	 * fetches a new one only if it is null.
	 */
	private static RequestToken 			lastRequestToken_    	= null;
	private static AccessToken        		accessToken_          	= null;
	private static AccessTokenTask 			accessTokenTask_     	= null;
	/**
	 * Zero means no user is stored; the constructor and isAuthenticated both treat 0 as not logged
	 * in.
	 */
	private static long 		        	userId_               	= 0;
	/**
	 * Authenticated client shared by all instances; it is null until tokens are restored or
	 * obtained and again after deleteAccessToken, and while it is null the API methods return
	 * false or null.
	 */
	private static Twitter                  twitter_				= null;
	/**
	 * Single callback for all instances; every call to it is wrapped so that the
	 * NullPointerException from an unset callback is ignored.
	 */
	private static TwitterMgrCallBack 		twitterMgrCallBack_   	= null;
	/**
	 * Instance field, which is why RequestTokenTask is an inner class rather than static.
	 */
	private RequestTokenTask        		requestTokenTask_    	= null;
	private GetPINCodeHandler       		handler_              	= null;	
	
	/**
	 * Reads the saved token, secret and user id, and builds the client only when all three are
	 * present.
	 */
	public TwitterManager(Context con){
		context_ = con;
		
        // プリファレンスオブジェクトのインスタンスを取得
    	SharedPreferences pref  = context_.getSharedPreferences(CONST.PREF_NAME, context_.MODE_PRIVATE);
        String access_token = pref.getString(CONST.PREF_KEY_ACCESS_TOKEN, CONST.PREF_VAL_NO_DATA);
        String access_secret = pref.getString(CONST.PREF_KEY_ACCESS_SECRET, CONST.PREF_VAL_NO_DATA);
        userId_                          = pref.getLong(CONST.PREF_KEY_USER_ID, 0);

        // AccessToken保有判定
        if(!access_token.equals(CONST.PREF_VAL_NO_DATA) && !access_secret.equals(CONST.PREF_VAL_NO_DATA) && userId_ != 0){
            Log.d(CONST.APP_NAME, "*** have Access Token already.");
            
            // Twitterインスタンスを取得及び保持
            twitter_ = getTwitterInstance(access_token, access_secret);
        }
        else {
            Log.d(CONST.APP_NAME, "*** Not have Access Token yet.");
        }		
	}
	
	/**
	 * Starts the login chain asynchronously and returns at once; the outcome reaches the caller
	 * only through the callback, so setCallBack must be called first or the result is dropped.
	 */
	public void authenticate(){
        requestTokenTask_ = new RequestTokenTask();
        requestTokenTask_.execute();
	}

	// ツイート
	public boolean tweet(String tweetString) throws TwitterException {
		// Null or empty text, or no client, gives false without any network call.
		if (tweetString == null || tweetString.equals("") || twitter_ == null) return false;
		
		boolean nResult = false;
		
		// Runs the network call on the calling thread; a TwitterException is logged and rethrown,
		// while any other exception is only logged and leaves the result false.
		try {
            Log.d(CONST.APP_NAME, "tweet[" + tweetString + "]");
            twitter_.updateStatus(tweetString);
            nResult = true;
        } catch (TwitterException te) {
        	Log.d(CONST.APP_NAME, "TwitterException called StatusCode is " + te.getStatusCode());
      		throw te;
        } catch (Exception e) {
            Log.d(CONST.APP_NAME, "tweet failed. " + e.getMessage());
        } 
        
		return nResult;
	}
	
	// 自分のプロフィール取得
	public User getMyProfile(){
		User user = null;
		
		// Without a client this returns null; request errors are also logged and turned into null,
		// so a null result does not say which case occurred.
		if (twitter_ == null) return user;

		try {
			// Looks up userId_, which the constructor, isAuthenticated and AccessTokenTask keep in
			// step with the saved preferences.
			user = twitter_.showUser(userId_);
        } catch (TwitterException e) {
        	Log.d(CONST.APP_NAME, "getMyProfile() *** TwitterException Called " + e.getMessage());
        } catch (Exception e) {
        	Log.d(CONST.APP_NAME, "getMyProfile() *** Exception Called " + e.getMessage());
        } 		
		
		return user;
	}
	
	// 自分のフレンドリスト取得
	public IDs getMyFriends(){
		IDs ids = null;
		
		if (twitter_ == null) return ids;

		try {
			// The cursor -1 asks for the first page of friend IDs; no further pages are fetched
			// here.
			ids = twitter_.getFriendsIDs(-1);
        } catch (TwitterException te) {
        	Log.d(CONST.APP_NAME, "getMyFriends() *** TwitterException Called  StatusCode is " + te.getStatusCode());
        } catch (Exception e) {
        	Log.d(CONST.APP_NAME, "getMyFriends() *** Exception Called " + e.getMessage());
        } 		
		
		return ids;
	}
	
	// 指定したユーザのタイムライン取得
	public List<Status> getTimeLine(String screen_name){
		List<Status> statuses = null;
		
		if (twitter_ == null) return statuses;

		try {
			// The screen name is passed on unchanged; a null result means either no client or a
			// failed request.
			statuses = twitter_.getUserTimeline(screen_name);
        } catch (TwitterException te) {
        	Log.d(CONST.APP_NAME, "getTimeLine() *** TwitterException Called  StatusCode is " + te.getStatusCode());
        } catch (Exception e) {
        	Log.d(CONST.APP_NAME, "getTimeLine() *** Exception Called " + e.getMessage());
        } 		
		
		return statuses;
	}
	
	// AccessToken削除
	public void deleteAccessToken(){
    	// Removes all four saved keys in one commit, so isAuthenticated returns false afterwards,
    	// and drops the shared client so API calls return false or null until the next login.
    	SharedPreferences pref  = context_.getSharedPreferences(CONST.PREF_NAME, context_.MODE_PRIVATE);

		SharedPreferences.Editor editor = pref.edit();

        // 保存済みのAccessToken情報を削除
		editor.remove(CONST.PREF_KEY_ACCESS_TOKEN);
		editor.remove(CONST.PREF_KEY_ACCESS_SECRET);
		editor.remove(CONST.PREF_KEY_USER_ID);
		editor.remove(CONST.PREF_KEY_PIN_CODE);
		editor.commit();
		
		twitter_ = null;
		
	}
	
	// 画像アップロード
	public String uploadImage(String filePath) throws TwitterException {
		// Returns an empty string when the file is missing or a non-Twitter exception occurs; a
		// TwitterException is rethrown to the caller.
		String upload_url = "";

		File image = new File(filePath);
        Log.d(CONST.APP_NAME, "uploadImage");
		if (image.exists()) {
			Log.d(CONST.APP_NAME, "uploadImage: Image file found");
			
			try {
				// プリファレンスオブジェクトのインスタンスを取得
				SharedPreferences pref  = context_.getSharedPreferences(CONST.PREF_NAME, context_.MODE_PRIVATE);
				// Tokens are read from preferences, not taken from twitter_, so this method never
				// checks whether a client exists; absent keys yield the NO_DATA default.
				String access_token = pref.getString(CONST.PREF_KEY_ACCESS_TOKEN, CONST.PREF_VAL_NO_DATA);
				String access_secret = pref.getString(CONST.PREF_KEY_ACCESS_SECRET, CONST.PREF_VAL_NO_DATA);
				
				// A separate configuration is built for the upload client, carrying the media
				// provider API key along with the OAuth credentials.
				ConfigurationBuilder configurationbuilder = new ConfigurationBuilder();
			    configurationbuilder.setOAuthConsumerKey(CONST.CONSUMER_KEY);
			    configurationbuilder.setOAuthConsumerSecret(CONST.CONSUMER_SECRET);
			    configurationbuilder.setOAuthAccessToken(access_token);
			    configurationbuilder.setOAuthAccessTokenSecret(access_secret);
			    configurationbuilder.setMediaProviderAPIKey(CONST.TWITPIC_API_KEY);
			    
			    ImageUploadFactory imageuploadfactory = new ImageUploadFactory(configurationbuilder.build());
			    ImageUpload imageupload = imageuploadfactory.getInstance(MediaProvider.TWIPPLE);
			    
			    // Blocking network upload on the calling thread; the returned URL is what this
			    // method hands back.
			    upload_url = imageupload.upload(image);
			    Log.d(CONST.APP_NAME, "doUploadToTwitpic: uploaded" + upload_url);
			} catch (TwitterException te) {
				Log.d(CONST.APP_NAME, "doUploadToTwitpic: " + te.toString());
	      		throw te;
			} catch(Exception e){
				Log.d(CONST.APP_NAME, "doUploadToTwitpic failed " + e.getMessage());
			}
		}
		else {
			Log.d(CONST.APP_NAME, "doUploadToTwitpic: File not found");
		}
		
		return upload_url;
	}
	
	// コールバック設定
	public void setCallBack(TwitterMgrCallBack callBack){
		twitterMgrCallBack_ = callBack;
	}
	
	/**
	 * Applies the same three-value check as the constructor and refreshes userId_ as a side
	 * effect, but neither builds nor looks at twitter_.
	 */
	public boolean isAuthenticated(){
		// プリファレンスオブジェクトのインスタンスを取得
			SharedPreferences pref  = context_.getSharedPreferences(CONST.PREF_NAME, context_.MODE_PRIVATE);
		    String access_token = pref.getString(CONST.PREF_KEY_ACCESS_TOKEN, CONST.PREF_VAL_NO_DATA);
		    String access_secret = pref.getString(CONST.PREF_KEY_ACCESS_SECRET, CONST.PREF_VAL_NO_DATA);
		    userId_                          = pref.getLong(CONST.PREF_KEY_USER_ID, 0);
		    
		    if(!access_token.equals(CONST.PREF_VAL_NO_DATA) && !access_secret.equals(CONST.PREF_VAL_NO_DATA) && userId_ != 0)
		            return true;
		    
		    return false;
	}
	
	/**
	 * Exchanges the PIN for an access token on a background thread, then persists it and notifies
	 * the callback on the UI thread. Because it is static, it reaches only the outer class's
	 * static fields.
	 */
	static class AccessTokenTask extends AsyncTask<Void, Void, AccessToken> {
	    // フィールド定義
		private String pin;

		// コンストラクタ
		public AccessTokenTask(String pin) {
		    this.pin = pin;
		}

		@Override
		// 非同期処理
		protected AccessToken doInBackground(Void... params) {
		    AccessToken oAuthAccessToken = null;
		    try {
		        // A null pending token is replaced by a freshly requested one before the exchange
		        // is tried.
		        if (lastRequestToken_ == null) {
		        	lastRequestToken_ = getTwitterInstance().getOAuthRequestToken();
		        }

		        // Each getTwitterInstance() call makes a new consumer-only client; twitter_ is
		        // replaced only once the access token is obtained.
		        oAuthAccessToken = getTwitterInstance().getOAuthAccessToken(lastRequestToken_, pin);
		    } catch (TwitterException e) {
		        // On failure the result stays null, which onPostExecute reports as responseError.
		        Log.d(CONST.APP_NAME, e.getMessage(), e);
		    }

		    return oAuthAccessToken;
		}

		@Override
		// 非同期処理開始時に呼ばれる
		protected void onPreExecute(){
		}
		
		@Override
		// doInBackground()の処理結果を保存してコールバックする
		protected void onPostExecute(AccessToken result) {
		    // 処理結果の検証
		    if(result != null) {
		        Log.d(CONST.APP_NAME, "Get AccessToken Success.");

		        // Kept in a static field, so the token stays reachable after the task ends.
		        accessToken_ = result;

		        // プリファレンスオブジェクトのインスタンスを取得
				SharedPreferences pref  = context_.getSharedPreferences(CONST.PREF_NAME, context_.MODE_PRIVATE);
				// User id, token and secret are written together in one commit, the same three
				// values the constructor and isAuthenticated require.
				SharedPreferences.Editor editor = pref.edit();
                // 取得したAccessToken情報を保存
				userId_ = accessToken_.getUserId();
				editor.putLong(CONST.PREF_KEY_USER_ID, userId_);
				editor.putString(CONST.PREF_KEY_ACCESS_TOKEN, accessToken_.getToken());
				editor.putString(CONST.PREF_KEY_ACCESS_SECRET, accessToken_.getTokenSecret());
				editor.commit();
				twitter_ = getTwitterInstance(accessToken_.getToken(), accessToken_.getTokenSecret());
		        
				// コールバック           
		        Log.d(CONST.APP_NAME, "TwitterManagerCallback:responseDone.");
		        try{
		    		// An unset callback throws NullPointerException here, and the empty catch
		    		// swallows it, so the login still completes without notice.
		    		twitterMgrCallBack_.responseDone();
	            } 
	            catch(NullPointerException exception){
	            }		        

		    }
		    else{
		        Log.d(CONST.APP_NAME, "Get AccessToken Failed.");

				// コールバック            
		        Log.d(CONST.APP_NAME, "TwitterManagerCallback:responseError.");
		        try{
		    		twitterMgrCallBack_.responseError();
		        }
	            catch(NullPointerException exception){
	            }		        
		    }
		}
		
		@Override
		// 非同期タスクがキャンセルされたらコールされる
		protected void onCancelled() {		    
		}
	}

	/**
	 * Receives WebViewActivity's result code in arg1 and either starts the PIN exchange or
	 * forwards cancel or error to the callback. It implements Serializable so it can be put into
	 * the intent extra, and being static it reads context_ and the callback from the outer class.
	 */
	static class GetPINCodeHandler extends Handler implements Serializable {
        private static final long serialVersionUID = 1L;
		
        public void handleMessage(Message msg){

        	int nResult = msg.arg1;
        	
        	if(nResult == WebViewActivity.WV_RESULT_COMPLETED){
                // PINコードの取得後の処理を実行                
                Log.d(CONST.APP_NAME, "GetPINCodeHandler handleMessage Called.");             
                
                // The PIN comes from preferences, where WebViewActivity commits it before sending
                // the completed message, so that store must happen before the send.
                String pinCode = context_.
                	getSharedPreferences(CONST.PREF_NAME, 
                	context_.MODE_PRIVATE).
                  		getString(CONST.PREF_KEY_PIN_CODE, CONST.PREF_VAL_NO_DATA);

                Log.d(CONST.APP_NAME, "TwitterManager didEndGetPinCode() Called.");

                // Kept in a static field while the exchange runs; each completed message starts a
                // new task.
                accessTokenTask_ = new AccessTokenTask(pinCode);
                accessTokenTask_.execute();
                
        	}      
        	else if (nResult == WebViewActivity.WV_RESULT_CANCELED){
        		// コールバック            
        		Log.d(CONST.APP_NAME, "TwitterManagerCallback:responseCanceled.");
        		try{
        			twitterMgrCallBack_.responseCanceled();
        		}
        		catch(NullPointerException exception){
        		}		        
        	}
        	else if (nResult == WebViewActivity.WV_RESULT_ERROR){
        		// コールバック            
        		Log.d(CONST.APP_NAME, "TwitterManagerCallback:responseError.");
        		try{
        			twitterMgrCallBack_.responseError();
        		}
        		catch(NullPointerException exception){
        		}		        
        	}        	
        	else {
        		// Any arg1 value other than the three known codes is reported as an error.
        		try{
        			Log.d(CONST.APP_NAME, "TwitterManagerCallback:responseError(unknown).");
            		twitterMgrCallBack_.responseError();
        		}
        		catch(NullPointerException exception){
        		}
        	}        
        }
    }

	/**
	 * Fetches a request token in the background and, on success, opens the login page in
	 * WebViewActivity; it is inner so that it can set this instance's handler_.
	 */
	class RequestTokenTask extends AsyncTask<Void, Void, RequestToken> {

		public RequestTokenTask(){
		}

		@Override
		protected RequestToken doInBackground(Void... params) {
		    RequestToken oAuthRequestToken = null;
		    try {
		    	oAuthRequestToken = getTwitterInstance().getOAuthRequestToken();
		    } catch (TwitterException e) {
		        // 通信エラー時にエラーログ出力
		        Log.e(CONST.APP_NAME, e.getMessage(), e);
		    }

		    return oAuthRequestToken;
		}

		@Override
		protected void onPreExecute(){
		}

		@Override
		protected void onPostExecute(RequestToken result) {

		    // 処理結果の検証
			if (result != null){
		    	// Stored so that AccessTokenTask exchanges the PIN against this same request
		    	// token.
		    	lastRequestToken_ = result;
		    	try {
		    		String url = result.getAuthenticationURL();
		    		// The authentication URL from getAuthenticationURL already carries a query
		    		// string, so the extra parameter is joined with an ampersand.
		    		url += "&force_login=true";

		    		handler_ = new GetPINCodeHandler();

		    		Log.d(CONST.APP_NAME, url);
		    		Intent intent = new Intent(context_, WebViewActivity.class);
		    		intent.putExtra("AUTH_URL", url);
		    		// WebViewActivity reads these back under the same keys: the URL under
		    		// "AUTH_URL" and the handler under "HANDLER".
		    		intent.putExtra("HANDLER", handler_);

		    		context_.startActivity(intent);
		    	}
		    	catch(Exception e){
		    		// Any failure while building the URL or starting the activity is reported as
		    		// responseError.
		    		Log.d(CONST.APP_NAME, "Exception Called." + e.getMessage());
		    		try{
		    			twitterMgrCallBack_.responseError();
		    		}
		    		catch(NullPointerException exception){
		    		}
		    	}
			}
			else{
				// 一時的なリクエストトークンを削除
				lastRequestToken_ = null;
				
				Log.d(CONST.APP_NAME, "Get RequestToken Failed.");

				// コールバック            
		        Log.d(CONST.APP_NAME, "TwitterManagerCallback:responseError.");
		        try{
		    		twitterMgrCallBack_.responseError();
		        }
	            catch(NullPointerException exception){
	            }		        
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Consumer-key-only client, used to obtain tokens. It is not stored, so an authenticated
	 * twitter_ stays until new tokens replace it; null on exception.
	 */
	private static Twitter getTwitterInstance(){
	    Twitter twitter = null;
	    try {
	        ConfigurationBuilder cb = new ConfigurationBuilder();
	        // Debug output is off for this token-request client and on in the overload that takes
	        // user tokens.
	        cb.setDebugEnabled(false)
	        .setOAuthConsumerKey(CONST.CONSUMER_KEY)
	        .setOAuthConsumerSecret(CONST.CONSUMER_SECRET);

	        // ファクトリーをインスタンス化
	        TwitterFactory tf = new TwitterFactory(cb.build());

	        // Twitterオブジェクトのインスタンスを取得
	        twitter = tf.getInstance();
	    }
	    catch(Exception e){
	        Log.d(CONST.APP_NAME, e.getStackTrace().toString());
	        Log.d(CONST.APP_NAME, "Call any other Exception " + e.getMessage());
	    }

	    return twitter;		
	}
	
	/**
	 * Builds a client from the consumer keys plus a user's token and secret; the constructor and
	 * AccessTokenTask both build twitter_ through this method, and it returns null if building
	 * throws.
	 */
	private static Twitter getTwitterInstance(String access_token, String access_secret){
		
		Twitter twitter = null;
		
	    try {
	        ConfigurationBuilder cb = new ConfigurationBuilder();
	        cb.setDebugEnabled(true)
	        .setOAuthConsumerKey(CONST.CONSUMER_KEY)
	        .setOAuthConsumerSecret(CONST.CONSUMER_SECRET)
	        .setOAuthAccessToken(access_token)
			.setOAuthAccessTokenSecret(access_secret);

	        // ファクトリーをインスタンス化
	        TwitterFactory tf = new TwitterFactory(cb.build());

	        // Twitterオブジェクトのインスタンスを取得
	        twitter = tf.getInstance();
	    }
	    catch(Exception e){
	        Log.d(CONST.APP_NAME, e.getStackTrace().toString());
	        Log.d(CONST.APP_NAME, "Call any other Exception " + e.getMessage());
	    }

	    return twitter;		
	}
}
