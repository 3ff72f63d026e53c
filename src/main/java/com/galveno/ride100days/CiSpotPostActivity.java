/*
 * Composes and sends one of four posts, chosen by the "last_disp_id" extra: a resort check-in
 * (510), a dealer check-in (710), a season record (800) or a local-hero post (3200). loadData
 * reads the intent extras, builds a default comment and then calls makeView to lay out the screen
 * for that kind. The done button runs execPost, which fills the shared Checkin object and runs it.
 * m_checkinCallback then hops onto the main thread through m_handler and picks the next screen
 * with transitionDisplay. The picture comes from the camera or the gallery through
 * onActivityResult, and m_pictureUri and m_prevPictureUri are kept in the saved state so they
 * survive recreation.
 */
package com.galveno.ride100days;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galveno.Ride100daysApiV1.Ride100days_checkin_info_set;
import com.galveno.Ride100daysApiV1.Ride100days_season_checkin_info;
import com.galveno.ride100days.Bundle.Checkin;
import com.galveno.ride100days.Bundle.CheckinCallback;
import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.Bundle.ResortRatingInfo;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysMisc;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Database.FriendsDb;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Util.ImageUtil;
import com.galveno.ride100days.Util.LogUtil;
import com.galveno.ride100days.localhero.LocalHeroChecker;
import com.galveno.ride100days.localhero.LocalHeroCheckerInterface;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements LocalHeroCheckerInterface so that mLocalHeroChecker can be built with this activity
 * and requestMoveToHomeActivity can send the user home.
 */
public class CiSpotPostActivity extends BaseActivity implements Ride100daysDef, View.OnClickListener, LocalHeroCheckerInterface {

	/**
	 * Extra keys read from this activity's launch intent and written when it starts
	 * CongratulationsActivity or relaunches itself for the local-hero post.
	 */
	public static final String KEY_SPOT_INFO = "spot_info";
	public static final String KEY_TOGETHER_USER_ID = "together_user_id";
	public static final String KEY_CHECK_IN_INFO_SET = "check_in_info_set";
	public static final String KEY_IS_BECOME_LOCAL_HERO = "is_become_local_hero";
	public static final String KEY_RESORT_RATING_INFO = "resort_rating_info";
	public static final String KEY_RESORT_CNT = "resort_cnt";
	public static final String KEY_RIDING_CNT = "riding_cnt";

	/**
	 * Request codes that let onActivityResult tell a camera result from a gallery result; only a
	 * camera cancel deletes a file.
	 */
	private static final int REQ_CODE_START_CAMERA = 1000;
	private static final int REQ_CODE_START_GALLERY = 1001;

	/**
	 * Created during field initialisation on the main thread, so every runnable posted to it runs
	 * on the UI thread, including the check-in callbacks.
	 */
	Handler m_handler = new Handler();

	/**
	 * Shared by the buttons, the back key and the picture menu, so a fast second tap on any of
	 * them is dropped when check() returns true.
	 */
	private IgnoreClick m_ignoreClick = new IgnoreClick();
	private Context m_context;

	/**
	 * Built in onCreate, filled by makeCheckInData and started by exec() in execPost; its results
	 * arrive at m_checkinCallback.
	 */
	private Checkin m_checkin;
	private SpotInfo m_spotInfo = null;
	ArrayList<Long> m_togetherUserIdList = null;
	private ResortRatingInfo m_resortRatingInfo = null;
	private int m_resort_cnt = 0;
	private int m_riding_cnt = 0;
	/**
	 * The screen kind; it stays 0 when the extra is missing, which lands in the default branch of
	 * makeTitleAndHeader and shows the exit error dialog.
	 */
	private int m_lastDispID = 0;
	/**
	 * Current picture, or null for none; during a camera capture it is the MediaStore row inserted
	 * before the camera starts.
	 */
	private Uri m_pictureUri;
	private FriendsDb m_friendsDb;
	private ProgressDialog m_ProgressDialog;

	String m_def_comment = "";
	/**
	 * Days count taken just before posting, so a result of 100 counts as a new milestone only if
	 * this post reached it: saved 99 and returned 100 opens the congratulations screen, but saved
	 * 100 and returned 100 does not.
	 */
	private int m_saveDaysCount = 0;
	/**
	 * Set once the server accepts a post, fully or with a warning; transitionDisplay(0) then
	 * reports RESULT_OK instead of RESULT_CANCELED.
	 */
	private boolean m_success = false;

	private LocalHeroChecker mLocalHeroChecker = new LocalHeroChecker(this);
	boolean mIsBecomeLocalHero = false;
	/**
	 * Picture in place before the camera was launched, restored if the capture is cancelled or its
	 * output row could not be made.
	 */
	private Uri m_prevPictureUri;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		m_context = this;
		m_checkin = new Checkin(m_context);
		m_friendsDb = new FriendsDb(m_context);

		// loadData ends by calling makeView, so the layout already exists when setPicture below
		// looks up img_picture.
		loadData();

		// カメラ起動中などに画面が作り直された場合は、画像のUriを引き継ぐ
		if (icicle != null) {
			m_pictureUri = icicle.getParcelable("picture_uri");
			m_prevPictureUri = icicle.getParcelable("prev_picture_uri");
			setPicture(m_pictureUri);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both Uris are saved because the activity can be recreated while the camera is in front,
		// and the output Uri is needed when the result comes back.
		outState.putParcelable("picture_uri", m_pictureUri);
		outState.putParcelable("prev_picture_uri", m_prevPictureUri);
	}

	@Override
	public void onClick(View v) {
		if (m_ignoreClick.check()) {
			LogUtil.w("Ride100days", "ignore consecutive click.");
			return;
		}
		switch (v.getId()) {
		case R.id.btn_home:
			transitionDisplay(200);
			break;

		// The post starts only when a connection exists; otherwise checkNetwork has already shown
		// an error dialog and the screen stays open.
		case R.id.btn_done:
			if (checkNetwork()) {
				execPost();
			}
			break;

		case R.id.LY_picture:
			showSelectPictureDialog();
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the ACTION_DOWN of the back key goes through the shared click filter; returning
		// false drops it before super is called.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (m_ignoreClick.check()) {
				LogUtil.w("Ride100days", "ignore consecutive click(back key).");
				return false;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private boolean checkNetwork() {
		boolean bConnected = Ride100daysMisc.isConnected(m_context);
		if (!bConnected) {
			showErrDialog(getString(R.string.dlg_msg_err_network));
		}
		return bConnected;
	}

	/**
	 * Reads the extras for the current screen kind, derives the default comment and rating data,
	 * and then builds the view.
	 */
	private void loadData() {
		Bundle extras = getIntent().getExtras();
		if (null != extras) {
			m_lastDispID = extras.getInt("last_disp_id", 0);
			m_spotInfo = (SpotInfo) extras.getSerializable(KEY_SPOT_INFO);
		}

		switch (m_lastDispID) {
		case 510: // resort check-in
		case 710: // dealer check-in
			// A check-in without spot info returns before makeView, leaving only the error dialog
			// whose OK closes the activity.
			if (m_spotInfo == null) {
				showErrDialogExit(getString(R.string.dlg_msg_err_unknown));
				return;
			}

			m_togetherUserIdList = (ArrayList<Long>) extras.getSerializable(KEY_TOGETHER_USER_ID);
			// Names are joined with commas, each followed by the friends suffix; for friends A and
			// B this gives "A<suffix>,B<suffix>", which fills the second slot of the "together"
			// format.
			if (m_togetherUserIdList.size() > 0) {
				String together = "";
				Iterator<Long> it = m_togetherUserIdList.iterator();
				while (it.hasNext()) {
					long user_id = it.next();
					if (together.length() > 0) {
						together += ",";
					}
					together += m_friendsDb.getScreenName(user_id);
					together += getString(R.string.comment_def_friends_suffix);
				}
				if (m_lastDispID == 510) {
					m_def_comment = String.format(getString(R.string.comment_def_checkin_resort_together), m_spotInfo.name, together);
				} else if (m_lastDispID == 710) {
					m_def_comment = String.format(getString(R.string.comment_def_checkin_dealer_together), m_spotInfo.name, together);
				}
			} else {
				if (m_lastDispID == 510) {
					m_def_comment = String.format(getString(R.string.comment_def_checkin_resort_alone), m_spotInfo.name);
				} else if (m_lastDispID == 710) {
					m_def_comment = String.format(getString(R.string.comment_def_checkin_dealer_alone), m_spotInfo.name);
				}
			}
			// Only resort check-ins carry rating info; makeCheckInData passes it on for kind 510
			// alone.
			if (m_lastDispID == 510) {
				m_resortRatingInfo = (ResortRatingInfo) extras.getSerializable(KEY_RESORT_RATING_INFO);
			}
			break;

		case 800: // season record
			// getInt returns 0 for a missing key, so absent counts appear as zero in the season
			// comment.
			m_resort_cnt = extras.getInt(KEY_RESORT_CNT);
			m_riding_cnt = extras.getInt(KEY_RIDING_CNT);
			m_def_comment = String.format(getString(R.string.comment_def_season_record), m_resort_cnt, m_riding_cnt);
			break;

		case 3200: // local hero post
			Ride100days_checkin_info_set checkInInfoSet = (Ride100days_checkin_info_set) extras.getSerializable(KEY_CHECK_IN_INFO_SET);
			// The comment names the spot and the number taken from the check-in info set passed in
			// by transitionDisplay(3100).
			m_def_comment = String.format(getString(R.string.comment_def_local_hero_post), m_spotInfo.name, checkInInfoSet.getCount());
			break;
		}
		// Runs for every kind, unknown ones included, where makeTitleAndHeader shows the exit
		// dialog.
		makeView();
	}

	private void makeView() {

		// The keyboard stays hidden at first because the comment box is already filled.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.d0520_ci_spot_post);

		View btn_home = findViewById(R.id.btn_home);
		btn_home.setOnClickListener(this);
		View layout = findViewById(R.id.LY_picture);
		layout.setOnClickListener(this);
		View btn_done = findViewById(R.id.btn_done);
		btn_done.setOnClickListener(this);

		findViewById(R.id.btn_tutorial).setVisibility(View.GONE);

		makeTitleAndHeader();

		EditText edit = (EditText) findViewById(R.id.edit_comment);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) { // サイズを取得
				TextView tv = (TextView) findViewById(R.id.text_comment_counter);
				tv.setText(String.valueOf(s.length()));
			}
		});
		// Set after the watcher is attached, so the counter shows the default comment's length
		// straight away.
		edit.setText(m_def_comment);
		edit.setSelection(edit.getText().length()); // カーソルを最後に

		CheckBox ch = (CheckBox) findViewById(R.id.chk_twitter);
		// Twitter is ticked by default on every screen kind.
		ch.setChecked(true);

		ch = (CheckBox) findViewById(R.id.chk_facebook);
		boolean bAuth = Ride100daysPref.isFacebookAuth();
		// Facebook is ticked only when authorised; if it is not, the listener below undoes any
		// tick and explains why, so the facebook flag is never sent.
		ch.setChecked(bAuth);
		if (!bAuth) {
			ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
					if (isChecked) {
						btn.setChecked(false);
						showInfoDialog(getString(R.string.dlg_msg_not_auth_fecebook));
					}
				}
			});
		}
	}

	/**
	 * Sets the title bar, subtitle, rating row and done-button label for the current kind; any
	 * other kind logs an error and offers only an exit.
	 */
	void makeTitleAndHeader() {
		LinearLayout ly = (LinearLayout) findViewById(R.id.LY_titlebar);
		TextView tvTitle = (TextView) findViewById(R.id.text_title);
		TextView tvSubTitle = (TextView) findViewById(R.id.text_spot_name);
		Button btnDone = (Button) findViewById(R.id.btn_done);

		switch (m_lastDispID) {
		case 510:
			ly.setBackgroundResource(R.drawable.title_checkin);
			tvTitle.setText(R.string.d0520_header_title);
			tvSubTitle.setText(m_spotInfo.name);
			findViewById(R.id.LY_sh_rating).setVisibility(View.VISIBLE);
			RatingBar rbar = (RatingBar) findViewById(R.id.rating_sh_resort);
			// Zero shows the "not evaluated" label, a negative rating is clamped to zero stars
			// without the label, and a positive one is shown as is; for example, -1 gives zero
			// stars and no label.
			if (m_spotInfo.rating == 0) {
				findViewById(R.id.text_not_eval).setVisibility(View.VISIBLE);
				rbar.setRating(m_spotInfo.rating);
			} else if (m_spotInfo.rating < 0.0F) {
				findViewById(R.id.text_not_eval).setVisibility(View.GONE);
				rbar.setRating(0.0F);
			} else {
				findViewById(R.id.text_not_eval).setVisibility(View.GONE);
				rbar.setRating(m_spotInfo.rating);
			}
			btnDone.setText(R.string.d0520_btn_done);
			break;

		case 710:
			ly.setBackgroundResource(R.drawable.title_checkin);
			tvTitle.setText(R.string.d0720_header_title);
			tvSubTitle.setText(m_spotInfo.name);
			findViewById(R.id.LY_sh_rating).setVisibility(View.GONE);
			btnDone.setText(R.string.d0720_btn_done);
			break;

		case 800:
			ly.setBackgroundResource(R.drawable.title_myseason);
			tvTitle.setText(R.string.d0810_header_title);
			tvSubTitle.setText(R.string.d0810_sub_header_title);
			findViewById(R.id.LY_sh_rating).setVisibility(View.GONE);
			btnDone.setText(R.string.d0810_btn_done);
			break;

		case 3200:
			ly.setBackgroundResource(R.drawable.title_checkin);
			tvTitle.setText(R.string.d0520_header_title);
			tvSubTitle.setText(R.string.header_subtitle_local_hero_post);
			findViewById(R.id.LY_sh_rating).setVisibility(View.GONE);
			btnDone.setText(R.string.button_title_local_hero_post);
			break;

		default:
			LogUtil.e("Ride100days", "Unknown dspID(" + m_lastDispID + ")");
			showErrDialogExit(getString(R.string.dlg_msg_err_unknown));
		}
	}

	private void execPost() {
		// Each ticked box ORs its Checkin flag in, so both boxes ticked combine the two bits.
		int flags = 0; // (1:Twitter 4:Facebook)
		CheckBox ch = (CheckBox) findViewById(R.id.chk_twitter);
		if (ch.isChecked()) {
			flags |= Checkin.FLAG_POST_TWITTER;
		}
		ch = (CheckBox) findViewById(R.id.chk_facebook);
		if (ch.isChecked()) {
			flags |= Checkin.FLAG_POST_FACEBOOK;
		}
		EditText edit = (EditText) findViewById(R.id.edit_comment);
		String comment = edit.getText().toString();

		// The Checkin object must be filled and the progress dialog queued before exec runs.
		makeCheckInData(flags, comment);
		// Taken before exec so the callback can compare it with the server's new days count.
		m_saveDaysCount = Ride100daysPref.getRidingDaysCount();
		m_checkin.exec();
	}

	private CheckinCallback m_checkinCallback = new CheckinCallback() {
		// Full success; the UI work is posted to m_handler so that dialogs and screen changes run
		// on the main thread.
		public void responseCompleted(final Ride100days_checkin_info_set checkInInfoSet, final Ride100days_season_checkin_info seasonCheckinInfo) {
			LogUtil.d("Ride100days", "--responseCompleted. checkin_id[" + checkInInfoSet.checkin_id + "],checkin_url["
					+ checkInInfoSet.checkin_url + "],resort_count[" + seasonCheckinInfo.resort_count + "],days_count[" + seasonCheckinInfo.days_count + "]");
			m_handler.post(new Runnable() {
				public void run() {
					dismissProgressDialog();
					m_success = true;
					// A true result means checkLocalHero has already shown its own dialog that
					// picks the next screen, so the usual success dialog is skipped.
					boolean shouldAbortProc = checkLocalHero(checkInInfoSet, seasonCheckinInfo);
					if (!shouldAbortProc) {
						switch (m_lastDispID) {
						case 510:
							// 100日目に達した場合はお祝い画面へ
							if (seasonCheckinInfo.days_count == 100 && seasonCheckinInfo.days_count != m_saveDaysCount) {
								transitionDisplay(600);
							} else {
								showInfoDialogNext(getString(R.string.dlg_msg_checkin_resort_success), 200);
							}
							break;
						case 710:
							showInfoDialogNext(getString(R.string.dlg_msg_checkin_dealer_success), 200);
							break;
						case 800:
							// Season posts go to 0, which finishes the activity; m_success was set
							// above, so the caller gets RESULT_OK.
							showInfoDialogNext(getString(R.string.dlg_msg_myseason_post_success), 0);
							break;
						case 3200:
							showInfoDialogNext(getString(R.string.dlg_msg_local_hero_post_success), 200);
							break;
						}
					}
				}
			});
		}

		// Failure leaves m_success unchanged and uses a cancelable dialog, so the user stays on
		// this screen and can try again.
		public void responseError() {
			m_handler.post(new Runnable() {
				public void run() {
					dismissProgressDialog();
					switch (m_lastDispID) {
					case 510:
						showErrDialog(getString(R.string.dlg_msg_checkin_resort_failed));
						break;
					case 710:
						showErrDialog(getString(R.string.dlg_msg_checkin_dealer_failed));
						break;
					case 800:
						showErrDialog(getString(R.string.dlg_msg_myseason_post_failed));
						break;
					case 3200:
						showErrDialog(getString(R.string.dlg_msg_local_hero_post_failed));
						break;
					}
				}
			});
		}

		// On cancel only the progress dialog is closed and the form stays as it was.
		public void responseCanceled() {
			m_handler.post(new Runnable() {
				public void run() {
					dismissProgressDialog();
				}
			});
		}

		// The check-in succeeded but the social post failed; the dialog title says success, and
		// the body gives the failure text plus the server's detail.
		public void responseWarning(final Ride100days_checkin_info_set checkInInfoSet, final Ride100days_season_checkin_info seasonCheckinInfo,
				final String strDetailMsg) {
			m_handler.post(new Runnable() {
				public void run() {
					dismissProgressDialog();
					m_success = true;
					boolean shouldAbortProc = checkLocalHero(checkInInfoSet, seasonCheckinInfo);
					if (!shouldAbortProc) {
						String msg = getString(R.string.dlg_msg_sns_post_failed);
						msg += "\n" + strDetailMsg;
						switch (m_lastDispID) {
						case 510:
							// Uses the same hundredth-day rule as responseCompleted, but sends the
							// user to congratulations only after the warning has been read.
							if (seasonCheckinInfo.days_count == 100 && seasonCheckinInfo.days_count != m_saveDaysCount) {
								showInfoDialogNext(getString(R.string.dlg_msg_checkin_resort_success), msg, 600);
							} else {
								showInfoDialogNext(getString(R.string.dlg_msg_checkin_resort_success), msg, 200);
							}
							break;
						case 710:
							showInfoDialogNext(getString(R.string.dlg_msg_checkin_dealer_success), msg, 200);
							break;
						case 800:
							showInfoDialogNext(getString(R.string.dlg_msg_myseason_post_success), msg, 0);
							break;
						case 3200:
							showInfoDialogNext(getString(R.string.dlg_msg_local_hero_post_success), msg, 200);
							break;
						}
					}
				}
			});
		}
	};

	/**
	 * Fills m_checkin for the current kind and queues the progress dialog; an unknown kind sets
	 * nothing.
	 */
	private void makeCheckInData(int flags, String comment) {
		switch (m_lastDispID) {
		case 510:
			m_checkin.setCallback(m_checkinCallback);
			m_checkin.setPostKind(Checkin.POST_KIND_RESORT);
			m_checkin.setSpotId(m_spotInfo.id);
			// Rating is sent only for resort check-ins; dealer posts send the spot and friends but
			// no rating.
			m_checkin.setRating(m_resortRatingInfo);
			m_checkin.setFriends(m_togetherUserIdList);
			m_checkin.setSpotName(m_spotInfo.name);
			m_checkin.setComment(comment);
			m_checkin.setFlags(flags);
			// The image is attached only when a picture was chosen; otherwise none is set.
			if (null != m_pictureUri) {
				m_checkin.setImage(m_pictureUri);
			}
			showProgressDialog(getString(R.string.progress_msg_checkin));
			break;
		case 710:
			m_checkin.setCallback(m_checkinCallback);
			m_checkin.setPostKind(Checkin.POST_KIND_DEALER);
			m_checkin.setSpotId(m_spotInfo.id);
			m_checkin.setFriends(m_togetherUserIdList);
			m_checkin.setSpotName(m_spotInfo.name);
			m_checkin.setComment(comment);
			m_checkin.setFlags(flags);
			if (null != m_pictureUri) {
				m_checkin.setImage(m_pictureUri);
			}
			showProgressDialog(getString(R.string.progress_msg_checkin));
			break;
		case 800:
			m_checkin.setCallback(m_checkinCallback);
			m_checkin.setPostKind(Checkin.POST_KIND_MYSEASON);
			// Season and local-hero posts have no spot id or friends, and take their spot name
			// from a fixed string resource.
			m_checkin.setSpotName(getString(R.string.season_record_spot_name));
			m_checkin.setComment(comment);
			m_checkin.setFlags(flags);
			if (null != m_pictureUri) {
				m_checkin.setImage(m_pictureUri);
			}
			showProgressDialog(getString(R.string.progress_msg_season_record));
			break;
		case 3200:
			m_checkin.setCallback(m_checkinCallback);
			m_checkin.setPostKind(Checkin.POST_KIND_LOCAL_HERO);
			m_checkin.setSpotName(getString(R.string.local_hero_spot_name));
			m_checkin.setComment(comment);
			m_checkin.setFlags(flags);
			if (null != m_pictureUri) {
				m_checkin.setImage(m_pictureUri);
			}
			showProgressDialog(getString(R.string.progress_msg_local_hero));
			break;
		}
	}

	/**
	 * Loads the checker with the result, so transitionDisplay(3100) and (600) can read its spot
	 * and info set later, and returns true only when it has shown the local-hero dialog itself.
	 */
	private boolean checkLocalHero(Ride100days_checkin_info_set checkInInfoSet, Ride100days_season_checkin_info seasonCheckinInfo) {
		boolean ret = false;

		mLocalHeroChecker.setCheckData(checkInInfoSet, m_spotInfo);
		mIsBecomeLocalHero = mLocalHeroChecker.checkLocalHero();

		// On a new hundredth day the dialog is skipped and false lets the caller open
		// congratulations, which receives mIsBecomeLocalHero instead.
		if (seasonCheckinInfo.days_count == 100 && seasonCheckinInfo.days_count != m_saveDaysCount) {
			ret = false;
		} else {
			if (mIsBecomeLocalHero) {
				// The positive button carries the NO label and goes home, while the negative
				// button carries the OK label and opens the local-hero post screen; the dialog
				// cannot be cancelled, so one of them must be chosen.
				new AlertDialog.Builder(m_context).setTitle(R.string.dlg_title_became_local_hero).setMessage(R.string.dlg_msg_became_local_hero).setCancelable(false)
						.setPositiveButton(R.string.button_title_NO, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								transitionDisplay(200);
							}
						}).setNegativeButton(R.string.button_title_OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								transitionDisplay(3100);
							}
						}).create().show();
			}
			ret = mIsBecomeLocalHero;
		}
		return ret;
	}

	private void setPicture(Uri pictureUri) {
		ImageView iv = (ImageView) findViewById(R.id.img_picture);
		if (pictureUri != null) {
			// Shows a version of the picture scaled by ImageUtil with 120 as its size argument;
			// null brings back the camera button image.
			iv.setImageBitmap(ImageUtil.getScaledBitmap(m_context, pictureUri, 120));
		} else {
			iv.setImageResource(R.drawable.btn_camera);
		}
	}

	private void showSelectPictureDialog() {
		ArrayList<String> menu_items = new ArrayList<String>();
		menu_items.add(getString(R.string.d0520_start_camera));
		menu_items.add(getString(R.string.d0520_start_gallery));
		// The remove item exists only when a picture is set, so which == 2 can only be chosen when
		// there is something to clear.
		if (m_pictureUri != null) {
			menu_items.add(getString(R.string.d0520_remove_picture));
		}

		String[] str_items = new String[menu_items.size()];
		menu_items.toArray(str_items);

		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_more).setTitle(getString(R.string.d0520_picture_post))
				.setItems(str_items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The menu shares the click filter, so a quick second pick is ignored.
						if (m_ignoreClick.check()) {
							LogUtil.w("Ride100days", "ignore consecutive click.");
							return;
						}
						if (which == 0) {
							transitionDisplay(9000);
						} else if (which == 1) {
							transitionDisplay(9001);
						} else if (which == 2) {
							// Removing the picture only clears the reference; the image itself is
							// left in place.
							m_pictureUri = null;
							setPicture(m_pictureUri);
						}
					}
				}).show();
	}

	private void showInfoDialog(String msg) {
		new AlertDialog.Builder(m_context).setIcon(android.R.drawable.ic_dialog_info).setMessage(msg).setPositiveButton("OK", null).create().show();
	}

	/**
	 * Has no title; the OK button leads to dspID, and the dialog cannot be dismissed any other
	 * way.
	 */
	private void showInfoDialogNext(String msg, final int dspID) {
		showInfoDialogNext(null, msg, dspID);
	}

	private void showInfoDialogNext(String title, String msg, final int dspID) {
		new AlertDialog.Builder(m_context).setTitle(title).setMessage(msg).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						transitionDisplay(dspID);
					}
				}).create().show();
	}

	/**
	 * Cannot be cancelled; OK goes to screen 0, which finishes the activity with a result based on
	 * m_success.
	 */
	public void showErrDialogExit(String msg) {
		new AlertDialog.Builder(m_context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.common_error).setMessage(msg).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						transitionDisplay(0);
					}
				}).create().show();
	}

	public void showErrDialogNext(String msg, final int dspID) {
		new AlertDialog.Builder(m_context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.common_error).setMessage(msg).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						transitionDisplay(dspID);
					}
				}).create().show();
	}

	/**
	 * Cancelable and without navigation, so the user stays on the form.
	 */
	public void showErrDialog(String msg) {
		new AlertDialog.Builder(m_context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.common_error).setMessage(msg).setCancelable(true)
				.setPositiveButton("OK", null).create().show();
	}

	/**
	 * Posted to m_handler, so the dialog is created on the main thread after the current work
	 * ends; it cannot be cancelled and stays until a callback dismisses it.
	 */
	protected void showProgressDialog(final String msg) {
		m_handler.post(new Runnable() {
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
	 * The null and showing test is made at call time, while the dismiss itself is posted and runs
	 * after the runnable that called it.
	 */
	private void dismissProgressDialog() {
		if ((m_ProgressDialog != null) && m_ProgressDialog.isShowing()) {
			m_handler.post(new Runnable() {
				public void run() {
					m_ProgressDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Maps a screen code to an action: 0 finishes, 200, 600 and 3100 start other screens, and 9000
	 * and 9001 pick a picture; other codes are only logged.
	 */
	private void transitionDisplay(final int dspID) {
		Intent intent;
		switch (dspID) {
		case 0: // exit
			if (m_success) {
				setResult(RESULT_OK, null);
			} else {
				setResult(RESULT_CANCELED, null);
			}
			finish();
			break;

		case 200: // home
			intent = new Intent(m_context, HomeActivity.class);
			// CLEAR_TOP closes any activities above an existing HomeActivity in the task, this one
			// included.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case 3100: // local hero post screen
			// Relaunches this activity as kind 3200, using the spot and info set that
			// checkLocalHero stored in the checker.
			intent = new Intent(m_context, CiSpotPostActivity.class);
			intent.putExtra("last_disp_id", 3200);
			intent.putExtra(KEY_SPOT_INFO, mLocalHeroChecker.getSpotInfo());
			intent.putExtra(KEY_CHECK_IN_INFO_SET, mLocalHeroChecker.getCheckInInfoSet());
			startActivity(intent);
			break;

		case 600: // congratulations
			intent = new Intent(m_context, CongratulationsActivity.class);
			// The congratulations screen is told whether this post also made the user a local
			// hero, so it can follow up on that.
			intent.putExtra(KEY_IS_BECOME_LOCAL_HERO, mIsBecomeLocalHero);
			intent.putExtra(KEY_SPOT_INFO, mLocalHeroChecker.getSpotInfo());
			intent.putExtra(KEY_CHECK_IN_INFO_SET, mLocalHeroChecker.getCheckInInfoSet());
			startActivity(intent);
			break;

		case 9000: // camera
			intent = new Intent();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				// Uri の設定
				String filename = getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".jpg";
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, filename);
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				// キャンセル時に前の画像へ戻すため保持
				m_prevPictureUri = m_pictureUri;
				// The row is inserted before the camera starts, so the capture lands at a known
				// Uri even when the camera returns no data.
				m_pictureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, m_pictureUri);
			} catch (Exception e) {
				LogUtil.w("Ride100days", e.toString());
				// If the insert fails, the camera still starts without an output Uri, and a cancel
				// restores m_prevPictureUri.
				m_pictureUri = null;
			}
			startActivityForResult(intent, REQ_CODE_START_CAMERA);
			break;

		case 9001: // gallery
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			// Any image type can be picked; the chosen Uri comes back in the result's data.
			intent.setType("image/*");
			startActivityForResult(intent, REQ_CODE_START_GALLERY);
			break;

		default:
			LogUtil.e("Ride100days", "Unknown dspID(" + dspID + ")");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Success prefers the Uri in the result, which gallery picks supply, and falls back to the
		// camera's pre-inserted output Uri.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_CODE_START_CAMERA || requestCode == REQ_CODE_START_GALLERY) {
				// Intentがnullの場合は出力先のUriを使う
				if (data != null && data.getData() != null) {
					m_pictureUri = data.getData();
					setPicture(data.getData());
				} else {
					setPicture(m_pictureUri);
				}
			}
		} else {
			// Only a cancelled camera needs cleanup, because it has already inserted an empty
			// MediaStore row; a cancelled gallery pick leaves the current picture alone.
			if (requestCode == REQ_CODE_START_CAMERA) {
				// ファイルの削除
				if (m_pictureUri != null) {
					ContentResolver cr = getContentResolver();
					cr.delete(m_pictureUri, null, null);
					LogUtil.d("Ride100days", "----- Delete File!!!");
				}
				// 前の画像に戻す(出力先の作成に失敗していた場合も)
				m_pictureUri = m_prevPictureUri;
				setPicture(m_pictureUri);
			}
		}
	}

	@Override
	public void requestMoveToHomeActivity() {
		transitionDisplay(200);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On the local-hero post screen, the back key first opens home and then normal key
			// handling continues.
			if (m_lastDispID == 3200) {
				transitionDisplay(200);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
