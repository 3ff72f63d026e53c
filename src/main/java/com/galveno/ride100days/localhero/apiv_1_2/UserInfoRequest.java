/*
 * Looks up one user's profile by ID through Ride100daysRequest.get_UserInfo and turns it into a
 * UserInfo holding the screen name, the image URL and a bitmap loaded from that URL. In
 * getUserInfo(CallBack), a cancel, an exception or a status code other than 1 sets isError and
 * calls failedRequest, after which responseUserInfo is ignored. getUserInfo() runs the callback
 * form on a new thread and blocks on a latch until one outcome arrives.
 */
package com.galveno.ride100days.localhero.apiv_1_2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.Ride100daysApiV1.Ride100days_user_get_user_info;
import com.galveno.ride100days.Common.AppContext;
import com.galveno.ride100days.R;
import com.galveno.ride100days.Util.ImageDL;
import com.galveno.ride100days.Util.LogUtil;
import com.galveno.ride100days.localhero.model.UserInfo;

import java.util.concurrent.CountDownLatch;

public class UserInfoRequest {
    final String TAG = "UserInfoRequest";
    long userID;
    /**
     * Holds the caller of the latest getUserInfo(CallBack); a second call on the same instance
     * replaces it.
     */
    CallBack requestCallback;
    /**
     * Reset at the start of each request, so an earlier failure does not drop a later response.
     */
    boolean isError;
    /**
     * Written by the worker thread and read after latch.await; the countDown that releases the
     * wait makes that write visible to the waiting thread.
     */
    UserInfo mUserInfo;

    public UserInfoRequest(long userID) {
        this.userID = userID;
    }

    //成功時にnullではないUserInfoを返す。失敗時にnullを返す。。
    public UserInfo getUserInfo() {
        mUserInfo = null;
        // With a count of 1, the first outcome, success or failure, releases the wait, and later
        // countDown calls have no effect; await has no timeout, so this call blocks until some
        // callback fires.
        final CountDownLatch latch = new CountDownLatch(1);

        new Thread() {
            public void run() {
                getUserInfo(new CallBack() {
                    @Override
                    public void receivedUserInfo(UserInfo userInfo) {
                        // userInfo may be null when makeUserInfo got no data, so this path can
                        // also end in a null return.
                        mUserInfo = userInfo;
                        latch.countDown();
                    }

                    @Override
                    public void failedRequest() {
                        latch.countDown();
                    }
                });
            };
        }.start();

        try {
            latch.await();
        } catch (InterruptedException e) {
            // If interrupted, the wait ends early and whatever mUserInfo holds at that moment,
            // possibly null, is returned.
            LogUtil.e(TAG, e.getLocalizedMessage());
        }
        
        return mUserInfo;
    }

	public void getUserInfo(CallBack callBack) {
        requestCallback = callBack;
        isError = false;
	    Ride100daysRequest request = new Ride100daysRequest();

	    request.setResponseCallback(new Ride100daysResponseCallback() {	
	        @Override
	        public void responseCanceled() {
	            LogUtil.e(TAG, "responseCanceled() called");
	            errorProc();
	        }

	        @Override
	        public void responseUserInfo(Ride100days_user_get_user_info userInfo) {
	            // Drops the data if an error was already reported for this request, so a failure
	            // is not followed by a success.
	            if (shouldAbort() == true) {
	                return;
	            }

	            // makeUserInfo fetches the image through ImageDL on the thread that delivers this
	            // response.
	            UserInfo localUserInfo = makeUserInfo(userInfo);
	            requestCallback.receivedUserInfo(localUserInfo);
	        }

	        @Override
	        public void responseStatus(Ride100days_status status) {
	            boolean ok = checkResponceStatus(status);
                if (ok == false) {
                    errorProc();
                }
	        }

	        @Override
	        public void responseStart() {}

	        @Override
	        public void responseFinished() {}

	        @Override
	        public void responseException(Exception e) {
	            LogUtil.errorProc(TAG, e);
                errorProc();
	        }
	    });

	    request.get_UserInfo(userID);
	}

    /**
     * user_id comes from this request's own userID, not from the response.
     */
    private UserInfo makeUserInfo(Ride100days_user_get_user_info userInfo) {
        UserInfo ui = null;

        if (userInfo == null) {
            LogUtil.e(TAG, "makeUserInfo() userInfo = null");
        } else {
            ui = new UserInfo();
            ui.screen_name = userInfo.screen_name;
            ui.user_id = userID;
            ui.img_url = userInfo.img_url;
            ui.bitmap = retrieveUserImage(ui.img_url);
        }

        return ui;
    }

    /**
     * Falls back to the my_img_nophoto drawable when the URL is null or ImageDL returns null, so a
     * missing image does not leave the bitmap unset.
     */
    private Bitmap retrieveUserImage(String imgURL) {
        Bitmap bitmap = null;

        if (imgURL == null) {
            LogUtil.e(TAG, "invalid imageURL");
            bitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(), R.drawable.my_img_nophoto);
        } else {
            ImageDL imgDL = new ImageDL();
            bitmap = imgDL.getBitmap(imgURL);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(), R.drawable.my_img_nophoto);
            }
        }

        return bitmap;
    }

    private boolean checkResponceStatus(Ride100days_status status) {
        boolean ok = true;

        // For example, code 1000 gives false, and responseStatus then runs errorProc.
        if (status.code != 1) {
            ok = false;
        }

        return ok;
    }

    private boolean shouldAbort() {
        return isError;
    }

    /**
     * The flag is set before the callback, so a responseUserInfo that arrives later in the same
     * request is skipped.
     */
    private void errorProc() {
        isError = true;
        requestCallback.failedRequest();
    }

	public static abstract class CallBack {
	    public abstract void receivedUserInfo(UserInfo userInfo);

	    public abstract void failedRequest();
	}
}
