/*
 * Completion screen shown after a check-in. It reads a local-hero flag, the spot and the check-in
 * info from intent extras, and once the window has focus it sizes and places the done button by
 * scaling a 640×787 design frame to the screen. Pressing done goes home, or, when the user has
 * just become local hero, shows a dialog that can open CiSpotPostActivity with the spot and
 * check-in info. The back key is consumed so it never closes the screen.
 */
package com.galveno.ride100days;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galveno.Ride100daysApiV1.Ride100days_checkin_info_set;
import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Util.LogUtil;

public class CongratulationsActivity extends BaseActivity implements Ride100daysDef, View.OnClickListener {
	/*********************************************************
					データ定義
	*********************************************************/
	private Context				m_context;				// このビューのContext
	/**
	 * Filters repeated clicks on the done button; a click for which check() returns true is
	 * dropped.
	 */
	private IgnoreClick			m_ignoreClick = new IgnoreClick();
	//-----
	private boolean			m_isBecomeLocalHero = false;

	/**
	 * mSpotInfo and mCheckInInfoSet are not used on this screen; they are only forwarded to the
	 * post screen in transitionDisplay(3100).
	 */
	SpotInfo mSpotInfo;
	Ride100days_checkin_info_set mCheckInInfoSet;

	/*********************************************************
					標準メソッド
	*********************************************************/
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context = this;
		//----- Viewのレイアウトを設定
		setContentView(R.layout.d0600_congratulations);
		Button btn = (Button) findViewById(R.id.btn_done);
		btn.setOnClickListener(this);
		loadData();
	}

	//--------------------------------------------------------------------------
	// データの読み込み
	//--------------------------------------------------------------------------
	private void loadData() {
		Bundle extras = getIntent().getExtras();
		// A missing "is_become_local_hero" key reads as false, which sends done straight home.
		m_isBecomeLocalHero = extras.getBoolean("is_become_local_hero");

		mSpotInfo = (SpotInfo) extras.getSerializable("spot_info");
		mCheckInInfoSet = (Ride100days_checkin_info_set)extras.getSerializable("check_in_info_set");
	}

	//--------------------------------------------------------------------------
	// クリックイベント
	//--------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		if (m_ignoreClick.check()) {
			LogUtil.w("Ride100days","ignore consecutive click.");
			return;
		}

		switch (v.getId()) {
		case R.id.btn_done:
			transitionDisplay();
			break;
		default:
			break;
		}
	}

	//--------------------------------------------------------------------------
	// ハードキーのイベントを処理
	//--------------------------------------------------------------------------
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Back is never passed to super: ACTION_DOWN returns false and ACTION_UP returns true, so
		// the key cannot close this screen.
		if (e.getKeyCode()==KeyEvent.KEYCODE_BACK) {
			return (e.getAction()!=KeyEvent.ACTION_DOWN);
		}

		return super.dispatchKeyEvent(e);
	}

	//--------------------------------------------------------------------------
	// ウィンドウフォーカス変更
	//--------------------------------------------------------------------------
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		// View heights are only known after layout, so adjustElements runs on focus gain;
		// regaining focus later reapplies the same layout.
		super.onWindowFocusChanged(hasFocus);

		//----- ウィンドウにフォーカス：表示領域サイズが登録されたタイミング -----
		if (hasFocus) adjustElements();
	}

	//--------------------------------------------------------------------------
	// 各種部品の位置調整
	//--------------------------------------------------------------------------
	private void adjustElements() {
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		int dispW = wm.getDefaultDisplay().getWidth();
		// Width comes from the display, height from the background image.
		int dispH = findViewById(R.id.img_background).getHeight();
		float frameScaleW, frameScaleH;
		int[][] frameRect = {{ 0, 0, 640, 787 },};	// フレームのサイズ
		frameScaleW = dispW / (float)frameRect[0][2];
		frameScaleH = dispH / (float)frameRect[0][3];
		// The smaller scale is used for both axes so the frame fits without distortion. For
		// example, on a 1080×1600 area the width scale is 1.6875 and the height scale is about
		// 2.03, so 1.6875 is used: the frame is 1080×1328, ofsX 0 and ofsY 136.
		if (frameScaleW < frameScaleH) {
			frameScaleH = frameScaleW;
		} else {
			frameScaleW = frameScaleH;
		}
		int frameW = (int)(frameRect[0][2]*frameScaleW);
		int frameH = (int)(frameRect[0][3]*frameScaleW);
		int ofsX = ((dispW - frameW) / 2);
		int ofsY = ((dispH - frameH) / 2);
		LogUtil.d("Ride100days","-----dispH["+dispH+"]"+"frameH["+frameH+"]"+"ofsX["+ofsX+"]"+"ofsY["+ofsY+"]");
		//-----
		int top, width, height, left;
		RelativeLayout.LayoutParams lp;
		Button btn;
		int[][] btnRect = {{ 0, 670, 400, 76 },};	// ボタンのサイズ
		// Button coordinates are scaled from the same frame. Continuing the example: top = 1130 +
		// 136 = 1266, width 675, height 128, and left = (1080 − 675) / 2 = 202, centered
		// horizontally on the display.
		top = (int)(btnRect[0][1]*frameScaleW) + ofsY;
		width = (int)(btnRect[0][2]*frameScaleW);
		height = (int)(btnRect[0][3]*frameScaleW);
		left = (dispW-width)/2;
		lp = new RelativeLayout.LayoutParams(width, height);
		// Only left and top margins place the button inside its RelativeLayout parent.
		lp.setMargins(left, top, 0, 0);
		btn = (Button) findViewById(R.id.btn_done);
		btn.setLayoutParams(lp);
	}

	//--------------------------------------------------------------------------
	// 表示遷移
	//--------------------------------------------------------------------------
	private void transitionDisplay() {
		// The dialog cannot be cancelled, so the user must choose. The positive button carries the
		// NO label and goes home; the negative button carries the OK label and opens the post
		// screen.
		if (m_isBecomeLocalHero == true) {
			new AlertDialog.Builder(m_context)
			.setTitle(R.string.dlg_title_became_local_hero)
			.setMessage(R.string.dlg_msg_became_local_hero)
			.setCancelable(false)
			.setPositiveButton(R.string.button_title_NO, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					transitionDisplay(200);
				}})
			.setNegativeButton(R.string.button_title_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					transitionDisplay(3100);
				}})
			.create().show();
		} else {
			transitionDisplay(200);
		}
	}
	//--------------------------------------------------------------------------
	// 表示遷移
	//--------------------------------------------------------------------------
	private void transitionDisplay(int dspID) {
		switch(dspID) {
		case 200:
			Intent intent = new Intent(m_context, HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case 3100:
		{
			Intent i = new Intent(m_context, CiSpotPostActivity.class);
			// last_disp_id 3200 tells CiSpotPostActivity the post comes from this screen; it
			// receives the check-in info set instead of companion IDs or ratings.
			i.putExtra("last_disp_id", 3200);
			i.putExtra("spot_info", mSpotInfo);
			i.putExtra("check_in_info_set", mCheckInInfoSet);
			startActivity(i);
			break;
		}
		default:
			// Unknown IDs are only logged and the screen stays as is.
			LogUtil.e("Ride100days","Unknown dspID("+dspID+")");
			break;
		}
	}
}
