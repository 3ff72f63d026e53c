/*
 * Classifies why an activity's onResume ran by comparing that activity with the last one recorded
 * as paused, which is held in a single instance shared across the process. Each onPause must call
 * setPausedActivity before the next resume is checked. If nothing is recorded, the resume counts
 * as a launch; the same activity counts as a return from the background; a different one counts as
 * a transition.
 */
package com.galveno.ride100days.Util;

import android.app.Activity;

//onResumeの状態を設定・取得するためのクラス
public class ResumeStatus {
    private static final String TAG = "ResumeStatus";

    //以下がonResume()呼び出し状態
    public final static int ON_RESUME_BY_APP_LAUNCHED = 0;
    public final static int ON_RESUME_BY_APP_FOREGROUND = 1;
    public final static int ON_RESUME_BY_ACTIVITY_TRANSITION = 2;

    //onResume()が呼び出された際の状態をインスタンス化
    private static ResumeStatus resumeStatus = new ResumeStatus();

    /**
     * Keeps a strong reference to the last paused activity until another is recorded; it is never
     * cleared back to null.
     */
    private Activity pausedActivity = null;

    private ResumeStatus(){
        super();
    }

    //静的メソッドでインスタンスを取得
    public static ResumeStatus getInstanse() {
        return resumeStatus;
    }

    //静的メソッドでresume状態を取得
    public static int getOnResumeStatus(Activity resumeActivity) {
        return getInstanse().getOnResumeStatusImpl(resumeActivity);
    }

    //インスタンス化できたので、メソッドとしてActivity状態を取得
    private int getOnResumeStatusImpl(Activity resumeActivity) {
        int ret_status;
        //onPauseしたActivityがない場合は、アプリの起動だと判別
        if(getPausedActivity() == null) {
            ret_status = ON_RESUME_BY_APP_LAUNCHED;
        }
        //最後にpauseしたActivityが同じ場合は、アプリがバックグラウンドから復帰したと判別
        else if(getPausedActivity() == resumeActivity) {
            ret_status = ON_RESUME_BY_APP_FOREGROUND;
        }
        //それ以外は、Activityの遷移による呼び出しだと判別
        else {
            ret_status = ON_RESUME_BY_ACTIVITY_TRANSITION;
        }
        return ret_status;
    }

    //pauseしたActivityの登録
    public static void setPausedActivity(Activity pausedActivity){
        getInstanse().setPausedActivityImpl(pausedActivity);
    }

    //pauseしたActivityの取得
    private Activity getPausedActivity(){
        return pausedActivity;
    }

    //pauseしたActivityの設定
    private void setPausedActivityImpl(Activity pausedActivity){
        this.pausedActivity = pausedActivity;
    }
}
