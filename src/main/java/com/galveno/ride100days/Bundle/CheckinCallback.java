/*
 * Abstract callback with four outcomes: completion, or a warning that carries the same checkin
 * info set and season info plus a message, cancel, or error.
 */
package com.galveno.ride100days.Bundle;

import com.galveno.Ride100daysApiV1.Ride100days_checkin_info_set;
import com.galveno.Ride100daysApiV1.Ride100days_season_checkin_info;

public abstract class CheckinCallback {

	public abstract void responseCompleted(Ride100days_checkin_info_set checkin_info_set, Ride100days_season_checkin_info season_checkin_info);

	public abstract void responseWarning(Ride100days_checkin_info_set checkin_info_set, Ride100days_season_checkin_info season_checkin_info, String warning_msg);

	public abstract void responseCanceled();

	public abstract void responseError();

}
