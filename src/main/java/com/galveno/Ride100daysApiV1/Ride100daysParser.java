/*
 * Reads an XML API response from a stream with a pull parser and turns each recognised section
 * under the root element into a result object handed to a Ride100daysResponseCallback. parse
 * drives the walk: it reports the start, looks at each element directly under the root and, from
 * the element name and the RequestType passed in, hands the parser to one private section method.
 * Each section method reads child elements up to the section's closing tag, fills a result object
 * from their text and delivers it through the callback unless cancelled. The parser, the callback,
 * the cancel flag and the check-in result object are instance fields shared by parse and the
 * section methods, so calls to parse on one instance must not overlap. For
 * RequestTypeSetCheckinInfo the checkin section must be read before the ranking section, because
 * the ranking section updates the object the checkin section created.
 */
package com.galveno.Ride100daysApiV1;

import com.galveno.ride100days.Util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Ride100daysParser {
    private static final String TAG = "Ride100daysParser";

    /**
     * Chooses which section method handles a tag name that several requests share, such as
     * checkin, friends, season or ranking. RequestTypeCommon matches none of those branches, so
     * for it only the status and resort sections, which are read for every type, reach the
     * callback.
     */
    public enum RequestType {
        RequestTypeCommon,
        RequestTypeRegUser,
        RequestTypeGetUserInfo,
        RequestTypeGetCheckinInfo,
        RequestTypeSetCheckinInfo,
        RequestTypeGetCheckinFriends,
        RequestTypeGetFriendsList,
        RequestTypeSetFriends,
        RequestTypeGetSeasonInfo,
        RequestTypeGetSeasonInfoDetail,
        RequestTypeGetResortUserRanking,
        RequestTypeGetDaysUserRanking,
        RequestTypeGetDealerUserRanking,
        RequestTypeGetResortRanking,
    }

    /**
     * Created anew by every parse call and advanced by parse and by every section method in turn,
     * so it is the single cursor over the document that they all share.
     */
    private XmlPullParser m_xmlPullParser;
    /**
     * Set at the start of parse and used by every section method to deliver its result, so the
     * section methods only work while called from inside parse.
     */
    private Ride100daysResponseCallback m_responseCallback;
    /**
     * Checked before each event by parse and by each section loop; once true, no further section
     * result is delivered and parse ends with responseCanceled. Cleared by init and at the end of
     * parse.
     */
    private boolean m_canceled;
    /**
     * Carries the check-in result across two sections of one RequestTypeSetCheckinInfo response:
     * the checkin section creates it and the ranking section updates it. It stays null until a
     * checkin section of that type has been read and is kept between parse calls.
     */
    Ride100days_checkin_info_set mCheckinInfoSet = null;

    /**
     * No setup happens here; the XML parser is built per call inside parse.
     */
    public Ride100daysParser() {
    }

    /**
     * Clears a cancel left set from earlier so the next parse is not stopped before it reads
     * anything.
     */
    public void init() {
        m_canceled = false;
    }

    /**
     * Only sets the flag, so a parser blocked waiting on the stream keeps waiting; the flag takes
     * effect at the next event check. If called before parse, parse still calls responseStart,
     * skips its loop and calls responseCanceled.
     */
    public void cancel() {
        m_canceled = true;
    }

    //API結果を解析する
    public void parse(InputStream inputStream, RequestType type, Ride100daysResponseCallback responseCallback) throws Ride100daysException {
        // Nothing is returned; output goes through the callback in this order: responseStart, one
        // call per recognised section, then responseFinished if the end of the document was
        // reached uncancelled, responseCanceled if cancel was seen, or responseException for an
        // XML or I/O error. A NumberFormatException from a section method is not caught here, so
        // it leaves parse with no closing callback and without clearing m_canceled.
        int parserEvent = 0;

        try {
            // Stored before anything that can throw, so the catch blocks below can report through
            // it even if creating the parser fails.
            m_responseCallback = responseCallback;

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace processing on, getName returns the local name, so a prefixed element
            // such as ns:status still compares equal to status below.
            factory.setNamespaceAware(true);
            m_xmlPullParser = factory.newPullParser();
            // InputStreamReader without a charset argument decodes the bytes with the platform
            // default charset.
            m_xmlPullParser.setInput(new InputStreamReader(inputStream));
            // Fired before the first event is read, so even a cancelled or immediately failing
            // parse reports a start first.
            m_responseCallback.responseStart();
            parserEvent = m_xmlPullParser.getEventType();
            // A section method that sees the flag stops early and returns, and this condition then
            // ends the outer walk as well.
            while ((parserEvent != XmlPullParser.END_DOCUMENT) && !m_canceled) {
                switch (parserEvent) {
                    case XmlPullParser.START_DOCUMENT://doc start
                        LogUtil.d(TAG, "Start document");
                        break;
                    case XmlPullParser.START_TAG://tag start
                        //深い階層のタグは次の終了タグまで読み飛ばす
                        if (2 < m_xmlPullParser.getDepth()) {
                            // Depth 1 is the root element and depth 2 its children, so a deeper
                            // tag reaching this point was not consumed by a section method, for
                            // example a child of an unrecognised section or of a section whose
                            // request type matched no branch. This inner loop stops at the first
                            // END_TAG of any name, so for a depth-3 element a containing b it
                            // stops at the closing tag of b.
                            while ((parserEvent = m_xmlPullParser.next()) != XmlPullParser.END_TAG) {
                            }

                            // The event after that closing tag is read here and evaluated at the
                            // top of the loop by continue, which bypasses the next() at the bottom
                            // so this event is not stepped over.
                            parserEvent = m_xmlPullParser.next();//次
                            continue;
                        }

                        // Only the root and its direct children get here; the root's own name
                        // matches no branch unless it happens to be one of the section names.
                        String tag = m_xmlPullParser.getName();
                        // The status section is read for every request type.
                        if (tag.equals("status")) {
                            parseStatusTag();
                        } else if (tag.matches("user")) {
                            // matches does a whole-string regular-expression match, and these
                            // literal names contain no metacharacters, so it behaves like equals.
                            // A user section under any other request type is passed over here and
                            // its children are then dropped by the depth check.
                            if (type == RequestType.RequestTypeRegUser) {
                                parseUserTagOfRegUser();
                            } else if (type == RequestType.RequestTypeGetUserInfo) {
                                parseUserTagOfGetUserInfo();
                            }
                        } else if (tag.matches("resort")) {
                            // The resort section is read for every request type, unlike the
                            // sections below.
                            parseResortTag();
                        } else if (tag.equals("checkin")) {
                            // The same checkin tag fills a different result class depending on
                            // whether the request reads or records a check-in.
                            if (type == RequestType.RequestTypeGetCheckinInfo) {
                                parseCheckinTagOfGetCheckinInfo();
                            } else if (type == RequestType.RequestTypeSetCheckinInfo) {
                                parseCheckinTagOfSetCheckinInfo();
                            }
                        } else if (tag.equals("friends")) {
                            if (type == RequestType.RequestTypeGetCheckinFriends) {
                                parseFriendsTagOfGetCheckinFriends();
                            } else if (type == RequestType.RequestTypeGetFriendsList) {
                                parseFriendsTagOfGetFriendsList();
                            } else if (type == RequestType.RequestTypeSetFriends) {
                                parseFriendsTagOfSetFriends();
                            }
                        } else if (tag.equals("season")) {
                            // A season section in a set-check-in response carries only counts,
                            // read into their own result class.
                            if (type == RequestType.RequestTypeSetCheckinInfo) {
                                parseSeasonTagOfSetCheckinInfo();
                            } else if (type == RequestType.RequestTypeGetSeasonInfo) {
                                parseSeasonTagOfGetSeasonInfo();
                            } else if (type == RequestType.RequestTypeGetSeasonInfoDetail) {
                                parseSeasonTagOfGetSeasonInfoDetail();
                            }
                        } else if (tag.equals("ranking")) {
                            if (type == RequestType.RequestTypeGetResortUserRanking) {
                                parseRankingTagOfGetResortUserRanking();
                            } else if (type == RequestType.RequestTypeGetDaysUserRanking) {
                                parseRankingTagOfGetDaysUserRanking();
                            } else if (type == RequestType.RequestTypeGetDealerUserRanking) {
                                parseRankingTagOfGetDealerUserRanking();
                            } else if (type == RequestType.RequestTypeGetResortRanking) {
                                parseRankingTagOfGetResortRanking();
                            } else if (type == RequestType.RequestTypeSetCheckinInfo) {
                                // Under RequestTypeSetCheckinInfo the ranking section adds to the
                                // object built by the earlier checkin section instead of creating
                                // a new one.
                                parseRankingTagOfSetCheckInInfo();
                            }
                        }
                        break;
                    // Closing tags at root or section level need no action here; section closing
                    // tags are consumed by the section methods.
                    case XmlPullParser.END_TAG:
                        m_xmlPullParser.getName();
                        break;
                }

                // Reached after every handled or ignored event, including whitespace text between
                // sections, which falls into no case.
                parserEvent = m_xmlPullParser.next();
            }

            // Example: cancel() is called while a friends section is being read; that loop stops,
            // its result is withheld, this loop exits and responseCanceled is sent instead of
            // responseFinished.
            if (m_canceled == false) {
                m_responseCallback.responseFinished();
            } else {
                m_responseCallback.responseCanceled();
            }
        } catch (XmlPullParserException xmlPullParserException) {
            // On an XML or I/O error neither responseFinished nor responseCanceled is sent;
            // section results already delivered before the error stand.
            m_responseCallback.responseException(xmlPullParserException);
        } catch (IOException ioException) {
            m_responseCallback.responseException(ioException);
        }
        // Runs after a normal finish and after either caught exception, so the next parse starts
        // uncancelled even without init. A cancel() made after this point stays set and stops the
        // next parse unless init is called first.
        m_canceled = false;
    }

    /**
     * Called with the parser on the opening status tag; reads code and description children up to
     * the closing status tag and delivers one status object. Children that are missing or empty
     * leave the object's defaults, and a repeated child overwrites the earlier value.
     */
    private void parseStatusTag() throws XmlPullParserException, IOException {
        boolean parserEnd = false;
        Ride100days_status status = new Ride100days_status();
        // Moves off the section's own start tag; without this step the loop would read status
        // itself as a child.
        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    // The tag name is saved first because this next() moves the parser to the
                    // child's content. For a code element holding 200, the event reached is TEXT
                    // and getText returns 200.
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    // getText gives null when the event reached is the END_TAG of an empty element
                    // or the START_TAG of a nested element; continue then hands that event to the
                    // switch so it is not skipped by the next() at the bottom.
                    if (text != null) {
                        if (tag.equals("code")) {
                            // Text that is not a decimal integer makes Integer.valueOf throw
                            // NumberFormatException, which parse does not catch.
                            status.code = Integer.valueOf(text);
                        } else if (tag.equals("description")) {
                            status.description = text;
                        }
                    } else {
                        //テキストが無い場合は現在のイベントをそのまま処理する
                        continue;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The section ends at the first closing tag with this name, so a nested
                    // element also called status would end it early.
                    if (m_xmlPullParser.getName().equals("status")) {
                        parserEnd = true;
                    }
                    break;
            }

            // After parserEnd is set this next() still runs before the loop test, so the method
            // returns one event past the closing tag and parse then advances once more; with a
            // newline between sections, that extra event is the whitespace text.
            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            // Delivered also when the document ended before the closing tag, as long as cancel was
            // not seen.
            m_responseCallback.responseStatus(status);
        }
    }

    /**
     * Same loop as parseStatusTag for a user section of a registration response; only regtime is
     * kept, as raw text, and other children are ignored.
     */
    private void parseUserTagOfRegUser() throws XmlPullParserException, IOException {
        boolean parserEnd = false;
        Ride100days_user_reg_user user = new Ride100days_user_reg_user();
        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    if (text != null) {
                        if (tag.equals("regtime")) {
                            user.regtime = text;
                        }
                    } else {
                        continue;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (m_xmlPullParser.getName().matches("user")) {
                        parserEnd = true;
                    }
                    break;
            }

            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            m_responseCallback.responseUserRegUser(user);
        }
    }

    /**
     * Same loop as parseStatusTag for a user section of a user-info response; screen_name, img_url
     * and regtime are kept as raw strings, a repeated child overwriting the earlier value.
     */
    private void parseUserTagOfGetUserInfo() throws XmlPullParserException, IOException {
        boolean parserEnd = false;
        Ride100days_user_get_user_info user = new Ride100days_user_get_user_info();

        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    if (text != null) {
                        if (tag.equals("screen_name")) {
                            user.screen_name = text;
                        } else if (tag.equals("img_url")) {
                            user.img_url = text;
                        } else if (tag.equals("regtime")) {
                            user.regtime = text;
                        }
                    } else {
                        continue;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (m_xmlPullParser.getName().matches("user")) {
                        parserEnd = true;
                    }
                    break;
            }

            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            m_responseCallback.responseUserInfo(user);
        }
    }

    /**
     * Same loop as parseStatusTag for a resort section, read under any request type; only rating
     * is kept.
     */
    private void parseResortTag() throws XmlPullParserException, IOException {
        boolean parserEnd = false;
        Ride100days_resort resort = new Ride100days_resort();
        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    if (text != null) {
                        if (tag.equals("rating")) {
                            // Float.valueOf turns 4.5 into 4.5f; non-numeric text throws
                            // NumberFormatException out of parse.
                            resort.rating = Float.valueOf(text);
                        }
                    } else {
                        continue;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (m_xmlPullParser.getName().matches("resort")) {
                        parserEnd = true;
                    }
                    break;
            }

            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            m_responseCallback.responseResort(resort);
        }
    }

    /**
     * Reads a checkin section of a get-check-in response: kind, spot_id, datetime and checkin_url
     * into one object, plus one friend entry per screen_name found anywhere inside the section.
     */
    private void parseCheckinTagOfGetCheckinInfo() throws XmlPullParserException, IOException {
        boolean parserEnd = false;
        Ride100days_checkin_info_get checkin = new Ride100days_checkin_info_get();
        // Created before the loop so a response with no screen_name delivers an empty list rather
        // than null.
        checkin.friends = new ArrayList<>();

        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    if (text != null) {
                        if (tag.equals("kind")) {
                            checkin.kind = Integer.valueOf(text);
                        } else if (tag.equals("spot_id")) {
                            checkin.spot_id = Integer.valueOf(text);
                        } else if (tag.equals("datetime")) {
                            checkin.datetime = text;
                        } else if (tag.equals("friends")) {
                            // When whitespace follows the friends start tag, getText is non-null
                            // and this branch swallows it; without whitespace the nested start tag
                            // gives null and is handled by continue.
                            ;
                        } else if (tag.equals("screen_name")) {
                            // Each screen_name adds one entry, so three screen_name elements give
                            // three entries in document order.
                            Ride100days_friends_checkin_info checkin_info = new Ride100days_friends_checkin_info();
                            checkin_info.screen_name = text;
                            checkin.friends.add(checkin_info);
                        } else if (tag.equals("checkin_url")) {
                            checkin.checkin_url = text;
                        }
                    } else {
                        continue;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The closing friends tag does not match here, so reading continues to the
                    // closing checkin tag.
                    if (m_xmlPullParser.getName().matches("checkin")) {
                        parserEnd = true;
                    }
                    break;
            }

            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            m_responseCallback.responseCheckinGet(checkin);
        }
    }

    /**
     * Reads a checkin section of a set-check-in response into mCheckinInfoSet, which a later
     * ranking section may update.
     */
    private void parseCheckinTagOfSetCheckinInfo() throws XmlPullParserException, IOException {
        boolean parserEnd = false;
        mCheckinInfoSet = null;
        // A fresh object per checkin section, replacing the one kept from any earlier response.
        mCheckinInfoSet = new Ride100days_checkin_info_set();

        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    if (text != null) {
                        if (tag.equals("checkin_id")) {
                            mCheckinInfoSet.checkin_id = Integer.valueOf(text);
                        } else if (tag.equals("checkin_url")) {
                            mCheckinInfoSet.checkin_url = text;
                        } else if (tag.equals("ranking_top")) {
                            // ranking_top and cont are passed to setters as raw text, and the
                            // ranking section passes the same elements to the same setters.
                            mCheckinInfoSet.setRankingTop(text);
                        } else if (tag.equals("cont")) {
                            mCheckinInfoSet.setCount(text);
                        }
                    } else {
                        continue;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (m_xmlPullParser.getName().matches("checkin")) {
                        parserEnd = true;
                    }
                    break;
            }

            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            // The first of up to two deliveries of this object; parseRankingTagOfSetCheckInInfo
            // delivers it again after updating it.
            m_responseCallback.responseCheckinSet(mCheckinInfoSet);
        }
    }

    /**
     * Reads a friends section of a check-in-friends response into a single object; user_id is
     * parsed as a long and checkin_id as an int, and a repeated child overwrites the earlier
     * value.
     */
    private void parseFriendsTagOfGetCheckinFriends() throws XmlPullParserException, IOException {
        boolean parserEnd = false;
        Ride100days_friends_checkin_friends friends = new Ride100days_friends_checkin_friends();

        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    if (text != null) {
                        if (tag.equals("user_id")) {
                            friends.user_id = Long.valueOf(text);
                        } else if (tag.equals("screen_name")) {
                            friends.screen_name = text;
                        } else if (tag.equals("checkin_id")) {
                            friends.checkin_id = Integer.valueOf(text);
                        }
                    } else {
                        continue;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (m_xmlPullParser.getName().matches("friends")) {
                        parserEnd = true;
                    }
                    break;
            }

            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            m_responseCallback.responseFriendsCheckinFriends(friends);
        }
    }

    /**
     * Reads a friends section of a friends-list response, keeping only a user_id. Two user_id
     * elements 5 and 9 give 9, and a section without one gives 0, passed as a primitive long.
     */
    private void parseFriendsTagOfGetFriendsList() throws XmlPullParserException, IOException {
        boolean parserEnd = false;
        long user_id = 0;

        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    if (text != null) {
                        if (tag.equals("user_id")) {
                            user_id = Long.valueOf(text);
                        }
                    } else {
                        continue;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (m_xmlPullParser.getName().matches("friends")) {
                        parserEnd = true;
                    }
                    break;
            }

            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            m_responseCallback.responseFriendsGetFriendsList(user_id);
        }
    }

    /**
     * Reads a friends section of a set-friends response: user_id as a long, screen_name and
     * img_url as strings, last value winning.
     */
    private void parseFriendsTagOfSetFriends() throws XmlPullParserException, IOException {
        boolean parserEnd = false;
        Ride100days_friends_set_friends friends = new Ride100days_friends_set_friends();

        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    if (text != null) {
                        if (tag.equals("user_id")) {
                            friends.user_id = Long.valueOf(text);
                        } else if (tag.equals("screen_name")) {
                            friends.screen_name = text;
                        } else if (tag.equals("img_url")) {
                            friends.img_url = text;
                        }
                    } else {
                        continue;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (m_xmlPullParser.getName().matches("friends")) {
                        parserEnd = true;
                    }
                    break;
            }
            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            m_responseCallback.responseFriendsSetFriends(friends);
        }
    }

    /**
     * Reads a season section of a set-check-in response; resort_count and days_count are parsed as
     * ints.
     */
    private void parseSeasonTagOfSetCheckinInfo() throws XmlPullParserException, IOException {
        boolean parserEnd = false;
        Ride100days_season_checkin_info season = new Ride100days_season_checkin_info();

        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    if (text != null) {
                        if (tag.equals("resort_count")) {
                            season.resort_count = Integer.valueOf(text);
                        } else if (tag.equals("days_count")) {
                            season.days_count = Integer.valueOf(text);
                        }
                    } else {
                        continue;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (m_xmlPullParser.getName().matches("season")) {
                        parserEnd = true;
                    }
                    break;
            }
            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            m_responseCallback.responseSeasonCheckinInfo(season);
        }
    }

    /**
     * Reads the same two counts as parseSeasonTagOfSetCheckinInfo but into the season-info class
     * and through responseSeasonInfo.
     */
    private void parseSeasonTagOfGetSeasonInfo() throws XmlPullParserException, IOException {
        boolean parserEnd = false;
        Ride100days_season_info season = new Ride100days_season_info();

        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    if (text != null) {
                        if (tag.equals("resort_count")) {
                            season.resort_count = Integer.valueOf(text);
                        } else if (tag.equals("days_count")) {
                            season.days_count = Integer.valueOf(text);
                        }
                    } else {
                        continue;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (m_xmlPullParser.getName().matches("season")) {
                        parserEnd = true;
                    }
                    break;
            }
            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            m_responseCallback.responseSeasonInfo(season);
        }
    }

    /**
     * Reads a season section of a detailed season-info response: counts and rankings as ints, plus
     * one list entry per checkin_id.
     */
    private void parseSeasonTagOfGetSeasonInfoDetail() throws XmlPullParserException, IOException {
        boolean parserEnd = false;
        Ride100days_season_info_detail season = new Ride100days_season_info_detail();
        // Created before the loop so a season without checkin_id delivers an empty list rather
        // than null.
        season.checkin = new ArrayList<>();

        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    if (text != null) {
                        if (tag.equals("resort_count")) {
                            season.resort_count = Integer.valueOf(text);
                        } else if (tag.equals("days_count")) {
                            season.days_count = Integer.valueOf(text);
                        } else if (tag.equals("dealer_cont")) {
                            // The element named dealer_cont fills the dealer_count field.
                            season.dealer_count = Integer.valueOf(text);
                        } else if (tag.equals("resort_ranking")) {
                            season.resort_ranking = Integer.valueOf(text);
                        } else if (tag.equals("days_ranking")) {
                            season.days_ranking = Integer.valueOf(text);
                        } else if (tag.equals("dealer_ranking")) {
                            season.dealer_ranking = Integer.valueOf(text);
                        } else if (tag.equals("checkin_id")) {
                            // Each checkin_id adds a new entry, so checkin_id values 11 and 12
                            // give two entries in that order.
                            Ride100days_checkin_season_info_detail checkin_season_info_detail = new Ride100days_checkin_season_info_detail();
                            checkin_season_info_detail.checkin_id = Integer.valueOf(text);
                            season.checkin.add(checkin_season_info_detail);
                        }
                    } else {
                        continue;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Nested closing tags of other names, such as checkin, do not end the section.
                    if (m_xmlPullParser.getName().matches("season")) {
                        parserEnd = true;
                    }
                    break;
            }
            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            m_responseCallback.responseSeasonInfoDetail(season);
        }
    }

    /**
     * Reads a ranking section of a resort-user ranking response; the element named resort_cont
     * fills resort_count, and a repeated child overwrites the earlier value.
     */
    private void parseRankingTagOfGetResortUserRanking() throws XmlPullParserException, IOException {
        boolean parserEnd = false;
        Ride100days_ranking_resort_user ranking = new Ride100days_ranking_resort_user();

        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    if (text != null) {
                        if (tag.equals("user_id")) {
                            ranking.user_id = Long.valueOf(text);
                        } else if (tag.equals("screen_name")) {
                            ranking.screen_name = text;
                        } else if (tag.equals("resort_cont")) {
                            ranking.resort_count = Integer.valueOf(text);
                        }
                    } else {
                        continue;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (m_xmlPullParser.getName().matches("ranking")) {
                        parserEnd = true;
                    }
                    break;
            }
            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            m_responseCallback.responseRankingResortUser(ranking);
        }
    }

    /**
     * Reads a ranking section of a days-user ranking response: user_id as a long, screen_name as
     * text and days_cont as an int.
     */
    private void parseRankingTagOfGetDaysUserRanking() throws XmlPullParserException, IOException {
        boolean parserEnd = false;
        Ride100days_ranking_days_user ranking = new Ride100days_ranking_days_user();

        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    if (text != null) {
                        if (tag.equals("user_id")) {
                            ranking.user_id = Long.valueOf(text);
                        } else if (tag.equals("screen_name")) {
                            ranking.screen_name = text;
                        } else if (tag.equals("days_cont")) {
                            ranking.days_cont = Integer.valueOf(text);
                        }
                    } else {
                        continue;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (m_xmlPullParser.getName().matches("ranking")) {
                        parserEnd = true;
                    }
                    break;
            }
            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            m_responseCallback.responseRankingDaysUser(ranking);
        }
    }

    /**
     * Reads a ranking section of a dealer-user ranking response: user_id as a long, screen_name as
     * text and dealer_cont as an int.
     */
    private void parseRankingTagOfGetDealerUserRanking() throws XmlPullParserException, IOException {
        boolean parserEnd = false;
        Ride100days_ranking_dealer_user ranking = new Ride100days_ranking_dealer_user();

        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    if (text != null) {
                        if (tag.equals("user_id")) {
                            ranking.user_id = Long.valueOf(text);
                        } else if (tag.equals("screen_name")) {
                            ranking.screen_name = text;
                        } else if (tag.equals("dealer_cont")) {
                            ranking.dealer_cont = Integer.valueOf(text);
                        }
                    } else {
                        continue;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (m_xmlPullParser.getName().matches("ranking")) {
                        parserEnd = true;
                    }
                    break;
            }
            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            m_responseCallback.responseRankingDealerUser(ranking);
        }
    }

    /**
     * Reads a ranking section of a resort ranking response; resort_id and cont are parsed as ints,
     * last value winning.
     */
    private void parseRankingTagOfGetResortRanking() throws XmlPullParserException, IOException {
        boolean parserEnd = false;
        Ride100days_ranking_resort ranking = new Ride100days_ranking_resort();

        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    if (text != null) {
                        if (tag.equals("resort_id")) {
                            ranking.resort_id = Integer.valueOf(text);
                        } else if (tag.equals("cont")) {
                            ranking.cont = Integer.valueOf(text);
                        }
                    } else {
                        continue;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (m_xmlPullParser.getName().matches("ranking")) {
                        parserEnd = true;
                    }
                    break;
            }
            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            m_responseCallback.responseRankingResort(ranking);
        }
    }

    /**
     * Updates mCheckinInfoSet, so a checkin section must have been read first on this instance;
     * while that field is still null, a ranking_top or cont child would throw
     * NullPointerException, which parse does not catch.
     */
    private void parseRankingTagOfSetCheckInInfo() throws XmlPullParserException ,IOException {
        boolean parserEnd = false;
        int parserEvent = m_xmlPullParser.next();
        String text;
        while ((parserEvent != XmlPullParser.END_DOCUMENT) && !parserEnd && !m_canceled) {
            switch (parserEvent) {
                case XmlPullParser.START_TAG:
                    String tag = m_xmlPullParser.getName();
                    parserEvent = m_xmlPullParser.next();
                    text = m_xmlPullParser.getText();
                    if (text != null) {
                        if (tag.equals("ranking_top")) {
                            mCheckinInfoSet.setRankingTop(text);
                        } else if (tag.equals("cont")) {
                            mCheckinInfoSet.setCount(text);
                        }
                    } else {
                        continue;
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (m_xmlPullParser.getName().matches("ranking")) {
                        parserEnd = true;
                    }
                    break;
            }
            parserEvent = m_xmlPullParser.next();
        }

        if (m_canceled == false) {
            // Delivers the same object a second time, now carrying the ranking values; a response
            // with a checkin section followed by a ranking section produces two responseCheckinSet
            // calls.
            m_responseCallback.responseCheckinSet(mCheckinInfoSet);
        }
    }
}
