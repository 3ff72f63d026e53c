/*
 * Builds form POST, GET or multipart upload requests against server scripts whose relative names
 * are appended to AppConfig's base URI, and runs each one on a background thread. Each public API
 * method fills m_entityList from its arguments, mostly leaving out zero ids and null strings. It
 * then sets m_requestType and calls requestToServer, which cancels and joins any running request
 * before it starts a new RequestThread. The thread opens the connection, writes the body and hands
 * the response stream to m_parser along with the request type and callback. Failures go to the
 * callback's responseException or responseCanceled. The connection is kept in a field shared with
 * cancel().
 */
package com.galveno.Ride100daysApiV1;

import android.net.Proxy;

import com.galveno.Ride100daysApiV1.Ride100daysParser.RequestType;
import com.galveno.ride100days.Common.AppConfig;
import com.galveno.ride100days.Util.LogUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Ride100daysRequest {
	private static final String TAG = "Ride100daysRequest";

	/**
	 * The running worker, kept so that the next requestToServer can cancel and join it before
	 * starting another.
	 */
	private RequestThread m_requestThread;
	private Ride100daysResponseCallback m_responseCallback;

	private String m_requestUri;

	/**
	 * Form fields of the pending request. The worker reads them when it runs, not when it is
	 * created; null makes run() send a GET.
	 */
	private List<NameValuePair> m_entityList;

	/**
	 * Selects how m_parser reads the reply. Each API method sets it before calling
	 * requestToServer, and the worker copies it when constructed.
	 */
	private RequestType m_requestType = RequestType.RequestTypeCommon;
	/**
	 * When non-null, run() sends a multipart upload instead of a form post and resets this to null
	 * afterwards.
	 */
	private byte[] m_uploadData = null;

	private Ride100daysParser m_parser = new Ride100daysParser();
	/**
	 * Written by the worker and read by cancel(), so a pending exchange can be disconnected from
	 * another thread.
	 */
	private HttpURLConnection m_httpUrlConnection = null;

	/**
	 * In milliseconds, applied separately to connecting and to reading, so each may take up to 60
	 * seconds.
	 */
	private static final int REQ_TIMEOUT = 60000;

	/**
	 * Script names relative to getApiBaseUri(); requestToServer adds the prefix.
	 */
	private static final String API_REG_USER = "reg_User.php";
	private static final String API_GET_USER_INFO = "get_Userinfo.php";
	private static final String API_SET_CHECKIN_INFO = "set_CheckinInfo2.php";
	private static final String API_GET_CHECKIN_INFO = "get_CheckinInfo.php";
	private static final String API_SET_CHECKIN_IMAGE = "set_CheckinImage.php";
	private static final String API_GET_CHECKIN_FRIENDS = "get_CheckinFriends.php";
	private static final String API_GET_FRIENDS_LIST = "get_FriendsList.php";
	private static final String API_SET_FRIENDS = "set_Friends.php";
	private static final String API_GET_SEASON_INFO = "get_SeasonInfo.php";
	private static final String API_GET_RESORT_RATING = "get_ResortRating.php";
	private static final String API_GET_SEASON_INFO_DETAIL = "get_SeasonInfoDetail.php";
	private static final String API_GET_RESORT_USER_RANKING = "get_ResortUserRanking.php";
	private static final String API_GET_DAYS_USER_RANKING = "get_DaysUserRanking.php";
	private static final String API_GET_DEALER_USER_RANKING = "get_DealerUserRanking.php";
	private static final String API_GET_RESORT_RANKING = "get_ResortRanking.php";

	/**
	 * Worker that performs one HTTP exchange and reports to the callback captured when it was
	 * constructed. Unlike the type and callback, the URI, entity list, upload data and parser are
	 * read from the outer object while it runs.
	 */
	private class RequestThread extends Thread {
		// This request's own type and callback, taken when it starts, so a later call that sets
		// new ones does not change how this reply is parsed or to whom it goes.
		private final RequestType m_requestType = Ride100daysRequest.this.m_requestType;
		private final Ride100daysResponseCallback m_responseCallback = Ride100daysRequest.this.m_responseCallback;

		/**
		 * Opens m_httpUrlConnection for m_requestUri through the device's default HTTP proxy when
		 * one is configured. A null host or port -1 means there is none, so a direct connection is
		 * used. It sets both timeouts but does not connect yet.
		 */
		void openConnection() throws IOException {
			URL url = new URL(m_requestUri);
			String proxyHost = Proxy.getDefaultHost();
			int proxyPort = Proxy.getDefaultPort();
			if (proxyHost != null && proxyPort != -1) {
				java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				m_httpUrlConnection = (HttpURLConnection) url.openConnection(proxy);
			} else {
				m_httpUrlConnection = (HttpURLConnection) url.openConnection();
			}
			m_httpUrlConnection.setConnectTimeout(REQ_TIMEOUT);
			m_httpUrlConnection.setReadTimeout(REQ_TIMEOUT);
		}

		/**
		 * Writes one text part: the boundary line, the Content-Disposition header, a blank line,
		 * then the value and CRLF. writeBytes emits only the low eight bits of each char, one byte
		 * per char.
		 */
		private void appendStringBody(DataOutputStream os, String name, String value, final String boundary) throws IOException {
			os.writeBytes("--" + boundary + "\r\n");
			os.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
			os.writeBytes(value + "\r\n");
		}

		/**
		 * Writes the file part header and the raw bytes with no trailing CRLF. The closing
		 * delimiter written by multipartRequest begins with CRLF and supplies it.
		 */
		private void appendByteArrayBody(DataOutputStream os, String name, String fileName, byte[] value, String contentType, final String boundary) throws IOException {
			os.writeBytes("--" + boundary + "\r\n");
			os.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n");
			os.writeBytes("Content-Type: " + contentType + "\r\n\r\n");
			os.write(value);
		}

		/**
		 * Sends every entity as a text part, then m_uploadData as the file part, and then reads
		 * and parses the reply. An IOException from connecting or writing is thrown to run(),
		 * while parse failures are reported here.
		 */
		private void multipartRequest(String name, String fileName, String contentType) throws IOException {
			openConnection();
			// The boundary is used to separate the different parts of the
			// multipart HTTP request
			String boundary = "-----------------------------" + Long.toString(System.currentTimeMillis());
			m_httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			m_httpUrlConnection.setRequestMethod("POST");
			m_httpUrlConnection.setDoOutput(true);
			DataOutputStream os = new DataOutputStream(m_httpUrlConnection.getOutputStream());
			for (NameValuePair keyvaluePair : m_entityList) {
				appendStringBody(os, keyvaluePair.getName(), keyvaluePair.getValue(), boundary);
			}
			appendByteArrayBody(os, name, fileName, m_uploadData, contentType, boundary);
			// final delimiter
			os.writeBytes("\r\n--" + boundary + "--\r\n");
			// The body must be complete and the stream closed before getInputStream, which sends
			// the request and waits for the reply.
			os.flush();
			os.close();
			try {
				InputStream inputStream = m_httpUrlConnection.getInputStream();
				m_parser.parse(inputStream, m_requestType, m_responseCallback);
			} catch (NullPointerException e) {
				// A NullPointerException while reading or parsing is reported as a cancellation,
				// not as an error.
				m_responseCallback.responseCanceled();
			} catch (Ride100daysException e) {
				m_responseCallback.responseException(e);
			}
		}

		public void run() {
			// With no upload data the worker sends a form POST or a GET; otherwise it takes the
			// multipart path.
			if (m_uploadData == null) {
				try {
					openConnection();
					// Every API method in this class assigns a list, possibly empty, so those
					// calls always POST. GET is used only when the list is null, for example after
					// setEntityList(null).
					if (m_entityList != null) {
						m_httpUrlConnection.setDoOutput(true);
						m_httpUrlConnection.setRequestMethod("POST");
						PrintWriter out = new PrintWriter(m_httpUrlConnection.getOutputStream());
						for (NameValuePair keyvaluePair : m_entityList) {
							// The body is name=encoded-value& for each pair, trailing & included,
							// and names are not encoded. For example, reg_User(12, "ab", null)
							// sends user_id=12&screen_name=ab&.
							out.print(keyvaluePair.getName() + "=" + URLEncoder.encode(keyvaluePair.getValue(), "UTF-8") + "&");
						}
						// Closing the writer flushes the body, which must be done before connect
						// and getInputStream.
						out.close();
					} else {
						m_httpUrlConnection.setRequestMethod("GET");
					}
					m_httpUrlConnection.connect();
					LogUtil.d(TAG, "brfore getInputStream");
					try {
						InputStream inputStream = m_httpUrlConnection.getInputStream();
						m_parser.parse(inputStream, m_requestType, m_responseCallback);

					} catch (NullPointerException e) {
						e.printStackTrace();
						m_responseCallback.responseCanceled();
					}
					LogUtil.d(TAG, "after getInputStream");
				} catch (IOException e) {
					// Connection and I/O failures from either the form or the GET path go to
					// responseException.
					m_responseCallback.responseException(e);
				} catch (Ride100daysException e) {
					m_responseCallback.responseException(e);
				}
			} else {
				try {
					multipartRequest("upfile", "pic.jpg", "image/jpeg");
				} catch (IOException e) {
					m_responseCallback.responseException(e);
				}
				// Cleared so the next request on this object takes the form path unless new data
				// is set.
				m_uploadData = null;
			}
			// Releases the connection after the exchange. This is reached after success or after
			// any caught failure.
			if (m_httpUrlConnection != null) {
				m_httpUrlConnection.disconnect();
			}
		}
	}

	/**
	 * Base URI that requestToServer puts in front of every relative API path.
	 */
	public static String getApiBaseUri() {
		return AppConfig.getApiBaseUri();
	}

	/**
	 * Sets the fields for request(); each API method below replaces this list with its own.
	 */
	protected void setEntityList(List<NameValuePair> entityList) {
		m_entityList = entityList;
	}

	/**
	 * Starts a request for a relative path using the entity list, request type and callback
	 * already set. Unlike the API methods, it changes none of them.
	 */
	protected synchronized void request(String requestUri) {
		requestToServer(requestUri);
	}

	/**
	 * Replaces the parser. requestToServer calls init() on whichever parser is set, and the worker
	 * parses with it.
	 */
	protected void setParser(Ride100daysParser parser) {
		m_parser = parser;
	}

	/**
	 * Writes the same field as setResponseCallback. It affects only requests started afterwards,
	 * because a running worker holds its own copy.
	 */
	protected void setCallback(Ride100daysResponseCallback callback) {
		m_responseCallback = callback;
	}

	/**
	 * Only one RequestThread runs at a time. The previous one is cancelled as by cancel() and
	 * joined before m_requestUri and the parser are reset and a new thread starts, so callers
	 * block until the old request ends; its end goes to its own callback.
	 */
	private synchronized void requestToServer(String requestUri) {
		// On the first call there is no previous worker to stop.
		if (m_requestThread != null) {
			try {
				// cancel() also disconnects, so a worker blocked connecting or reading ends now.
				cancel();
				m_requestThread.join();
				m_requestThread = null;
			} catch (InterruptedException e) {
				// The old worker may still be running at this point. The error goes to the current
				// callback, and a new worker starts anyway.
				m_responseCallback.responseException(e);
			}
		}
		// Resets the parser's state before the new worker starts using it.
		m_parser.init();
		m_requestUri = getApiBaseUri() + requestUri;
		m_requestThread = new RequestThread();
		// NORM_PRIORITY is 5, so the worker runs at 4, below normal threads.
		m_requestThread.setPriority(Thread.NORM_PRIORITY - 1);
		m_requestThread.start();
	}

	/**
	 * Marks the parser cancelled, then disconnects the current connection if there is one. How the
	 * worker reports the end depends on where it was blocked.
	 */
	public synchronized void cancel() {
		m_parser.cancel();
		if (m_httpUrlConnection != null) {
			m_httpUrlConnection.disconnect();
		}
	}

	// ↓ユーザ登録、ユーザ情報取得
	public void reg_User(long nUserId, String szNick, String szImgUrl) {
		// Sends user_id only when it is non-zero, and screen_name and img_url only when they are
		// non-null.
		m_entityList = new ArrayList<NameValuePair>();
		if (nUserId != 0) {
			m_entityList.add(new BasicNameValuePair("user_id", String.valueOf(nUserId)));
		}
		LogUtil.d(TAG, "call reg_User API<user_id:" + nUserId + ">");
		if (szNick != null) {
			m_entityList.add(new BasicNameValuePair("screen_name", szNick));
		}
		if (szImgUrl != null) {
			m_entityList.add(new BasicNameValuePair("img_url", szImgUrl));
		}
		LogUtil.d(TAG, "call reg_User API<user_id:" + nUserId + " screen_name:" + szNick + "img_url:" + szImgUrl + ">");
		m_requestType = RequestType.RequestTypeRegUser;
		requestToServer(API_REG_USER);
	}

	public void get_UserInfo(long nUserId) {
		// Sends user_id only when it is non-zero; with 0 the POST body is empty.
		m_entityList = new ArrayList<NameValuePair>();
		if (nUserId != 0) {
			m_entityList.add(new BasicNameValuePair("user_id", String.valueOf(nUserId)));
		}
		LogUtil.d(TAG, "call get_UserInfo API<user_id:" + nUserId + ">");
		m_requestType = RequestType.RequestTypeGetUserInfo;
		requestToServer(API_GET_USER_INFO);
	}

	// ↓ブランド情報
	public void get_ResortRating(int nResortId, int nSeasonId) {
		// The reply is parsed as a common response, not a dedicated type, and ids equal to 0 are
		// left out.
		m_entityList = new ArrayList<NameValuePair>();
		if (nResortId != 0) {
			m_entityList.add(new BasicNameValuePair("resort_id", String.valueOf(nResortId)));
		}
		LogUtil.d(TAG, "call get_ResortRating API<resort_id:" + nResortId + ">");
		if (nSeasonId != 0) {
			m_entityList.add(new BasicNameValuePair("season_id", String.valueOf(nSeasonId)));
		}
		LogUtil.d(TAG, "call get_ResortRating API<season_id:" + nSeasonId + ">");
		m_requestType = RequestType.RequestTypeCommon;
		requestToServer(API_GET_RESORT_RATING);
	}

	// ↓チェックイン
	public void get_CheckinInfo(int nCheckinID) {
		// Sends checkin_id only when it is non-zero.
		m_entityList = new ArrayList<NameValuePair>();
		if (nCheckinID != 0) {
			m_entityList.add(new BasicNameValuePair("checkin_id", String.valueOf(nCheckinID)));
		}
		LogUtil.d(TAG, "call get_CheckinInfo API<checkin_id:" + nCheckinID + ">");
		m_requestType = RequestType.RequestTypeGetCheckinInfo;
		requestToServer(API_GET_CHECKIN_INFO);
	}

	/**
	 * Unlike most methods here, this one sends optional fields as empty strings instead of
	 * dropping them, so kind, spot_id, rating, friends, spot_name and comment always reach the
	 * server. Only user_id and season_id are left out when 0. For example, nSpotID 0 and szRating
	 * null send spot_id= and rating=.
	 */
	public void set_CheckinInfo(long nUserID, int nSeasonID, int nKind, int nSpotID, String szRating, String szFriends, String szSpotName, String szComment) {
		m_entityList = new ArrayList<NameValuePair>();
		if (nUserID != 0) {
			m_entityList.add(new BasicNameValuePair("user_id", String.valueOf(nUserID)));
		}
		LogUtil.d(TAG, "call set_CheckinInfo API<user_id:" + nUserID + ">");
		if (nSeasonID != 0) {
			m_entityList.add(new BasicNameValuePair("season_id", String.valueOf(nSeasonID)));
		}
		LogUtil.d(TAG, "call set_CheckinInfo API<season_id:" + nSeasonID + ">");
		m_entityList.add(new BasicNameValuePair("kind", String.valueOf(nKind)));
		LogUtil.d(TAG, "call set_CheckinInfo API<kind:" + nKind + ">");
		if (nSpotID != 0) {
			m_entityList.add(new BasicNameValuePair("spot_id", String.valueOf(nSpotID)));
		} else {
			m_entityList.add(new BasicNameValuePair("spot_id", ""));
		}
		LogUtil.d(TAG, "call set_CheckinInfo API<spot_id:" + nSpotID + ">");
		if (szRating != null) {
			m_entityList.add(new BasicNameValuePair("rating", szRating));
		} else {
			m_entityList.add(new BasicNameValuePair("rating", ""));
		}
		LogUtil.d(TAG, "call set_CheckinInfo API<rating:" + szRating + ">");
		if (szFriends != null) {
			m_entityList.add(new BasicNameValuePair("friends", szFriends));
		} else {
			m_entityList.add(new BasicNameValuePair("friends", ""));
		}
		LogUtil.d(TAG, "call set_CheckinInfo API<friends:" + szFriends + ">");
		if (szSpotName != null) {
			m_entityList.add(new BasicNameValuePair("spot_name", szSpotName));
		} else {
			m_entityList.add(new BasicNameValuePair("spot_name", ""));
		}
		LogUtil.d(TAG, "call set_CheckinInfo API<spot_name:" + szSpotName + ">");
		if (szComment != null) {
			m_entityList.add(new BasicNameValuePair("comment", szComment));
		} else {
			m_entityList.add(new BasicNameValuePair("comment", ""));
		}
		LogUtil.d(TAG, "call set_CheckinInfo API<comment:" + szComment + ">");
		m_requestType = RequestType.RequestTypeSetCheckinInfo;
		requestToServer(API_SET_CHECKIN_INFO);
	}

	/**
	 * Sends checkin_id when it is non-zero and each URL when it is non-null; the reply is parsed
	 * as a common response.
	 */
	public void set_CheckinImage(int nCheckinID, String szImageUrl, String szOriginalUrl) {
		m_entityList = new ArrayList<NameValuePair>();
		if (nCheckinID != 0) {
			m_entityList.add(new BasicNameValuePair("checkin_id", String.valueOf(nCheckinID)));
		}
		LogUtil.d(TAG, "call set_CheckinImage API<checkin_id:" + nCheckinID + ">");
		if (szImageUrl != null) {
			m_entityList.add(new BasicNameValuePair("image_url", szImageUrl));
		}
		LogUtil.d(TAG, "call set_CheckinImage API<image_url:" + szImageUrl + ">");
		if (szOriginalUrl != null) {
			m_entityList.add(new BasicNameValuePair("original_url", szOriginalUrl));
		}
		LogUtil.d(TAG, "call set_CheckinImage API<original_url:" + szOriginalUrl + ">");
		m_requestType = RequestType.RequestTypeCommon;
		requestToServer(API_SET_CHECKIN_IMAGE);
	}

	/**
	 * kind and valid_time are always sent, even when 0, while user_id, season_id and spot_id are
	 * sent only when non-zero.
	 */
	public void get_CheckinFriends(long nUserID, int nSeasonID, int nKind, int nSpotID, int nTime) {
		m_entityList = new ArrayList<NameValuePair>();
		if (nUserID != 0) {
			m_entityList.add(new BasicNameValuePair("user_id", String.valueOf(nUserID)));
		}
		LogUtil.d(TAG, "call get_CheckinFriends API<user_id:" + nUserID + ">");
		if (nSeasonID != 0) {
			m_entityList.add(new BasicNameValuePair("season_id", String.valueOf(nSeasonID)));
		}
		LogUtil.d(TAG, "call get_CheckinFriends API<season_id:" + nSeasonID + ">");
		m_entityList.add(new BasicNameValuePair("kind", String.valueOf(nKind)));
		LogUtil.d("Request", "call get_CheckinFriends API<kind:" + nKind + ">");
		if (nSpotID != 0) {
			m_entityList.add(new BasicNameValuePair("spot_id", String.valueOf(nSpotID)));
		}
		LogUtil.d(TAG, "call get_CheckinFriends API<spot_id:" + nSpotID + ">");
		m_entityList.add(new BasicNameValuePair("valid_time", String.valueOf(nTime)));
		LogUtil.d(TAG, "call get_CheckinFriends API<valid_time:" + nTime + ">");
		m_requestType = RequestType.RequestTypeGetCheckinFriends;
		requestToServer(API_GET_CHECKIN_FRIENDS);
	}

	/**
	 * Sends user_id only when it is non-zero.
	 */
	public void get_FriendsList(long nUserID) {
		m_entityList = new ArrayList<NameValuePair>();
		if (nUserID != 0) {
			m_entityList.add(new BasicNameValuePair("user_id", String.valueOf(nUserID)));
		}
		LogUtil.d(TAG, "call get_FriendsList API<user_id:" + nUserID + ">");
		m_requestType = RequestType.RequestTypeGetFriendsList;
		requestToServer(API_GET_FRIENDS_LIST);
	}

	/**
	 * friends is sent only when it is non-null.
	 */
	public void set_Friends(long nUserID, int nClear, String szFriends) {
		m_entityList = new ArrayList<NameValuePair>();
		if (nUserID != 0) {
			m_entityList.add(new BasicNameValuePair("user_id", String.valueOf(nUserID)));
		}
		LogUtil.d(TAG, "call set_Friends API<user_id:" + nUserID + ">");
		// nClear is always sent, even when zero.
		m_entityList.add(new BasicNameValuePair("clear", String.valueOf(nClear)));
		LogUtil.d(TAG, "call set_Friends API<kind:" + nClear + ">");
		if (szFriends != null) {
			m_entityList.add(new BasicNameValuePair("friends", szFriends));
		}
		LogUtil.d(TAG, "call set_Friends API<friends:" + szFriends + ">");
		m_requestType = RequestType.RequestTypeSetFriends;
		requestToServer(API_SET_FRIENDS);
	}

	// ↓シーズン情報
	public void get_SeasonInfo(long nUserId, int nSeasonId) {
		// Follows the same field rules as get_SeasonInfoDetail and differs only in script and
		// request type.
		m_entityList = new ArrayList<NameValuePair>();
		if (nUserId != 0) {
			m_entityList.add(new BasicNameValuePair("user_id", String.valueOf(nUserId)));
		}
		LogUtil.d(TAG, "call get_SeasonInfo API<user_id:" + nUserId + ">");
		if (nSeasonId != 0) {
			m_entityList.add(new BasicNameValuePair("season_id", String.valueOf(nSeasonId)));
		}
		LogUtil.d(TAG, "call get_SeasonInfo API<season_id:" + nSeasonId + ">");
		m_requestType = RequestType.RequestTypeGetSeasonInfo;
		requestToServer(API_GET_SEASON_INFO);
	}

	public void get_SeasonInfoDetail(long nUserId, int nSeasonId) {
		m_entityList = new ArrayList<NameValuePair>();
		if (nUserId != 0) {
			m_entityList.add(new BasicNameValuePair("user_id", String.valueOf(nUserId)));
		}
		LogUtil.d(TAG, "call get_SeasonInfoDetail API<user_id:" + nUserId + ">");
		if (nSeasonId != 0) {
			m_entityList.add(new BasicNameValuePair("season_id", String.valueOf(nSeasonId)));
		}
		LogUtil.d(TAG, "call get_SeasonInfoDetail API<season_id:" + nSeasonId + ">");
		m_requestType = RequestType.RequestTypeGetSeasonInfoDetail;
		requestToServer(API_GET_SEASON_INFO_DETAIL);
	}

	/**
	 * This and the three ranking methods after it send season_id and cont only when non-zero, and
	 * each uses its own script and request type.
	 */
	public void get_ResortUserRanking(int nSeasonId, int nCont) {
		m_entityList = new ArrayList<NameValuePair>();
		if (nSeasonId != 0) {
			m_entityList.add(new BasicNameValuePair("season_id", String.valueOf(nSeasonId)));
		}
		LogUtil.d(TAG, "call get_ResortUserRanking API<season_id:" + nSeasonId + ">");
		if (nCont != 0) {
			m_entityList.add(new BasicNameValuePair("cont", String.valueOf(nCont)));
		}
		LogUtil.d(TAG, "call get_ResortUserRanking API<cont:" + nCont + ">");
		m_requestType = RequestType.RequestTypeGetResortUserRanking;
		requestToServer(API_GET_RESORT_USER_RANKING);
	}

	public void get_DaysUserRanking(int nSeasonId, int nCont) {
		m_entityList = new ArrayList<NameValuePair>();
		if (nSeasonId != 0) {
			m_entityList.add(new BasicNameValuePair("season_id", String.valueOf(nSeasonId)));
		}
		LogUtil.d(TAG, "call get_DaysUserRanking API<season_id:" + nSeasonId + ">");
		if (nCont != 0) {
			m_entityList.add(new BasicNameValuePair("cont", String.valueOf(nCont)));
		}
		LogUtil.d(TAG, "call get_DaysUserRanking API<cont:" + nCont + ">");
		m_requestType = RequestType.RequestTypeGetDaysUserRanking;
		requestToServer(API_GET_DAYS_USER_RANKING);
	}

	public void get_DealerUserRanking(int nSeasonId, int nCont) {
		m_entityList = new ArrayList<NameValuePair>();
		if (nSeasonId != 0) {
			m_entityList.add(new BasicNameValuePair("season_id", String.valueOf(nSeasonId)));
		}
		LogUtil.d(TAG, "call get_DealerUserRanking API<season_id:" + nSeasonId + ">");
		if (nCont != 0) {
			m_entityList.add(new BasicNameValuePair("cont", String.valueOf(nCont)));
		}
		LogUtil.d(TAG, "call get_DealerUserRanking API<cont:" + nCont + ">");
		m_requestType = RequestType.RequestTypeGetDealerUserRanking;
		requestToServer(API_GET_DEALER_USER_RANKING);
	}

	public void get_ResortRanking(int nSeasonId, int nCont) {
		m_entityList = new ArrayList<NameValuePair>();
		if (nSeasonId != 0) {
			m_entityList.add(new BasicNameValuePair("season_id", String.valueOf(nSeasonId)));
		}
		LogUtil.d(TAG, "call get_ResortRanking API<season_id:" + nSeasonId + ">");
		if (nCont != 0) {
			m_entityList.add(new BasicNameValuePair("cont", String.valueOf(nCont)));
		}
		LogUtil.d(TAG, "call get_ResortRanking API<cont:" + nCont + ">");
		m_requestType = RequestType.RequestTypeGetResortRanking;
		requestToServer(API_GET_RESORT_RANKING);
	}

	/**
	 * Sets the callback for requests started afterwards; a running worker keeps the one captured
	 * when it was created.
	 */
	public void setResponseCallback(Ride100daysResponseCallback callback) {
		m_responseCallback = callback;
	}
}
