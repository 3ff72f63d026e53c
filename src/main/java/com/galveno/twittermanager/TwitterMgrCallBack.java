/*
 * Callback for the login result: success, user cancel or error.
 */
package com.galveno.twittermanager;

public abstract class TwitterMgrCallBack {
	public abstract void responseDone();		// 成功時
	public abstract void responseCanceled();	// ユーザによるキャンセル
	public abstract void responseError();		// エラー
}
