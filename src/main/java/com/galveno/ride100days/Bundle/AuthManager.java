/*
 * Drives a login as a chain of numbered phases held in m_authPhase: authenticate with Twitter,
 * fetch the user's own profile, register that user with the app server, then store the account in
 * preferences. Each phase finishes by calling nextPhase, either through m_twitterMgrCallback,
 * through the worker thread that fetches the profile, or through RegUserCallback. The phases hand
 * data on through shared fields: phase 1 sets m_twitterProfile, and the server response sets
 * m_user; phase 3 reads both. Every result reaches the AuthCallback through m_handler, and a
 * progress dialog is shown from phase 0 until a result is delivered.
 */
package com.galveno.ride100days.Bundle;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.Ride100daysApiV1.Ride100days_user_reg_user;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.R;
import com.galveno.ride100days.Util.LogUtil;
import com.galveno.twittermanager.TwitterManager;
import com.galveno.twittermanager.TwitterMgrCallBack;

import java.util.Date;

import twitter4j.User;

public class AuthManager implements Ride100daysDef{
    
	//Debug
	private static final String TAG = "AuthManager";

	//[Field]
	Context m_context;
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs AuthManager. Every posted callback, dialog action and phase step runs on that
	 * thread, so construct this object on the UI thread.
	 */
	Handler m_handler = new Handler();
	/**
	 * Assigned only inside the runnable that showProgressDialog posts, so it stays null until that
	 * runnable has run.
	 */
	private ProgressDialog m_ProgressDialog;
    private TwitterManager m_twitter = null;
	private AuthCallback m_authCallback = null;
	/**
	 * Set in phase 1 and read again in phases 2 and 3.
	 */
	private User m_twitterProfile = null;
	private Ride100daysRequest m_appsrvRequest = new Ride100daysRequest();
	private RegUserCallback m_regUserCallback = new RegUserCallback();
	/**
	 * Filled by RegUserCallback.responseUserRegUser and read in phase 3 for the registration time.
	 */
	private Ride100days_user_reg_user m_user = null; 

	//[Method]
	public AuthManager(Context context){
		m_context = context;
	}
	
	/**
	 * Reads only the persisted flag. Phase 3 sets it to true and logout sets it to false, so a
	 * login still in progress reports false.
	 */
	public boolean isLogin(){
		
		return Ride100daysPref.isAuthorized();
	}
	
	public void setAuthCallback(AuthCallback callback){
		
		m_authCallback = callback;
	}
	
	/**
	 * Clears any previous account and starts the login phases.
	 */
    public void login(){
	    // Created lazily here and in logout, so either method can be the first one called.
	    if(m_twitter == null){
	    	m_twitter = new TwitterManager(m_context);
	    }

	    // Clears the token and stored account before starting, so a login that fails or is
	    // canceled leaves the user logged out.
	    logout();
	    
    	// Resets the phase, because an earlier run may have stopped at any phase.
    	m_authPhase = 0;
        // The callback must be registered before authenticate runs, or the phase 0 result would
        // not advance the chain.
        m_twitter.setCallBack(m_twitterMgrCallback);
        execCurrentPhase();
    }
    
    /**
     * Removes the access token and the stored account info.
     */
    public void logout(){
	    if(m_twitter == null){
	    	m_twitter = new TwitterManager(m_context);
	    }

	    m_twitter.deleteAccessToken();
	    
	    Ride100daysPref.removeTwitterUserID();
		Ride100daysPref.removeTwitterScreenName();
		Ride100daysPref.removeTwitterImageURL();
		Ride100daysPref.removeUserRegTime();
		// Cleared together with the account fields, so isLogin turns false at once.
		Ride100daysPref.setAuthorized(false);
		Ride100daysPref.removeTwitterSync();
		LogUtil.d(TAG,"remove account info.");
    }
    
    /**
     * Advances with no upper bound; a step past phase 3 falls into default and does nothing.
     */
    private void nextPhase(){
    	
    	++m_authPhase;
    	execCurrentPhase();
    }
    
    private void execCurrentPhase(){
    	
    	switch(m_authPhase){
    	
    	// The dialog is posted first, then authentication starts; its result comes back through
    	// m_twitterMgrCallback.
    	case 0: //twitter auth.
		    LogUtil.d(TAG,"START: twitter auth.(phase="+m_authPhase+")");
		    showProgressDialog(m_context.getString(R.string.progress_msg_login));
		    m_twitter.authenticate();
    		break;
    		
    	case 1: //twitter profile
    		LogUtil.d(TAG,"START: twitter profile.(phase="+m_authPhase+")");
    		
    		// The profile fetch is network I/O, which Android forbids on the UI thread, so it runs on a
    		// worker thread as in SyncTwitter; on success phase 2 follows on that thread.
    		new Thread(new Runnable(){
    			public void run(){
    				getTwitterMyProfile();
    			}
    		}).start();
    		
    		break;
    		
      	case 2: //reg user(appsrv)
      		LogUtil.d(TAG,"START: register user.(phase="+m_authPhase+")");
      		
      		// 1000 selects the reg_User branch of execAppServerAPI; completion arrives in
      		// RegUserCallback.responseFinished.
      		execAppServerAPI(1000);
      		
      		break;
      		
      	case 3: //done
      		// Reached through the runnable that RegUserCallback posts, so it runs on the handler
      		// thread with m_user and m_twitterProfile already filled.
      		LogUtil.d(TAG,"START: done.(phase="+m_authPhase+"),regTime["+m_user.regtime+"]");
      		
      		Ride100daysPref.setTwitterUserID(m_twitterProfile.getId());
      		Ride100daysPref.setTwitterScreenName(m_twitterProfile.getScreenName());
      		Ride100daysPref.setTwitterImageURL(m_twitterProfile.getProfileImageURL().toString());
      		// The server's regtime string is parsed into epoch milliseconds and stored as a long.
      		Date regDate = new Date(Date.parse(m_user.regtime));
      		Ride100daysPref.setUserRegTime(regDate.getTime());
      		// The flag is set only after every account field is stored, so isLogin never sees a
      		// partly saved account.
      		Ride100daysPref.setAuthorized(true);
      		
      		callbackAuthCompleted();
      		
      		break;
      		
    	default:
    		break;
    	}
    	
    }

    private TwitterMgrCallBack m_twitterMgrCallback = new TwitterMgrCallBack() {
		@Override
		public void responseDone() {
			// Posting moves the next phase onto the handler thread, whichever thread the Twitter
			// callback arrived on.
			m_handler.post( new Runnable(){
				public void run(){
					nextPhase();	
				}
			});
			
		}
		
		@Override
		public void responseCanceled() {
			if(m_authCallback != null){
				callbackAuthCanceled();
			}
		}
		
		@Override
		public void responseError() {
			if(m_authCallback != null){
				callbackAuthFailed();
			}
		}
	};
	
	/**
	 * Current login phase
	 */
	private int m_authPhase = 0;
	
	/**
	 * Runs on the worker thread started in phase 1. A null profile ends the login as a failure;
	 * otherwise nextPhase runs on this same worker thread, so the phase 2 server request is issued
	 * from here.
	 */
	private void getTwitterMyProfile(){
		
		m_twitterProfile = m_twitter.getMyProfile();
		if(m_twitterProfile == null){
	        LogUtil.e(TAG,"twitter profile is null.");
	    	callbackAuthFailed();
		}else{

			nextPhase();

		}
		
	}
	
	private void callbackAuthCompleted(){
		// Posting ensures the listener and the dismissal run on the handler thread, even when a
		// failure is raised on the profile worker thread.
		m_handler.post(new Runnable(){
			public void run(){
				LogUtil.e(TAG,"Callback: completed.");
				dismissProgressDialog();
				if(m_authCallback != null){m_authCallback.responseCompleted();}
			}
		});
	}

	private void callbackAuthCanceled(){
		m_handler.post(new Runnable(){
			public void run(){
				LogUtil.e(TAG,"Callback: canceled.");
				dismissProgressDialog();
				if(m_authCallback != null){m_authCallback.responseCanceled();}
			}
		});
	}

	private void callbackAuthFailed(){
		m_handler.post(new Runnable(){
			public void run(){
				LogUtil.e(TAG,"Callback: failed.(phase="+m_authPhase+")");
				dismissProgressDialog();
				if(m_authCallback != null){m_authCallback.responseError();}
			}
		});
	}
	
	/**
	 * [progress] show
	 */
	private void showProgressDialog(final String msg){
		// Construction and show happen on the handler thread. setCancelable(false) keeps the user
		// from dismissing the dialog partway through the phases.
		m_handler.post(new Runnable(){
			public void run(){
				m_ProgressDialog = new ProgressDialog(m_context); 
				m_ProgressDialog.setMessage(msg);
				m_ProgressDialog.setIndeterminate(true);
				m_ProgressDialog.setCancelable(false);
				m_ProgressDialog.show();
			}
		});
	}
	
	/**
	 * [progress] dismiss
	 */
	private void dismissProgressDialog(){
		
		// Checked at call time. Handler messages run in posting order, so when this is called from
		// a posted callback, the earlier show runnable has already run and the dialog is found
		// showing.
		if(m_ProgressDialog != null){
			if(m_ProgressDialog.isShowing()){
				m_handler.post(new Runnable(){
					public void run(){
						m_ProgressDialog.dismiss();
					}
				});
			}
		}
	}
	
	/**
	 * Calls an app server API.
	 * @param api_kind API kind
	 */
    private void execAppServerAPI(int api_kind) {
    	
        switch(api_kind){
        case 1000: // -- AppServer API -- reg_User
            LogUtil.d("Ride100days", "[API-CALL]reg_User");

            // Uses the profile fetched in phase 1, so it must not run before that phase succeeds.
            long user_id = m_twitterProfile.getId();
            String screen_name = m_twitterProfile.getScreenName();
            String img_url = m_twitterProfile.getProfileImageURL().toString();
            // The callback is attached before the request so that every response event reaches
            // RegUserCallback.
            m_appsrvRequest.setResponseCallback(m_regUserCallback);
            m_appsrvRequest.reg_User(user_id,screen_name,img_url);

            break;
            
        default:
        	LogUtil.e(TAG, "unknown api kind.("+api_kind+")");
        	break;
        }
        
    }
    
	/**
     * -- Application Server API -- 
     * reg_User response callback
     */
    private class RegUserCallback extends Ride100daysResponseCallback{
        
        private static final String API_NAME = "reg_User";
        /**
         * Set only by responseStatus. It decides in responseFinished whether the login moves on to
         * phase 3.
         */
        private boolean apiSuccessFlg;

        @Override
        public void responseStart(){
        	LogUtil.d(TAG, "[API-R-START]"+API_NAME);
        	// Reset at the start of each response so that an earlier success cannot carry over.
        	apiSuccessFlg = false;
        }
        @Override
        public void responseCanceled(){
        	LogUtil.d(TAG, "[API-R-CANCEL]"+API_NAME);
        	callbackAuthCanceled();
        }
        @Override
        public void responseException(Exception e){
        	LogUtil.e(TAG, "[API-R-EXCEPTION]"+API_NAME+":"+e.toString());
        	callbackAuthFailed();
        }
        @Override
        public void responseFinished(){
            LogUtil.d(TAG,"[API-R-FINISH]"+API_NAME);
            // If responseStatus never ran or reported a bad code, the flag stays false and the
            // login fails.
            if(apiSuccessFlg){
            	apiSuccessFlg = false;
            	// Clears the flag and posts phase 3 to the handler thread.
            	m_handler.post( new Runnable(){
                	public void run(){
            			nextPhase();
                	}
            	});
            }else{
            	callbackAuthFailed();
            }
        }

        @Override
        public void responseStatus(Ride100days_status status){

        	LogUtil.d(TAG,"[API-R-STATUS]"+API_NAME+":code["+status.code+"]");
            LogUtil.d(TAG,"[API-R-STATUS]"+API_NAME+":desc["+status.description+"]");

        	// Codes 0 to 999 count as success. For example, 0 and 999 pass, while -1 and 1000
        	// fail.
        	if(status.code >= 0 && status.code <=999){
        		apiSuccessFlg = true;
        	}else{
        		apiSuccessFlg = false;
        	}
        	
        }
        
        @Override
        public void responseUserRegUser(Ride100days_user_reg_user user){
        	// Kept for phase 3, which parses its regtime.
        	m_user = user;
        	
        }
    }

}
