/*
 * Opens a web page in a WebView. onCreate sets up the layout, then makeView reads the url and
 * last_disp_id extras, picks a title bar and checks connectivity; if online, it loads the page 200
 * ms later through ContentViewClient. That client shows a cancelable progress dialog for the first
 * page and detaches itself when the page finishes, and cancelling the dialog finishes the
 * activity. The first window focus event sets the initial zoom from the view's width. The home
 * button and back key share one IgnoreClick, and transitionDisplay maps 0 to finishing and 200 to
 * returning to HomeActivity.
 */
package com.galveno.ride100days;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysMisc;
import com.galveno.ride100days.Util.LogUtil;

/**
 * <p>WebView画面</p>
 */
public class WebViewActivity extends BaseActivity implements Ride100daysDef, View.OnClickListener {
	/** WebView表示URL */
	public static final String KEY_URL = "url";
	
	private Context          m_context;
	
	// 遅延ロード用ハンドラ
	Handler m_handler = new Handler();
	
	// 補助クラス
	private IgnoreClick      m_ignoreClick = new IgnoreClick();
	
	// 伝達情報
	private int              m_lastDispID = 0;
	private String           m_url = ""; // 表示URL
	
	// 初期スケール設定済みフラグ
	private boolean          m_set_scale = false;
	
	/**
	 * <p>アクティビティ開始時の呼び出し</p>
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_context = this;

		setContentView(R.layout.d2000_webview);
		
		findViewById(R.id.btn_home).setOnClickListener(this);
		findViewById(R.id.btn_tutorial).setVisibility(View.GONE);
				
		makeView();
	}
	
	/**
	 * <p>クリックイベント/p>
	 * @param v クリックされたView
	 */
	@Override
	public void onClick(View v) {
		// Taps that check() flags as repeated are dropped, so the home screen is not started
		// twice.
		if (m_ignoreClick.check()) {
			LogUtil.w("Ride100days", "ignore consecutive click.");
			return; // ignore
		}
		
		switch(v.getId()) {
		case R.id.btn_home:
			transitionDisplay(200);
			break;
		}
	}
	
	/**
	 * <p>キーイベント</p>
	 * @param e KeyEvent
	 * @return boolean 親クラスの検出結果
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
    	// バックキーの連打抑止
    	if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_DOWN) {
            // Returning false without calling super swallows a quick repeated back press. Because
            // the IgnoreClick is shared, a back press right after a home tap counts as repeated
            // too.
            if (m_ignoreClick.check()) {
            	LogUtil.w("Ride100days", "ignore consecutive click(back key).");
            	return false; // ignore
            }
    	}
    	
    	return super.dispatchKeyEvent(e);
    }
	
	/**
	 * <p>ウィンドウのフォーカス(結果)イベント</p>
	 * @param hasFocus
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// WebView幅をscaleに設定
		if (m_set_scale == false) {
			// The view's width is known only after layout, so the scale is set on focus rather
			// than in onCreate, and m_set_scale limits this to the first focus event. Example: a
			// width of 1080 gives 1080 / 640 = 1.6875, so the initial scale is 168.
			WebView wv = (WebView)findViewById(R.id.wv_content);
			float scale = (float)wv.getWidth() / 640;
			wv.setInitialScale((int)(100 * scale));
			m_set_scale = true;
		}
	}
	
	/**
	 * <p>ネットワーク接続状態チェック</p>
	 * <p>NG時はエラーダイアログを出す</p>
	 * @return true:接続中 / false:接続失敗
	 */
	private boolean checkNetwork() {
		// When offline, the dialog only informs; the activity stays open with an empty WebView.
		boolean bConnected = Ride100daysMisc.isConnected(m_context);
		if (bConnected == false) {
			showErrDialog(getString(R.string.dlg_msg_err_network));
		}
		return bConnected;
	}
	
	/**
	 * <p>実際の画面表示</p>
	 * <p>URL取得とWebViewによるWEBページダウンロード</p>
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void makeView() {
		// 引数取得
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			m_lastDispID = extras.getInt("last_disp_id", 0);
			m_url = extras.getString(KEY_URL);
		}
		// A missing extras bundle leaves m_url at "", and a missing url key gives null. Both cases
		// end here, and nothing is loaded.
		if (m_url == null || m_url.length() <= 0) {
			LogUtil.e("Ride100days", "URL is not specified.");
			// ここには来ないはず...
		}
		else {
	        LinearLayout ly = (LinearLayout)findViewById(R.id.LY_titlebar);
	        // 900 and any unlisted id use the friends title bar; 800 and 3000 each have their own.
	        if (m_lastDispID == 900) {
	        	ly.setBackgroundResource(R.drawable.title_friends);
	        }
	        else if (m_lastDispID == 800) {
	        	ly.setBackgroundResource(R.drawable.title_myseason);
	        }
	        else if (m_lastDispID == 3000) {
	        	ly.setBackgroundResource(R.drawable.title_checkin);
	        }
	        else {
	        	ly.setBackgroundResource(R.drawable.title_friends);
	        }
        
			if (checkNetwork()) {
				final WebView wv = (WebView)findViewById(R.id.wv_content);
				wv.setWebViewClient(new ContentViewClient());
				wv.getSettings().setBuiltInZoomControls(true);
				wv.getSettings().setJavaScriptEnabled(true);

				// WebViewをロードして内容を表示
				m_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Runs 200 ms later on the UI thread and reads m_url at that moment.
						wv.loadUrl(m_url);
					}
				}, 200); // 適当なウェイト
			}
		}
	}
	
	/**
	 * <p>エラーダイアログ表示のみ</p>
	 * @param message エラーメッセージ
	 */
	public void showErrDialog(String message) {
		// Unlike the error dialogs on the other screens, closing this one leaves the activity
		// open.
		new AlertDialog.Builder(m_context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.common_error)
		.setMessage(message)
		.setPositiveButton("OK", null)
		.create().show();
	}
	
	/**
	 * <p>画面遷移</p>
	 * @param dspID 画面ID
	 */
	private void transitionDisplay(int dspID) {
		switch (dspID) {
		case 0:
			finish();
			break;
		case 200:
			Intent intent = new Intent(m_context, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			LogUtil.e("Ride100days", "Unknown dspID(" + dspID + ")");
			break;
		}
	}
	
	/**
	 * <p>コンテンツWeb表示用のWebViewClient</p>
	 */
	public final class ContentViewClient extends WebViewClient {
		/** ロード中ダイアログ */
		protected ProgressDialog m_ProgressDialog;
		
		/**
		 * <p>読み込み開始イベント<p>
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The null check keeps redirects or repeated start events from stacking several
			// dialogs.
			if (m_ProgressDialog == null) {
				m_ProgressDialog = new ProgressDialog(m_context);
				m_ProgressDialog.setMessage(getString(R.string.progress_msg_loading));
				m_ProgressDialog.setIndeterminate(true);
				m_ProgressDialog.setCancelable(true);
				m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling with back closes the dialog and also finishes the activity.
						transitionDisplay(0); // キャンセル->画面終了
					}
				});
				m_ProgressDialog.show();
			}
		}
		
		/**
		 * <p>読み込み終了イベント<p>
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
				m_ProgressDialog = null;
			}
			// Detaching the client means pages opened after the first one finishes no longer show
			// the progress dialog.
			view.setWebViewClient(null);
			super.onPageFinished(view, url);
		}
		
		/**
		 * <p>URL読み込み時の処理（既定動作）</p>
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning super's result keeps the default handling for link navigation.
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
}
