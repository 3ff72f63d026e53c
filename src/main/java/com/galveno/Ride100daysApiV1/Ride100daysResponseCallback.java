/*
 * Receives the outcome of a Ride100daysRequest. The request worker passes it to the parser with
 * the request type, and the worker itself reports failures through responseCanceled and
 * responseException. The lifecycle hooks are abstract and must be implemented. Each typed response
 * method does nothing by default, so a subclass overrides only those for the requests it makes.
 */
package com.galveno.Ride100daysApiV1;

public abstract class Ride100daysResponseCallback {
	public abstract void responseStart();

	public abstract void responseStatus(Ride100days_status status);

	public abstract void responseFinished();

	/**
	 * Called by the request worker when a NullPointerException occurs while reading or parsing the
	 * reply.
	 */
	public abstract void responseCanceled();

	/**
	 * Receives an IOException, a Ride100daysException or an InterruptedException from the request
	 * side, so implementations should not assume a single type.
	 */
	public abstract void responseException(Exception e);

	// ↓*_rtn.php
	/**
	 * reg_user_rtn
	 * 
	 * @param reg
	 */
	public void responseUserRegUser(Ride100days_user_reg_user reg) {
		// Like every typed response method below, this ignores the result unless overridden.
		return;
	}

	/**
	 * get_user_info_rtn
	 * 
	 * @param info
	 */
	public void responseUserInfo(Ride100days_user_get_user_info info) {
		return;
	}

	/**
	 * ブランド情報
	 * 
	 * @param resort
	 */
	public void responseResort(Ride100days_resort resort) {
		return;
	}

	/**
	 * get_checkin_info_rntn
	 * 
	 * @param checkin
	 */
	public void responseCheckinGet(Ride100days_checkin_info_get checkin) {
		return;
	}

	/**
	 * set_checkin_info_rtn
	 * 
	 * @param checkin
	 */
	public void responseCheckinSet(Ride100days_checkin_info_set checkin) {
		return;
	}

	/**
	 * get_checkin_friends_rtn
	 * 
	 * @param friends
	 */
	public void responseFriendsCheckinFriends(Ride100days_friends_checkin_friends friends) {
		return;
	}

	/**
	 * get_season_checkin_info_rtn
	 * 
	 * @param season
	 */
	public void responseSeasonCheckinInfo(Ride100days_season_checkin_info season) {
		return;
	}

	/**
	 * get_friends_list_rtn
	 * 
	 * @param userId
	 */
	public void responseFriendsGetFriendsList(long userId) {
		return;
	}

	/**
	 * set_friends_rtn
	 * 
	 * @param friends
	 */
	public void responseFriendsSetFriends(Ride100days_friends_set_friends friends) {
		return;
	}

	// ↓シーズン情報
	/**
	 * get_season_info_rtn
	 * 
	 * @param season
	 */
	public void responseSeasonInfo(Ride100days_season_info season) {
		return;
	}

	/**
	 * get_season_info_detail_rtn
	 * 
	 * @param season
	 */
	public void responseSeasonInfoDetail(Ride100days_season_info_detail season) {
		return;
	}

	public void responseRankingResortUser(Ride100days_ranking_resort_user ranking) {
		return;
	}

	public void responseRankingDaysUser(Ride100days_ranking_days_user ranking) {
		return;
	}

	public void responseRankingDealerUser(Ride100days_ranking_dealer_user ranking) {
		return;
	}

	public void responseRankingResort(Ride100days_ranking_resort ranking) {
		return;
	}
}
