/*
 * Shows the detail page for one spot. onCreate hands off to loadData, which takes the SpotInfo
 * passed under KEY_SPOT_INFO and reads that spot's HTML detail text from SpotDb; only when both
 * succeed does it call makeView to build the screen. Any failure on that path shows a dialog whose
 * OK or cancel finishes the activity. The home button and the back key share one IgnoreClick, so a
 * back press just after a home tap is also dropped. transitionDisplay maps 0 to finishing and 200
 * to returning to HomeActivity.
 */
package com.galveno.ride100days;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysMisc;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Database.SpotDb;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.Util.LogUtil;

/**
 * <p>スポット詳細画面</p>
 */
public class SpotDetailActivity extends BaseActivity implements Ride100daysDef, View.OnClickListener {
	/** スポット一覧画面から伝達するスポット情報 */
	public static final String KEY_SPOT_INFO = "spot_info";
	
	private Context          m_context;
	
	// 補助クラス
	private IgnoreClick      m_ignoreClick = new IgnoreClick();
	
	// 伝達情報
	private SpotInfo         m_spotInfo = null;
	
	// データベース関連
	private String           m_spotDetailInfo;
	
	/**
	 * <p>アクティビティ開始時の呼び出し</p>
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_context = this;

		loadData();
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
            // Returning false without calling super swallows a quick second back press, so it does
            // not reach the activity. Only ACTION_DOWN of the back key is checked; every other
            // event passes straight to super.
            if (m_ignoreClick.check()) {
            	LogUtil.w("Ride100days", "ignore consecutive click(back key).");
            	return false; // ignore
            }
    	}
    	
    	return super.dispatchKeyEvent(e);
    }
	
	/**
	 * <p>エラーダイアログ表示（閉じたら画面終了）</p>
	 * @param message エラーメッセージ
	 */
	public void showErrDialogExit(String message) {
		// OK and cancelling with back both lead to transitionDisplay(0), so closing this dialog
		// always ends the screen.
		new AlertDialog.Builder(m_context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.common_error)
		.setMessage(message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				transitionDisplay(0);
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				transitionDisplay(0);
			}
		})
		.create().show();
	}
	
	/**
	 * <p>動的表示に使用するデータのロード</p>
	 * <p>引数の取得やデータベースからデータの読み出しを行う</p>
	 */
	private void loadData() {
		// 引数取得
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			m_spotInfo = (SpotInfo)extras.getSerializable(KEY_SPOT_INFO);
		}
		// A missing extras bundle and a missing entry both end up here. Returning stops before
		// makeView, which dereferences m_spotInfo.
		if (m_spotInfo == null) {
			showErrDialogExit(getString(R.string.dlg_msg_err_unknown));
			return;
		}
		
		// 詳細情報取得
		SpotDb db = new SpotDb(m_context);
		try {
			db.openDatabase();
			// The kind and id of the passed spot together select the detail text, which makeView
			// later renders as HTML.
			m_spotDetailInfo = db.getSpotDetailInfo(m_spotInfo.kind, m_spotInfo.id);
			db.closeDatabase();
		} catch (Exception e) {
			// The database is closed on the failure path too, because the exception may come from
			// either the open or the query.
			db.closeDatabase();
			showErrDialogExit(getString(R.string.dlg_msg_err_open_database));
			return;
		}
		
		// データ準備完了。画面表示処理に移る
		makeView();
	}
	
	/**
	 * <p>実際の画面表示</p>
	 */
	private void makeView() {
		Ride100daysMisc.debugHeapLog(m_context, "onCreate");
		setContentView(R.layout.d1300_spot_detail);
		
		// RideNumberに応じて背景画像を変える
		if (Ride100daysPref.getRidingDaysCount() >= 100) {
			((ImageView)findViewById(R.id.img_background)).setImageResource(R.drawable.background6);
		}
		
		// Resort spots get the resort title bar; every other kind falls back to the dealer title.
		LinearLayout ly = (LinearLayout)findViewById(R.id.LY_titlebar);
        if (m_spotInfo.kind == SpotKind.resort) {
        	// リゾート情報
        	ly.setBackgroundResource(R.drawable.title_resort_info);
        }
        else {
        	// ディーラー情報
        	ly.setBackgroundResource(R.drawable.title_dealer_info);
        }
    
		findViewById(R.id.btn_home).setOnClickListener(this);
		findViewById(R.id.btn_tutorial).setVisibility(View.GONE);
        
        // スポット詳細情報表示
        WebView wv = ((WebView)findViewById(R.id.wv_content));
        wv.getSettings().setBuiltInZoomControls(true);
        // The layout is set only in makeView, so nothing but the error dialog appears if loading
        // failed. Here the stored HTML string is rendered as-is with UTF-8 encoding.
        wv.loadDataWithBaseURL(null, m_spotDetailInfo, "text/html", "UTF-8", null);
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
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity forward and closes the
			// activities above it, this one included, instead of stacking a new home screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			LogUtil.e("Ride100days", "Unknown dspID(" + dspID + ")");
			break;
		}
	}
}
