/*
 * Shows the splash layout while a background thread creates the spot database, then opens the home
 * screen no sooner than SPLASH_MIN_TIME after onResume. The thread posts its result to the UI
 * thread through m_handler, and SplashCallback runs on the same thread through m_handlerSplash, so
 * m_splash_end and m_next_disp_id are touched only there. Whichever of the two arrives first
 * records its part, and the second one triggers the move to HomeActivity. A failed creation shows
 * a dialog that finishes the activity.
 */
package com.galveno.ride100days;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Database.SpotDb;
import com.galveno.ride100days.Util.LogUtil;

/**
 * <p>起動アクティビティ</p>
 */
public class StartActivity extends BaseActivity implements Ride100daysDef {
	// 定数
	private static final int SPLASH_MIN_TIME = 1000; // スプラッシュ表示時間(msec)

	Context m_context;
	
	/**
	 * Both handlers are created while the activity is constructed, so they post to the main
	 * thread's queue.
	 */
	private Handler m_handlerSplash = new Handler();
	private SplashCallback m_splashCallback = null;
	
	// スレッド（UIスレッドではない別スレッドからダイアログを出す場合に使用）
	Handler m_handler = new Handler();
	
	/**
	 * Screen id waiting for the splash to end; 0 means no request has arrived yet.
	 */
	private int m_next_disp_id = 0;
	private boolean m_splash_end = false;
	
	/**
	 * <p>アクティビティ開始時の呼び出し</p>
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_context = this;
		
		// アプリ起動時にスプラッシュを表示する
		setContentView(R.layout.d0100_splash);
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// データベース作成
				SpotDb spotDb = new SpotDb(m_context);
				try {
					spotDb.createDatabase();
					// 画面遷移はスプラッシュのタイマーと同じUIスレッドで行う
					m_handler.post(new Runnable() {
						@Override
						public void run() {
							// If the splash timer has not fired yet, this only stores 200 in
							// m_next_disp_id.
							transitionDisplay(200);
						}
					});
				} catch (Exception e) {
					m_handler.post(new Runnable() {
						@Override
						public void run() {
							// データベースが作成に失敗したらアプリ終了
							showErrDialogExit(getString(R.string.dlg_msg_err_create_database));
						}
					});
				}
			}
		});
		thread.start();
	}
	
	/**
	 * <p>resume時のコールバック</p>
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Splash表示用タイマーセット
		m_splashCallback = new SplashCallback();
		// The timer restarts on every resume, so coming back from a pause waits the full interval
		// again.
		m_handlerSplash.postDelayed(m_splashCallback, SPLASH_MIN_TIME);
	}
	
	/**
	 * <p>pause時のコールバック</p>
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Splashまだ消えてない場合の保険のイベント除去
		if (m_splashCallback != null) {
			// Removing the pending callback keeps a paused activity from starting the home screen;
			// onResume posts a fresh one.
			m_handlerSplash.removeCallbacks(m_splashCallback);
			m_splashCallback = null;
		}
	}
	
	/**
	 * <p>エラーダイアログ表示（閉じたら画面終了）</p>
	 * @param message エラーメッセージ
	 */
	public void showErrDialogExit(String message) {
		new AlertDialog.Builder(m_context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.app_name)
			.setMessage(message)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			})
			.create().show();
	}
	 
	/**
	 * <p>画面遷移</p>
	 * @param dspID 画面ID
	 */
	private void transitionDisplay(int dspID) {
		// Example: creation ends at 300 ms, so 200 is stored, and the callback at 1000 ms sets
		// m_splash_end and replays 200. If creation ends at 1500 ms instead, the flag is already
		// set and the move happens at once.
		if (m_splash_end == false) {
			// スプラッシュ未終了 -> スプラッシュ表示が終わったら画面遷移する
			m_next_disp_id = dspID;
		}
		else {
			// スプラッシュ終了 -> すぐに次画面へ
			Intent intent = null;
			
			switch (dspID) {
			case 200:
				// ホーム画面
				intent = new Intent(m_context, HomeActivity.class);
				intent.putExtra("last_disp_id", 100);
				startActivityForResult(intent, dspID);
				// Finishing removes the start screen, so back from home does not return to the
				// splash.
				finish();
				break;
				
			default:
				LogUtil.e("Ride100days", "Unknown dsp_id(" + dspID + ")");
				break;
			}
		}
	}
	
	// Splash表示タイムアウト
	class SplashCallback implements Runnable {
		@Override
		public void run() {
			m_splash_end = true;
			if (m_next_disp_id != 0) {
				transitionDisplay(m_next_disp_id);
			}
			else {
				// The database thread has not reported yet. Because m_splash_end is now true, its
				// post will move to the next screen as soon as it runs.
				LogUtil.d("Ride100days", "splash expiration " + SPLASH_MIN_TIME + "msec - wait check.");
			}
		}
	}
}
