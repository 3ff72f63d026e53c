/*
 * Holds the shared constants: the app name, which is the log tag and the preference-file prefix;
 * the OAuth consumer and media API keys; and the preference keys plus the default string that
 * marks a missing value.
 */
package com.galveno.twittermanager;

/** 
 * @brief AndroidツイッターAPIライブラリ TwitterManager のConst値定義クラス
*/
public class CONST {
	public static final String APP_NAME					= "TwitterManager";
	static final String CONSUMER_KEY					= "YOUR_CONSUMER_KEY";
	static final String CONSUMER_SECRET 				= "YOUR_CONSUMER_SECRET";
	static final String TWITPIC_API_KEY 				= "YOUR_TWITPIC_API_KEY";
	public static final String PREF_NAME           		= APP_NAME + "Pref";
	/**
	 * Default that getString returns for an absent key; readers compare against it to decide that
	 * no token, secret or PIN is stored.
	 */
	public static final String PREF_VAL_NO_DATA    	 	= "NO_DATA";
	public static final String PREF_KEY_ACCESS_TOKEN   	= "ACCESS_TOKEN";
	public static final String PREF_KEY_ACCESS_SECRET  	= "ACCESS_SECRET";
	public static final String PREF_KEY_USER_ID        	= "USER_ID";
	public static final String PREF_KEY_PIN_CODE      	= "PIN_CODE";	
}
