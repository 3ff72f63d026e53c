/*
 * Fetches one checkin from the app server by id and turns the response into a CheckinDetailInfo.
 * For resort and dealer spots it adds the spot name from the local spot database. exec stores the
 * id and sends get_CheckinInfo. GetCheckinInfoCallback builds m_checkinDetailInfo from the
 * response and records in apiSuccessFlg whether the status code was in range. At the end of the
 * response the flag picks the completed or failed callback, and each of these is posted through
 * m_handler to the registered CheckinDetailCallback.
 */
package com.galveno.ride100days.Bundle;

import android.content.Context;
import android.os.Handler;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_checkin_info_get;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.ride100days.Common.Ride100daysDef;
import com.galveno.ride100days.Database.SpotDb;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.R;
import com.galveno.ride100days.Util.LogUtil;

import java.util.Date;

public class CheckinDetail implements Ride100daysDef{
	
	//Debug
	private static final String TAG = "CheckinDetail";

	//[Field]
	private Context m_context;
	/**
	 * Bound to the Looper of the constructing thread, so callbacks to CheckinDetailCallback run
	 * there.
	 */
	Handler m_handler = new Handler();
	CheckinDetailCallback m_callback = null;
	private Ride100daysRequest m_appsrvRequest = new Ride100daysRequest();
	private GetCheckinInfoCallback m_getCheckinInfoCallback = new GetCheckinInfoCallback();
	/**
	 * Holds the id between exec and the API call.
	 */
	private int m_checkin_id = 0;
	/**
	 * Rebuilt for each response and read when the posted completion runs.
	 */
	CheckinDetailInfo m_checkinDetailInfo = null;

	
	//[Method]
	public CheckinDetail(Context context){
		m_context = context;
	}
	
	public void setCallback(CheckinDetailCallback callback){
		m_callback = callback;
	}
	
	public void cancel(){
		
		m_appsrvRequest.cancel();
	}
	
	/**
	 * Requests the detail of the given checkin.
	 */
	public void exec(int checkin_id){
		
		// The id must be stored before the call, because execAppServerAPI reads it from the field.
		// 3000 selects get_CheckinInfo.
		m_checkin_id = checkin_id;
		execAppServerAPI(3000);
		
	}
	
	private SpotKind cnvSpotKindEnum(int spot_kind){
		
		// Compares the raw int against each enum's value and yields null for any kind that matches
		// none of the four.
		return (spot_kind==SpotKind.resort.getValue() ? SpotKind.resort
		       :spot_kind==SpotKind.dealer.getValue() ? SpotKind.dealer
		       :spot_kind==SpotKind.seasonrecord.getValue() ? SpotKind.seasonrecord
		       :spot_kind==SpotKind.localheroreport.getValue() ? SpotKind.localheroreport
		       :null);
	}
	
    /**
     * Spot Name get
     */
    private String getSpotName(SpotKind spot_kind, int spot_id){
    	// Opens and closes the database on every lookup. A spot missing from the database gets the
    	// unknown-spot string, while an exception closes the database and returns null.
    	SpotDb spotDb = new SpotDb(m_context);
    	try{
    		String spot_name = null;
    		spotDb.openDatabase();
    		SpotInfo spotInfo = spotDb.getSpotInfo(spot_kind,spot_id);
    		if(spotInfo == null){
    			spot_name = m_context.getString(R.string.common_unknown_spot);
    		}else{
    			spot_name = spotInfo.name;
    		}
    		spotDb.closeDatabase();
    		return spot_name;
    	}catch(Exception e){
        	LogUtil.e(TAG,"getSpotName.["+e.getMessage()+"]");
        	spotDb.closeDatabase();
    	}
    	return null;
    }	
	
	private void callbackCompleted(){
		// m_checkinDetailInfo is read when the runnable runs, not when it is posted.
		m_handler.post(new Runnable(){
			public void run(){
				LogUtil.d(TAG,"Callback: completed.");
				if(m_callback != null){m_callback.responseCompleted(m_checkinDetailInfo);}
			}
		});
	}
	
	private void callbackCanceled(){
		m_handler.post(new Runnable(){
			public void run(){
				LogUtil.d(TAG,"Callback: canceled.");
				if(m_callback != null){m_callback.responseCanceled();}
			}
		});
	}
	
	private void callbackFailed(){
		m_handler.post(new Runnable(){
			public void run(){
				LogUtil.e(TAG,"Callback: failed.");
				if(m_callback != null){m_callback.responseError();}
			}
		});
	}
	
	/**
	 * Calls an app server API.
	 * @param api_kind API kind
	 */
    private void execAppServerAPI(int api_kind) {
        switch(api_kind){
        case 3000: // get_CheckinInfo
     	   LogUtil.d(TAG, "[API-CALL]get_CheckinInfo");
     	   
     	   int checkin_id = m_checkin_id;
     	   // The callback is attached before the request so that its events reach
     	   // GetCheckinInfoCallback.
     	   m_appsrvRequest.setResponseCallback(m_getCheckinInfoCallback);
 	       m_appsrvRequest.get_CheckinInfo(checkin_id);
     	   
     	   break;
        default:
        	LogUtil.e(TAG, "unknown api kind.("+api_kind+")");
        	break;
        }
        
	}
	
	private class GetCheckinInfoCallback extends Ride100daysResponseCallback{
		
	       private static final String API_NAME = "get_CheckinInfo";
	       private boolean apiSuccessFlg;
	       
	       @Override
	        public void responseStart(){
			   LogUtil.d(TAG, "[API-R-START]"+API_NAME);
	    	   // Clears any earlier result so that a failed request cannot report stale details.
	    	   m_checkinDetailInfo = null;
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
	        	LogUtil.d(TAG,"[API-R-FINISH]"+API_NAME);
	            // Succeeds only if responseStatus saw a code from 0 to 999. Otherwise the flag is
	            // still false and failure is reported.
	            if(apiSuccessFlg){
	            	apiSuccessFlg = false;
	            	callbackCompleted();
	            }else{
	            	callbackFailed();
	            }
	        }
	        
	        @Override
	        public void responseStatus(Ride100days_status status){

	        	LogUtil.d(TAG,"[API-R-STATUS]"+API_NAME+":code["+status.code+"]");
	            LogUtil.d(TAG,"[API-R-STATUS]"+API_NAME+":desc["+status.description+"]");

	        	// For example, code 0 or 999 marks success, while -1 or 1000 marks failure.
	        	if(status.code >= 0 && status.code <=999){
	        		apiSuccessFlg = true;
	        	}else{
	        		apiSuccessFlg = false;
	        	}
	        	
	        }
	        
	        @Override
	        public void responseCheckinGet(Ride100days_checkin_info_get checkin){
	        	m_checkinDetailInfo = new CheckinDetailInfo();
	        	m_checkinDetailInfo.spot_kind = cnvSpotKindEnum(checkin.kind);
	        	m_checkinDetailInfo.spot_id = checkin.spot_id;
	        	// Date.parse turns the server datetime string into epoch milliseconds.
	        	m_checkinDetailInfo.datetime = Date.parse(checkin.datetime);
	        	// together stays null when the checkin lists no friends, so readers must allow for
	        	// null.
	        	if(checkin.friends.size() > 0){
	        		m_checkinDetailInfo.together = new String[checkin.friends.size()];
	        		for(int i=0;i<checkin.friends.size();i++){
	        			m_checkinDetailInfo.together[i] = checkin.friends.get(i).screen_name;
	        		}
	        	}
	        	m_checkinDetailInfo.checkin_url = checkin.checkin_url;

	        	// Only resort and dealer spots get a name. For seasonrecord, localheroreport or an
	        	// unmatched kind, spot_name stays null.
	        	if(m_checkinDetailInfo.spot_kind == SpotKind.resort ||
	        	   m_checkinDetailInfo.spot_kind == SpotKind.dealer){
	        		// The database lookup runs on whatever thread delivers this response, before
	        		// responseFinished posts completion.
	        		m_checkinDetailInfo.spot_name = getSpotName(m_checkinDetailInfo.spot_kind ,m_checkinDetailInfo.spot_id );
	        	}
	        }
	    }

}
