/*
 * Receives a friend summary's outcome: completed with gathered info, canceled, or failed.
 */
package com.galveno.ride100days.Bundle;

public abstract class FriendsSummaryCallback
{
	public abstract void responseCompleted(CheckinFriendsInfo checkinFriendsInfo);
	public abstract void responseCanceled();
	public abstract void responseError();
}
