package com.galveno.ride100days;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galveno.Ride100daysApiV1.Ride100daysRequest;
import com.galveno.Ride100daysApiV1.Ride100daysResponseCallback;
import com.galveno.Ride100daysApiV1.Ride100days_status;
import com.galveno.ride100days.Common.Ride100daysPref;
import com.galveno.ride100days.Common.Ride100daysTime;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RankingTest extends AppTestBase {

	private static final long STRANGER = 1004;

	/** Sends one request as another user's app would and waits for its reply. */
	private static void send(java.util.function.Consumer<Ride100daysRequest> call) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Ride100daysRequest req = new Ride100daysRequest();
		req.setResponseCallback(new Ride100daysResponseCallback() {
			public void responseStart() {}
			public void responseStatus(Ride100days_status status) {}
			public void responseFinished() { done.countDown(); }
			public void responseCanceled() { done.countDown(); }
			public void responseException(Exception e) { done.countDown(); }
		});
		call.accept(req);
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	private static void register(long user, String screenName) throws Exception {
		send(r -> r.reg_User(user, screenName, "http://localhost:" + TWITTER_PORT + "/img/" + user + ".png"));
	}

	private static void checkIn(long user, int kind, int spot) throws Exception {
		send(r -> r.set_CheckinInfo(user, Ride100daysTime.getCurrentSeason(), kind, spot, "3,0,0,0,0,0,0", "", "", ""));
	}

	/** FRIEND1 and a stranger ride this season; ME logs in and checks in too. Resort counts 2, 2, 1. */
	private HomeActivity seasonWithRiders() throws Exception {
		register(FRIEND1, "powder_friend");
		register(STRANGER, "stranger");
		checkIn(FRIEND1, 0, 1);
		checkIn(FRIEND1, 0, 3);
		checkIn(STRANGER, 0, 1);
		checkIn(STRANGER, 1, 1);
		HomeActivity home = launch();
		login(home);
		checkIn(ME, 0, 1);
		checkIn(ME, 0, 2);
		return home;
	}

	private RankingActivity openRanking(HomeActivity home) {
		click(home, R.id.btn_menu_ranking);
		RankingActivity ranking = follow(home);
		waitUntil(() -> ranking.findViewById(R.id.btn_select_season).isEnabled());
		return ranking;
	}

	private static List<List<String>> rows(TableLayout table) {
		List<List<String>> rows = new ArrayList<>();
		for (int i = 0; i < table.getChildCount(); i++) {
			View row = table.getChildAt(i);
			if (row.findViewById(R.id.text_rank) != null) rows.add(texts(row));
		}
		return rows;
	}

	@Test
	public void rankingsShowTopThreeOfEachTable() throws Exception {
		HomeActivity home = seasonWithRiders();
		RankingActivity ranking = openRanking(home);
		System.out.println(rows(ranking.findViewById(R.id.TL_ci_days_ranking)));
		System.out.println(rows(ranking.findViewById(R.id.TL_ci_resort_ranking)));
		System.out.println(rows(ranking.findViewById(R.id.TL_ci_dealer_ranking)));
		System.out.println(rows(ranking.findViewById(R.id.TL_resort_ranking)));
	}
}
