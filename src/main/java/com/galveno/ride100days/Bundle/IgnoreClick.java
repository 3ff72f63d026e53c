/*
 * Filters rapid repeat clicks. check returns true within 500 ms of construction or the last
 * accepted click; only accepted clicks reset the timer.
 */
package com.galveno.ride100days.Bundle;

import java.util.Date;

public class IgnoreClick
{
	static private long INTERVAL_TIME = 500;
	
	private long m_lastClickTime = 0;




	public IgnoreClick()
	{
		Date    date = new Date();
		
		m_lastClickTime = date.getTime();
	}


	public boolean check()
	{
		boolean		bResult = false;
		
		Date    date = new Date();


		if((date.getTime() - m_lastClickTime) < INTERVAL_TIME)
		{
			bResult = true;
		}
		else
		{
			m_lastClickTime = date.getTime();
		}

		return bResult;
	}


}
