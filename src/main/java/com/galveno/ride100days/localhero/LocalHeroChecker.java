/*
 * Keeps a private file holding the serialized list of spots where the user is local hero, and
 * checks it against check-in results and the server's ranking. After a check-in, setCheckData must
 * be called before checkLocalHero, which appends the spot when the check-in is ranking top and the
 * spot is not yet listed. createLocalHeroSpotList replaces the file with the server's list.
 * checkDepriveLocalHero drops listed spots the server no longer returns and, for each one, asks
 * for the spot's top user and shows a dialog naming them. File access goes through the
 * synchronized loadList and saveList.
 */
package com.galveno.ride100days.localhero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.galveno.Ride100daysApiV1.Ride100days_checkin_info_set;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.R;
import com.galveno.ride100days.Util.LogUtil;
import com.galveno.ride100days.localhero.apiv_1_2.LocalHeroRequest;
import com.galveno.ride100days.localhero.apiv_1_2.LocalHeroRequestKeyValue;
import com.galveno.ride100days.localhero.apiv_1_2.LocalHeroSpotRequest;
import com.galveno.ride100days.localhero.model.LocalHeroCandidate;
import com.galveno.ride100days.localhero.model.LocalHeroSpot;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalHeroChecker {
	static final String TAG = "LocalHeroChecker";
	
	static final String FILE_NAME_LOCAL_HERO_SPOT_LIST="LocalHeroList.object";
	private Context context;
	
	private Ride100days_checkin_info_set checkInInfoSet;
	private SpotInfo spotInfo;
	
	LocalHeroCheckerInterface checkerInterface;
	
	public LocalHeroChecker(Context _context){
		context = _context;
	}
	
	public void setCheckData(Ride100days_checkin_info_set info, SpotInfo spot){
		checkInInfoSet = info;
		spotInfo = spot;
	}
	
	/**
	 * Returns true only when the spot was added; the existence check reads the file, and
	 * addSpotToList reads it again before writing.
	 */
	public boolean checkLocalHero(){
		if(isBecomeLocalHero()){
			addSpotToList(spotInfo);
			return true;
		} 
		return false;
	}
	
	/**
	 * Server results arrive through the callback, and a failed request also writes an empty list,
	 * so the stored list is cleared rather than kept.
	 */
	public void createLocalHeroSpotList(){
		LocalHeroSpotRequest request = new LocalHeroSpotRequest();
		LocalHeroRequestKeyValue keyValue = new LocalHeroRequestKeyValue(1000);
		request.getMyRankingTop(keyValue, new LocalHeroSpotRequest.CallBack() {
			
			@Override
			public void receivedNoLocalHeroSpot() {
				saveEmptyList();
			}
			
			@Override
			public void receivedLocalHeroSpots(List<LocalHeroSpot> spotList) {
				convertAndSaveList(spotList);
			}
			
			@Override
			public void failedRequest() {
				LogUtil.e(TAG, "getMyRankingTop: failedRequest() called.");
				saveEmptyList();
			}
		});
	}
	
	public void deleteLocalHeroSpotList(){
		saveEmptyList();
	}
	
	public void checkDepriveLocalHero(){
		LocalHeroSpotRequest request = new LocalHeroSpotRequest();
		LocalHeroRequestKeyValue keyValue = new LocalHeroRequestKeyValue(1000);
		request.getMyRankingTop(keyValue, new LocalHeroSpotRequest.CallBack() {
			
			@Override
			public void receivedNoLocalHeroSpot() {
				checkLocalHeroSpotListWhenNoSpot();
			}
			
			@Override
			public void receivedLocalHeroSpots(List<LocalHeroSpot> spotList) {
				checkLocalHeroSpotList(spotList);
			}
			
			// Unlike in createLocalHeroSpotList, a failure here does nothing and leaves the stored
			// list as it was.
			@Override
			public void failedRequest() {
			}
		});
	}
	
	/**
	 * With no spot on the server, every stored spot counts as lost: each one gets a deprived
	 * message, and the file is emptied, but it is rewritten only when it held at least one spot.
	 */
	private void checkLocalHeroSpotListWhenNoSpot(){
		ArrayList<SpotInfo> filelist = loadList();
		for(SpotInfo spot : filelist){
			getUserOfDiprivedLocalHero(spot);
		}
		if(filelist.size() > 0){
			saveEmptyList();
		}
	}
	
	/**
	 * Removes through the iterator so the list can shrink while it is walked. For example, stored
	 * spots A and B with only A on the server save [A] and show one message, for B. The list is
	 * saved even when nothing was removed.
	 */
	private void checkLocalHeroSpotList(List<LocalHeroSpot> spotlist){
		ArrayList<SpotInfo> filelist = loadList();
		Iterator<SpotInfo> iterator = filelist.iterator();
		while(iterator.hasNext()){
			SpotInfo fileSpot = iterator.next();
			boolean found = findSpotInServerList(fileSpot, spotlist);
			if(!found){
				iterator.remove();
				getUserOfDiprivedLocalHero(fileSpot);
			}
		}
		saveList(filelist);
	}
	
	private void getUserOfDiprivedLocalHero(final SpotInfo spotInfo){
		LocalHeroRequest request = new LocalHeroRequest();
		// Asks for the ranking of the lost spot, keyed by its id and kind, and takes the first
		// candidate returned as the user now holding it.
		LocalHeroRequestKeyValue keyValue = new LocalHeroRequestKeyValue(
				spotInfo.id, spotInfo.kind, 1
				);
		request.getRankingTopForSpot(keyValue, new LocalHeroRequest.CallBack() {
			
			@Override
			public void receivedNoLocalHero() {
				LogUtil.e(TAG, "getUserOfDiprivedLocalHero() --- Server response is invalid");
			}
			
			@Override
			public void receivedLocalHeroRanking(List<LocalHeroCandidate> candidateList) {
				LocalHeroCandidate candidate = candidateList.get(0);
				showDeprivedMessage(spotInfo.name, candidate.getScreenName());
			}
			
			@Override
			public void failedRequest() {
				LogUtil.e(TAG,"getUserOfDiprivedLocalHero() -- failedRequest() called");
			}
		});
	}
	
	/**
	 * The request callbacks may not run on the UI thread, so the dialog is built and shown through
	 * runOnUIThread. The message format gets the spot name twice, with the other user's name
	 * between them.
	 */
	private void showDeprivedMessage(final String spotName, final String depriveUserName){
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				String str = String.format(context.getString(R.string.dlg_msg_deprived_local_hero),
						spotName, depriveUserName, spotName);
				AlertDialog dialog = new AlertDialog.Builder(context)
								.setMessage(str)
								.setPositiveButton("OK", null)
								.create();
				dialog.show();
			}
		});
	}
	
	/**
	 * The context given to the constructor must be an Activity, or this cast throws
	 * ClassCastException.
	 */
	private void runOnUIThread(Runnable r){
		Activity activity = (Activity)context;
		activity.runOnUiThread(r);
	}
	
	private boolean findSpotInServerList(SpotInfo fileSpot, List<LocalHeroSpot> spotlist){
		boolean found = false;
		for(LocalHeroSpot serverSpot : spotlist){
			// Spots match on both id and kind, so the same id under another kind counts as a
			// different spot.
			if(fileSpot.id == serverSpot.getSpotID() && fileSpot.kind == serverSpot.getSpotKind()){
				return true;
			}
		}
		return found;
	}
	
	private boolean isBecomeLocalHero(){
		return checkInInfoSet.isRankingTop() && !isExistSpotAlready();
	}
	
	private boolean isExistSpotAlready(){
		int checkID = this.spotInfo.id;
		SpotKind checkKind = this.spotInfo.kind;
		
		List<SpotInfo> spotInfoList = loadList();
		for(SpotInfo spotInfo : spotInfoList){
			if(spotInfo.id == checkID && spotInfo.kind == checkKind){
				return true;
			}	
		}
		return false;
	}
	
	public Ride100days_checkin_info_set getCheckInInfoSet(){
		return checkInInfoSet;
	}
	
	public SpotInfo getSpotInfo(){
		return spotInfo;
	}
	
	private void addSpotToList(SpotInfo spotInfo){
		ArrayList<SpotInfo> spotInfoList = loadList();
		spotInfoList.add(spotInfo);			
		saveList(spotInfoList);
	}
	
	private void saveEmptyList(){
		ArrayList<SpotInfo> localHeroSpotInfoList = new ArrayList<SpotInfo>();
		saveList(localHeroSpotInfoList);
	}
	
	private void deleteList(){
		context.deleteFile(FILE_NAME_LOCAL_HERO_SPOT_LIST);
	}
	
	private void convertAndSaveList(List<LocalHeroSpot> localHeroSpotList){
		ArrayList<SpotInfo> spotList = new ArrayList<SpotInfo>();
		for(LocalHeroSpot localHeroSpot : localHeroSpotList){
			spotList.add(localHeroSpot.getSpotInfo());
		}
		saveList(spotList);
	}
	
	/**
	 * Deletes the old file first, then writes the whole list as one serialized object. I/O errors
	 * are only logged, so a write that fails after the delete leaves no file, which loadList then
	 * reads as an empty list.
	 */
	private synchronized void saveList(ArrayList<SpotInfo> spotInfoList){
		try {
			deleteList();
			FileOutputStream fout = context.openFileOutput(FILE_NAME_LOCAL_HERO_SPOT_LIST, Context.MODE_PRIVATE);
			ObjectOutputStream fobj = new ObjectOutputStream(fout);
			fobj.writeObject(spotInfoList);
			fobj.close();
			fout.close();
		} catch (FileNotFoundException e) {
			LogUtil.errorProc(TAG, e);
		} catch (IOException e) {
			LogUtil.errorProc(TAG, e);
		} 
	}	
	
	/**
	 * Returns an empty list when the file is missing, unreadable or names an unknown class, so
	 * callers get a list instead of an exception.
	 */
	private synchronized ArrayList<SpotInfo> loadList(){
		ArrayList<SpotInfo> filelist = new ArrayList<SpotInfo>();
		try (FileInputStream fin = context.openFileInput(FILE_NAME_LOCAL_HERO_SPOT_LIST);
				ObjectInputStream fobj = new ObjectInputStream(fin)) {
			filelist = (ArrayList<SpotInfo>) fobj.readObject();
		} catch (FileNotFoundException e) {
			LogUtil.errorProc(TAG, e);
		} catch (StreamCorruptedException e) {
			LogUtil.errorProc(TAG, e);
		} catch (IOException e) {
			LogUtil.errorProc(TAG, e);
		} catch (ClassNotFoundException e){
			LogUtil.errorProc(TAG, e);
		}
		return filelist;
	}
}
