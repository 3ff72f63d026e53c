/*
 * Shows the user's friends, read from the local FriendsDb, as one row each, then fetches each
 * friend's latest check-in over the network one at a time. The first fetch starts in
 * loadFriendsList. Each completion callback posts to m_handler, fills the row at m_friends_idx -
 * 1, and starts the fetch for the next row until the list runs out. doAbort sets bAbort and
 * cancels the running FriendsSummary, so late callbacks return without touching the views. All
 * screen changes go through transitionDisplay.
 */
package com.galveno.ride100days;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galveno.ride100days.Bundle.CheckinFriendsInfo;
import com.galveno.ride100days.Bundle.FriendsSummary;
import com.galveno.ride100days.Bundle.FriendsSummaryCallback;
import com.galveno.ride100days.Bundle.IgnoreClick;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysMisc;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.FriendsDb;
import com.galveno.ride100days.Database.FriendsInfo;
import com.galveno.ride100days.Util.LogUtil;

import java.util.ArrayList;

public class FriendsActivity extends BaseActivity implements
		Ride100daysDef,
		OnClickListener {
	
	private Context m_context = null;
	LinearLayout m_lyFriendsList;
	
	Handler m_handler = new Handler();
	
	private IgnoreClick m_ignoreClick = new IgnoreClick();
	private boolean bAbort = false;
	private ArrayList<FriendsInfo> m_listFriendsInfo = null;
	/**
	 * Index of the next friend to fetch, so the row currently loading is always m_friends_idx - 1.
	 */
	private int m_friends_idx = 0;
	private FriendsSummary m_friendsSummary = null;
	/**
	 * Set by a row's click handler just before transitionDisplay( 1220 ) reads it.
	 */
	private long m_targetUserId = 0;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
    	m_context = this;
		makeView();
	}
	
	@Override
	public void onClick( View v ) {
	// The same m_ignoreClick guards these buttons, the back key and every friend row, so a true
	// result drops the event.
	if( m_ignoreClick.check() ) {
		LogUtil.w( "Ride100days", "ignore consecutive click." );
		return;
	}
		switch( v.getId() ) {
		case R.id.btn_tutorial:
			transitionDisplay( 2100 );
			break;
		case R.id.btn_home:
			transitionDisplay( 200 );
			break;
		default:
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent( KeyEvent e ) {
		boolean bRet = false;
		
		switch( e.getKeyCode() ) {
		case KeyEvent.KEYCODE_BACK:
			// Key-up and other non-down back events go to the base class, while a handled back
			// press is not passed on. It returns false and finishes through transitionDisplay( 0
			// ).
			if( e.getAction() != KeyEvent.ACTION_DOWN ) {
				bRet = super.dispatchKeyEvent( e );
				break;
			}
			if( m_ignoreClick.check() ) {
				LogUtil.w( "Ride100days", "ignore consecutive click(back key)." );
				break;
			}
			transitionDisplay( 0 );
			break;
		default:
			bRet = super.dispatchKeyEvent( e );
			break;
		}
		return bRet;
	}

	private boolean checkNetwork() {
		boolean bRet = Ride100daysMisc.isConnected( m_context );
		if( bRet == false ) {
			showErrDialog( getString(R.string.dlg_msg_err_network) );
		}
		return( bRet );
	}
	
	/**
	 * Callbacks check bAbort because a response may still arrive after cancel.
	 */
	private void doAbort() {
		bAbort = true;
		if( m_friendsSummary != null ) {
			m_friendsSummary.cancel();
		}
	}
	
	private boolean isAbort() {
		return( bAbort );
	}
	
	private void makeView() {
		Ride100daysMisc.debugHeapLog( m_context, "onCreate" );
		
		setContentView( R.layout.d0900_friends );
		
		// 背景設定
		int daySum = Ride100daysPref.getRidingDaysCount();
		// With 100 or more riding days the background image is swapped; below that the layout's
		// own image stays.
		if( daySum >= 100 ) {
			ImageView imgView = (ImageView)findViewById(R.id.img_background);
			imgView.setImageResource( R.drawable.background6 );
		}
		
		// ヘッダ部分の表示
		LinearLayout ly_tb = (LinearLayout)findViewById(R.id.LY_titlebar);
		ly_tb.setBackgroundResource(R.drawable.title_friends);
		TextView headerTitleTextView = (TextView)findViewById(R.id.text_title);
		headerTitleTextView.setText( getString(R.string.d0900_header_title) );
		findViewById(R.id.btn_home).setOnClickListener( this );
		findViewById(R.id.btn_tutorial).setOnClickListener( this );
		
		// リストを表示する
		m_lyFriendsList = (LinearLayout)findViewById( R.id.LY_friends_list );
		loadFriendsList();
	}

	private void initFriendsList() {
		m_lyFriendsList.removeAllViews();
	}
	
	/**
	 * Rebuilds the rows from the database. With a null or empty list, only the no-friends
	 * placeholder is added. When the network is down, the rows stay without check-in data after
	 * the error dialog.
	 */
	private void loadFriendsList() {
		m_listFriendsInfo = null;
		initFriendsList();
		
		FriendsDb friendsDb = new FriendsDb( m_context );
		m_listFriendsInfo = friendsDb.getFriendsList();
		if( (m_listFriendsInfo != null) && (m_listFriendsInfo.size() > 0) ) {
			makeFriendsList();
			
			if( checkNetwork() ) {
				// 最新チェックイン情報を読み込む
				m_friends_idx = 0;
				m_friendsSummary = new FriendsSummary( m_context );
				m_friendsSummary.setCallback( new FriendsSummaryCallback() {
					public void responseCompleted( final CheckinFriendsInfo cfi ) {
						if( isAbort() ){
							LogUtil.d( "Ride100days", "FriendsSummary aborted." );
							return;
						}
						// Handler() was created with the activity, so the view updates below run
						// on that thread rather than on the thread that delivered the response.
						m_handler.post( new Runnable() {
							public void run() {
								// 情報を表示する
								final View vw = m_lyFriendsList.getChildAt( m_friends_idx - 1 );
								vw.findViewById( R.id.LY_data_loading ).setVisibility( View.GONE );
								vw.findViewById( R.id.tbl_last_checkin ).setVisibility( View.VISIBLE );
								setLastCheckinInfo( vw, cfi );
								
								// 次が存在しない場合は終了する
								if( m_friends_idx < m_listFriendsInfo.size() ) {
									// 次を読み込む
									m_lyFriendsList.getChildAt( m_friends_idx ).findViewById( R.id.LY_data_loading ).setVisibility( View.VISIBLE );			
									m_friendsSummary.exec( m_listFriendsInfo.get( m_friends_idx ).user_id );
									++m_friends_idx;
								} else {
									m_friendsSummary = null;
								}
							}
						});
					}
					// Hides the spinner of the row in flight. Rows after it are never fetched.
					public void responseCanceled() {
						// 情報を画面から消す
						m_lyFriendsList.getChildAt( m_friends_idx - 1 ).findViewById( R.id.LY_data_loading ).setVisibility( View.GONE );
						m_friendsSummary = null;
					}
					// Stops the chain at the failing row and reports it, so later friends keep no
					// check-in table.
					public void responseError() {
						if( isAbort() ){
							LogUtil.d( "Ride100days", "FriendsSummary aborted." );
							return;
						}
						// 情報を画面から消す
						m_lyFriendsList.getChildAt( m_friends_idx - 1 ).findViewById( R.id.LY_data_loading ).setVisibility( View.GONE );
						m_friendsSummary = null;
						showErrDialog( getString(R.string.dlg_msg_err_network) );
					}
				});

				// Child index matches list index because makeFriendsList adds one row per entry in
				// list order.
				m_lyFriendsList.getChildAt( m_friends_idx ).findViewById( R.id.LY_data_loading ).setVisibility( View.VISIBLE );			
				m_friendsSummary.exec( m_listFriendsInfo.get( m_friends_idx ).user_id );
				++m_friends_idx;
			}
		} else {
			// まだ友達なし
			LayoutInflater layInf = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
			m_lyFriendsList.addView( layInf.inflate( R.layout.list_item_no_friends, null ) );
		}
	}
	
	/**
	 * Both the check-in table and the spinner start hidden; the fetch chain shows them row by row.
	 */
	private void makeFriendsList() {
		m_lyFriendsList.removeAllViews();
		LayoutInflater layInf = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
		for( final FriendsInfo fi : m_listFriendsInfo ) {
			View vw = layInf.inflate( R.layout.list_item_friend_detail, null );
			
			// 画像をセットする
			if( fi.bitmap != null ) {
		    	ImageView iv_source = (ImageView)vw.findViewById(R.id.img_picture);
		    	iv_source.setImageBitmap( fi.bitmap );
			}
			
			TextView tv = (TextView)vw.findViewById( R.id.text_name );
			tv.setText( fi.screen_name );
			
			vw.findViewById( R.id.tbl_last_checkin ).setVisibility( View.GONE );
			vw.findViewById( R.id.LY_data_loading ).setVisibility( View.GONE );
			
			// fi is captured per row, so each click opens the detail screen for that row's
			// user_id.
			vw.findViewById( R.id.LY_row ).setOnClickListener( new OnClickListener() {
				public void onClick( View v ) {
					
					if( m_ignoreClick.check() ) {
						LogUtil.w( "Ride100days", "ignore consecutive click." );
						return;
					}
					m_targetUserId = fi.user_id;
					transitionDisplay( 1220 );
				}
			});
			
			m_lyFriendsList.addView( vw );
		}
	}

	/**
	 * A datetime of 0 means no check-in. The table is then made INVISIBLE, keeping its space in
	 * the row.
	 */
	private void setLastCheckinInfo( View vw, CheckinFriendsInfo cfi ) {
		TableLayout tbl = (TableLayout)vw.findViewById( R.id.tbl_last_checkin );
		// 日時
		if( cfi.datetime != 0 ) {
			tbl.setVisibility( View.VISIBLE );
			TextView tv = (TextView)vw.findViewById( R.id.text_datetime );
			tv.setText( Ride100daysTime.getUnixtimeToFullDateTimeString( m_context, cfi.datetime ) );
			// スポット名
			tv = (TextView)vw.findViewById( R.id.text_spot_name );
			tv.setText( cfi.spot_name );
			// チェックイン人情報
			tv = (TextView)vw.findViewById( R.id.text_together );
			if( cfi.together != null ) {
				tv.setText( getString(R.string.common_together) );
				// チェックイン人の名前
				String name = "";
				// Joins the names with commas and no spaces, e.g. {"A","B"} gives "A,B". An empty
				// array leaves the name blank but still shows the together label.
				for( int tidx=0; tidx<cfi.together.length; ++tidx ) {
					if( tidx > 0 ) {
						name += ",";
					}
					name += cfi.together[tidx];
				}
				tv = (TextView)vw.findViewById( R.id.text_together_name );
				tv.setText( name );
			} else {
				tv.setText( getString(R.string.common_alone) );
				tv = (TextView)vw.findViewById( R.id.text_together_name );
				tv.setText( "" );
			}
		} else {
			tbl.setVisibility( View.INVISIBLE );
		}
	}
	
    public void showErrDialog( String message ) {
    	new AlertDialog.Builder( m_context )
	    	.setIcon(android.R.drawable.ic_dialog_alert)
	    	.setTitle( R.string.common_error )
	    	.setMessage( message )
	    	.setPositiveButton("OK", null )
	    	.create().show();
    }

	private void transitionDisplay( int dspID ) {
		Intent intent;
		switch( dspID ) {
		// Only cases 0 and 200 abort the check-in fetch. Opening a friend or the tutorial leaves
		// the chain running beneath the new screen.
		case 0:
			doAbort();
			finish();
			break;
		case 200: {
				doAbort();
				intent = new Intent( m_context, HomeActivity.class );
				// FLAG_ACTIVITY_CLEAR_TOP makes an existing HomeActivity in the task come to the
				// top, with activities above it removed.
				intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ); 
				startActivity( intent );
				break;
			}
		case 1220:
			intent = new Intent( m_context, FriendInfoActivity.class );
			intent.putExtra( "user_id", m_targetUserId );
			startActivity( intent );
			break;
		case 2100:
			intent = new Intent( m_context, TutorialActivity.class );
			// The tutorial receives 900 as the screen it was opened from.
			intent.putExtra( "last_disp_id", 900 );
			startActivity( intent );
			break;
		default:
			LogUtil.e( "Ride100days", "Unknown dspID("+dspID+")" );
			break;
		}
	}
}
