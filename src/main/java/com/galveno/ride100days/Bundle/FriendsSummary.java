/*
 * Builds a summary of one friend's check-in for the current season in numbered phases held in
 * m_phase. Phase 0 reads the friend from the local database, phase 1 requests the season detail,
 * and phase 2 walks its check-in list one request at a time until a resort or dealer check-in is
 * found. Phase 3 then reports. Work runs on worker threads. Server responses post the next step to
 * m_handler, whose thread also receives every listener call. m_phase, m_seasonInfoDetail,
 * m_checkin_info_idx and m_checkinFriendsInfo are shared across these threads and are reset by
 * exec.
 */
package com.galveno.ride100days.Bundle;

import android.content.Context;
import android.os.Handler;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_checkin_info_get;
import com.galveno.Ride100daysApiV1.Ride100days_season_info_detail;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.FriendsDb;
import com.galveno.ride100days.Database.FriendsInfo;
import com.galveno.ride100days.Database.SpotDb;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.R;
import com.galveno.ride100days.Util.LogUtil;

import java.sql.Date;

public class FriendsSummary  implements Ride100daysDef
{
	private static final String TAG = "FriendsSummay";

	/**
	 * Created on the thread that builds this object, so every listener call and server-driven step
	 * runs on that thread's looper.
	 */
	Handler m_handler = new Handler();

	/**
	 * The worker running the current phase; nextPhase compares against it to decide whether to
	 * continue inline or start a new thread.
	 */
	private Thread	m_thread = null;
	/**
	 * Checked only at the start of each phase, so a phase already running completes its current
	 * step first.
	 */
	private boolean m_bCancel = false;

	private Context m_context = null;

	private Ride100daysRequest m_appsrvRequest = new Ride100daysRequest();
	private GetSeasonInfoDetailCallback	m_getSeasonInfoDetailCallback	= new GetSeasonInfoDetailCallback();
	private GetCheckinInfoCallback	m_getCheckinInfoCallback = new GetCheckinInfoCallback();


	private long m_user_id = 0;
	private int m_season_id = 0;
	private Ride100days_season_info_detail m_seasonInfoDetail = null;
	/**
	 * Index of the next entry in m_seasonInfoDetail.checkin to request; execAppServerAPI advances
	 * it after reading.
	 */
	private int m_checkin_info_idx = 0;

	FriendsSummaryCallback m_callback = null;
	private int	m_phase = 0;
	/**
	 * Filled in phase 0 and extended by the first resort or dealer check-in; handed to the
	 * listener on completion.
	 */
	CheckinFriendsInfo  m_checkinFriendsInfo;


	public FriendsSummary(Context context)
	{
		super();

		m_context = context;
	}



	public void setCallback(FriendsSummaryCallback callback)
	{
		m_callback = callback;
	}

	/**
	 * Also aborts the pending server request, whose canceled response reports cancellation through
	 * the listener.
	 */
	public void cancel()
	{
		m_bCancel = true;

		m_appsrvRequest.cancel();
	}

	public void exec(long user_id)
	{
		// A still-running previous summary is joined, so exec blocks the caller until it ends
		// before state is reset.
		if(m_thread != null)
		{
			if(m_thread.isAlive())
			{
				LogUtil.e(TAG, "already running...");

				try
				{
					LogUtil.d(TAG, "--wait.S");
					m_thread.join();
					LogUtil.d(TAG, "--wait.E...");
				}
				catch(InterruptedException ignore)
				{

				}
			}
		}

		m_bCancel			= false;

		m_phase						= 0;
		m_checkinFriendsInfo		= null;
		
		m_user_id = user_id;
		// A zero id or disabled sync fails before any thread starts; the failure is still posted
		// through m_handler.
		if(m_user_id == 0)
		{
			LogUtil.e(TAG, "twitter user id is 0");

			callbackFailed();

			return;
		}
		else if(Ride100daysPref.isTwitterSync() == false)
		{
			LogUtil.e(TAG, "twitter sync failed status.");

			callbackFailed();

			return;
		}

		m_season_id					= Ride100daysTime.getCurrentSeason();


		m_thread = new Thread(new Runnable()
		{
			public void run()
			{
				execCurrentPhase();
			}

		});

		m_thread.start();
	}


	/**
	 * Phase 0 calls this on the worker itself and advances inline. Calls posted from server
	 * responses arrive on the handler thread and get a fresh worker instead.
	 */
	private void nextPhase()
	{
		if(Thread.currentThread() == m_thread)
		{
			m_phase++;
			execCurrentPhase();
		}
		else
		{
			m_thread = new Thread(new Runnable()
			{
				public void run()
				{
					m_phase++;

					execCurrentPhase();
				}

			});

			m_thread.start();
		}
	}

	private void execCurrentPhase()
	{
		FriendsDb 		friendsDb;
		FriendsInfo		fi;


		// With cancel set, the listener hears only responseCanceled and no later phase runs.
		if(m_bCancel != false)
		{
			callbackCanceled();

			return;
		}


		switch(m_phase)
		{
		case 0:

			LogUtil.d(TAG, "START: get friends info.(phase=" + m_phase + ")");

			friendsDb = new FriendsDb(m_context);

			fi = friendsDb.getFriendsInfo(m_user_id);
			if(fi == null)
			{
				LogUtil.e(TAG, "get friends info failed.(" + m_user_id + ")");
				callbackFailed();
				break;
			}

			m_checkinFriendsInfo					= new CheckinFriendsInfo();
			m_checkinFriendsInfo.user_id				= fi.user_id;
			m_checkinFriendsInfo.screen_name			= fi.screen_name;
			m_checkinFriendsInfo.bitmap				= fi.bitmap;
		
			nextPhase();

			break;
			
		case 1:

			LogUtil.d(TAG, "START: get season info detail.(phase=" + m_phase + ")");

			execAppServerAPI(5001);

			break;

		case 2:

			LogUtil.d(TAG, "START: get check-in info.(phase=" + m_phase + ")");

			// m_seasonInfoDetail is cleared when the request starts, so a response without detail
			// data fails here.
			if(m_seasonInfoDetail == null)
			{
				LogUtil.e(TAG, "season info detail is null.");

				callbackFailed();

				break;
			}

			// A season with no check-ins completes with only the friend's id, name and bitmap set.
			if((m_seasonInfoDetail.checkin == null) || (m_seasonInfoDetail.checkin.size() <= 0))
			{
				LogUtil.e(TAG, "checkin id empty.");

				callbackCompleted();

				break;
			}

			m_checkin_info_idx = 0;
			execAppServerAPI(3000);

			break;
			
			

		case 3:
			LogUtil.d(TAG, "START: done.(phase=" + m_phase + ")");

			callbackCompleted();

			break;

		}
	}

	/**
	 * Maps a raw kind value to its SpotKind; any other value yields null.
	 */
	private SpotKind cnvSpotKindEnum(int spot_kind)
	{
		if(spot_kind == SpotKind.resort.getValue())
		{
			return SpotKind.resort;
		}
		else if(spot_kind == SpotKind.dealer.getValue())
		{
			return SpotKind.dealer;
		}
		else if(spot_kind == SpotKind.seasonrecord.getValue())
		{
			return SpotKind.seasonrecord;
		}

		return null;
	}

	/**
	 * Returns the local name, the unknown-spot string when no row matches, or null if the database
	 * access throws.
	 */
	private String getSpotName(SpotKind spot_kind, int spot_id)
	{
		SpotDb		spotDb		= null;
		try
		{
			SpotInfo	spotInfo	= null;
			String		str			= null;

			spotDb = new SpotDb(m_context);
			
			spotDb.openDatabase();

			spotInfo = spotDb.getSpotInfo(spot_kind, spot_id);
			if(spotInfo == null)
			{
				str = m_context.getString(R.string.common_unknown_spot);
			}
			else
			{
				str = spotInfo.name;
			}

			spotDb.closeDatabase();


			return str;
		}
		catch(Exception e)
		{
			LogUtil.e(TAG, "getSpotName.[" + e.getMessage() + "]");
		}

		return null;
	}

	/**
	 * Posts to m_handler so the listener runs on its thread; with no listener set, the result is
	 * dropped.
	 */
	private void callbackCompleted()
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				LogUtil.d(TAG, "Callback: completed.");

				if(m_callback != null)
				{
					m_callback.responseCompleted(m_checkinFriendsInfo);
				}
			}
		});
	}

	private void callbackCanceled()
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				LogUtil.d(TAG, "Callback: canceled.");

				if(m_callback != null)
				{
					m_callback.responseCanceled();
				}
			}
		});
	}

	private void callbackFailed()
	{
		m_handler.post(new Runnable()
		{
			public void run()
			{
				LogUtil.e(TAG, "Callback: failed.(phase=" + m_phase + ")");

				if(m_callback != null)
				{
					m_callback.responseError();
				}
			}
		});
	}

	private void execAppServerAPI(int api_kind)
	{
		switch(api_kind)
		{
		case 5001:
		{
			LogUtil.d("Ride100days", "[API-CALL]" + "get_SeasonInfoDetail");

			long	user_id			= m_user_id;
			int		season_id		= m_season_id;

			m_appsrvRequest.setResponseCallback(m_getSeasonInfoDetailCallback);
			m_appsrvRequest.get_SeasonInfoDetail(user_id, season_id);
		}
		break;

		case 3000:
		{
			LogUtil.d(TAG, "[API-CALL]" + "get_CheckinInfo");

			// Reads the entry at the current index, then advances it. For a list of 3, the first
			// call requests entry 0 and leaves the index at 1.
			int	checkin_id	= m_seasonInfoDetail.checkin.get(m_checkin_info_idx).checkin_id;

			m_checkin_info_idx++;

			m_appsrvRequest.setResponseCallback(m_getCheckinInfoCallback);
			m_appsrvRequest.get_CheckinInfo(checkin_id);
		}
		break;
		

		default:
			LogUtil.e(TAG, "unknown api kind.(" + api_kind + ")");
			break;
		}
	}

	private class GetSeasonInfoDetailCallback extends Ride100daysResponseCallback
	{
		private static final String API_NAME = "get_SeasonInfoDetail";

		private boolean apiSuccessFlg;

		@Override
		public void responseStart()
		{
			LogUtil.d("Ride100days",	"[API-R-START]"		+	API_NAME);

			apiSuccessFlg = false;
			
			// Cleared here so phase 2 sees null when no detail arrives in this response.
			m_seasonInfoDetail = null;
		}

		@Override
		public void responseCanceled()
		{
			LogUtil.d("Ride100days",	"[API-R-CANCEL]"	+ API_NAME);

			callbackCanceled();
		}

		@Override
		public void responseException(Exception e)
		{
			LogUtil.e("Ride100days",	"[API-R-EXCEPTION]"	+ API_NAME + ":" + e.toString());

			callbackFailed();
		}

		@Override
		public void responseFinished()
		{
			LogUtil.d("Ride100days",	"[API-R-FINISH]" + API_NAME);

			// The flag comes from responseStatus; status codes 0 to 999 count as success, and
			// anything else ends in callbackFailed.
			if(apiSuccessFlg != false)
			{
				// Reset so a repeated finish notification cannot advance the phase twice.
				apiSuccessFlg = false;

				m_handler.post(new Runnable()
				{
					public void run()
					{
						nextPhase();
					}
				});
			}
			else
			{
				callbackFailed();
			}
		}

		@Override
		public void responseStatus(Ride100days_status status)
		{
			LogUtil.d("Ride100days",	"[API-R-STATUS]" + API_NAME + ":code[" +  status.code + "]");
			LogUtil.d("Ride100days",	"[API-R-STATUS]" + API_NAME + ":desc[" +  status.description + "]");

			if((status.code >= 0) && (status.code <= 999))
			{
				apiSuccessFlg = true;
			}
			else
			{
				apiSuccessFlg = false;
			}
		}

		@Override
		public void responseSeasonInfoDetail(Ride100days_season_info_detail seasonInfoDetail)
		{
			m_seasonInfoDetail = seasonInfoDetail;
		}
	}
	
	private class GetCheckinInfoCallback extends Ride100daysResponseCallback
	{
		private static final String API_NAME = "get_CheckinInfo";
		private boolean apiSuccessFlg;
		private boolean validInfoFlg;
		
		@Override
		public void responseStart()
		{
			LogUtil.d(TAG,	"[API-R-START]"		+	API_NAME);

			apiSuccessFlg = false;
			validInfoFlg = false;
		}

		@Override
		public void responseCanceled()
		{
			LogUtil.d(TAG,	"[API-R-CANCEL]"	+ API_NAME);

			callbackCanceled();
		}

		@Override
		public void responseException(Exception e)
		{
			LogUtil.e(TAG,	"[API-R-EXCEPTION]"	+ API_NAME + ":" + e.toString());

			callbackFailed();
		}

		@Override
		public void responseFinished()
		{
			LogUtil.d(TAG,	"[API-R-FINISH]" + API_NAME);

			if(apiSuccessFlg != false)
			{
				apiSuccessFlg = false;

				m_handler.post(new Runnable()
				{
					public void run()
					{
						// Only a resort or dealer check-in ends the search. Otherwise the next
						// entry is requested from the handler thread, and after the last entry the
						// run completes with no spot data. With 3 entries and none matching,
						// indexes 0, 1 and 2 are requested, then 3 < 3 fails and phase 3 runs.
						if(validInfoFlg!= false)
						{
							nextPhase();
						}
						else
						{
							if(m_checkin_info_idx < m_seasonInfoDetail.checkin.size())
							{
								execAppServerAPI(3000);
							}
							else
							{
								nextPhase();
							}
						}
						
					}
				});
			}
			else
			{
				callbackFailed();
			}
		}

		@Override
		public void responseStatus(Ride100days_status status)
		{
			LogUtil.d(TAG,	"[API-R-STATUS]" + API_NAME + ":code[" +  status.code + "]");
			LogUtil.d(TAG,	"[API-R-STATUS]" + API_NAME + ":desc[" +  status.description + "]");

			if((status.code >= 0) && (status.code <= 999))
			{
				apiSuccessFlg = true;
			}
			else
			{
				apiSuccessFlg = false;
			}
		}

		@Override
		public void responseCheckinGet(Ride100days_checkin_info_get checkin)
		{
			/* only resort and dealer check-ins are used */
			if((checkin.kind == SpotKind.resort.getValue()) || (checkin.kind == SpotKind.dealer.getValue()))
			{
				// The first matching response sets this, so later entries are not requested.
				validInfoFlg = true;
				
				m_checkinFriendsInfo.spot_kind		= cnvSpotKindEnum(checkin.kind);
				m_checkinFriendsInfo.spot_id			= checkin.spot_id;
				// Stores the parsed time as milliseconds since the epoch.
				m_checkinFriendsInfo.datetime			= Date.parse(checkin.datetime);
				
				// With no companions, together stays null.
				if(checkin.friends.size() > 0)
				{
					m_checkinFriendsInfo.together = new String[checkin.friends.size()];
					for(int i = 0; i < checkin.friends.size(); i++)
					{
						m_checkinFriendsInfo.together[i] = checkin.friends.get(i).screen_name;
					}
				}
				
				m_checkinFriendsInfo.checkin_url = checkin.checkin_url;

				if((m_checkinFriendsInfo.spot_kind == SpotKind.resort) || (m_checkinFriendsInfo.spot_kind == SpotKind.dealer))
				{
					m_checkinFriendsInfo.spot_name = getSpotName(m_checkinFriendsInfo.spot_kind, m_checkinFriendsInfo.spot_id);
				}
				
			}
		}
	}
}
