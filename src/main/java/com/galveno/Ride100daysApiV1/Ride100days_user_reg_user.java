/*
 * Holds only a registration time string for user registration data.
 */
package com.galveno.Ride100daysApiV1;

//SET用ユーザー情報オブジェクト
public class Ride100days_user_reg_user {
	public String regtime;
}
