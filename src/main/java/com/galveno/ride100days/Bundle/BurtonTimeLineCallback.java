/*
 * Abstract callback type with three hooks, one of which receives a list of timeline entries.
 */
package com.galveno.ride100days.Bundle;

import java.util.ArrayList;

public abstract class BurtonTimeLineCallback {

	public abstract void responcePreLoad();
	
	public abstract void responceDone(ArrayList<BurtonTimeLineData> listTimeLineData);

	public abstract void responceError();

}
