/*
 * Runs a check-in as a chain of numbered phases: it posts the check-in to the app server,
 * optionally shrinks the chosen image and uploads it through TwitterManager, reports the image
 * URLs back to the server, posts to each SNS selected by the flags in parallel, and then reports
 * one result. Setters fill the request fields before exec. exec starts a worker thread, and
 * nextPhase moves the run forward, either by recursion on that worker or on a fresh thread after a
 * server reply is posted to the handler. Each network step runs on its own thread, joined with a
 * 60-second limit, and a per-step end flag decides whether the real result or the timeout is
 * recorded. After the first phase, failures only add warning lines. The outcome is completed,
 * warning, failed or canceled, and it is always delivered through the handler.
 */
package com.galveno.ride100days.Bundle;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_checkin_info_set;
import com.galveno.Ride100daysApiV1.Ride100days_season_checkin_info;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.ride100days.Common.AppConfig;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.R;
import com.galveno.ride100days.Util.ImageUtil;
import com.galveno.ride100days.Util.LogUtil;
import com.galveno.ride100days.mixilib.CallbackListener;
import com.galveno.ride100days.mixilib.ErrorInfo;
import com.galveno.ride100days.mixilib.MixiContainer;
import com.galveno.twittermanager.TwitterManager;
import com.facebook.android.WnFacebook;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;

/**
 * チェックイン機能
 */
public class Checkin implements Ride100daysDef {

	/* tag */
	private static final String TAG = "Checkin";
	
	/* Twitterに投稿するコメントの最大文字数 */
	private static final int MAX_TWITTER_COMMENT_LEN	= 140;
	
	/* mixiに投稿するコメントの最大文字数 */
	private static final int MAX_MIXI_COMMENT_LEN		= 150;
	
	/* Facebookに投稿するコメントの最大文字数 */
	private static final int MAX_FACEBOOK_COMMENT_LEN	= 420;
	
	// 画像の幅・高さの大きい方の目標値
	private static final int MAX_PICTURE_WH_SIZE		= 960;
	
	/* 設定可能なフラグ */
	public static final int FLAG_POST_TWITTER		= 0x0000_0001;		// Twitterに投稿
	/**
	 * Flags are single bits meant to be ORed together. For example, Twitter plus Facebook is 0x5.
	 * Phase 4 tests each bit with AND and starts one posting thread per set bit.
	 */
	public static final int FLAG_POST_MIXI			= 0x0000_0002;		// Mixiに投稿
	public static final int FLAG_POST_FACEBOOK		= 0x0000_0004;		// Facebookに投稿
	
	/* 投稿種別 */
	public static final int POST_KIND_RESORT		= 0;		// リゾート(0固定)
	/**
	 * The kind value is sent unchanged as the kind argument of set_CheckinInfo. setPostKind stores
	 * any int without checking it.
	 */
	public static final int POST_KIND_DEALER		= 1;		// ダラー
	public static final int POST_KIND_MYSEASON		= 2;		// マイシーズントランクリッド
	public static final int POST_KIND_LOCAL_HERO	= 3;		// ローカルヒーロー トランクリッド
	
	/* コメント省略文字列 */
	private static final String COMMENT_ABBREV	= "...";
	
	/* APIタイムアウト(msec) */
	private static final int REQ_TIMEOUT	= 60 * 1000;
	
	/* 圧縮後画質(0～100) */
	private static final int PICTURE_COMPRESSIBILITY_RATIO	= 80;
	
	/* TWITPIC関連 */
	private static final String		TWITPIC_REPLACE_URL_SRC			= "twipple.jp/";
	/**
	 * The image URL is made by inserting "show/large/" right after the first occurrence of the
	 * source segment in the upload page URL. The thumbnail destination below is the same string,
	 * so both derived URLs come out identical.
	 */
	private static final String		TWITPIC_REPLACE_URL_DST			= TWITPIC_REPLACE_URL_SRC + "show/large/";
	private static final String		TWITPIC_REPLACE_THUNB_URL_DST	= TWITPIC_REPLACE_URL_SRC + "show/large/";
	private static final boolean	TWITPIC_ERR_FIXED_MESSAGE		= false;
	
	/* Facebook エラーメッセージ スペース補填 */
	private static final String	DETAIL_ERRMSG_PADDING = "　";
	
	/**
	 * new Handler() binds to the Looper of the thread that constructs this object. Every result
	 * callback, and every phase that follows a server reply, is posted here.
	 */
	Handler m_handler;
	/**
	 * Thread now running phases. nextPhase compares the current thread against it to choose
	 * between recursion and starting a new thread.
	 */
	private Thread m_thread;
	/**
	 * Runnable of the latest thread made by nextPhase. Phase 4 also uses it as the lock and
	 * monitor for counting finished SNS threads. Phase 0 always continues through a handler-posted
	 * nextPhase, so this is set before phase 4 runs.
	 */
	private Runnable m_runnable;
	/* 終了を通知してまだ数えていないSNS子スレッドの数(m_runnableで同期) */
	private int m_endChildThreadNum;
	/* 受け付けたexecのうち結果をまだ通知していない数(execと通知はハンドラのスレッドで行う) */
	private int m_execCount;
	
	/* アプリケーションコンテキスト */
	private Context m_context;
	
	/* 投稿イメージ */
	private Uri m_srcImageUri;				// 画像URI
	private String m_srcImagePath;			// 画像パス
	
	/* フラグ */
	private int m_flags;
	
	/* 投稿イメージ(アップロード用) */
	private String m_imagePath;				// アップロード対象画像パス
	/**
	 * The page URL goes into the tweet and the Facebook link. The image URL is sent to the server
	 * and decides whether phase 3 calls the API. The thumbnail URL decides whether Facebook gets a
	 * picture.
	 */
	private String m_uploadImagePageUrl;	// アップロード画像URL(ページ)
	private String m_uploadImageUrl;		// アップロード画像URL
	private String m_uploadImageThumbUrl;	// アップロードサムネイル画像URL
	
	/* 投稿時のWarningメッセージ */
	private String m_warning_msg;
	/**
	 * Each SNS posting thread writes its own error text here. These texts are merged into
	 * m_warning_msg only after every posting thread has finished, in Twitter, Facebook, mixi
	 * order.
	 */
	private String m_twitterErrMsg;
	private String m_facebookErrMsg;
	private String m_mixiErrMsg;
	
	/**
	 * Whichever side sets one of these flags first, under its lock, wins: either the posting
	 * thread or the timeout check after the join. The losing side returns without recording its
	 * result.
	 */
	private Boolean m_twitpic_end;
	private Boolean m_twitter_end;
	private Boolean m_facebook_end;
	private Boolean m_mixi_end;
	
	
	/* TwitterManager */
	private TwitterManager m_twitter;
	/* WnFacebook */
	private WnFacebook m_wnFacebook;
	/* MixiContainer */
	private MixiContainer m_mixiContainer;
	
	/* APIリクエスト、レスポンス */
	private Ride100daysRequest m_appsrvRequest;
	/**
	 * The same callback objects serve every run. Each one keeps its own success flag, which is
	 * reset in responseStart.
	 */
	private SetCheckinInfoCallback m_setCheckinInfoCallback;
	private SetCheckinImageCallback m_setCheckinImageCallback;
	
	/* API引数 */
	private long m_user_id;					// ユーザーID
	/**
	 * Read in exec from Ride100daysTime when each run starts.
	 */
	private int m_season_id;				// シーズンID
	private int m_kind;						// チェックイン種別(POST_KIND_*)
	private int m_spot_id;					// スポットID
	/**
	 * The format is seven comma-joined values, built by setRating.
	 */
	private String m_rating;				// チェックインレーティング(カンマ区切り)
											//					指定なければ空文字列とする
	private String m_friends;				// 同行ユーザID一覧(カンマ区切り)
											//					指定なければ空文字列とする
	private String m_spot_name;				// スポット名
	private String m_comment;				// チェックインコメント
	
	/* API戻り値 */
	Ride100days_checkin_info_set		m_checkinInfoSet;
	Ride100days_season_checkin_info		m_seasonCheckinInfo;
	
	/* コールバック */
	CheckinCallback	m_callback;
	
	/**
	 * Checked at the start of every phase; exec clears it. m_phase indexes the switch in
	 * execCurrentPhase, from 0 to 5.
	 */
	private boolean m_bCancel;
	private int m_phase;
	
	/**
	 * Constructor
	 * @param aContext Activityコンテキスト
	 */
	public Checkin(Context aContext) {
				
		m_handler = new Handler();
		m_thread = null;
		m_runnable = null;
		m_context = aContext;
		
		m_srcImageUri = null;
		m_srcImagePath = null;
		
		m_flags = 0;
		
		m_imagePath = null;
		m_uploadImagePageUrl = null;
		m_uploadImageUrl = null;
		m_uploadImageThumbUrl = null;
		
		m_warning_msg= "";
		m_twitterErrMsg = "";
		m_facebookErrMsg = "";
		m_mixiErrMsg = "";
		
		m_twitpic_end = false;
		m_twitter_end = false;
		m_facebook_end = false;
		m_mixi_end = false;
		
		m_twitter = null;
		m_wnFacebook = null;
		m_mixiContainer = null;
		
		// One request object serves both server APIs. execAppServerAPI swaps the response callback
		// before each call, so the reply goes to the matching handler class.
		m_appsrvRequest = new Ride100daysRequest();
		m_setCheckinInfoCallback = new SetCheckinInfoCallback();
		m_setCheckinImageCallback = new SetCheckinImageCallback();
		
		m_user_id = 0;
		m_season_id = 0;
		m_kind = POST_KIND_RESORT;
		m_spot_id = 0;
		m_rating = "";
		m_friends = "";
		m_spot_name = "";
		m_comment = "";
		
		m_checkinInfoSet = null;
		m_seasonCheckinInfo = null;
		
		m_callback = null;
		
		m_bCancel = false;
		m_phase = 0;
	}
	
	/**
	 * コラーバック設定
	 * @param aCallback コールバック
	 */
	public void setCallback(CheckinCallback aCallback) {
		// A null callback is allowed. Each callback method checks for null before calling it.
		m_callback = aCallback;
	}
	
	/**
	 * 投稿種別設定
	 * @param aKind 投稿種別
	 */
	public void setPostKind(int aKind) {
		m_kind = aKind;
	}
	
	/**
	 * スポットID設定
	 * @param aSpotId スポットID
	 */
	public void setSpotId(int aSpotId) {
		m_spot_id = aSpotId;
	}
	
	/**
	 * リゾートレーティング設定
	 * @param aResortRatingInfo リゾートレーティング情報
	 */
	public void setRating(ResortRatingInfo aResortRatingInfo) {
		// The values are joined in a fixed order: total, weather, snow, jam, course, park,
		// restaurant. For example, 5,4,3,2,1,0,3 gives "5,4,3,2,1,0,3". Null gives an empty
		// string.
		if (null != aResortRatingInfo) {
			m_rating = "";
			m_rating += aResortRatingInfo.total;
			m_rating += "," + aResortRatingInfo.weather;
			m_rating += "," + aResortRatingInfo.snow;
			m_rating += "," + aResortRatingInfo.jam;
			m_rating += "," + aResortRatingInfo.course;
			m_rating += "," + aResortRatingInfo.park;
			m_rating += "," + aResortRatingInfo.restaurant;
		}
		else {
			m_rating = "";
		}
	}
	
	/**
	 * 同行ユーザ設定
	 * @param togetherUserIds 同行ユーザID一覧
	 */
	public void setFriends(ArrayList<Long> togetherUserIds) {
		
		// Ids are comma-joined in list order, with no comma before the first. For example, [10,
		// 20, 30] gives "10,20,30", and an empty list leaves "".
		m_friends = "";
		
		for (Long userId : togetherUserIds) {
			
			if(0 < m_friends.length()) {
				m_friends += ",";
			}
			m_friends += userId;
		}
	}
	
	/**
	 * スポット名設定
	 * @param aSpotName スポット名
	 */
	public void setSpotName(String aSpotName) {
		m_spot_name = "";
		// Null becomes an empty string, so the server call always gets a non-null spot name.
		if(null != aSpotName)
			m_spot_name = new String(aSpotName);
	}
	
	/**
	 * コメント設定
	 * @param aComment コメント
	 */
	public void setComment(String aComment) {
		m_comment = "";
		if(null != aComment)
			m_comment = new String(aComment);
	}
	
	/**
	 * 画像設定
	 * @param aImageUri 投稿画像URI
	 */
	public void setImage(Uri aImageUri) {
		// A null URI makes phases 1 and 2 skip the image, and phase 3 then skips set_CheckinImage.
		m_srcImageUri = aImageUri;
	}
	
	/**
	 * フラグ設定
	 * @param aFlags フラグ
	 */
	public void setFlags(int aFlags) {
		m_flags = aFlags;
	}
	
	
	/**
	 * チェックイン実行
	 */
	public void exec() {
		
		// A second exec while a run is in progress is rejected as a failure, and the running
		// check-in is left untouched. A run counts until its result is delivered, also while it
		// waits for a reply with no worker thread alive.
		if(++m_execCount > 1) {
			LogUtil.e(TAG, "already running...");
			// callbackFailed decrements the count on the handler thread, so a rejected call
			// cancels itself out. For example, the first exec makes the count 1, a second makes it
			// 2 and is rejected, and the posted decrement brings it back to 1.
			callbackFailed();
			return;
		}
		
		/* キャンセルフラグオフ */
		m_bCancel = false;
		// Per-run state is reset so that warnings and errors from an earlier run are not reported
		// again.
		m_phase = 0;
		m_warning_msg = "";
		m_twitterErrMsg = "";
		m_facebookErrMsg = "";
		m_mixiErrMsg = "";
		
		/* ユーザID取得 */
		m_user_id = Ride100daysPref.getTwitterUserID();
		// A user id of 0 fails the run before any thread starts. The posted callbackFailed also
		// releases the exec count.
		if(0 == m_user_id) {
			LogUtil.e(TAG, "twitter user id is 0");
			callbackFailed();
			return;
		}
		
		/* シーズンID取得 */
		m_season_id = Ride100daysTime.getCurrentSeason();
		
		/* スレッド生成 */
		m_thread = (new Thread(new Runnable() {
			public void run() {
				execCurrentPhase();
			}
		}));
		m_thread.start();
	}
	
	/**
	 * When called on the worker thread (phases 1 to 3), the next phase runs by direct recursion on
	 * that same thread. When posted from an API callback, it runs on the handler's thread, so a
	 * fresh thread runs the next phase through m_runnable.
	 */
	private void nextPhase() {
		
		// On the worker thread the phase advances by recursion. On any other thread, such as the
		// handler thread after a reply, a new worker is started, so the handler thread never
		// blocks on uploads.
		if(Thread.currentThread() == m_thread) {
			
			/* 実行フェーズ更新 */
			m_phase++;
			execCurrentPhase();
		}
		else {

			/* ランナブル生成 */
			m_runnable = new Runnable() {
				public void run() {
					/* 実行フェーズ更新 */
					m_phase++;
					execCurrentPhase();
				}
			};
			
			/* Threadを生成 */
			m_thread = new Thread(m_runnable);
			m_thread.start();
		}
	}
	
	private void execCurrentPhase() {
		
		// Cancellation is seen only between phases. It reports canceled instead of running the
		// current phase.
		if(m_bCancel) {
			callbackCanceled();
			return;
		}
		
		switch(m_phase) {
		case 0:
			/* チェックイン投稿 */
			LogUtil.d(TAG, "START: post check-in.(phase=" + m_phase + ")");
			// This phase does not call nextPhase itself. SetCheckinInfoCallback.responseFinished
			// posts it on success, or reports failure.
			execAppServerAPI(3001);		// set_CheckinInfo
			break;
		case 1:
			/* 投稿イメージリサイズ */
			if (null != m_srcImageUri) {
				LogUtil.d(TAG, "START: picture resize.(phase=" + m_phase + ")");
				// A failed resize leaves m_imagePath null, so phase 2 skips the upload and phase 3
				// skips the image API.
				m_imagePath = resizePicture();
				if (null == m_imagePath) {
					/* リサイズ失敗はWarningメッセージのみ */
					LogUtil.e("Ride100days", "resize picture failed.(" + m_srcImagePath + ")");
					appendWarningMessage(m_context.getString(R.string.post_err_picture_resize));
				}
			}
			nextPhase();
			break;
		case 2:
			/* Twitpic投稿 */
			if (null != m_imagePath) {
				LogUtil.d(TAG, "START: twitpic.(phase=" + m_phase + ")");
				// Blocks for up to the upload timeout. Only a successful, non-empty upload leaves
				// m_uploadImageUrl set for phase 3.
				postTwitpic();
			}
			nextPhase();
			break;
		case 3:
			/* チェックイン画像送信 */
			if(null != m_uploadImageUrl) {
				LogUtil.d(TAG, "START: send check-in picture.(phase=" + m_phase + ")");
				// Phase 4 starts from SetCheckinImageCallback, which advances on success and on
				// failure alike.
				execAppServerAPI(3002);		// set_CheckinImage
			}
			else {
				nextPhase();
			}
			break;
		case 4:
			/* SNS */
			LogUtil.d(TAG, "STAT: SNS.(phase=" + m_phase + ")");
			
			{
				// Counts the posting threads started. The wait loop below consumes exactly this
				// many end notifications.
				int childThreadNum = 0;
				
				/* Twitter */
				if((m_flags & FLAG_POST_TWITTER) > 0) {
					
					// Each posting thread runs its post, which has its own timeout, then adds one
					// to m_endChildThreadNum under m_runnable and notifies the waiting phase
					// thread.
					Thread threadTwitter = new Thread(new Runnable() {
						public void run() {
							LogUtil.d(TAG, "START: twitter.(phase=" + m_phase + ")");
							try {
								// 少し待つ
								Thread.sleep(200);
							} catch (InterruptedException e) {
							}
							postTwitter();
							synchronized(m_runnable) {
								
								LogUtil.d(TAG, "END: twitter.(phase=" + m_phase + ")");
								
								m_endChildThreadNum++;
								m_runnable.notify();
							}
						}
					});
					
					childThreadNum++;
					threadTwitter.start();
				}
				
				/* Facebook */
				if((m_flags & FLAG_POST_FACEBOOK) > 0) {
					
					Thread threadFacebook = new Thread(new Runnable() {
						public void run() {
							LogUtil.d(TAG, "START: facebook.(phase=" + m_phase + ")");
							try {
								// 少し待つ
								Thread.sleep(200);
							} catch (InterruptedException e) {
							}
							postFacebook();
							synchronized(m_runnable) {
								
								LogUtil.d(TAG, "END: facebook.(phase=" + m_phase + ")");
								
								m_endChildThreadNum++;
								m_runnable.notify();
							}
						}
					});
					
					childThreadNum++;
					threadFacebook.start();
				}
				
				/* mixi */
				if((m_flags & FLAG_POST_MIXI) > 0) {
					
					Thread threadMixi = new Thread(new Runnable() {
						public void run() {
							LogUtil.d(TAG, "START: mixi.(phase=" + m_phase + ")");
							try {
								// 少し待つ
								Thread.sleep(200);
							} catch (InterruptedException e) {
							}
							postMixi();
							synchronized(m_runnable) {
								
								LogUtil.d(TAG, "END: mixi.(phase=" + m_phase + ")");
								
								m_endChildThreadNum++;
								m_runnable.notify();
							}
						}
					});
					
					childThreadNum++;
					threadMixi.start();
				}
				
				/* 子スレッド完了待ち */
				while (childThreadNum > 0) {
					try {
						synchronized(m_runnable) {
							// 待つ前に届いた終了通知も数える
							while (m_endChildThreadNum == 0) {
								m_runnable.wait();
							}
							// Uses up one end notification per finished posting thread.
							// Notifications sent before wait was reached are kept in the counter,
							// so none is lost.
							m_endChildThreadNum--;
							childThreadNum--;
						}
					} catch (InterruptedException e1) {
						// An interrupt is only logged. The loop keeps waiting until every started
						// thread has reported.
						LogUtil.e(TAG, e1.getMessage());
					}
				}
				
				/* Warningメッセージ生成 */
				if(m_twitterErrMsg.length() > 0)
					appendWarningMessage(m_twitterErrMsg);
				if(m_facebookErrMsg.length() > 0)
					appendWarningMessage(m_facebookErrMsg);
				if(m_mixiErrMsg.length() > 0)
					appendWarningMessage(m_mixiErrMsg);
				
				LogUtil.d(TAG, "END: SNS.(phase=" + m_phase + ")");
			}
						
			nextPhase();
			break;
		case 5:
			/* 完了 */
			LogUtil.d(TAG, "START: done.(phase=" + m_phase + ")");
			
			// Any warning from any phase turns the result into a warning instead of completed.
			// Both results still carry the server's check-in info.
			if(m_warning_msg.length() > 0) {
				callbackWarning();
			}
			else {
				callbackCompleted();
			}
			break;
		default:
			/* 不正フェーズ */
			LogUtil.e(TAG, "invalid phase(phase=" + m_phase + ")");
			// Reached only if m_phase goes past 5. No callback is posted then, so the exec count
			// is not released.
			break;
		}
	}
	
	
	private void postTwitpic() {
		
		// Created lazily and shared with postTwitter, so one TwitterManager serves the upload and
		// the tweet.
		if (null == m_twitter) {
			m_twitter = new TwitterManager(m_context);
		}
		
		// Cleared before the upload thread starts, so this run's timeout race starts fresh.
		m_twitpic_end = false;
		
		final Thread th = (new Thread(new Runnable() {
			public void run() {
				
				try {
					/* アップロード */
					String url = m_twitter.uploadImage(m_imagePath);
					
					// If the timeout check already won, the late URL is dropped, and the image
					// stays unset for later phases.
					synchronized (m_twitpic_end) {
						if(m_twitpic_end) {
							LogUtil.w(TAG, "twitpic.uploadImage(Done) already timeout.");
							return;
						}
						else {
							m_twitpic_end = true;
						}
					}
					
					// Only the winner of the race writes the URLs. An empty URL still passes
					// through replaceFirst, which gives empty strings, before the check below
					// nulls all three.
					m_uploadImagePageUrl = url;
					/* 「show」をつけた画像URL作成 */
					m_uploadImageUrl = m_uploadImagePageUrl.replaceFirst(
							TWITPIC_REPLACE_URL_SRC, TWITPIC_REPLACE_URL_DST);
					/* 「show」をつけたサムネイル画像URL作成 */
					m_uploadImageThumbUrl = m_uploadImagePageUrl.replaceFirst(
							TWITPIC_REPLACE_URL_SRC, TWITPIC_REPLACE_THUNB_URL_DST);
					
					if(url.length() == 0) {
						/* 投稿失敗はWarningメッセージのみ(uploadImageは失敗時に""を返す) */
						m_uploadImagePageUrl = m_uploadImageUrl = m_uploadImageThumbUrl = null;
						LogUtil.e("Ride100days", "twitpic failed.(" + m_imagePath + ")");
						appendWarningMessage(m_context.getString(R.string.post_err_twitpic));
					}
				} catch(TwitterException te) {

					synchronized (m_twitpic_end) {
						if(m_twitpic_end) {
							LogUtil.w(TAG, "twitpic.uploadImage(Exception) already timeout.(" + te.getMessage() + ")");
							return;
						}
						else {
							m_twitpic_end = true;
						}
					}
					
					/* TwitterException */
					m_uploadImageUrl = null;
					// On an exception the image and thumbnail URLs are nulled, so phase 3 skips
					// set_CheckinImage and Facebook posts without a picture.
					m_uploadImageThumbUrl = null;
					/* 失敗はWarningメッセージのみ */
					appendWarningMessage(m_context.getString(R.string.post_err_twitpic));
					if(te.getMessage() != null) {
						appendWarningMessage("　" + te.getMessage());
					}
				}
			}	
		}));
		th.start();
		
		/* タイムアウト60秒 */
		try {
			// Waits at most REQ_TIMEOUT, 60,000 ms. An interrupt ends the wait early and falls
			// through to the timeout check.
			th.join(REQ_TIMEOUT);
		} catch (InterruptedException e1) {
		}
		synchronized(m_twitpic_end) {
			// If no result was recorded by the end of the join, the upload counts as timed out and
			// two warning lines are added.
			if(!m_twitpic_end) {
				m_twitpic_end = true;			
				/* タイムアウト */
				appendWarningMessage(m_context.getString(R.string.post_err_twitpic));
				appendWarningMessage("　" + m_context.getString(R.string.post_err_connection_timeout));
			}
		}
	}
	
	private void postTwitter() {
		
		if (null == m_twitter) {
			m_twitter = new TwitterManager(m_context);
		}
		
		m_twitter_end = false;
		
		final Thread th = (new Thread(new Runnable() {
			public void run() {
				
				/* コメント生成 */
				final String comment = makeComment(FLAG_POST_TWITTER);
				
				LogUtil.d(TAG, new StringBuilder().append("twitter comment[")
						.append(comment).append("]").toString());
				try {
					// tweet returns a boolean. false gives the generic Twitter error text, while
					// an exception adds its message on the next line.
					boolean res = m_twitter.tweet(comment);
					
					synchronized (m_twitter_end) {
						if (m_twitter_end) {
							LogUtil.w(TAG, "twitter(Done) already timeout.res=(" + res + ")");
							return;
						}
						else {
							m_twitter_end = true;
						}
					}
					
					if (res) {
						/* コメント投稿終了 */
					}
					else {
						m_twitterErrMsg = m_context.getString(R.string.post_err_twitter);
					}
				} catch(TwitterException te) {

					synchronized (m_twitter_end) {
						if (m_twitter_end) {
							LogUtil.w(TAG, "twitter(Exception) already timeout.(" + te.getMessage() + ")");
							return;
						}
						else {
							m_twitter_end = true;
						}
					}
					
					m_twitterErrMsg = m_context.getString(R.string.post_err_twitter);
					/* 失敗はWarningメッセージのみ */
					if(te.getMessage() != null) {
						m_twitterErrMsg += "\n　" + te.getMessage();
					}
				}
			}
		}));
		th.start();
		
		/* タイムアウト60秒 */
		try {
			th.join(REQ_TIMEOUT);
		} catch (InterruptedException e1) {
		}
		// A timeout goes straight into m_warning_msg, while a real failure uses m_twitterErrMsg,
		// which is merged later in phase 4.
		synchronized (m_twitter_end) {
			if (!m_twitter_end) {
				m_twitter_end = true;
				
				/* タイムアウト */
				appendWarningMessage(m_context.getString(R.string.post_err_twitter));
				appendWarningMessage("　" + m_context.getString(R.string.post_err_connection_timeout));
			}
		}
	}
	
	private void postFacebook() {
		
		m_facebook_end = false;
		
		final Thread th = (new Thread(new Runnable() {
			public void run() {
				
				String res = null;
				
				/* コメント生成 */
				String comment = makeComment(FLAG_POST_FACEBOOK);
				
				Bundle bundle = new Bundle();
				bundle.putString("message", comment);
				
				// The picture, link and title fields are added only when the thumbnail upload
				// succeeded. Otherwise only the message is posted.
				if(null != m_uploadImageThumbUrl) {
					bundle.putString("picture", m_uploadImageThumbUrl);
					/* リンクURL(画像ページ) */
					bundle.putString("link", m_uploadImagePageUrl);
					/* 画像タイトル */
					bundle.putString("name", m_context.getString(R.string.facebook_picture_name));
				}
				
				try {
					// Created lazily on the first Facebook post and reused by later runs.
					if (null == m_wnFacebook) {
						m_wnFacebook = new WnFacebook(
								AppConfig.getFacebookAppId(), m_context);
					}
					
					// Posts to the user's own feed. A null reply is treated as a failure below.
					res = m_wnFacebook.request("me/feed", bundle, "POST");
					
					synchronized (m_facebook_end) {
						if (m_facebook_end) {
							LogUtil.w(TAG, "facebook(Done) already timeout.");
							return;
						}
						else {
							m_facebook_end = true;
						}
					}
					
					LogUtil.d(TAG, "postFacebook: " + res);
					
					if(null == res) {
						m_facebookErrMsg = m_context.getString(R.string.post_err_facebook);
					}
					else {
						/* 投稿結果を解析 */
						try {
							JSONObject jsonObj = new JSONObject(res);
							
							// A reply holding "id" counts as success. Anything else is a failure,
							// and error.message is appended if present, indented with a full-width
							// space.
							if(jsonObj.has("id")) {
								/* ポスト成功 */
								LogUtil.d(TAG, "postFacebook: post success.");
							}
							else {
								/* エラーメッセージを追加 */
								m_facebookErrMsg = m_context.getString(R.string.post_err_facebook);
								
								String detailMessage ="";
								
								/* エラーにある場合は詳細をつける */
								if(jsonObj.has("error")) {
									jsonObj = jsonObj.getJSONObject("error");
									if(jsonObj.has("message")) {
										detailMessage = jsonObj.getString("message");
										m_facebookErrMsg += "\n" ;
										m_facebookErrMsg += DETAIL_ERRMSG_PADDING + detailMessage;
									}
								}
								
								/* ポスト失敗 */
								LogUtil.e(TAG, "postFacebook: post failed.[" + detailMessage + "]");
							}
						} catch (JSONException e) {
							// A reply that is not valid JSON counts as a plain failure, with no
							// detail.
							m_facebookErrMsg = m_context.getString(R.string.post_err_facebook);
							LogUtil.e(TAG, "postFacebook: JSONException.");
						}
					}
				} catch (FileNotFoundException e) {
					
					// Each exception branch follows the same race as the success path. If the
					// timeout check has not yet won, it records the generic Facebook error.
					synchronized (m_facebook_end) {
						if (m_facebook_end) {
							LogUtil.w(TAG, "facebook(FileNotFoundException) already timeout.");
							return;
						}
						else {
							m_facebook_end = true;
						}
					}		
					
					m_facebookErrMsg = m_context.getString(R.string.post_err_facebook);
					LogUtil.e(TAG, "postFacebook: " + e.getMessage());
				} catch (MalformedURLException e) {
					
					synchronized (m_facebook_end) {
						if (m_facebook_end) {
							LogUtil.w(TAG, "facebook(MalformedURLException) already timeout.");
							return;
						}
						else {
							m_facebook_end = true;
						}
					}					
					
					m_facebookErrMsg = m_context.getString(R.string.post_err_facebook);
					LogUtil.e(TAG, "postFacebook: " + e.getMessage());
				} catch (IOException e) {
										
					synchronized (m_facebook_end) {
						if (m_facebook_end) {
							LogUtil.w(TAG, "facebook(IOException) already timeout.");
							return;
						}
						else {
							m_facebook_end = true;
						}
					}
					
					m_facebookErrMsg = m_context.getString(R.string.post_err_facebook);
					LogUtil.e(TAG, "postFacebook: " + e.getMessage());
				}
			}
		}));
		th.start();
		
		/* タイムアウト60秒 */
		try {
			th.join(REQ_TIMEOUT);
		} catch (InterruptedException e1) {
		}
		
		// Adds the timeout warning only when neither a reply nor an exception was recorded within
		// the limit.
		synchronized (m_facebook_end) {
			if (!m_facebook_end) {
				m_facebook_end = true;
				/* タイムアウト */
				appendWarningMessage(m_context.getString(R.string.post_err_facebook));
				appendWarningMessage("　" + m_context.getString(R.string.post_err_connection_timeout));
			}
		}
	}
	
	private void postMixi() {

		m_mixi_end = false;

		final Thread th = (new Thread(new Runnable() {
			public void run() {
				
				/* コメント生成 */
				final String comment = makeComment(FLAG_POST_MIXI);
				
				if(null == m_mixiContainer) {
					m_mixiContainer = new MixiContainer(m_context);
				}
				// tweet reports through the listener. The join below waits only for this thread,
				// so the timeout check sees a result only if a listener method has set m_mixi_end
				// by then.
				m_mixiContainer.tweet(comment, new CallbackListener() {

					public void onComplete(Bundle values) {
						
						// Completion and cancel only claim the end flag and log. Neither adds an
						// error or warning.
						synchronized (m_mixi_end) {
							if (m_mixi_end) {
								LogUtil.w(TAG, "mixi(onComplete) already timeout.");
								return;
							}
							else {
								m_mixi_end = true;
							}
						}
						
						LogUtil.d(TAG, "postMixi: onComplete");
					}

					public void onCancel() {
						
						synchronized (m_mixi_end) {
							if (m_mixi_end) {
								LogUtil.w(TAG, "mixi(onCancel) already timeout.");
								return;
							}
							else {
								m_mixi_end = true;
							}
						}
						
						LogUtil.d(TAG, "postMixi: onCancel");
					}

					public void onFatal(ErrorInfo e) {
						
						synchronized (m_mixi_end) {
							if (m_mixi_end) {
								LogUtil.w(TAG, "mixi(onFatal) already timeout.");
								return;
							}
							else {
								m_mixi_end = true;
							}
						}
						
						LogUtil.e(TAG, "postMixi: onFatal.[" + e.getMessage() + "]");							
						
						m_mixiErrMsg = m_context.getString(R.string.post_err_mixi);
						if(null != e.getMessage())
							m_mixiErrMsg += "\n" + e.getMessage();							
						
					}

					public void onError(ErrorInfo e) {
						
						synchronized (m_mixi_end) {
							if (m_mixi_end) {
								LogUtil.w(TAG, "mixi(onError) already timeout.");
								return;
							}
							else {
								m_mixi_end = true;
							}
						}
						
						m_mixiErrMsg = m_context.getString(R.string.post_err_mixi);
						String msg = "";
						
						if(null != e.getMessage()) {
							
							// An "invalid_grant" message is replaced by the app's invalid-auth
							// text.
							if(e.getMessage().indexOf("invalid_grant") >= 0) {
								msg = m_context.getString(R.string.post_err_invalid_auth);
								m_mixiErrMsg += "\n　" + msg;
							}
							else {
								LogUtil.d(TAG, "[" + e.getMessage() + "]");
								/* 余分な部分を削除 */
								msg = e.getMessage();
								// Drops the first two space-separated tokens. For example, "A B
								// rest" becomes "rest". When there is no space, indexOf gives -1,
								// so substring(0) leaves the text unchanged.
								msg = msg.substring(msg.indexOf(" ") + 1);
								msg = msg.substring(msg.indexOf(" ") + 1);
								// A message that still contains "Authorization Required" is also
								// shown as the invalid-auth text.
								if(msg.indexOf("Authorization Required") >= 0) {
									msg = m_context.getString(R.string.post_err_invalid_auth);
								}
								m_mixiErrMsg += "\n　" + msg;
							}
						}
						
						LogUtil.e(TAG, "postMixi: onError.[" + msg + "]");
					}
				});
			}
		}));
		th.start();
		
		/* タイムアウト60秒 */
		try {
			th.join(REQ_TIMEOUT);
		} catch (InterruptedException e1) {
		}
		
		// No listener result by the end of the join counts as a timeout, with two warning lines
		// added directly.
		synchronized (m_mixi_end) {
			if(!m_mixi_end) {
				m_mixi_end = true;
				/* タイムアウト */
				appendWarningMessage(m_context.getString(R.string.post_err_mixi));
				appendWarningMessage("　" + m_context.getString(R.string.post_err_connection_timeout));
			}
		}
	}
	
	/**
	 * Builds the post text for one SNS. It counts the space, the check-in URL, the tag and, for
	 * Twitter, the photo URL. If the comment plus that overhead is over the limit, it cuts the
	 * comment and appends "...". It reads checkin_url from m_checkinInfoSet, which the
	 * set_CheckinInfo reply fills.
	 */
	private String makeComment(int flag) {
		
		String comment;
		String tag;
		int max_len;
		int appendLen;
		
		appendLen = 0;
		
		if(flag == FLAG_POST_TWITTER) {
			max_len = MAX_TWITTER_COMMENT_LEN;
			
			if (AppConfig.isTestMode()) {
				tag = m_context.getString(R.string.comment_tag_twitter_test);
			} else {
				tag = m_context.getString(R.string.comment_tag_twitter);
			}
		}
		else if(flag == FLAG_POST_MIXI) {
			max_len = MAX_MIXI_COMMENT_LEN;
			
			if (AppConfig.isTestMode()) {
				tag = m_context.getString(R.string.comment_tag_mixi_test);
			} else {
				tag = m_context.getString(R.string.comment_tag_mixi);
			}
		}
		else if(flag == FLAG_POST_FACEBOOK) {
			max_len = MAX_FACEBOOK_COMMENT_LEN;
			
			if (AppConfig.isTestMode()) {
				tag = m_context.getString(R.string.comment_tag_facebook_test);
			} else {
				tag = m_context.getString(R.string.comment_tag_facebook);
			}
		}
		else {
			
			LogUtil.e(TAG, "makeComment.unknown flag(" + flag + ")");
			// Any value other than a single SNS flag returns null, so a combined mask such as 0x3
			// gives null here.
			return null;
		}
		
		/* スペース分を追加 */
		appendLen++;
		
		/* URL分を追加	 */
		appendLen += m_checkinInfoSet.checkin_url.length() + 1;
		
		/* タグ文字数を追加 */
		appendLen += tag.length();
		
		/* 写真URL分を追加 */
		if(flag == FLAG_POST_TWITTER && null != m_uploadImagePageUrl) {
			// Only the tweet carries the photo page URL. Facebook sends the picture as separate
			// fields, and mixi does not use it.
			appendLen += m_uploadImagePageUrl.length() + 1;
		}
		
		comment = new String(m_comment);
		
		/* コメントの文字数チェック */
		if(max_len < (comment.length() + appendLen)) {
			// Example: a Twitter limit of 140, a 20-character URL, a 10-character tag and no photo
			// give an overhead of 1 + 21 + 10 = 32. A 120-character comment then gives 152, which
			// is over 140. The overhead becomes 35, the comment is cut to 105 characters plus
			// "..." (108), and the URL and tag bring the total to exactly 140.
			appendLen += COMMENT_ABBREV.length();
			comment = comment.substring(0, max_len - appendLen);
			comment += COMMENT_ABBREV;
		}
		
		/* コメントにURL等を追加 */
		comment += " " + m_checkinInfoSet.checkin_url;
		// The photo URL follows the check-in URL, which matches the space counted for it above.
		if(flag == FLAG_POST_TWITTER && null != m_uploadImagePageUrl) {
			comment += " " + m_uploadImagePageUrl;
		}
		
		/* タグ付加 */
		if(flag == FLAG_POST_TWITTER) {
			
			if (AppConfig.isTestMode()) {
				comment += " " + m_context.getString(R.string.comment_tag_twitter_test);
			} else {
				comment += " " + m_context.getString(R.string.comment_tag_twitter);
			}
		}
		else if(flag == FLAG_POST_MIXI) {
			
			if (AppConfig.isTestMode()) {
				// mixi and Facebook put the tag in front of the text, while Twitter adds it at the
				// end. The length stays the same because both count one space.
				comment = m_context.getString(R.string.comment_tag_mixi_test) + " " + comment;
			} else {
				comment = m_context.getString(R.string.comment_tag_mixi) + " " + comment;
			}
		}
		else if(flag == FLAG_POST_FACEBOOK) {
			
			if (AppConfig.isTestMode()) {
				comment = m_context.getString(R.string.comment_tag_facebook_test) + " " + comment;
			} else {
				comment = m_context.getString(R.string.comment_tag_facebook) + " " + comment;
			}
		}
		
		return comment;
	}
	
	// 画像のサイズを縮小し、画像品質を圧縮させる
	private String resizePicture() {
		
		/* 元画像のサイズ取得 */
		int srcSize = 0;
		try {
			// The source size is read only for the log line. A failure to open the URI still stops
			// the resize with null.
			InputStream fis = m_context.getContentResolver().openInputStream(m_srcImageUri);
			srcSize = fis.available();
			fis.close();
		} catch (FileNotFoundException fnfe) {
			LogUtil.e(TAG, "resizePicture failed." + fnfe.getMessage());
			return null;
		} catch (IOException ie) {
			LogUtil.e(TAG, "resizePicture failed." + ie.getMessage());
			return null;
		}
		
		/* 圧縮を行う */
		Bitmap bm = ImageUtil.getScaledBitmap(m_context, m_srcImageUri, MAX_PICTURE_WH_SIZE);
		// 画像として読めない場合もリサイズ失敗とする
		if (null == bm) {
			// The source could not be decoded as an image, so the result is the same as any other
			// resize failure: null, and a warning from phase 1.
			return null;
		}
        // JPEG quality is 80 on the 0 to 100 scale. The bitmap is recycled right after encoding
        // because only the bytes are needed.
        byte[] jpegData = ImageUtil.cnvBitmapToJpeg(bm, PICTURE_COMPRESSIBILITY_RATIO);
        bm.recycle();
        
        /* 一時ファイル保存 */
        String cacheDir = m_context.getCacheDir().getPath();
        // A fixed file name in the cache dir, overwritten by each run. The path is handed to the
        // upload in phase 2.
        String cacheFilePath = cacheDir + "/" + "tmp_upload_image.dat";
        
		LogUtil.d(TAG, "resizePicture.SRC file[" + m_srcImagePath + "]");
		LogUtil.d(TAG, "resizePicture.SRC size[" + srcSize + "bytes]");
		LogUtil.d(TAG, "resizePicture.CNV file[" + cacheFilePath + "]");
		LogUtil.d(TAG, "resizePicture.CNV size[" + jpegData.length + "bytes]");
		// try-with-resources closes the stream. Any write error returns null instead of a partial
		// file's path.
		try (OutputStream os = new FileOutputStream(new File(cacheFilePath))) {
			os.write(jpegData);
		} catch (Exception e) {
			LogUtil.e(TAG, "resizePicture.write failed(" + cacheFilePath + ")");
			cacheFilePath = null;
		}
		
		return cacheFilePath;
	}
	
	// メッセージ追記
	private synchronized void appendWarningMessage(String message)
	{
		// Synchronized because the phase thread, the posting threads, the upload threads and the
		// API callbacks all append. Lines are joined with "\n", with no leading newline.
		if (0 < m_warning_msg.length()) {
			m_warning_msg += "\n";
		}
		
		m_warning_msg += message;
	}

	
	private void callbackCompleted() {
		// The four result methods post to the handler, so the caller's callback and the exec count
		// change both happen on the handler's thread.
		m_handler.post(new Runnable() {
			public void run() {
				// Releases the exec count taken in exec, so the next exec is accepted only after
				// this result is delivered.
				m_execCount--;
				LogUtil.d(TAG, "Callback: completed.");
				if(null != m_callback)
					m_callback.responseCompleted(m_checkinInfoSet, m_seasonCheckinInfo);
			}
		});
	}
	private void callbackCanceled() {
		m_handler.post(new Runnable() {
			public void run() {
				m_execCount--;
				LogUtil.d(TAG, "Callback: canceled.");
				if(null != m_callback)
					m_callback.responseCanceled();
			}
		});
	}
	private void callbackFailed() {
		m_handler.post(new Runnable() {
			public void run() {
				m_execCount--;
				LogUtil.e(TAG, "Callback: failed.(phase=" + m_phase + ")");
				if(null != m_callback)
					m_callback.responseError();
			}
		});
	}
	private void callbackWarning() {
		m_handler.post(new Runnable() {
			public void run() {
				m_execCount--;
				LogUtil.e(TAG, "Callback: warning.(phase=" + m_phase + ")");
				if(null != m_callback)
					m_callback.responseWarning(m_checkinInfoSet, m_seasonCheckinInfo, m_warning_msg);
			}
		});
	}
	/**
	 * Only ids 3001 and 3002 are handled. The reply arrives later through the callback set here,
	 * not as a return value.
	 */
	private void execAppServerAPI(int api_id) {

		switch(api_id) {
		case 3001:		/* set_CheckinInfo */
			LogUtil.d(TAG, "[API-CALL]set_CheckinInfo");
			m_appsrvRequest.setResponseCallback(m_setCheckinInfoCallback);
			m_appsrvRequest.set_CheckinInfo(m_user_id, m_season_id, m_kind,
					m_spot_id, m_rating, m_friends, m_spot_name, m_comment);
			break;
		case 3002:		/* set_CheckinImage */
			LogUtil.d(TAG, "[API-CALL]set_CheckinImage");
			m_appsrvRequest.setResponseCallback(m_setCheckinImageCallback);
			// Needs checkin_id from the first API's reply, together with both upload URLs.
			m_appsrvRequest.set_CheckinImage(m_checkinInfoSet.checkin_id, m_uploadImageUrl, m_uploadImagePageUrl);
			break;
		default:
			LogUtil.e(TAG, "unknown api kind.(" + api_id + ")");
			break;
		}
	}

	/**
	 * Handles the set_CheckinInfo reply. Only a status between 0 and 999 followed by
	 * responseFinished moves to phase 1. Any other path ends the run as failed or canceled.
	 */
	private class SetCheckinInfoCallback extends Ride100daysResponseCallback {

		private static final String API_NAME = "set_CheckinInfo";
		private boolean apiSuccessFlg;

		public void responseStart() {
			LogUtil.d(TAG, "[API-R-START]" + API_NAME);
			apiSuccessFlg = false;
			// Results are cleared when a reply begins, so a failed run does not report the
			// previous run's check-in data.
			m_checkinInfoSet = null;
			m_seasonCheckinInfo = null;
		}

		public void responseCanceled() {
			LogUtil.d(TAG, "[API-R-CANCEL]" + API_NAME);
			callbackCanceled();
		}

		public void responseFinished() {
			LogUtil.d(TAG, "[API-R-FINISH]" + API_NAME);
			if (apiSuccessFlg) {
				apiSuccessFlg = false;
				// Posting to the handler makes nextPhase see a thread other than m_thread, so
				// phase 1 runs on a new worker thread.
				m_handler.post(new Runnable() {
					public void run() {
						nextPhase();
					}
				});
			} else {
				callbackFailed();
			}
		}

		public void responseException(Exception e) {
			LogUtil.e(TAG, "[API-R-EXCEPTION]" + API_NAME + ":" + e.toString());
			callbackFailed();
		}

		public void responseStatus(Ride100days_status status) {
			LogUtil.d(TAG, "[API-R-STATUS]" + API_NAME + ":code[" + status.code + "]");
			LogUtil.d(TAG, "[API-R-STATUS]" + API_NAME + ":desc[" + status.description + "]");

			// A status code from 0 to 999 counts as success; anything outside that range counts as
			// failure.
			if (status.code >= 0 && status.code <= 999) {
				apiSuccessFlg = true;
			} else {
				apiSuccessFlg = false;
			}
		}
		
		public void responseCheckinSet(Ride100days_checkin_info_set aCheckinInfoSet)
		{
			m_checkinInfoSet = aCheckinInfoSet;
		}
		
		/**
		 * A non-null season block is also saved to preferences: the valid flag, the riding-day
		 * count and the resort count.
		 */
		public void responseSeasonCheckinInfo(Ride100days_season_checkin_info aSeasonCheckinInfo) {
			m_seasonCheckinInfo = aSeasonCheckinInfo;
			
			/* シーズン情報がある場合のみ設定する */
			if (null != aSeasonCheckinInfo) {
    			Ride100daysPref.setSeasonInfoValid(true);
    			Ride100daysPref.setRidingDaysCount(aSeasonCheckinInfo.days_count);
    			Ride100daysPref.setCheckinResortCount(aSeasonCheckinInfo.resort_count);  
			}
		}
	}
	
	/**
	 * Handles the set_CheckinImage reply. A failure only adds a warning, and every outcome except
	 * cancel moves the run on to phase 4.
	 */
	private class SetCheckinImageCallback extends Ride100daysResponseCallback {

		private static final String API_NAME = "set_CheckinImage";
		private boolean apiSuccessFlg;

		public void responseStart() {
			LogUtil.d(TAG, "[API-R-START]" + API_NAME);
			apiSuccessFlg = false;
		}

		public void responseCanceled() {
			LogUtil.d(TAG, "[API-R-CANCEL]" + API_NAME);
			callbackCanceled();
		}

		public void responseFinished() {
			LogUtil.d(TAG, "[API-R-FINISH]" + API_NAME);
			if (apiSuccessFlg) {
				apiSuccessFlg = false;
			} else {
				/* 失敗ならWarningメッセージのみ */
				appendWarningMessage(m_context.getString(R.string.post_err_set_checkin_image));
			}
			
			// Advances whether the call succeeded or not, through the handler, so phase 4 runs on
			// a new worker thread.
			m_handler.post(new Runnable() {
				public void run() {
					nextPhase();
				}
			});
		}

		public void responseException(Exception e) {
			LogUtil.e(TAG, "[API-R-EXCEPTION]" + API_NAME + ":" + e.toString());
			/* 失敗ならWarningメッセージのみ */
			appendWarningMessage(m_context.getString(R.string.post_err_set_checkin_image));
			// Called without the handler post. nextPhase still starts a new worker unless this
			// runs on m_thread itself.
			nextPhase();
		}

		public void responseStatus(Ride100days_status status) {
			LogUtil.d(TAG, "[API-R-STATUS]" + API_NAME + ":code[" + status.code + "]");
			LogUtil.d(TAG, "[API-R-STATUS]" + API_NAME + ":desc[" + status.description + "]");

			if (status.code >= 0 && status.code <= 999) {
				apiSuccessFlg = true;
			} else {
				apiSuccessFlg = false;
			}
		}
	}
}
