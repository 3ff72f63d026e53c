/*
 * Sends the spot ranking request with five form parameters and turns the outcome into one of three
 * caller callbacks. getRankingTopForSpot fills the entity list from a LocalHeroRequestKeyValue and
 * wires a LocalHeroParser whose callback forwards each parse result. It then registers a transport
 * callback through setSuperCallBack and only after that calls request. Error codes, parse
 * failures, transport exceptions and cancellation all end in failedRequest.
 */
package com.galveno.ride100days.localhero.apiv_1_2;

import android.util.Log;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.ride100days.localhero.model.LocalHeroCandidate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class LocalHeroRequest extends Ride100daysRequest
{
	private static final String TAG = "LocalHeroRequest";
	private static final String API_RANKING_TOP_FOR_SPOT = "get_RankingTopForSpot.php";
    public static final int LOCAL_HERO_COUNT_MAX = 15;

    /**
     * Parameters go out in the order season_id, kind, spot_id, cont, user_id; the parser and the
     * transport callback are both installed before request is called.
     */
    public void getRankingTopForSpot(LocalHeroRequestKeyValue requestKeyValue, final CallBack callBack) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(requestKeyValue.getSeasonIDPair());
        nameValuePairs.add(requestKeyValue.getKindPair());
        nameValuePairs.add(requestKeyValue.getSpotIDPair());
        nameValuePairs.add(requestKeyValue.getCountPair());
        nameValuePairs.add(requestKeyValue.getUserIDPair());
        setEntityList(nameValuePairs);
        final CallBack localCallBack = callBack;
        
        LocalHeroParser parser = new LocalHeroParser();
        parser.setCallBack(new LocalHeroParser.CallBack() {
            @Override
            public void receivedErrorResponce() {
                localCallBack.failedRequest();
            }

            @Override
            public void parseEnd(List<LocalHeroCandidate> list) {
                localCallBack.receivedLocalHeroRanking(list);
            }

            @Override
            public void noLocalHero() {
                localCallBack.receivedNoLocalHero();
            }

            @Override
            public void parseFailed(String string) {
                Log.e(TAG, "parseFailed : " + string);
                localCallBack.failedRequest();
            }
        });
        setParser(parser);
        setSuperCallBack(localCallBack);
        request(API_RANKING_TOP_FOR_SPOT);
    }

    /**
     * Only exception and cancellation are passed on, as failedRequest; status, start and finished
     * notices are ignored here, so error codes reach the caller only through the parser.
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
     * Caller-side results: the ranking list on code 1, receivedNoLocalHero on code 2, and
     * failedRequest for error codes, parse failures, exceptions and cancellation.
     */
    public static abstract class CallBack {
        public abstract void failedRequest();

        public abstract void receivedLocalHeroRanking(List<LocalHeroCandidate> list);

        public abstract void receivedNoLocalHero();
    }
}
