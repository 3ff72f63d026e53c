/*
 * Parses a user's top-spot ranking response into LocalHeroSpot items, reusing LocalHeroParser's
 * DOM loading, ranking lookup and findNode. The kind and spot_id of each ranking element are
 * resolved to a SpotInfo from the local spot database and paired with that element's cont value.
 * Results and the no-data code go to a SpotCallback. setCallBack stores that same object in both
 * callback fields, so it must be a SpotCallback.
 */
package com.galveno.ride100days.localhero.apiv_1_2;

import android.util.Log;

import com.galveno.Ride100daysApiV1.Ride100daysException;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.ride100days.Common.AppContext;
import com.galveno.ride100days.Database.SpotDb;
import com.galveno.ride100days.Database.SpotInfo;
import com.galveno.ride100days.Database.SpotKind;
import com.galveno.ride100days.R;
import com.galveno.ride100days.localhero.model.LocalHeroSpot;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class LocalHeroSpotParser extends LocalHeroParser
{
    private static final String TAG = "LocalHeroSpotParser";
    static final String NODE_NAME_KIND = "kind";
    static final String NODE_NAME_SPOT_ID = "spot_id";
    SpotCallback spotCallBack;

    public LocalHeroSpotParser() {
        super();
    }

    /**
     * Because of the cast, only a SpotCallback may be passed, and a plain CallBack throws
     * ClassCastException; afterwards both fields refer to the same object.
     */
    @Override
    public void setCallBack(CallBack cb) {
        callback = cb;
        spotCallBack = (SpotCallback) cb;
    }

    /**
     * Same flow as the base parse, but results go to parseEndSpot; parseEnd is never called by
     * this parser.
     */
    @Override
    public void parse(InputStream is, RequestType type, Ride100daysResponseCallback cb) throws Ride100daysException {
        try {
            Document xmlDocument = getXmlDocument(is);
            boolean canProceed = checkResponseCode(xmlDocument);
            if (canProceed) {
                List<LocalHeroSpot> spotList = parseSpotInfo(xmlDocument);
                spotCallBack.parseEndSpot(spotList);
            }
        } catch (LocalHeroParserException e) {
            e.printStackTrace();
            callback.parseFailed(e.getLocalizedMessage());
        }
    }

    /**
     * Maps "0" to resort and "1" to dealer; any other number, or text that is not a number, is
     * logged and falls back to dealer, so "7" yields dealer.
     */
    SpotKind stringToSpotKind(String kindStr) {
        SpotKind kind = SpotKind.dealer;

        try {
            int intValue = Integer.valueOf(kindStr);

            if (intValue == 0) {
                kind = SpotKind.resort;
            } else if (intValue == 1) {
                kind = SpotKind.dealer;
            } else {
                Log.e(getClass().getSimpleName(), "Invalid spotKindInt");
            }
        } catch (NumberFormatException nfe) {
            Log.e(getClass().getSimpleName(), "stringToSpotKind NumberFormatException threw " + nfe.getLocalizedMessage());
        }

        return kind;
    }

    List<LocalHeroSpot> parseSpotInfo(Document xmlDocument) throws LocalHeroParserException {
        List<LocalHeroSpot> spotList = new ArrayList<LocalHeroSpot>();
        List<Node> rankingNodeList = retrieveRankingNodes(xmlDocument);

        for (Node node : rankingNodeList) {
            LocalHeroSpot localHeroSpot = makeLocalHeroSpot(node);
            spotList.add(localHeroSpot);
        }

        return spotList;
    }

    /**
     * A non-numeric spot_id throws NumberFormatException out of parse, while a non-numeric cont is
     * logged and counted as 0; for example, cont "abc" gives a LocalHeroSpot with count 0.
     */
    LocalHeroSpot makeLocalHeroSpot(Node rankingNode) throws LocalHeroParserException {
        LocalHeroSpot spot = null;

        try {
            Node kindNode = findNode(rankingNode, NODE_NAME_KIND);
            String kindStr = kindNode.getFirstChild().getNodeValue();
            SpotKind kind = stringToSpotKind(kindStr);

            Node spotIDNode = findNode(rankingNode, NODE_NAME_SPOT_ID);
            String spotIDStr = spotIDNode.getFirstChild().getNodeValue();
            int spotID = Integer.valueOf(spotIDStr);
            // The database is consulted once per ranking element, on whatever thread runs parse.
            SpotInfo spotInfo = getSpotInfo(kind, spotID);

            Node countNode = findNode(rankingNode, NODE_NAME_COUNT);
            String countStr = countNode.getFirstChild().getNodeValue();
            int count = 0;

            try {
                count = Integer.valueOf(countStr);
            } catch (NumberFormatException e) {
                Log.e(getClass().getSimpleName(), "makeLocalHeroSpot() NumberFormatException:" + e.getLocalizedMessage());
            }

            spot = new LocalHeroSpot(spotInfo, count);
        } catch (NodeNotFoundException lpe) {
            throw new LocalHeroParserException(lpe.getLocalizedMessage());
        }

        return spot;
    }

    /**
     * Opens a fresh SpotDb for each call and closes it after the lookup. If opening fails, or no
     * row matches the kind and ID, a new SpotInfo named with the common_unknown_spot string is
     * returned instead of null.
     */
    SpotInfo getSpotInfo(SpotKind kind, int spotID) {
        SpotInfo spotInfo = null;
        SpotDb spotDb = new SpotDb(AppContext.getContext());

        try {
            spotDb.openDatabase();
        } catch (Exception e) {
            Log.e(TAG, "getSpotInfo Exception threw :" + e.getLocalizedMessage());
            spotInfo = new SpotInfo();
            spotInfo.name = AppContext.getContext().getString(R.string.common_unknown_spot);
            return spotInfo;
        }

        spotInfo = spotDb.getSpotInfo(kind, spotID);
        if (spotInfo == null) {
            spotInfo = new SpotInfo();
            spotInfo.name = AppContext.getContext().getString(R.string.common_unknown_spot);
        }

        spotDb.closeDatabase();

        return spotInfo;
    }

    /**
     * Identical to the base method except that code 2 calls noLocalSpot instead of noLocalHero.
     */
    @Override
    boolean checkResponseCode(Document xmlDocument) throws LocalHeroParserException {
        //<code>1</code>の部分をチェック
        Node rootNode = xmlDocument.getFirstChild();
        Node node = null;

        try {
            node = findNode(rootNode, NODE_NAME_RESPONCE_CODE);
        } catch (NodeNotFoundException npe) {
            throw new LocalHeroParserException("Node not found :" + npe.getLocalizedMessage());
        }

        String codeStr = node.getFirstChild().getNodeValue();
        int codeValue = Integer.valueOf(codeStr);

        switch (codeValue) {
        case RESPONCE_CODE_OK:
            return true;
        case RESPONCE_CODE_NO_LOCAL_HERO:    
            spotCallBack.noLocalSpot();
            break;
        case RESPONCE_CODE_UNKNOWN_ERROR:
            callback.receivedErrorResponce();
            break;
        case RESPONCE_CODE_INVALID_PARAM:
            callback.receivedErrorResponce();
            break;
        case RESPONCE_CODE_INCONSISTENCY_DATA:
            callback.receivedErrorResponce();
            break;
        default:
            // With assertions off, an unknown code returns false and no callback is made.
            assert(false);
            break;
        }

        return false;
    }

    /**
     * Adds the spot-specific results; the inherited receivedErrorResponce and parseFailed remain
     * abstract and must also be implemented.
     */
    public static abstract class SpotCallback extends CallBack {
        public abstract void noLocalSpot();

        public abstract void parseEndSpot(List<LocalHeroSpot> list);
    }
}
