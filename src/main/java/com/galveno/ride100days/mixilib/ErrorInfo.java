/*
 * Holds one error message, either as given or taken from an exception's getMessage, which may be
 * null.
 */
package com.galveno.ride100days.mixilib;

/**
 * mixi連携のエラー情報<br>
 * サーバのエラー文字列はそのまま、例外はそのメッセージを保持する。
 */
public class ErrorInfo {

	private final String mMessage;

	public ErrorInfo(String message) {
		mMessage = message;
	}

	public ErrorInfo(Exception e) {
		mMessage = e.getMessage();
	}

	public String getMessage() {
		return mMessage;
	}
}
