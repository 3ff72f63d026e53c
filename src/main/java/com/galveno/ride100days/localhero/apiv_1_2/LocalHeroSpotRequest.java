/*
 * Requests a user's top ranking spots for a season and hands the result to a caller CallBack.
 * getMyRankingTop sends season_id, user_id and cont and installs a LocalHeroSpotParser whose
 * SpotCallback forwards each outcome. It then registers a transport callback and calls request.
 * Error codes, parse failures, exceptions and cancellation all surface as failedRequest.
 */
package com.galveno.ride100days.localhero.apiv_1_2;

import android.util.Log;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.ride100days.localhero.model.LocalHeroSpot;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class LocalHeroSpotRequest extends Ride100daysRequest
{
	private static final String TAG = "LocalHeroSpotRequest";
	private static final String API_MY_RANKING_TOP_SPOT = "get_myRankingTop.php";

    /**
     * Only season, user and count are sent; the kind and spot_id held by the key-value object are
     * not.
     */
    public void getMyRankingTop(LocalHeroRequestKeyValue requestKeyValue, CallBack callBack) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(requestKeyValue.getSeasonIDPair());
        nameValuePairs.add(requestKeyValue.getUserIDPair());
        nameValuePairs.add(requestKeyValue.getCountPair());
        setEntityList(nameValuePairs);

        LocalHeroSpotParser parser = new LocalHeroSpotParser();
        final CallBack localCallback = callBack;
        // noLocalHero and parseEnd keep their empty defaults, because the spot parser reports
        // through noLocalSpot and parseEndSpot.
        parser.setCallBack(new LocalHeroSpotParser.SpotCallback() {
            @Override
            public void receivedErrorResponce() {
                localCallback.failedRequest();
            }

            @Override
            public void parseFailed(String string) {
                Log.e(TAG, "Parse failed :" + string);
                localCallback.failedRequest();
            }

            @Override
            public void parseEndSpot(List<LocalHeroSpot> list) {
                localCallback.receivedLocalHeroSpots(list);
            }

            @Override
            public void noLocalSpot() {
                localCallback.receivedNoLocalHeroSpot();
            }
        });
        setParser(parser);
        setSuperCallBack(localCallback);
        request(API_MY_RANKING_TOP_SPOT);
    }

    /**
     * Maps only exception and cancellation to failedRequest; status, start and finished are
     * ignored.
     */
    void setSuperCallBack(final CallBack localHeroRequestCallback) {
        setCallback(new Ride100daysResponseCallback() {

            @Override
            public void responseStatus(Ride100days_status status) {
            }

            @Override
            public void responseStart() {
            }

            @Override
            public void responseFinished() {
            }

            @Override
            public void responseException(Exception e) {
                localHeroRequestCallback.failedRequest();
            }

            @Override
            public void responseCanceled() {
                localHeroRequestCallback.failedRequest();
            }
        });
    }

    /**
     * Caller-side results: the spots on code 1, receivedNoLocalHeroSpot on code 2, and
     * failedRequest otherwise.
     */
    public static abstract class CallBack {
        public abstract void receivedLocalHeroSpots(List<LocalHeroSpot> localHeroSpotList);

        public abstract void failedRequest();

        public abstract void receivedNoLocalHeroSpot();
    }
}
