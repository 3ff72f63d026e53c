/*
 * Checks, one rule per test, the Common helpers under Robolectric: the season number of a
 * timestamp, the date-time text, storing the bundled spot DB versions, the setting defaults, the
 * edge of the check-in distance and logging a null message. Each test calls the helpers directly,
 * without opening a screen, so the only state they share is the preferences and the spot database
 * held by the application context.
 */
package com.galveno.ride100days;

import static org.junit.Assert.*;

import com.galveno.ride100days.Common.AppConfig;
import com.galveno.ride100days.Common.AppContext;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.SpotDb;
import com.galveno.ride100days.Util.LogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The rules in the Common classes that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	private static long at(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// clear() resets every field, so the result is noon exactly, with zero seconds and
		// milliseconds, in the default time zone; noon keeps the day from shifting under a few
		// hours of zone offset.
		c.clear();
		c.set(year, month, day, 12, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void seasonIdIsTheYearTheSeasonStartsAndTurnsInJuly() {
		// The season number changes in July: a noon just before July belongs to the previous
		// year's season, while July and the January after it share one season.
		assertEquals(2025, Ride100daysTime.getSeason(at(2026, Calendar.JUNE, 30)));
		assertEquals(2026, Ride100daysTime.getSeason(at(2026, Calendar.JULY, 1)));
		assertEquals(2026, Ride100daysTime.getSeason(at(2027, Calendar.JANUARY, 1)));
		assertEquals(Ride100daysTime.getSeason(System.currentTimeMillis()), Ride100daysTime.getCurrentSeason());
	}

	@Test
	public void dateTimeTextShowsDateAndTimeOfMilliseconds() {
		String text = Ride100daysTime.getUnixtimeToFullDateTimeString(AppContext.getContext(), at(2026, Calendar.DECEMBER, 15));
		assertTrue(text, text.startsWith("2026/12/15 12:00"));
	}

	@Test
	public void bundledSpotDbVersionIsStoredSoTheNextStartKeepsTheDb() throws Exception {
		SpotDb db = new SpotDb(AppContext.getContext());
		db.createDatabase();
		assertEquals(AppConfig.getDefaultResortDbVersion(), Ride100daysPref.getResortDbVersion());
		assertEquals(AppConfig.getDefaultDealerDbVersion(), Ride100daysPref.getDealerDbVersion());
		// a version the DB could not report is stored as "", which the next start compares safely
		Ride100daysPref.setResortDbVersion(null);
		assertEquals("", Ride100daysPref.getResortDbVersion());
		// With "" stored, a second createDatabase writes the bundled version again.
		db.createDatabase();
		assertEquals(AppConfig.getDefaultResortDbVersion(), Ride100daysPref.getResortDbVersion());
	}

	@Test
	public void settingsDefaultToTheFirstChoiceOfTheirArrays() {
		int[] ranges = AppContext.getContext().getResources().getIntArray(R.array.finder_distance_range_raw);
		// Each default is index 0 of its raw int array.
		assertEquals(ranges[0], Ride100daysPref.getFinderRange());
		int[] times = AppContext.getContext().getResources().getIntArray(R.array.checkin_friends_valid_time_raw);
		assertEquals(times[0], Ride100daysPref.getCheckinFriendsValidTime());
	}

	@Test
	public void checkinDistanceIncludesItsEdge() {
		int limit = AppConfig.getCheckinValidDistance();
		// The limit itself passes and limit + 1 fails, so the check includes its edge.
		assertTrue(AppConfig.isCheckinValidDistance(limit));
		assertFalse(AppConfig.isCheckinValidDistance(limit + 1));
	}

	@Test
	public void logAcceptsNullMessages() {
		// The test passes as long as neither call throws.
		LogUtil.e("CommonTest", null);
		LogUtil.d("CommonTest", null);
	}
}
