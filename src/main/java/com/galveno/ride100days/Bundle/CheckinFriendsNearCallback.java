/*
 * Receives one lookup's outcome: the collected friend check-ins, a cancellation, or an error.
 */
package com.galveno.ride100days.Bundle;

import java.util.ArrayList;

abstract public class CheckinFriendsNearCallback{
	public abstract void responseCompleted(ArrayList<CheckinFriendsInfo> listCheckinFriendsInfo);
	public abstract void responseCanceled();
	public abstract void responseError();
}
