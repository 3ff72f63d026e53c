package com.galveno.ride100days.Bundle;

/**
 * Receives the CheckinDetail outcome on its handler thread: the filled detail info, a cancel, or
 * an error.
 */
public abstract class CheckinDetailCallback {

	public abstract void responseCompleted(CheckinDetailInfo checkinDetailInfo);

	public abstract void responseCanceled();
	
	public abstract void responseError();
}
