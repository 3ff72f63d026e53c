/*
 * Callback contract whose only request is to move to the home activity.
 */
package com.galveno.ride100days.localhero;

public interface LocalHeroCheckerInterface {
	public void requestMoveToHomeActivity();
}
