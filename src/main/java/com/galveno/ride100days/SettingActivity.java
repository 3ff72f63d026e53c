/*
 * Runs the settings screen: Twitter and Facebook account linking, Twitter friend sync, three
 * finder options and a hidden debug panel. onCreate builds the views once, reads each setting from
 * Ride100daysPref, maps stored raw values to list indexes and passes them to the set* helpers,
 * which update the label and save the choice in one step. Clicks and the back key share one
 * IgnoreClick guard against rapid repeats. Account actions go through AuthManager, SyncTwitter and
 * WnFacebook, whose callbacks refresh the same status views. A count of menu-key presses,
 * cancelled by any other input, toggles debug mode when it reaches exactly thirty before the home
 * button is pressed.
 */
package com.galveno.ride100days;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.ride100days.Bundle.AuthCallback;
import com.galveno.ride100days.Bundle.AuthManager;
import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.Bundle.SyncTwitter;
import com.galveno.ride100days.Bundle.SyncTwitterCallback;
import com.galveno.ride100days.Common.AppConfig;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysMisc;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Util.LogUtil;
import com.galveno.ride100days.localhero.LocalHeroChecker;
import com.facebook.android.DialogError;
import com.facebook.android.FBAccessTokenChecker;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.WnFacebook;

import java.io.IOException;
import java.net.MalformedURLException;

/****************************************************************************
 * D1100:設定
 ****************************************************************************/
public class SettingActivity extends BaseActivity implements Ride100daysDef, OnClickListener{

  /*===========================================================================
   * メンバ変数
   *===========================================================================
   */
  private Context       m_context;
  /**
   * Created while the activity is constructed on the UI thread, so Runnables posted from the login
   * callbacks run on that thread and may touch views.
   */
  Handler               m_handler = new Handler();
  /**
   * Shared by onClick and the back key in dispatchKeyEvent, so a click and a back press that come
   * too close together also suppress each other.
   */
  private IgnoreClick   m_ignoreClick = new IgnoreClick();
  private TextView      m_tvTimeRange;
  private TextView      m_tvDistanceRange;
  private TextView      m_tvAnimation;
  /**
   * Stored session lifetime and its position in R.array.checkin_friends_valid_time_raw; the index
   * also preselects the item in the selection dialog.
   */
  private int           m_ci_friends_valid_time = 0;
  private int           m_ci_friends_valid_time_idx = 0;
  /**
   * Same pairing for the finder distance: raw value from preferences and its position in
   * R.array.finder_distance_range_raw.
   */
  private int           m_finder_range = 0;
  private int           m_finder_range_idx = 0;
  /**
   * Animation flag and its list index; index 0 means on and index 1 means off, matching
   * setFinderAnimation.
   */
  private boolean       m_finder_animation = true;
  private int           m_finder_animation_idx = 0;
  private AuthManager   m_auth = null;
  private SyncTwitter   m_syncTwitter = null;
  private WnFacebook    m_wnFacebook = null;
  
  /**
   * Starts at 0 for each new activity instance and counts menu-key presses. The back key, any
   * other key and any handled click set it to -1, and nothing sets it back to 0, so entry has to
   * start on a freshly created screen.
   */
  private int           m_debugModeSwitchOperation = 0; //-1:無効 0～:コード入力中

  /*===========================================================================
   * オーバライドメソッド
   *===========================================================================
   */

  /**
   * アクティビティ表示時処理
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    m_context = this;

    // View作成
    makeView();

    // Debug用View作成
    makeDebugView();
  }

  /**
   * ボタン処理
   */
  @Override
  public void onClick(View view) {

    // チャタリング防止
    if( m_ignoreClick.check() ){
      // Returning here also skips the reset at the end of the method, so a swallowed click leaves
      // the menu-key count unchanged.
      LogUtil.w("Ride100days", "ignore consecutive click.");
      return;
    }

    switch( view.getId() ){
      case R.id.LY_account:
        login();
        break;

      case R.id.LY_account_logout:
        showConfirmTwitterLogoutDialog();
        break;

      case R.id.btn_sync_twitter:
        syncTwitter(true);
        break;

      case R.id.LY_facebook:
        // One row serves both directions: when linked it asks to unlink, otherwise it starts
        // login.
        if( Ride100daysPref.isFacebookAuth() ){
          showConfirmFacebookLogoutDialog();
        }else{
          execFacebookLogin();
        }
        break;

      case R.id.LY_finder_time_range:
        showSelectTimeRangeDialog();
        break;

      case R.id.LY_finder_distance_range:
        showSelectDistanceRangeDialog();
        break;

      case R.id.LY_finder_animation:
        showSelectAnimationDialog();
        break;

      case R.id.btn_tutorial:
        // 2100 and 200 are the screen ids that transitionDisplay switches on.
        transitionDisplay(2100);
        break;

      case R.id.btn_home:
        // debugModeCheck has to run here, before the reset at the end of this method clears the
        // count it reads.
        debugModeCheck();
        transitionDisplay(200);
        break;
    }

    //設定画面のどれかのボタンが押された際はdebugボタンが押されていたとしてもコード入力はリセット
    m_debugModeSwitchOperation = -1;
  }

  /**
   * キーイベント処理
   * 
   * 1.戻るキーのチャタリング防止
   * 2.Debugモード移行用コマンド入力処理
   */

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Both the down and the up event of the back key cancel code entry.
    if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ){
      m_debugModeSwitchOperation = -1;
      
      // チャタリング防止
      if( event.getAction() == KeyEvent.ACTION_DOWN ){
        // Only the down event is guarded. Returning false without calling super keeps the repeated
        // press from ever reaching the default back handling.
        if( m_ignoreClick.check() ){
          LogUtil.w("Ride100days", "ignore consecutive click(back key).");
          return false;
        }
      }
    }else if( event.getKeyCode() == KeyEvent.KEYCODE_MENU ){
      // Only ACTION_DOWN is counted, so one full press and release adds exactly one; thirty
      // presses give a count of 30.
      if( event.getAction() == KeyEvent.ACTION_DOWN ){
        // コード入力中であればメニューキー押下回数を数える
        if(m_debugModeSwitchOperation >= 0) m_debugModeSwitchOperation++;
      }
    }else{
      // Any other key, down or up, cancels code entry.
      m_debugModeSwitchOperation = -1;
    }

    return super.dispatchKeyEvent(event);
  }

  /*===========================================================================
   * 独自メソッド
   *===========================================================================
   */

  /**
   * ネットワーク接続チェック
   * 
   * 本メソッドは画面毎の通信処理開始前に利用して下さい。
   * 
   * 接続されていない場合は既定のエラー文言を元にダイアログ表示します。
   */

  private boolean checkNetwork(){

    // The error dialog is shown here, so callers only need to stop when false comes back.
    boolean bConnected = Ride100daysMisc.isConnected(m_context);

    // 未接続時
    if( !bConnected ){
      showErrDialog(getString(R.string.dlg_msg_err_network));
    }

    return bConnected;
  }

  /**
   * View作成
   */
  private void makeView(){
    Ride100daysMisc.debugHeapLog(m_context, "onCreate");
    setContentView(R.layout.d1100_setting);

    // The background image is swapped once the riding-day count reaches 100.
    if(Ride100daysPref.getRidingDaysCount() >= 100){
      ((ImageView)findViewById(R.id.img_background)).setImageResource(R.drawable.background6);
    }

    ((LinearLayout)findViewById(R.id.LY_titlebar)).setBackgroundResource(R.drawable.title_setting);

    TextView tvTitle = (TextView)findViewById(R.id.text_title);
    tvTitle.setText(getString(R.string.d1100_header_title));

    findViewById(R.id.btn_home).setOnClickListener(this);
    findViewById(R.id.btn_tutorial).setOnClickListener(this);
    findViewById(R.id.LY_account).setOnClickListener(this);
    findViewById(R.id.LY_account_logout).setOnClickListener(this);
    findViewById(R.id.btn_sync_twitter).setOnClickListener(this);
    findViewById(R.id.LY_facebook).setOnClickListener(this);
    findViewById(R.id.LY_finder_time_range).setOnClickListener(this);
    findViewById(R.id.LY_finder_distance_range).setOnClickListener(this);
    findViewById(R.id.LY_finder_animation).setOnClickListener(this);

    m_tvTimeRange       = (TextView)findViewById(R.id.text_finder_time_range);
    m_tvDistanceRange   = (TextView)findViewById(R.id.text_finder_distance_range);
    m_tvAnimation       = (TextView)findViewById(R.id.text_finder_animation);

    // Twitter認証初期化
    m_auth          = new AuthManager(m_context);
    m_syncTwitter   = new SyncTwitter(m_context);

    // Facebook認証初期化
    m_wnFacebook = new WnFacebook(AppConfig.getFacebookAppId(), m_context);

    // Twitter連携状態表示
    boolean bAuth = Ride100daysPref.isAuthorized();
    // The Facebook row is enabled only while Twitter is linked, so the same bAuth value also
    // drives setFacebookAuthEnabled below.
    setAccountAuth(bAuth);

    // Facebook連携状態表示
    setFacebookAuthEnabled(bAuth);
    setFacebookAuth(Ride100daysPref.isFacebookAuth());

    // Session期限設定
    m_ci_friends_valid_time = Ride100daysPref.getCheckinFriendsValidTime();

    // Looks up the index of the stored value. If it is absent, the index keeps its default 0 and
    // setCiFriendsValidTime then saves raw[0], so a stored value missing from the array is
    // replaced by the first entry.
    int raw[] = getResources().getIntArray(R.array.checkin_friends_valid_time_raw);
    for( int i = 0; i < raw.length; i++ ){
      if( raw[i] == m_ci_friends_valid_time ){
        m_ci_friends_valid_time_idx = i;
        break;
      }
    }
    // The set call also writes the preference, so opening the screen saves the current value again
    // even when the user changes nothing.
    setCiFriendsValidTime(m_ci_friends_valid_time_idx);

    // Finder範囲設定
    m_finder_range      = Ride100daysPref.getFinderRange();
    // The same lookup and the same fallback to index 0 apply to the finder distance.
    raw = getResources().getIntArray(R.array.finder_distance_range_raw);
    for( int i = 0; i < raw.length; i++ ){
      if( raw[i] == m_finder_range ){
        m_finder_range_idx = i;
        break;
      }
    }
    setFinderRange(m_finder_range_idx);

    // Finder用アニメーション設定
    m_finder_animation = Ride100daysPref.isFinderAnimation();
    // true maps to 0 and false to 1, which setFinderAnimation turns back into true and false.
    if( m_finder_animation ){
      m_finder_animation_idx = 0;
    }else{
      m_finder_animation_idx = 1;
    }
    setFinderAnimation(m_finder_animation_idx);
  }

  /**
   * Twitter連携状態表示
   */
  private void setAccountAuth(boolean auth){
    TextView tvAuth = (TextView)findViewById(R.id.text_account_auth);
    TextView tvLogout = (TextView)findViewById(R.id.text_account_logout);

    // When linked, the login row is disabled and the logout row enabled; the sync row is shown
    // only while linked and removed from layout (GONE) otherwise.
    if( auth != false ){
      tvAuth.setText(R.string.common_authorized);
      tvAuth.setTextColor(getResources().getColor(R.color.auth_text_authorized));
      tvLogout.setTextColor(getResources().getColor(R.color.logout_text_enabled));
      findViewById(R.id.LY_account).setEnabled(false);
      findViewById(R.id.LY_account_logout).setEnabled(true);
      findViewById(R.id.LY_sync_twitter).setVisibility(View.VISIBLE);
    }else{
      tvAuth.setText(R.string.common_not_authorized);
      tvAuth.setTextColor(getResources().getColor(R.color.auth_text_not_authorized));
      tvLogout.setTextColor(getResources().getColor(R.color.logout_text_disabled));
      findViewById(R.id.LY_account).setEnabled(true);
      findViewById(R.id.LY_account_logout).setEnabled(false);
      findViewById(R.id.LY_sync_twitter).setVisibility(View.GONE);
    }
  }

  /**
   * Facebook有効化設定
   */
  private void setFacebookAuthEnabled(boolean enabled){
    // Sets only the label color and whether the row takes clicks; the status text comes from
    // setFacebookAuth.
    TextView tvLabelAuth = (TextView)findViewById(R.id.text_label_facebook_auth);

    if( enabled ){
      tvLabelAuth.setTextColor(getResources().getColor(R.color.default_text_color));
    }else{
      tvLabelAuth.setTextColor(getResources().getColor(R.color.secondary_text_color));
    }

    LinearLayout ly = (LinearLayout)findViewById(R.id.LY_facebook);
    ly.setEnabled(enabled);
  }

  /**
   * Facebook連携状態表示
   */
  private void setFacebookAuth(boolean auth){
    TextView tvAuth = (TextView)findViewById(R.id.text_facebook_auth);

    if( auth ){
      tvAuth.setText(R.string.common_authorized);
      tvAuth.setTextColor(getResources().getColor(R.color.auth_text_authorized));
    }else{
      tvAuth.setText(R.string.common_not_authorized);
      tvAuth.setTextColor(getResources().getColor(R.color.auth_text_not_authorized));
    }
  }

  /**
   * Session期限設定
   */
  private void setCiFriendsValidTime(int idx){
    String list[] = getResources().getStringArray(R.array.checkin_friends_valid_time);

    // The bounds check uses the display array only. The raw array read below is indexed in
    // parallel and needs at least as many entries. For example, idx 2 shows list[2] and saves
    // listRaw[2].
    if( idx < 0 || idx >= list.length ) return;

    m_tvTimeRange.setText(list[idx]);
    m_ci_friends_valid_time_idx = idx;

    int listRaw[] = getResources().getIntArray(R.array.checkin_friends_valid_time_raw);
    Ride100daysPref.setCheckinFriendsValidTime(listRaw[idx]);
  }

  /**
   * Finder範囲設定
   */
  private void setFinderRange(int idx){
    // Same parallel display and raw arrays as the session lifetime, here for the finder distance.
    String list[] = getResources().getStringArray(R.array.finder_distance_range);

    if( idx < 0 || idx >= list.length ) return;

    m_tvDistanceRange.setText(list[idx]);
    m_finder_range_idx = idx;

    int listRaw[] = getResources().getIntArray(R.array.finder_distance_range_raw);
    Ride100daysPref.setFinderRange(listRaw[idx]);
  }

  /**
   * Finder用アニメーション設定
   */
  private void setFinderAnimation(int idx){
    String list[] = getResources().getStringArray(R.array.finder_animation);

    if( idx < 0 || idx >= list.length ) return;

    m_tvAnimation.setText(list[idx]);
    m_finder_animation_idx = idx;

    boolean bEnable = false;
    // Index 0, the first list item, turns animation on; any other valid index turns it off.
    if( idx <= 0 ) bEnable = true;
    Ride100daysPref.setFinderAnimation(bEnable);
  }

  /**
   * Sessionの有効時間選択ダイアログ表示
   */
  private void showSelectTimeRangeDialog(){
    // There is no OK button. Picking an item saves it at once through setCiFriendsValidTime and
    // closes the dialog.
    new AlertDialog.Builder(m_context)
    .setIcon(null)
    .setTitle(R.string.setting_finder_time_range)
    .setSingleChoiceItems(R.array.checkin_friends_valid_time, m_ci_friends_valid_time_idx, new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int item){
        setCiFriendsValidTime(item);
        dialog.dismiss();
      }
    })
    .create()
    .show();
  }

  /**
   * Finder範囲選択ダイアログ表示
   */
  private void showSelectDistanceRangeDialog(){
    // The chosen position goes to setFinderRange, which saves the raw distance immediately.
    new AlertDialog.Builder(m_context)
    .setIcon(null)
    .setTitle(R.string.setting_finder_distance_range)
    .setSingleChoiceItems(R.array.finder_distance_range, m_finder_range_idx, new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int item){
        setFinderRange(item);
        dialog.dismiss();
      }
    })
    .create()
    .show();
  }

  /**
   * Finderアニメーション切替ダイアログ表示
   */
  private void showSelectAnimationDialog(){
    // The chosen position goes to setFinderAnimation; 0 saves true and 1 saves false.
    new AlertDialog.Builder(m_context)
    .setIcon(null)
    .setTitle(R.string.setting_finder_animation)
    .setSingleChoiceItems(R.array.finder_animation, m_finder_animation_idx, new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int item){
        setFinderAnimation(item);
        dialog.dismiss();
      }
    })
    .create()
    .show();
  }

  /**
   * Twitter認証処理
   */
  private void login(){

    // ネットワーク疎通確認
    if( !checkNetwork() ) return;

    // The callback is attached before each login, so the result reaches m_authCallback, which
    // refreshes the views.
    m_auth.setAuthCallback(m_authCallback);
    m_auth.login();
    // Season info is marked invalid as soon as login starts, whatever the outcome.
    Ride100daysPref.setSeasonInfoValid(false);
  }

  /**
   * Twitterログアウト処理
   */
  private void logout(){

    // Order matters here. The Twitter link is dropped first, the state is re-read from preferences
    // for the display, then Facebook is logged out and its row disabled, because this screen
    // enables Facebook only while Twitter is linked. Last, the stored LocalHero spot list is
    // deleted.
    m_auth.logout();
    Ride100daysPref.setSeasonInfoValid(false);

    // Twitter連携状態表示
    boolean bAuth = Ride100daysPref.isAuthorized();
    setAccountAuth(bAuth);

    // Facebookもログアウトする
    execFacebookLogout();

    //　Facebookの有効化設定をしなおす。
    setFacebookAuthEnabled(bAuth);
    
    // LocalHeroスポット一覧を削除する。
    LocalHeroChecker localHeroChecker = new LocalHeroChecker(this);
    localHeroChecker.deleteLocalHeroSpotList();
  }

  /**
   * Twitterフレンド同期
   */
  private void syncTwitter(boolean bUpdateProfile){
    // ネットワーク疎通確認
    if( checkNetwork() ){
      // bUpdateProfile is true from the sync button and false for the sync that follows the login
      // confirmation dialog.
      m_syncTwitter.setCallback(m_syncTwitterCallback);
      m_syncTwitter.exec(bUpdateProfile);
    }
  }

  /**
   * Facebook認証処理
   * 
   * 認証成功時はアクセストークンをプリファレンスに保存する。
   */
  private void execFacebookLogin(){

    // Without a connection nothing is started; checkNetwork has already shown the error.
    if( checkNetwork() ){

      // Facebook認証実行
      m_wnFacebook.authorize(this, 
          new String[]{"read_stream", "offline_access", "publish_stream"},
          -1,
          new Facebook.DialogListener(){
            @Override
            public void onComplete(Bundle values) {
              LogUtil.d("Ride100days", "Facebook auth: onComplete");
              // (1)アクセストークンを保存。
              Context context = SettingActivity.this;
              // The token is saved and the preference flag set before the view update, which is
              // posted to m_handler so it runs on the UI thread.
              m_wnFacebook.saveAccessToken(context);
              Ride100daysPref.setFacebookAuth(true);

              // 表示更新
              m_handler.post(new Runnable(){
                @Override
                public void run() {
                  setFacebookAuth(true);
                  showInfoDialog(getString(R.string.dlg_msg_login_success));
                }
              });
              
              // Facebookログインを通知
              FBAccessTokenChecker.getInstance().notifyFacebookLogin();
            }

            @Override
            public void onFacebookError(FacebookError e) {
              LogUtil.d("Ride100days", "Facebook auth: onFacebookError "+e.getLocalizedMessage());
              // The Facebook error text is added to the generic auth-failed message.
              showErrDialog(getString(R.string.dlg_msg_auth_failed)+"\n"+e.getLocalizedMessage());
            }

            @Override
            public void onError(DialogError e) {
              LogUtil.d("Ride100days", "Facebook auth: onError "+e.getLocalizedMessage());
              // Dialog errors are reported with the network error text.
              showErrDialog(getString(R.string.dlg_msg_err_network));
            }

            @Override
            public void onCancel() {
              // Cancelling only logs; the saved state and the status label stay as they were.
              LogUtil.d("Ride100days", "Facebook auth: onCancel");
            }
          });
    }
  }

  /**
   * Facebook連携解除処理
   */
  public void execFacebookLogoutFromFBAccessTokenChecker(){
    // Public entry point that delegates to the private logout, letting code outside this class
    // unlink Facebook.
    execFacebookLogout();
  }

  private void execFacebookLogout(){

    // Facebook連携されていればログアウト
    if( m_wnFacebook.isSessionValid() ){
      try {
        String res = m_wnFacebook.logout(this);
        LogUtil.d("Ride100days", "Facebook logout: res["+res+"]");
        res.equals("true");
      } catch (MalformedURLException e) {
        LogUtil.e("Ride100days", "Facebook logout: "+ e.getMessage());
      } catch (IOException e) {
        LogUtil.e("Ride100days", "Facebook logout: "+ e.getMessage());
      }
    }else{
      LogUtil.d("Ride100days", "Facebook logout: not authorized.");
    }

    Ride100daysPref.setFacebookAuth(false);
    setFacebookAuth(false);
  }

  /**
   * 情報ダイアログ表示
   */
  private void showInfoDialog(String msg){
    // A plain message with an OK button that just closes it; used for successful login and sync
    // results.
    new AlertDialog.Builder(m_context)
    .setIcon(android.R.drawable.ic_dialog_info)
    .setMessage(msg)
    .setPositiveButton("OK", null)
    .create()
    .show();
  }

  /**
   * エラーダイアログ表示
   */
  private void showErrDialog(String msg){
    // Shared by every failure path on this screen: network, auth and sync errors.
    new AlertDialog.Builder(m_context)
    .setIcon(android.R.drawable.ic_dialog_alert)
    .setTitle(R.string.common_error)
    .setMessage(msg)
    .setPositiveButton("OK", null)
    .create()
    .show();
  }

  /**
   * Twitter連携確認ダイアログ
   */
  private void showInfoTwitterLoginDialog(){
    new AlertDialog.Builder(m_context)
    .setIcon(android.R.drawable.ic_dialog_info)
    .setMessage(R.string.dlg_msg_login_twitter_success)
    .setPositiveButton("OK", new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int which) {
        syncTwitter(false);
      }
    })
    .create()
    .show();
  }
  /**
   * 連携解除確認ダイアログ
   */
  private void showConfirmTwitterLogoutDialog(){
    new AlertDialog.Builder(m_context)
    .setIcon(android.R.drawable.ic_dialog_alert)
    .setTitle(R.string.common_confirm)
    .setMessage(getString(R.string.dlg_msg_logout_twitter))
    .setPositiveButton("YES", new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int which) {
        logout();
      }
    })
    .setNegativeButton("NO", null)
    .create()
    .show();
  }
  private void showConfirmFacebookLogoutDialog(){
    // YES unlinks Facebook alone; the Twitter link is left as it is.
    new AlertDialog.Builder(m_context)
    .setIcon(android.R.drawable.ic_dialog_info)
    .setTitle(R.string.common_confirm)
    .setMessage(getString(R.string.dlg_msg_logout_facebook))
    .setPositiveButton("YES", new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int which) {
        execFacebookLogout();
      }
    })
    .setNegativeButton("NO", null)
    .create()
    .show();
  }

  /**
   * 画面遷移処理
   */
  private void transitionDisplay(int dspID){

    switch( dspID ){
    case 200:
      Intent home = new Intent(m_context, HomeActivity.class);
      // CLEAR_TOP returns to an existing HomeActivity in the task and removes the activities above
      // it, this screen included.
      home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
      startActivity(home);
      break;

    case 2100:
      Intent tutorial = new Intent(m_context, TutorialActivity.class);
      // 1100 identifies this settings screen (D1100) to the tutorial as the screen it came from.
      tutorial.putExtra("last_disp_id", 1100);
      startActivity(tutorial);
      break;

    default:
      // Unknown ids are only logged and no screen change happens.
      LogUtil.e("Ride100days", "Unknown dspID("+dspID+")");
      break;
    }
  }

  /**
   * 結果受け取り
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data){
    // Every result is forwarded to WnFacebook, so the authorize flow started in execFacebookLogin
    // can finish; matching on requestCode is left to it.
    super.onActivityResult(requestCode, resultCode, data);

    // Facebook
    m_wnFacebook.authorizeCallback(requestCode, resultCode, data);
  }

  /**
   * Debug処理
   */
  private void makeDebugView(){

    LinearLayout ly = (LinearLayout)findViewById(R.id.LY_debug);

    // The debug mode flag is read only while the view is built, so a toggle made through
    // debugModeCheck shows on the next build of this screen.
    if( !Ride100daysPref.isDebugMode() ){
      ly.setVisibility(View.GONE);
    }else{
      ly.setVisibility(View.VISIBLE);
      //　現在地情報有効チェック処理
      boolean bLocation = Ride100daysPref.isDebugLocationValid();
      CheckBox chkLocation = (CheckBox)findViewById(R.id.chk_debug_location);
      final Button btnMap = (Button)findViewById(R.id.btn_debug_map);
      chkLocation.setChecked(bLocation);
      chkLocation.setOnClickListener(
          new OnClickListener() {
            @Override
            public void onClick(View v) {
              // The preference is written on each click, and the map button stays enabled exactly
              // while the checkbox is checked.
              Ride100daysPref.setDebugLocationValid(chkLocation.isChecked());
              btnMap.setEnabled(chkLocation.isChecked());
            }
          });
      btnMap.setEnabled( bLocation );
      btnMap.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Intent intent = new Intent(m_context, DebugLocationMap.class);
          startActivity(intent);
        }
      });
      // 位置情報記録有効チェック処理
      boolean bLocationLog = Ride100daysPref.isDebugLocationLogValid();
      // Like the other debug checkboxes, it saves its state to preferences as soon as it is
      // clicked.
      CheckBox chkLocationLog = (CheckBox)findViewById(R.id.chk_debug_location_log);
      chkLocationLog.setChecked(bLocationLog);
      chkLocationLog.setOnClickListener(
          new OnClickListener() {
            @Override
            public void onClick(View v) {
              Ride100daysPref.setDebugLocationLogValid(chkLocationLog.isChecked());
            }
          });
      // Debug用距離表示の有効・無効
      CheckBox chkShowDistance = (CheckBox)findViewById(R.id.chk_debug_show_distance);
      chkShowDistance.setChecked(Ride100daysPref.isDebugShowDistance());
      chkShowDistance.setOnClickListener(
          new OnClickListener() {
            @Override
            public void onClick(View v) {
              Ride100daysPref.setDebugShowDistance(chkShowDistance.isChecked());
            }
          });
      //Debug用ダミーデータモードの有効・無効
      boolean bScMode = Ride100daysPref.isDebugDummyDataMode();
      CheckBox chkScMode = (CheckBox)findViewById(R.id.chk_debug_dummy_data_mode);
      chkScMode.setChecked(bScMode);
      chkScMode.setOnClickListener(
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            Ride100daysPref.setDebugDummyDataMode(chkScMode.isChecked());
          }
        });
      // APPSERVER
      TextView tvAppServer = (TextView)findViewById(R.id.text_debug_appserver);
      // The server address and the DB versions are shown as text only; nothing here changes them.
      tvAppServer.setText(Ride100daysRequest.getApiBaseUri());
      // DBバージョン（リゾート）
      TextView tvResortDbVersion = (TextView)findViewById(R.id.text_debug_resort_db_version);
      tvResortDbVersion.setText(Ride100daysPref.getResortDbVersion());
      // DBバージョン（ディーラー）
      TextView tvDealerDbVersion = (TextView)findViewById(R.id.text_debug_dealer_db_version);
      tvDealerDbVersion.setText(Ride100daysPref.getDealerDbVersion());
    }
  }

  /**
   * Debugモードの有効・無効を切り替える。
   */
  private void debugModeCheck(){
    // The count must be exactly 30; 29 or 31 does nothing. Because onClick sets the count to -1
    // right after this check, each new screen instance allows only one attempt.
    if( m_debugModeSwitchOperation == 30 ){
      if( Ride100daysPref.isDebugMode() ){
        Ride100daysPref.setDebugMode(false);
        Toast.makeText(m_context, "Debugメニュー OFF", Toast.LENGTH_SHORT).show();
      }else{
        Ride100daysPref.setDebugMode(true);
        Toast.makeText(m_context, "Debugメニュー ON", Toast.LENGTH_SHORT).show();
      }
    }
  }

  /*===========================================================================
   * コールバック定義
   *===========================================================================
   */

  /**
   * Twitter認証コールバック
   */
  private AuthCallback m_authCallback = new AuthCallback() {

    @Override
    public void responseCompleted() {
      // The state is read back from preferences rather than assumed, then applied to both the
      // Twitter and the Facebook rows.
      boolean bAuth = Ride100daysPref.isAuthorized();
      setAccountAuth(bAuth);
      setFacebookAuthEnabled(bAuth);

      // The confirmation dialog is posted to the UI thread; its OK button then starts a friend
      // sync.
      m_handler.post(new Runnable(){
        @Override
        public void run() {
          showInfoTwitterLoginDialog();
        }
      });
    }

    @Override
    public void responseCanceled() {
      // After a cancel or an error, the display follows m_auth.isLogin() rather than the stored
      // preference.
      setAccountAuth(m_auth.isLogin());
    }

    @Override
    public void responseError() {
      setAccountAuth(m_auth.isLogin());
      showErrDialog(getString(R.string.dlg_msg_login_failed));
    }
  };

  /**
   * 同期コールバック
   */
  private SyncTwitterCallback m_syncTwitterCallback = new SyncTwitterCallback() {

    @Override
    public void responseCompleted() {
      // Only reports the result; the sync itself is carried out in SyncTwitter.
      showInfoDialog(getString(R.string.dlg_msg_sync_twitter_success));
    }

    @Override
    public void responseError() {
      showErrDialog(getString(R.string.dlg_msg_sync_twitter_failed));
    }
  };

}
