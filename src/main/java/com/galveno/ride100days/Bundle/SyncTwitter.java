/*
 * Runs a Twitter sync as a numbered phase machine: optionally fetch the user's Twitter profile,
 * register it with the app server and save it to preferences, then fetch the friend IDs, send them
 * to the server in chunks, store the returned friends with downloaded images in the local
 * database, rebuild the local hero spot list, and mark the sync done. Phases run on a worker
 * thread. Server replies arrive through the two inner callback classes, which post to the Handler
 * and resume through nextPhase. The fields carry state between phases: profile, friend IDs, chunk
 * index and registered friends. Success or failure is reported through SyncTwitterCallback after
 * the progress dialog is dismissed.
 */
package com.galveno.ride100days.Bundle;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_friends_set_friends;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.Ride100daysApiV1.Ride100days_user_reg_user;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Database.FriendsDb;
import com.galveno.ride100days.Database.FriendsInfo;
import com.galveno.ride100days.R;
import com.galveno.ride100days.Util.ImageDL;
import com.galveno.ride100days.Util.LogUtil;
import com.galveno.ride100days.localhero.LocalHeroChecker;
import com.galveno.twittermanager.TwitterManager;

import java.util.ArrayList;
import java.util.Date;

import twitter4j.IDs;
import twitter4j.User;

public class SyncTwitter implements Ride100daysDef {

    private static final String TAG = "SyncTwitter";
    /**
     * Upper bound on friend IDs per set_Friends request; 250 IDs go out as requests of 100, 100
     * and 50.
     */
    private static final int MAX_SET_FRIENDS_ONCE_NUM = 100;

    private ProgressDialog m_ProgressDialog;

    Context m_context;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the dialog work and
     * client callbacks posted here run on that thread.
     */
    Handler m_handler = new Handler();
    /**
     * The thread currently running phases; nextPhase compares against it to choose between
     * continuing inline and starting a new thread.
     */
    private Thread m_thread = null;
    private TwitterManager m_twitter = null;
    private User m_twitterProfile = null;
    /**
     * Friend IDs from Twitter, read by phase 4, by every set_Friends chunk and by the chunk loop's
     * end test.
     */
    IDs m_listFriends = null;
    SyncTwitterCallback m_callback = null;
    private Ride100daysRequest m_appsrvRequest = new Ride100daysRequest();
    private RegUserCallback m_regUserCallback = new RegUserCallback();
    private SetFriendsCallback m_setFriendsCallback = new SetFriendsCallback();
    private long m_user_id = 0;
    /**
     * Index of the next friend ID to send; advanced by the number of IDs packed into each
     * set_Friends request.
     */
    private int m_split_idx = 0;
    /**
     * Friends returned by the server across all chunks; recreated on the first chunk and read by
     * setLocalDb.
     */
    private ArrayList<Ride100days_friends_set_friends> m_listRegFriends = null;
    /**
     * Filled by RegUserCallback; phase 2 reads its regtime.
     */
    private Ride100days_user_reg_user m_user = null;
    private FriendsDb m_friendsDb = null;
    private ArrayList<FriendsInfo> m_listFriendsInfo;
    private ImageDL m_imageDL = new ImageDL();

    /**
     * Steps: 0 profile, 1 register, 2 save profile to preferences, 3 friend IDs, 4 set friends, 5
     * local db, 6 local hero list, 7 done.
     */
    private int m_phase = 0;

    public SyncTwitter(Context context) {
        m_context = context;
    }

    public void setCallback(SyncTwitterCallback callback) {
        m_callback = callback;
    }

    /**
     * With bUpdateProfile false, phases 0 to 2 are skipped and the run starts at phase 3, so the
     * Twitter user ID must already be in preferences.
     */
    public void exec(boolean bUpdateProfile) {
        showProgressDialog(m_context.getString(R.string.dlg_msg_sync_twitter));
        // The synced flag is cleared before any work and set again only in phase 7, so a failed or
        // unfinished run leaves it false.
        Ride100daysPref.setTwitterSync(false);
        if (!Ride100daysPref.isAuthorized()) {
            LogUtil.e(TAG, "not authorized.");
            callbackFailed();
        } else {
            if (m_twitter == null) {
                // Created once and reused by later exec calls on this object.
                m_twitter = new TwitterManager(m_context);
            }
            if (bUpdateProfile) {
                m_phase = 0;
            } else {
                m_phase = 3;
            }
            // Twitter calls such as getMyProfile return their results directly, so the phases run
            // off the Handler's thread.
            m_thread = new Thread(new Runnable() {
                public void run() {
                    execCurrentPhase();
                }
            });
            m_thread.start();
        }
    }

    /**
     * Called from the worker thread, this runs the next phase inline on it. Called from a Handler
     * post after a server response, it is off the worker, so a new thread is started.
     */
    private void nextPhase() {
        // In both branches the increment happens on the thread that then runs the phase.
        if (Thread.currentThread() == m_thread) {
            ++m_phase;
            execCurrentPhase();
        } else {
            m_thread = new Thread(new Runnable() {
                public void run() {
                    ++m_phase;
                    execCurrentPhase();
                }
            });
            m_thread.start();
        }
    }

    /**
     * Each case either ends by calling nextPhase or callbackFailed, or (phases 1 and 4) sends a
     * server request and returns, leaving the callback classes to resume. Phase values outside 0
     * to 7 do nothing.
     */
    private void execCurrentPhase() {
        switch (m_phase) {
            case 0:
                LogUtil.d(TAG, "START: twitter profile." + "(phase=" + m_phase + ")");
                getTwitterMyProfile();
                break;
            case 1:
                LogUtil.d(TAG, "START: register user." + "(phase=" + m_phase + ")");
                execAppServerAPI(1000);
                break;
            case 2:
                // Requires m_twitterProfile from phase 0 and m_user, set by the reg_User response
                // in phase 1.
                LogUtil.d(TAG, "START: user info save local." + "(phase=" + m_phase + ")" + "," + "regTime[" + m_user.regtime + "]");
                Ride100daysPref.setTwitterUserID(m_twitterProfile.getId());
                Ride100daysPref.setTwitterScreenName(m_twitterProfile.getScreenName());
                Ride100daysPref.setTwitterImageURL(m_twitterProfile.getProfileImageURL().toString());
                // Date.parse is the deprecated string parser; it returns epoch milliseconds and
                // throws IllegalArgumentException on text it cannot read.
                Ride100daysPref.setUserRegTime(Date.parse(m_user.regtime));
                nextPhase();
                break;
            case 3:
                LogUtil.d(TAG, "START: twitter friends." + "(phase=" + m_phase + ")");
                getTwitterFriends();
                break;
            case 4:
                LogUtil.d(TAG, "START: set friends." + "(phase=" + m_phase + ")");
                // Read from preferences rather than the profile, so this phase also works when
                // exec skipped the profile phases.
                m_user_id = Ride100daysPref.getTwitterUserID();
                // A zero ID is treated as unset and fails the run before any request is sent.
                if (m_user_id == 0) {
                    LogUtil.e(TAG, "--twitter user id is 0.");
                    callbackFailed();
                    break;
                }
                // Restarts chunking at the first friend ID; m_split_idx 0 also marks the first
                // request as a reset.
                m_split_idx = 0;
                execAppServerAPI(4001);
                break;
            case 5:
                LogUtil.d(TAG, "START: set local db." + "(phase=" + m_phase + ")");
                setLocalDb();
                break;
            case 6:
                createLocalHeroSpotList();
                break;
            case 7:
                LogUtil.d(TAG, "START: done." + "(phase=" + m_phase + ")");
                Ride100daysPref.setTwitterSync(true);
                callbackCompleted();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the spot list synchronously on the worker before advancing to phase 7.
     */
    private void createLocalHeroSpotList() {
        LocalHeroChecker checker = new LocalHeroChecker(m_context);
        checker.createLocalHeroSpotList();
        nextPhase();
    }

    private void getTwitterMyProfile() {
        m_twitterProfile = m_twitter.getMyProfile();
        if (m_twitterProfile == null) {
            LogUtil.e(TAG, "twitter profile is null.");
            callbackFailed();
        } else {
            nextPhase();
        }
    }

    /**
     * Authentication is checked here because this phase is the first to use Twitter when the
     * profile phases are skipped.
     */
    private void getTwitterFriends() {
        if (!m_twitter.isAuthenticated()) {
            LogUtil.e(TAG, "twitter not authorized.");
            callbackFailed();
        } else {
            m_listFriends = m_twitter.getMyFriends();
            if (m_listFriends == null) {
                LogUtil.e(TAG, "twitter friends is null.");
                callbackFailed();
            } else {
                nextPhase();
            }
        }
    }

    /**
     * Each friend's image is downloaded in turn on the worker thread, so this phase takes longer
     * as the list grows. The whole list is then written, and the run advances only if
     * setFriendsList reports success.
     */
    private void setLocalDb() {
        FriendsInfo fi;
        m_listFriendsInfo = new ArrayList<FriendsInfo>();
        for (Ride100days_friends_set_friends reg : m_listRegFriends) {
            fi = new FriendsInfo();
            fi.user_id = reg.user_id;
            fi.screen_name = reg.screen_name;
            fi.img_url = reg.img_url;
            fi.bitmap = m_imageDL.getBitmap(fi.img_url);
            m_listFriendsInfo.add(fi);
        }
        m_friendsDb = new FriendsDb(m_context);
        if (m_friendsDb.setFriendsList(m_listFriendsInfo)) {
            nextPhase();
        } else {
            callbackFailed();
        }
    }

    /**
     * Posted so the dialog dismissal and the client callback run on the Handler's thread; with no
     * callback set, completion is only logged.
     */
    private void callbackCompleted() {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "Callback: completed.");
                dismissProgressDialog();
                if (m_callback != null) {
                    m_callback.responseCompleted();
                }
            }
        });
    }

    /**
     * The logged phase shows which step failed; with no callback set, the failure is only logged.
     */
    private void callbackFailed() {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.e(TAG, "Callback: failed." + "(phase=" + m_phase + ")");
                dismissProgressDialog();
                if (m_callback != null) {
                    m_callback.responseError();
                }
            }
        });
    }

    /**
     * Each call creates a new indeterminate, non-cancelable dialog; m_ProgressDialog keeps only
     * the latest.
     */
    private void showProgressDialog(final String msg) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                m_ProgressDialog = new ProgressDialog(m_context);
                m_ProgressDialog.setMessage(msg);
                m_ProgressDialog.setIndeterminate(true);
                m_ProgressDialog.setCancelable(false);
                m_ProgressDialog.show();
            }
        });
    }

    /**
     * The showing check runs on the caller's thread, while the dismiss itself is posted again and
     * runs after the current Handler task.
     */
    private void dismissProgressDialog() {
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    m_ProgressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Ride100daysサーバーAPI実行（リクエスト組み立て＆送信）
     *
     * @param api_kind
     */
    private void execAppServerAPI(int api_kind) {
        long user_id;
        String screen_name;
        String img_url;

        // 1000 registers the user from the Twitter profile; 4001 sends the next chunk of friend
        // IDs. Each case sets its response callback on the one shared request object before
        // sending, since that object serves both APIs.
        switch (api_kind) {

            case 1000:
                LogUtil.d("Ride100days", "[API-CALL]reg_User");
                user_id = m_twitterProfile.getId();
                screen_name = m_twitterProfile.getScreenName();
                img_url = m_twitterProfile.getProfileImageURL().toString();
                m_appsrvRequest.setResponseCallback(m_regUserCallback);
                m_appsrvRequest.reg_User(user_id, screen_name, img_url);
                break;

            case 4001:
                LogUtil.d("Ride100days", "[API-CALL]set_Friends");
                user_id = m_user_id;
                int reset_flg;
                int i;
                String strIDs = "";
                // Only the first chunk sends reset_flg 1 and starts a fresh result list; later
                // chunks send 0 and append.
                if (m_split_idx > 0) {
                    reset_flg = 0;
                } else {
                    reset_flg = 1;
                    m_listRegFriends = new ArrayList<Ride100days_friends_set_friends>();
                }
                // Builds a comma-separated string of up to 100 IDs from m_split_idx on. With 150
                // IDs and m_split_idx 100, the loop stops at i 50, the string holds IDs 100 to 149
                // and m_split_idx becomes 150. With no friends, one request goes out with an empty
                // string.
                for (i = 0; i < MAX_SET_FRIENDS_ONCE_NUM; i++) {
                    if ((m_split_idx + i) >= m_listFriends.getIDs().length) {
                        break;
                    }
                    if (i > 0) {
                        strIDs += ",";
                    }
                    strIDs += String.valueOf(m_listFriends.getIDs()[m_split_idx + i]);
                }
                // i equals the number of IDs added, whether the loop hit the limit or the end of
                // the list.
                m_split_idx += i;
                m_appsrvRequest.setResponseCallback(m_setFriendsCallback);
                m_appsrvRequest.set_Friends(user_id, reset_flg, strIDs);
                break;

            default:
                LogUtil.e(TAG, "unknown api kind.(" + api_kind + ")");
                break;
        }
    }

    /**
     * REG USER コールバック
     *
     */
    private class RegUserCallback extends Ride100daysResponseCallback {

        private static final String API_NAME = "reg_User";
        /**
         * Set only by responseStatus and cleared at start and after use, so a finish without a
         * success status fails the run.
         */
        private boolean apiSuccessFlg;

        @Override
        public void responseStart() {
            LogUtil.d(TAG, "[API-R-START]" + API_NAME);
            apiSuccessFlg = false;
        }
        @Override
        public void responseCanceled() {
            LogUtil.d(TAG, "[API-R-CANCEL]" + API_NAME);
            callbackFailed();
        }
        @Override
        public void responseException(Exception e) {
            LogUtil.e(TAG, "[API-R-EXCEPTION]" + API_NAME + ":" + e.toString());
            callbackFailed();
        }
        @Override
        public void responseFinished() {
            LogUtil.d(TAG, "[API-R-FINISH]" + API_NAME);
            // Posting to the Handler means nextPhase runs off the worker thread and starts a new
            // thread for phase 2.
            if (apiSuccessFlg) {
                apiSuccessFlg = false;
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        nextPhase();
                    }
                });
            } else {
                callbackFailed();
            }
        }
        @Override
        public void responseStatus(Ride100days_status status) {
            LogUtil.d(TAG, "[API-R-STATUS]" + API_NAME + ":code[" + status.code + "]");
            LogUtil.d(TAG, "[API-R-STATUS]" + API_NAME + ":desc[" + status.description + "]");
            // Codes 0 through 999 count as success; a negative code or 1000 and above fails the
            // run at responseFinished.
            if (status.code >= 0 && status.code <= 999) {
                apiSuccessFlg = true;
            } else {
                apiSuccessFlg = false;
            }
        }
        @Override
        public void responseUserRegUser(Ride100days_user_reg_user user) {
            // Kept for phase 2, which parses its regtime.
            m_user = user;
        }
    }

    /**
     * SET FRIENDS コールバック
     *
     */
    private class SetFriendsCallback extends Ride100daysResponseCallback {

        private static final String API_NAME = "set_Friends";
        private boolean apiSuccessFlg;

        @Override
        public void responseStart() {
            LogUtil.d(TAG, "[API-R-START]" + API_NAME);
            apiSuccessFlg = false;
        }
        @Override
        public void responseCanceled() {
            LogUtil.d(TAG, "[API-R-CANCEL]" + API_NAME);
            callbackFailed();
        }
        @Override
        public void responseException(Exception e) {
            LogUtil.e(TAG, "[API-R-EXCEPTION]" + API_NAME + ":" + e.toString());
            callbackFailed();
        }
        @Override
        public void responseFinished() {
            LogUtil.d(TAG, "[API-R-FINISH]" + API_NAME);
            // On success, the next chunk is sent while unsent IDs remain, otherwise the run moves
            // to phase 5. With 250 IDs, requests end at indexes 100, 200 and 250, then phase 5
            // starts.
            if (apiSuccessFlg) {
                apiSuccessFlg = false;
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (m_split_idx < m_listFriends.getIDs().length) {
                            // Called directly inside the Handler post, not on a new worker thread.
                            execAppServerAPI(4001);
                        } else {
                            nextPhase();
                        }
                    }
                });
            } else {
                callbackFailed();
            }
        }
        @Override
        public void responseStatus(Ride100days_status status) {
            LogUtil.d(TAG, "[API-R-STATUS]" + API_NAME + ":code[" + status.code + "]");
            LogUtil.d(TAG, "[API-R-STATUS]" + API_NAME + ":desc[" + status.description + "]");
            // Same success range as reg_User: 0 through 999.
            if (status.code >= 0 && status.code <= 999) {
                apiSuccessFlg = true;
            } else {
                apiSuccessFlg = false;
            }
        }
        @Override
        public void responseFriendsSetFriends(Ride100days_friends_set_friends friends) {
            // Entries that are null or have user_id 0 are dropped; the rest collect across all
            // chunks for setLocalDb.
            if (friends != null && friends.user_id != 0) {
                m_listRegFriends.add(friends);
            }
        }
    }
}
