/*
 * Returns up to five recent tweets from one fixed screen name, checked in three tiers: an
 * in-memory list, a serialized file in the app cache directory, and a live Twitter query. A tier
 * is used only while its first entry was loaded less than 30 minutes ago. A fresh query writes the
 * new list to the file and keeps it in memory, and getTimeLine returns null when nothing usable is
 * found.
 */
package com.galveno.ride100days.Bundle;

import android.content.Context;

import com.galveno.ride100days.Util.LogUtil;
import com.galveno.twittermanager.TwitterManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import twitter4j.Status;

public class BurtonTimeLine{

	//Debug
	private static final String TAG = "BurtonTimeLine";

	//[Define]
	public static final String BURTON_TWITTER_SCREEN_NAME = "sample_account";
	public static final String BURTON_TWITTER_URL = "http://twitter.com/sample_account";
	/**
	 * 30*60 = 1800 seconds. A list loaded 1799 s ago is reused, while one loaded 1800 s ago is
	 * fetched again.
	 */
	private static final long DATA_REFRESH_INTERVAL = 30*60; //sec
	/**
	 * Caps both the entries stored and the entries returned.
	 */
	private static final int MAX_TIMELINE_NUM = 5;
	private static final String CACHE_FILE_NAME = "burton_timeline.dat";
	
	//[Field]
	Context m_context;
	/**
	 * In-memory tier. It is null whenever no fresh list is held.
	 */
	ArrayList<BurtonTimeLineData> m_listTimeLineData;
    private TwitterManager m_twitter = null;

    //[Method]
	public BurtonTimeLine(Context context){
		m_context = context;
	    if(m_twitter == null){
	    	m_twitter = new TwitterManager(m_context);
	    }
    }

	/**
	 * Gets the timeline from the memory cache, the file cache or twitter.
	 */
    public ArrayList<BurtonTimeLineData> getTimeLine(){

    	// memory Cache
    	if(m_listTimeLineData != null){
    		// Freshness is judged only by the first entry. All entries of one load share the same
    		// lastLoadedDatetime, so one entry is enough.
    		if(m_listTimeLineData.size() > 0){
    			BurtonTimeLineData timeLineData = m_listTimeLineData.get(0);
    			if(isNeedRefresh(timeLineData)==false){
    				return m_listTimeLineData;
    			}
    		}
    	}
    	// Drops a stale or empty memory list before the slower tiers are tried.
    	m_listTimeLineData = null;

    	// InternalCache
    	ArrayList<BurtonTimeLineData> listTimeLineData = readCache();
		if(listTimeLineData != null){
    		if(listTimeLineData.size() > 0){
    			BurtonTimeLineData timeLineData = listTimeLineData.get(0);
    			if(isNeedRefresh(timeLineData)==false){
    				// A fresh file list is promoted to memory, so the next call returns without
    				// touching the disk.
    				m_listTimeLineData = listTimeLineData;
    				return m_listTimeLineData;
    			}
    		}
		}
		
    	ArrayList<BurtonTimeLineData> freshTimeLineData = new ArrayList<BurtonTimeLineData>();
    	
		//timeline data get 
		LogUtil.d(TAG,"getTimeLine.S("+BURTON_TWITTER_SCREEN_NAME+")");
		// A synchronous network call on the calling thread.
		List<Status> tl = m_twitter.getTimeLine(BURTON_TWITTER_SCREEN_NAME);
		LogUtil.d(TAG,"getTimeLine.E("+BURTON_TWITTER_SCREEN_NAME+")");
		
		if(tl != null){
			if(tl.size() > 0){
				BurtonTimeLineData timeLineData;
				Date now = new Date();
				int loop_num;
				// loop_num is the smaller of the list size and MAX_TIMELINE_NUM. For example, 12
				// statuses give 5 entries, and 3 statuses give 3.
				if(tl.size() < MAX_TIMELINE_NUM){
					loop_num = tl.size();
				}else{
					loop_num = MAX_TIMELINE_NUM;
				}
			    for(int i=0;i<loop_num;i++){
			    	timeLineData = new BurtonTimeLineData();
			    	// One timestamp is shared by every entry, which keeps the first-entry
			    	// freshness check valid.
			    	timeLineData.lastLoadedDatetime = now.getTime();
			    	timeLineData.twScreenName = tl.get(i).getUser().getScreenName();
			    	timeLineData.twName = tl.get(i).getUser().getName();
			    	timeLineData.twText = tl.get(i).getText();
			    	timeLineData.twImageUrl = tl.get(i).getUser().getProfileImageURL().toString();
			    	freshTimeLineData.add(timeLineData);
			    }

			    // A write failure is only logged, and the list is still kept in memory and
			    // returned.
			    writeCache(freshTimeLineData);

			    //Cache
			    m_listTimeLineData = freshTimeLineData;

			}else{
				// An empty or null result from Twitter yields null, so callers must handle null.
				m_listTimeLineData = null;
			}
		}else{
			m_listTimeLineData = null;
		}

		return m_listTimeLineData;
    }

    /**
     *  Cache write
     */
    private void writeCache(List<BurtonTimeLineData> listTimeLineData){
    	LogUtil.d(TAG,"write cache.");
        // try-with-resources closes both streams whether or not the write succeeds.
        try(FileOutputStream fos = new FileOutputStream(getCacheFilePath());
            ObjectOutputStream oos = new ObjectOutputStream(fos)){
            oos.writeObject(listTimeLineData);
        }catch(Exception e){
            LogUtil.e(TAG,"write cache failed.");
        }
    }

    /**
     *  Cache Read
     */
    private ArrayList<BurtonTimeLineData> readCache(){
    	LogUtil.d(TAG,"read cache.");
    	ArrayList<BurtonTimeLineData> listTimeLineData = null;
        try (FileInputStream fis = new FileInputStream(getCacheFilePath());
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // An unchecked cast. A file holding another type throws here and is reported as null,
            // like a missing file.
            listTimeLineData = (ArrayList<BurtonTimeLineData>)ois.readObject();
        }catch(Exception e){
            LogUtil.e(TAG,"read cache failed.");
        }
        return listTimeLineData;
    }
    
    /**
     * Cache File Path
     */
    private String getCacheFilePath(){
		// The file sits in the app's cache directory, which Android may clear, and that makes the
		// file tier miss.
		String cacheDir = m_context.getCacheDir().getPath();
		return cacheDir + "/" + CACHE_FILE_NAME;
    }
    
    /**
     * Refresh check
     */
    public static boolean isNeedRefresh(BurtonTimeLineData timeLineData){
    	// A null entry always counts as stale.
    	boolean needRefresh = true;
    	if(timeLineData != null){
    		Date now = new Date();
    		// Both times are truncated to whole seconds before subtracting. For example, now =
    		// 1,801,500 ms and loaded = 1,999 ms give 1801 - 1 = 1800 s, which triggers a refresh.
    		long now_time = now.getTime()/1000;
    		long cache_time = timeLineData.lastLoadedDatetime/1000;
    		if((now_time-cache_time) < DATA_REFRESH_INTERVAL){
    			needRefresh = false;
    		}
    	}
    	return needRefresh;
    }
    
}
