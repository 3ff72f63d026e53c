/*
 * Turns an XML local hero ranking response into a list of LocalHeroCandidate objects and reports
 * the outcome through a CallBack. parse loads a DOM, lets checkResponseCode read the code element,
 * and goes on only when it is 1. It then collects the ranking children of the root and builds one
 * candidate from each one's screen_name, user_id and cont text. Code 2 goes to noLocalHero, codes
 * 1000 to 1002 go to receivedErrorResponce, and wrapped parse failures go to parseFailed.
 * setCallBack must run before parse, because every outcome goes through the callback field and the
 * Ride100daysResponseCallback argument of parse is not used.
 */
package com.galveno.ride100days.localhero.apiv_1_2;

import com.galveno.Ride100daysApiV1.Ride100daysException;
import com.galveno.Ride100daysApiV1.Ride100daysParser;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.ride100days.localhero.model.LocalHeroCandidate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LocalHeroParser extends Ride100daysParser {
    final String TAG = "LocalHeroParser";
    static final String NODE_NAME_RANKING = "ranking";
    static final String NODE_NAME_USER_ID = "user_id";
    static final String NODE_NAME_SCREEN_NAME = "screen_name";
    static final String NODE_NAME_COUNT = "cont";
    static final String NODE_NAME_RESPONCE_CODE = "code";
    /**
     * Values of the response's code element: only 1 lets parse go on to the rankings, 2 means
     * there is no ranking data, and 1000, 1001 and 1002 are all handled alike as an error
     * response.
     */
    public static final int RESPONCE_CODE_OK = 1;
    public static final int RESPONCE_CODE_NO_LOCAL_HERO = 2;
    public static final int RESPONCE_CODE_UNKNOWN_ERROR = 1000;
    public static final int RESPONCE_CODE_INVALID_PARAM = 1001;
    public static final int RESPONCE_CODE_INCONSISTENCY_DATA = 1002;
    /**
     * Shared with subclasses; it stays null until setCallBack runs, and parse and
     * checkResponseCode call it without a null check.
     */
    CallBack callback;

    public LocalHeroParser() {
        super();
    }

    public void setCallBack(CallBack cb) {
        callback = cb;
    }

    /**
     * Only LocalHeroParserException is turned into parseFailed; a NumberFormatException from a
     * non-numeric code, or a NullPointerException from an element with no text, passes out of this
     * method.
     */
    @Override
    public void parse(InputStream is, RequestType type, Ride100daysResponseCallback cb) throws Ride100daysException {
        try {
            Document xmlDocument = getXmlDocument(is);
            boolean canProceed = checkResponseCode(xmlDocument);
            if (canProceed) {
                List<LocalHeroCandidate> candidateList = parseRanking(xmlDocument);
                callback.parseEnd(candidateList);
            }
        } catch (LocalHeroParserException e) {
            e.printStackTrace();
            callback.parseFailed(e.getLocalizedMessage());
        }
    }

    Document getXmlDocument(InputStream is) throws LocalHeroParserException {
        Document document = null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // reject DOCTYPE declarations so external entities are never resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // the parser does not support this feature; parse as before
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Any SAXException, IOException or ParserConfigurationException becomes a
            // LocalHeroParserException with a "Parse failed" message, so callers handle a single
            // exception type.
            document = builder.parse(is);
        } catch (SAXException e) {
            throw new LocalHeroParserException("Parse failed" + e.getLocalizedMessage());
        } catch (IOException e) {
            throw new LocalHeroParserException("Parse failed" + e.getLocalizedMessage());
        } catch (ParserConfigurationException e) {
            throw new LocalHeroParserException("Parse failed " + e.getLocalizedMessage());
        }

        return document;
    }

    /**
     * Builds candidates in document order; if one ranking element lacks a field, the exception
     * discards the whole list rather than skipping that entry.
     */
    private List<LocalHeroCandidate> parseRanking(Document xmlDocument) throws LocalHeroParserException {
        List<LocalHeroCandidate> candidateList = new ArrayList<LocalHeroCandidate>();
        List<Node> rankingNodeList = retrieveRankingNodes(xmlDocument);

        for (Node rankingNode : rankingNodeList) {
            LocalHeroCandidate localHeroCandidate = makeLocalHeroCandidate(rankingNode);
            candidateList.add(localHeroCandidate);
        }

        return candidateList;
    }

    /**
     * Each field is looked up anywhere in the ranking element's subtree and read from that
     * element's first child; an empty element such as <cont/> has no child, so getFirstChild
     * returns null and getNodeValue throws an unwrapped NullPointerException.
     */
    private LocalHeroCandidate makeLocalHeroCandidate(Node rankingNode) throws LocalHeroParserException {
        LocalHeroCandidate localHeroCandidate = null;

        try {
            Node screenNode = findNode(rankingNode, NODE_NAME_SCREEN_NAME);
            String screenName = screenNode.getFirstChild().getNodeValue();

            Node userIDNode = findNode(rankingNode, NODE_NAME_USER_ID);
            String userID = userIDNode.getFirstChild().getNodeValue();

            Node countNode = findNode(rankingNode, NODE_NAME_COUNT);
            String count = countNode.getFirstChild().getNodeValue();

            localHeroCandidate = new LocalHeroCandidate(userID, screenName, count);
        } catch (NodeNotFoundException e) {
            throw new LocalHeroParserException("Node not found nodeName:" + e.getLocalizedMessage());
        }

        return localHeroCandidate;
    }

    /**
     * Only direct children of the document's first child are scanned, so a ranking element nested
     * one level deeper is not returned; a comment or processing instruction before the root
     * element would become that first child.
     */
    List<Node> retrieveRankingNodes(Document xmlDocument) {
        ArrayList<Node> nodeList = new ArrayList<Node>();
        Node rootNode = xmlDocument.getFirstChild();
        NodeList topList = rootNode.getChildNodes();

        for (int idx = 0; idx < topList.getLength(); idx++) {
            Node node = topList.item(idx);
            String nodeName = node.getNodeName();

            if (nodeName.equals(NODE_NAME_RANKING)) {
                nodeList.add(node);
            }
        }

        return nodeList;
    }

    /**
     * The code element is found by a depth-first search from the root, so the first code element
     * in document order wins; every value other than 1 returns false after at most one callback
     * call.
     */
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

        // For example, <code>1002</code> gives codeValue 1002, calls receivedErrorResponce and
        // returns false, so parse builds no list.
        switch (codeValue) {
        case RESPONCE_CODE_OK:
            return true;
        case RESPONCE_CODE_NO_LOCAL_HERO:    
            callback.noLocalHero();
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
            // assert only fires when assertions are enabled; otherwise an unknown code returns
            // false without any callback, and the caller hears nothing.
            assert(false);
            break;
        }

        return false;
    }

    class NodeNotFoundException extends Exception {
        public NodeNotFoundException(String nodeName) {
            super(nodeName);
        }
    };

    /**
     * Pre-order depth-first search that checks the given node itself, then each child subtree in
     * order, and returns the first match; a miss in a subtree throws NodeNotFoundException, which
     * is swallowed so the next sibling is tried. For ranking with children user_id, screen_name
     * and cont, a lookup of cont visits ranking, user_id and its text, screen_name and its text,
     * then cont.
     */
    Node findNode(Node rootNode, String nodeName) throws NodeNotFoundException {
        if (rootNode.getNodeName().equals(nodeName) == true) {
            return rootNode;
        }

        NodeList list = rootNode.getChildNodes();
        int length = list.getLength();

        for (int idx = 0; idx < length; idx++) {
            Node node = list.item(idx);

            try {
                node = findNode(node, nodeName);
                return node;
            } catch (NodeNotFoundException e) {
                //無視し、次のnodeを探す
            }
        } 

        throw new NodeNotFoundException(nodeName);
    }

    /**
     * receivedErrorResponce and parseFailed must be implemented; parseEnd and noLocalHero do
     * nothing by default, so an implementation that skips them silently drops those results.
     */
    public static abstract class CallBack {
        public abstract void receivedErrorResponce();

        public void parseEnd(List<LocalHeroCandidate> list) {}

        public abstract void parseFailed(String string);

        public void noLocalHero() {}
    }
}
