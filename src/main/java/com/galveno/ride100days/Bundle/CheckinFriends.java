/*
 * Gathers the friends who checked in at one spot and reports them to a CheckinFriendsCallback, as
 * a chain of numbered phases run on worker threads. Phase 0 asks the app server for check-in rows,
 * and phase 1 turns them into one CheckinFriendsInfo per user using the local friends database.
 * Phase 2 stops in simple mode or adds the spot name, phase 3 fetches each entry's check-in
 * details one request at a time, and phase 4 sorts newest first. Server replies re-enter through
 * the Handler, and every outcome is posted to the Handler's thread. Per-run state lives in
 * instance fields shared by the phases and the two response callbacks.
 */
package com.galveno.ride100days.Bundle;

import android.content.Context;
import android.os.Handler;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_checkin_info_get;
import com.galveno.Ride100daysApiV1.Ride100days_friends_checkin_friends;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.FriendsDb;
import com.galveno.ride100days.Database.SpotDb;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.Util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CheckinFriends implements Ride100daysDef{
	// _/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/
	private static final String TAG = "CheckinFriends";
	// _/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/
	private static int FUNC_KIND_SIMPLE = 0;
	private static int FUNC_KIND_DETAIL = 1;
	// ==============================================================================
	Handler m_handler = new Handler();	
	private Context m_context;
	private Thread m_thread = null;
	CheckinFriendsCallback m_callback = null;
	/**
	 * Set by cancel and checked at the start of each phase, on each row in phase 1 and between
	 * check-in detail requests.
	 */
	private boolean m_bCancel = false;
	private Ride100daysRequest m_appsrvRequest = new Ride100daysRequest();
	// ==============================================================================
	private GetCheckinFriendsCallback m_getCheckinFriendsCallback = new GetCheckinFriendsCallback();
	private GetCheckinInfoCallback m_getCheckinInfoCallback = new GetCheckinInfoCallback();
	// ==============================================================================
	private ArrayList<Ride100days_friends_checkin_friends> m_listCheckinFriends;
	/**
	 * Result handed to responseCompleted: one entry per user, later enriched in place by phases 2
	 * and 3.
	 */
	ArrayList<CheckinFriendsInfo> m_listCheckinFriendsInfo;
	// ==============================================================================
	private long m_user_id = 0;
	private int m_season_id = 0;
	private SpotKind m_spot_kind;
	private int m_spot_id = 0;
	private int m_valid_time = 0;
	// ==============================================================================
	private int m_checkin_info_idx = 0;
	/**
	 * Current step, 0 to 4; execCurrentPhase switches on it and nextPhase advances it by one.
	 */
	private int m_phase = 0;
	private int m_funcKind = 0;
	/**
	 * Entry being filled by the reply to the get_CheckinInfo request in flight.
	 */
	private CheckinFriendsInfo m_targetCheckinFriendsInfo;
	// ==============================================================================
	private static class CheckinFriendsInfoComparator implements Comparator<CheckinFriendsInfo>{
		@Override
		public int compare(CheckinFriendsInfo s, CheckinFriendsInfo t) {
			// Arguments are reversed so larger datetimes come first: entries at 100 and 200 sort
			// as 200, 100.
			return Long.compare(t.datetime, s.datetime);
		}
	}
	// ==============================================================================
	
	// ==============================================================================
	public CheckinFriends(Context context){
		m_context = context; 
	}
	
	public void setCallback(CheckinFriendsCallback callback){
		m_callback = callback;
	}
	
	public void execSimpleMode(SpotKind spot_kind, int spot_id, int valid_time){
		exec(FUNC_KIND_SIMPLE, spot_kind, spot_id, valid_time);
	}
	
	public void execDetailMode(SpotKind spot_kind, int spot_id, int valid_time){
		exec(FUNC_KIND_DETAIL, spot_kind, spot_id, valid_time);
	}
	
	public void cancel(){
		m_bCancel = true;
		m_appsrvRequest.cancel();
	}
	// ==============================================================================
	private void exec(int funcKind, SpotKind spot_kind, int spot_id, int valid_time){
		if((m_thread != null) && (m_thread.isAlive())){
            LogUtil.e(TAG, "already running...");    
            callbackFailed();
		}else{
			m_bCancel = false;
			m_phase     = 0;
			m_funcKind  = funcKind;
			// A user id of 0 leaves no account to query, so the run fails before any thread
			// starts.
			m_user_id   = Ride100daysPref.getTwitterUserID();
			if(m_user_id == 0){
				LogUtil.e(TAG, "twitter user id is 0");
				callbackFailed();
			}else{
				m_season_id = Ride100daysTime.getCurrentSeason();
				m_spot_kind = spot_kind;
				m_spot_id	= spot_id;
				m_valid_time= valid_time;
				if(!Ride100daysPref.isTwitterSync()){
		            LogUtil.w(TAG, "twitter sync failed status.-->return blank list.");    
		            m_listCheckinFriendsInfo = new ArrayList<CheckinFriendsInfo>();
		            m_phase = 2;
				}
				m_thread = new Thread(
					new Runnable(){
						@Override public void run(){
							execCurrentPhase();
						}
					}
				);
				m_thread.start();
			}
		}
	}
	
	/**
	 * Called either from the worker thread (runs inline) or from a handler post after a response;
	 * off the worker, a new thread runs the next phase.
	 */
	private void nextPhase(){
		if(Thread.currentThread() == m_thread){
			m_phase++;
			execCurrentPhase();
		}else{
			// The new thread replaces m_thread, so a later nextPhase call from it takes the inline
			// branch, and exec sees this thread when checking for a running job.
			m_thread = 
				new Thread(	
					new Runnable(){
						@Override public void run(){
							m_phase++;
							execCurrentPhase();
						}
					}
				);
			m_thread.start();
		}
	}
	
	private void execCurrentPhase(){
		if(m_bCancel){
			callbackCanceled();
		}else{
			switch(m_phase){
			// _/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/
			case 0:
	            LogUtil.d(TAG, "START: get checkin friends.");    
				// The reply arrives through GetCheckinFriendsCallback, which posts nextPhase on
				// success; this worker thread then ends.
				execAppServerAPI(3003);
				break;
			// _/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/
			case 1:
	            LogUtil.d(TAG, "START: local friends db.");    
				// Keeps only the first row for each user_id: rows for users 5, 7, 5 give two
				// entries, 5 then 7, with user 5 keeping the checkin_id of its first row.
				Map<Long, Boolean> detect = new HashMap<Long, Boolean>();
				FriendsDb friendsDb = new FriendsDb(m_context);
				m_listCheckinFriendsInfo = new ArrayList<CheckinFriendsInfo>();
				for(int i = 0; i < m_listCheckinFriends.size(); i++){
					if(m_bCancel){
						callbackCanceled();
						return;
					}
					if(detect.get(m_listCheckinFriends.get(i).user_id) == null){
						detect.put(m_listCheckinFriends.get(i).user_id, true);
						CheckinFriendsInfo cfi = new CheckinFriendsInfo();
						cfi.user_id = m_listCheckinFriends.get(i).user_id;
						cfi.screen_name = friendsDb.getScreenName(cfi.user_id);
						cfi.checkin_id = m_listCheckinFriends.get(i).checkin_id;
						cfi.bitmap = friendsDb.getBitmap(cfi.user_id);
						cfi.spot_kind = m_spot_kind;
						cfi.spot_id = m_spot_id;
						m_listCheckinFriendsInfo.add(cfi);
					}
				}
				nextPhase();
				break;
			// _/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/
			case 2:
				// Simple mode and an empty list both finish here; the Twitter-sync-off path also
				// lands here with its empty list.
				if(m_funcKind == FUNC_KIND_SIMPLE){
					callbackCompleted();					
				}else if(m_listCheckinFriendsInfo.size() <= 0){
					callbackCompleted();
				}else{
		            LogUtil.d(TAG, "START: local spot db.");    
					SpotInfo spotInfo = null;
					SpotKind spot_kind = m_spot_kind;
					SpotDb spotDb = new SpotDb(m_context);
					try{
						spotDb.openDatabase();
						// Every entry was given the same spot kind and id in phase 1, so one
						// lookup serves all of them.
						spotInfo = spotDb.getSpotInfo(spot_kind, m_spot_id);
						spotDb.closeDatabase();
					}catch(Exception e){
			            LogUtil.e(TAG, "spot db failed.");
			            spotDb.closeDatabase();
			            callbackFailed();
			            break;
					}
					// A spot that is not found leaves spot_name null, but the run continues.
					if(spotInfo != null){
						for(int i = 0; i < m_listCheckinFriendsInfo.size(); i++){
							m_listCheckinFriendsInfo.get(i).spot_name = spotInfo.name;
						}
					}
					nextPhase();
				}
				break;
			// _/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/
			case 3:
	            LogUtil.d(TAG, "START: get checkin info.");    
                // Phase 3 needs at least one entry, which phase 2 ensures by finishing early on an
                // empty list.
                m_checkin_info_idx = 0;
				execAppServerAPI(3000);
				break;
			// _/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/
			case 4:
				// Newest check-in first, using the datetimes parsed from the phase 3 replies.
				Collections.sort(m_listCheckinFriendsInfo, new CheckinFriendsInfoComparator());
				callbackCompleted();
			// _/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/_/
			}
		}
	}
	
	/**
	 * Any value other than the dealer code maps to resort, unknown codes included.
	 */
	private SpotKind cnvSpotKindEnum(int spot_kind){
		if(spot_kind == SpotKind.dealer.getValue()){
			return SpotKind.dealer;
		}else{
			return SpotKind.resort;
		}
	}
	
	/**
	 * Posting makes the callback run on the Handler's thread; m_callback is read when the post
	 * runs, not when it is queued.
	 */
	private void callbackCompleted(){
		m_handler.post(
				new Runnable(){
					@Override public void run(){
						LogUtil.d(TAG, "Callback: completed.");    
						if(m_callback != null){
                            m_callback.responseCompleted(m_listCheckinFriendsInfo);
						}
					}
				}
		);
	}
	
	private void callbackCanceled(){
		m_handler.post(
				new Runnable(){
					@Override public void run(){
						LogUtil.d(TAG, "Callback: canceled.");    
						if(m_callback != null){
                            m_callback.responseCanceled();
						}
					}
				}
		);
	}
	
	private void callbackFailed(){
		m_handler.post(
				new Runnable(){
					@Override public void run(){
						LogUtil.e(TAG, "Callback: failed."+"(phase="+m_phase+")");    
						if(m_callback != null){
                            m_callback.responseError();
						}
					}
				}
		);
	}
	
	// ==============================================================================
	// Appserver API 
	// ==============================================================================
	private void execAppServerAPI(int api_kind){
	    switch(api_kind){
	    case 3003:
	        LogUtil.d(TAG, "[API-CALL]get_checkin_friends");    
	        m_appsrvRequest.setResponseCallback(m_getCheckinFriendsCallback);
	        m_appsrvRequest.get_CheckinFriends(m_user_id, m_season_id, m_spot_kind.getValue(), m_spot_id, m_valid_time);
	        break;
	    case 3000:
	        LogUtil.d(TAG, "[API-CALL]get_checkin_info");    
            // The target is recorded before the index moves on, so the reply handler knows which
            // entry to fill; for 3 entries, requests go out for indices 0, 1 and 2, and the index
            // ends at 3.
            m_targetCheckinFriendsInfo = m_listCheckinFriendsInfo.get(m_checkin_info_idx);
	        int checkin_id = m_targetCheckinFriendsInfo.checkin_id;
	        m_checkin_info_idx++;
	        m_appsrvRequest.setResponseCallback(m_getCheckinInfoCallback);
	        m_appsrvRequest.get_CheckinInfo(checkin_id);
	        break;
        default:
            LogUtil.e(TAG, "unknown api kind.("+api_kind+")");    
	    }
	}
	
    //'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-
    private class GetCheckinFriendsCallback extends Ride100daysResponseCallback{
        private static final String API_NAME = "get_CheckinFriends";
        private boolean apiSuccessFlg;

        @Override
        public void responseStart(){
            LogUtil.d(TAG, "[API-R-START]"+API_NAME);    
            apiSuccessFlg = false;
            // A fresh list for each response, so rows from an earlier run are not kept.
            m_listCheckinFriends = new ArrayList<Ride100days_friends_checkin_friends>();
        }

        @Override
        public void responseCanceled(){
            LogUtil.d(TAG, "[API-R-CANCEL]"+API_NAME);    
            callbackCanceled();
        }
        
        @Override
        public void responseException(Exception e){
            LogUtil.e(TAG, "[API-R-EXCEPTION]"+API_NAME+":"+e.toString());
            callbackFailed();
        }

        @Override
        public void responseFinished(){
            LogUtil.d(TAG, "[API-R-FINISH]"+API_NAME);    
            if(apiSuccessFlg){
                apiSuccessFlg = false;
                // nextPhase is posted rather than called, so it runs from the Handler's thread and
                // therefore starts a new worker thread for phase 1.
                m_handler.post(
                        new Runnable(){
                            @Override public void run(){
                                nextPhase();
                            }
                        }
                );
            }else{
                callbackFailed();;
            }
        }

        @Override
        public void responseStatus(Ride100days_status status){
            LogUtil.d(TAG, "[API-R-STATUS]"+API_NAME+":code["+status.code+"]");
            LogUtil.d(TAG, "[API-R-STATUS]"+API_NAME+":desc["+status.description+"]");
            // Status codes 0 to 999 count as success; if responseStatus is not called after
            // responseStart, the flag stays false and the call fails.
            if((status.code < 0) || (999 < status.code)){
                apiSuccessFlg = false;
            }else{
                apiSuccessFlg = true;
            }
        }

        @Override
        public void responseFriendsCheckinFriends(Ride100days_friends_checkin_friends friends){
            m_listCheckinFriends.add(friends);
        }
    }
    
    //'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-'-
    private class GetCheckinInfoCallback extends Ride100daysResponseCallback{
        private static final String API_NAME = "get_CheckinInfo";
        private boolean apiSuccessFlg;

        @Override
        public void responseStart(){
            LogUtil.d(TAG, "[API-R-START]"+API_NAME);    
            apiSuccessFlg = false;
        }

        @Override
        public void responseCanceled(){
            LogUtil.d(TAG, "[API-R-CANCEL]"+API_NAME);    
            callbackCanceled();
        }
        
        @Override
        public void responseException(Exception e){
            LogUtil.e(TAG, "[API-R-EXCEPTION]"+API_NAME+":"+e.toString());
            callbackFailed();
        }

        @Override
        public void responseFinished(){
            LogUtil.d(TAG, "[API-R-FINISH]"+API_NAME);    
            if(apiSuccessFlg){
                apiSuccessFlg = false;
                m_handler.post(
                        new Runnable(){
                            @Override public void run(){
                                // Requests stay strictly one after another: the next is issued
                                // from the Handler's thread only after this reply finishes, with
                                // cancellation checked in between; once every entry is done,
                                // nextPhase starts phase 4 on a new thread.
                                if(m_bCancel){
                                    callbackCanceled();
                                }else if(m_checkin_info_idx < m_listCheckinFriendsInfo.size()){
                                    execAppServerAPI(3000);
                                }else{
                                    nextPhase();
                                }
                            }
                        }
                );
            }else{
                callbackFailed();;
            }
        }

        @Override
        public void responseStatus(Ride100days_status status){
            LogUtil.d(TAG, "[API-R-STATUS]"+API_NAME+":code["+status.code+"]");
            LogUtil.d(TAG, "[API-R-STATUS]"+API_NAME+":desc["+status.description+"]");
            if((status.code < 0) || (999 < status.code)){
                apiSuccessFlg = false;
            }else{
                apiSuccessFlg = true;
            }
        }

        @Override
        public void responseCheckinGet(Ride100days_checkin_info_get checkin){
            // The reply's kind and spot id overwrite the values set from the query in phase 1.
            m_targetCheckinFriendsInfo.spot_kind = cnvSpotKindEnum(checkin.kind);
            m_targetCheckinFriendsInfo.spot_id  = checkin.spot_id;
            // Date.parse turns the text into milliseconds since the epoch, the value phase 4 sorts
            // by.
            m_targetCheckinFriendsInfo.datetime = Date.parse(checkin.datetime);
            // With no friends listed, together keeps its earlier value, which is null for an entry
            // built in phase 1.
            if(checkin.friends.size() > 0){
                m_targetCheckinFriendsInfo.together = new String[checkin.friends.size()];
                for(int i = 0; i < checkin.friends.size(); i++){
                    m_targetCheckinFriendsInfo.together[i] = checkin.friends.get(i).screen_name;
                }
            }
            m_targetCheckinFriendsInfo.checkin_url = checkin.checkin_url;
        }
    }
	// ==============================================================================
}
