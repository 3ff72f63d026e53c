package com.galveno.ride100days.Database;

import com.galveno.ride100days.localhero.model.UserInfo;

/**
 * ライド100Days　友達情報クラス
 */
public class FriendsInfo extends UserInfo {
}
