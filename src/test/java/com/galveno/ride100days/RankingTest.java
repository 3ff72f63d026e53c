/*
 * Checks the ranking screen and its detail screen against check-ins seeded on the local API
 * server. seasonWithRiders registers three users and seeds their check-ins before ME logs in, and
 * ME's after. openRanking waits until the season button is enabled, which these tests take as the
 * sign that loading has ended. rows keeps only children that have a text_rank cell, so any other
 * table children are skipped. rowOf, colour and tapRow find detail rows by a displayed name.
 */
package com.galveno.ride100days;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;
import com.galveno.ride100days.Database.SpotInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RankingTest extends AppTestBase {

	private static final long STRANGER = 1004;
	private static final int SEASON = Ride100daysTime.getCurrentSeason();

	private static void checkIn(long user, int kind, int spot) throws Exception {
		// Every seeded check-in uses the same fixed field string, no companions and no name.
		send(r -> r.set_CheckinInfo(user, SEASON, kind, spot, "3,0,0,0,0,0,0", "", "", ""));
	}

	/** Friends and a stranger ride this season; ME logs in and checks in too. Resorts checked in: 2, 2, 1, 1. */
	private static HomeActivity seasonWithRiders() throws Exception {
		register(FRIEND1, "powder_friend");
		register(FRIEND2, "park_friend");
		register(STRANGER, "stranger");
		// Resort counts: FRIEND1 2 (resorts 1 and 3), ME 2 (1 and 2), FRIEND2 1, STRANGER 1 plus
		// one dealer. Resort 1 gets 3 check-ins.
		checkIn(FRIEND1, 0, 1);
		checkIn(FRIEND1, 0, 3);
		checkIn(FRIEND2, 0, 4);
		checkIn(STRANGER, 0, 1);
		checkIn(STRANGER, 1, 1);
		HomeActivity home = launch();
		login(home);
		checkIn(ME, 0, 1);
		checkIn(ME, 0, 2);
		return home;
	}

	private static RankingActivity openRanking(HomeActivity home) {
		click(home, R.id.btn_menu_ranking);
		RankingActivity ranking = follow(home);
		waitUntil(() -> ranking.findViewById(R.id.btn_select_season).isEnabled());
		return ranking;
	}

	private static List<List<String>> rows(TableLayout table) {
		List<List<String>> rows = new ArrayList<>();
		for (int i = 0; i < table.getChildCount(); i++) {
			if (table.getChildAt(i).findViewById(R.id.text_rank) != null) rows.add(texts(table.getChildAt(i)));
		}
		return rows;
	}

	private static List<List<String>> rows(RankingActivity ranking, int table) {
		return rows((TableLayout) ranking.findViewById(table));
	}

	private static RankingDetailActivity openDetail(RankingActivity ranking, int table) {
		click(ranking, table);
		return follow(ranking);
	}

	/** The row that names who, in the detail table. */
	private static View rowOf(RankingDetailActivity detail, String who) {
		TableLayout table = detail.findViewById(R.id.TL_ranking);
		for (int i = 0; i < table.getChildCount(); i++) {
			if (texts(table.getChildAt(i)).contains(who)) return table.getChildAt(i);
		}
		// The error lists every row so a failing test shows what the table held.
		throw new AssertionError(who + " not in " + rows(table));
	}

	private static int colour(RankingDetailActivity detail, String who) {
		return ((TextView) rowOf(detail, who).findViewById(R.id.text_name)).getCurrentTextColor();
	}

	/** Taps a detail row and opens the screen it starts. */
	private static <T extends android.app.Activity> T tapRow(RankingDetailActivity detail, String who) {
		idle(600);
		rowOf(detail, who).performClick();
		return follow(detail);
	}

	@Test
	public void rankingsShowTopThreeOfEachTable() throws Exception {
		RankingActivity ranking = openRanking(seasonWithRiders());

		// All check-ins fall on the same day, so every rider has 1 day. Only three rows show, and
		// ME, also at 1 day, is left out.
		assertEquals(List.of(List.of("1", "powder_friend", "1"), List.of("1", "park_friend", "1"), List.of("1", "stranger", "1")),
				rows(ranking, R.id.TL_ci_days_ranking));
		// Ties share a rank and the next rank skips: two riders at 1, then 3.
		assertEquals(List.of(List.of("1", "powder_friend", "2"), List.of("1", "snow_me", "2"), List.of("3", "park_friend", "1")),
				rows(ranking, R.id.TL_ci_resort_ranking));
		assertEquals(List.of(List.of("1", "stranger", "1")), rows(ranking, R.id.TL_ci_dealer_ranking));
		List<List<String>> resorts = rows(ranking, R.id.TL_resort_ranking);
		assertEquals(3, resorts.size());
		assertEquals(List.of("1", "しらかば高原スキー場", "3"), resorts.get(0));
		// Resorts 2, 3 and 4 each have one check-in and all rank 2. Only the ranks are checked,
		// since the order among tied entries is not fixed.
		assertEquals(List.of("2", "2"), List.of(resorts.get(1).get(0), resorts.get(2).get(0)));
		assertTrue(((TextView) ranking.findViewById(R.id.text_season_caption)).getText().toString().contains(SEASON + "-" + (SEASON + 1)));
	}

	@Test
	public void seasonPickerListsSeasonsSinceRegistrationAndAnEmptySeasonShowsEmptyTables() throws Exception {
		HomeActivity home = seasonWithRiders();
		Calendar regTime = Calendar.getInstance();
		// A registration two years back makes the picker list three seasons, newest first.
		regTime.add(Calendar.YEAR, -2);
		Ride100daysPref.setUserRegTime(regTime.getTimeInMillis());
		RankingActivity ranking = openRanking(home);

		click(ranking, R.id.btn_select_season);
		ListView seasons = findView(dialog().getWindow().getDecorView(), ListView.class);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < seasons.getCount(); i++) labels.add(seasons.getItemAtPosition(i).toString());
		assertEquals(List.of(SEASON + "-" + (SEASON + 1), (SEASON - 1) + "-" + SEASON, (SEASON - 2) + "-" + (SEASON - 1)), labels);

		// Picking item 1, the previous season, reloads with no data. Every table is then empty and
		// disabled.
		seasons.performItemClick(null, 1, 1);
		waitUntil(() -> ranking.findViewById(R.id.btn_select_season).isEnabled());
		assertTrue(((TextView) ranking.findViewById(R.id.text_season_caption)).getText().toString().contains((SEASON - 1) + "-" + SEASON));
		for (int table : new int[] {R.id.TL_ci_days_ranking, R.id.TL_ci_resort_ranking, R.id.TL_ci_dealer_ranking, R.id.TL_resort_ranking}) {
			assertEquals(0, ((TableLayout) ranking.findViewById(table)).getChildCount());
			assertFalse(ranking.findViewById(table).isEnabled());
		}
	}

	@Test
	public void detailRanksTiesAlikeAndColoursFriendsAndSelf() throws Exception {
		RankingDetailActivity detail = openDetail(openRanking(seasonWithRiders()), R.id.TL_ci_resort_ranking);

		// The detail view lists all four riders, including STRANGER, whom the top-three table cut.
		assertEquals(List.of(List.of("1", "powder_friend", "2"), List.of("1", "snow_me", "2"),
				List.of("3", "park_friend", "1"), List.of("3", "stranger", "1")), rows((TableLayout) detail.findViewById(R.id.TL_ranking)));
		int friend = detail.getColor(R.color.ranking_text_selectable_color);
		assertEquals(friend, colour(detail, "powder_friend"));
		assertEquals(friend, colour(detail, "park_friend"));
		assertEquals(detail.getColor(R.color.ranking_text_self_color), colour(detail, "snow_me"));
		assertEquals(detail.getColor(R.color.default_text_color), colour(detail, "stranger"));
	}

	@Test
	public void detailRowsOpenMySeasonAUsersPageAndASpotsInfo() throws Exception {
		RankingActivity ranking = openRanking(seasonWithRiders());
		RankingDetailActivity riders = openDetail(ranking, R.id.TL_ci_days_ranking);

		// Each row opens a different screen: ME's own row opens MySeason, another user's row opens
		// FriendInfo with their id and season, and a resort row opens its spot info with
		// checkin_display false.
		MySeasonActivity mine = tapRow(riders, "snow_me");
		assertEquals(SEASON, mine.getIntent().getIntExtra("season_id", 0));
		FriendInfoActivity stranger = tapRow(riders, "stranger");
		assertEquals(STRANGER, stranger.getIntent().getLongExtra("user_id", 0));
		assertEquals(SEASON, stranger.getIntent().getIntExtra("season_id", 0));

		RankingDetailActivity resorts = openDetail(ranking, R.id.TL_resort_ranking);
		CiSpotInfoActivity spot = tapRow(resorts, "しらかば高原スキー場");
		assertEquals(1, ((SpotInfo) spot.getIntent().getSerializableExtra("spot_info")).id);
		assertFalse(spot.getIntent().getBooleanExtra("checkin_display", true));
	}
}
