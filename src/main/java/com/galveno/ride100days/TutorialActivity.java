/*
 * Shows a bundled HTML tutorial page chosen by the last_disp_id extra. loadData reads that extra
 * once, before makeView builds the screen. Each known id picks both the page under the tutorial
 * asset folder and the matching title bar background.
 */
package com.galveno.ride100days;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Util.LogUtil;

/**
 * <p>チュートリアル画面</p>
 */
public class TutorialActivity extends BaseActivity implements Ride100daysDef {
	// 補助クラス
	private IgnoreClick m_ignoreClick = new IgnoreClick();
	
	// 伝達情報
	private int         m_lastDispID = 0;
	
	/**
	 * <p>アクティビティ開始時の呼び出し</p>
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		loadData();
		
		makeView();
	}
	
	/**
	 * <p>システムバックキー処理</p>
	 */
	@Override
	public void onBackPressed() {
		// A back press that check() flags as repeated is dropped; otherwise the screen simply
		// closes.
		if (m_ignoreClick.check()) {
			LogUtil.w("Ride100days", "ignore consecutive click.");
			return; // ignore
		}
		
		finish();
	}
	
	/**
	 * <p>引数の取得</p>
	 */
	private void loadData() {
		// 引数取得
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Stays 0 when the extra is absent.
			m_lastDispID = extras.getInt("last_disp_id", 0);
		}
	}
	
	/**
	 * <p>実際の画面表示</p>
	 */
	private void makeView() {
		setContentView(R.layout.d2100_tutorial);

		String url = "file:///android_asset/html/tutorial/";
		
		// URL作成とタイトルバー背景画像決定
		LinearLayout ly = (LinearLayout)findViewById(R.id.LY_titlebar);
		// Example: 400 gives the check-in title bar and ".../tutorial/checkin.html". Ids not
		// listed keep the layout's own title bar and the folder URL unchanged.
		switch (m_lastDispID) {
		case 300:
			ly.setBackgroundResource(R.drawable.title_finder);
			url += "finder.html";
			break;
			
		case 400:
			ly.setBackgroundResource(R.drawable.title_checkin);
			url += "checkin.html";
			break;
			
		case 800:
			ly.setBackgroundResource(R.drawable.title_myseason);
			url += "myseason.html";
			break;
			
		case 900:
			ly.setBackgroundResource(R.drawable.title_friends);
			url += "friends.html";
			break;
			
		case 1000:
			ly.setBackgroundResource(R.drawable.title_ranking);
			url += "ranking.html";
			break;
			
		case 1100:
			ly.setBackgroundResource(R.drawable.title_setting);
			url += "setting.html";
			break;
			
		default:
			break;
		}
		
		// チュートリアル表示(WebView経由)
		findViewById(R.id.btn_home).setVisibility(View.GONE);
		// Both title bar buttons are hidden, so the back key is the only way out.
		findViewById(R.id.btn_tutorial).setVisibility(View.GONE);
		
		WebView wvContent = (WebView)findViewById(R.id.wv_content);
		wvContent.getSettings().setBuiltInZoomControls(true);
		wvContent.loadUrl(url);
	}
}
