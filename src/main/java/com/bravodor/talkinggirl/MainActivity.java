/*
 * Builds the screen as one RelativeLayout that stacks the GamePanel, a hidden scrollable song list
 * and a top-aligned banner ad, then hands the rest of the game state to GamePanel fields. Tapping
 * a song row selects that song, resets its note position, starts playback and hides the list. A
 * repeating timer polls isPlayingSong every five seconds to switch keep-screen-on. Lifecycle
 * callbacks toggle gameView.isRunning, and back presses clear one active UI state at a time before
 * the activity exits.
 */
package com.bravodor.talkinggirl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends Activity {

	/*-------------------------------GamePanel-------------------------------*/
	GamePanel gameView;

	/**
	 * Read in onCreate before any Convert480toX or Convert800toY call, because every layout size
	 * is scaled from a 480 by 800 design grid using these values.
	 */
	int screenWidth, screenHeight;

	private AdView adView;
	CountDownTimer countDownTimer;

	/*-----------------------------------------------------------------------*/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RelativeLayout group = new RelativeLayout(this);

		gameView = new GamePanel(this);
		group.addView(gameView);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// Runs before the row loop below, which reads gameView.songName.
		gameView.LoadSong();

		// scroll list song
		gameView.scroll_songlist.scrollView = new ScrollView(MainActivity.this);
		// The list starts hidden; scroll_songlist_visible tracks when it is shown, and both
		// onBackPressed and the row click listener hide it again.
		gameView.scroll_songlist.scrollView.setVisibility(View.GONE);

		gameView.scroll_songlist.params = new RelativeLayout.LayoutParams(
				(int) Convert480toX(370), (int) Convert800toY(400));
		// On a 720 by 1280 screen the list is 555 by 640 pixels, and this margin is 17 * 720 / 480
		// = 25.5, truncated to 25.
		gameView.scroll_songlist.params.leftMargin = (int) Convert480toX(17);
		gameView.scroll_songlist.params.topMargin = (int) Convert800toY(167);

		LinearLayout ll = new LinearLayout(MainActivity.this);
		ll.setOrientation(LinearLayout.VERTICAL);
		// Builds NUMBER_SONG rows, one for each entry of textViewSongName and songName.
		for (int i = 0; i < GamePanel.NUMBER_SONG; i++) {
			gameView.textViewSongName[i] = new TextView(MainActivity.this);
			gameView.textViewSongName[i].setText(gameView.songName[i]);
			gameView.textViewSongName[i].setTextColor(Color.GRAY);
			gameView.textViewSongName[i]
					.setBackgroundResource(R.drawable.songlist);
			gameView.textViewSongName[i].setGravity(Gravity.CENTER);
			gameView.textViewSongName[i].setOnClickListener(songNameClickListener);
			// Each row is 370 by 38 design units; at a height of 1280 that gives 38 * 1280 / 800 =
			// 60.8, truncated to 60 pixels.
			ll.addView(gameView.textViewSongName[i], (int) Convert480toX(370),
					(int) Convert800toY(38));
		}

		gameView.scroll_songlist.scrollView.addView(ll);
		group.addView(gameView.scroll_songlist.scrollView,
				gameView.scroll_songlist.params);

		// Quang cao
		MobileAds.initialize(getApplicationContext(),
				"ca-app-pub-0000000000000000~0000000000");

		// Create the adView.
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		adView.setAdSize(AdSize.SMART_BANNER);

		RelativeLayout.LayoutParams paramsAds = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// The banner is added after the game view, so it is drawn over the top edge of the game.
		paramsAds.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		group.addView(adView, paramsAds);

		setContentView(group);

		// Load the AdView with the ad request
		adView.loadAd(new AdRequest.Builder().build());

		// Keep the screen on while a song is playing
		countDownTimer = new CountDownTimer(100000000, 5000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// The flag follows playback with up to five seconds of delay, so the screen can
				// sleep again once a song stops.
				if (gameView.isPlayingSong) {
					MainActivity.this.getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else
					MainActivity.this.getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			@Override
			public void onFinish() {

			}
		};

		countDownTimer.start();

	}

	private float Convert480toX(float x480) {
		// The int times float product is a float, so division keeps fractions: width 720 and x480
		// 370 give 555.
		return screenWidth * x480 / 480;
	}

	private float Convert800toY(float y800) {
		return screenHeight * y800 / 800;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// GameActivity is Started (Visible) = Game Start
		gameView.isRunning = true;
	}

	protected void onRestart() {
		super.onRestart();

		// GameActivity is ReStarted (Visible) = Game Start
		gameView.isRunning = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// GameActivity is Resumed
		// Game Start
		gameView.isRunning = true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// GameActivity is Paused
		// Game Stop
		gameView.isRunning = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// GameActivity is Stopped (Invisible)
		// Game Stop
		gameView.isRunning = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops onTick from touching this window after the activity is destroyed.
		countDownTimer.cancel();
		gameView.FreeMemory();
		gameView.isRunning = false;
	}

	@Override
	public void onBackPressed() {
		// Each press undoes the first active state in this order: popup, song list, book
		// selection, toy selection, playing song, buttons. Only when none is active does it cancel
		// the timer and exit.
		if (gameView.popup != 0)
			gameView.popup = 0;
		else if (gameView.scroll_songlist_visible) {
			gameView.scroll_songlist.scrollView.setVisibility(View.GONE);
			gameView.scroll_songlist_visible = false;
		} else if (gameView.book_select != -1)
			gameView.book_select = -1;
		else if (gameView.bongbay_select | gameView.chongchong_select
				| gameView.vit_select | gameView.box_select)
			gameView.OffAllChoi();
		else if (gameView.isPlayingSong) {
			gameView.isPlayingSong = false;
		} else if (gameView.button1 | gameView.button2 | gameView.button3
				| gameView.button4)
			gameView.OffAllButton();
		else {
			countDownTimer.cancel();
			super.onBackPressed();
		}
		
	}

	View.OnClickListener songNameClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Each row is matched by reference identity against v, so the matching index i becomes
			// song_select.
			for (int i = 0; i < GamePanel.NUMBER_SONG; i++)
				if (v == gameView.textViewSongName[i]) {
					gameView.song_select = i;
					gameView.note_current = -1;
					gameView.note_ms = 0;
					gameView.isPlayingSong = true;
					gameView.RefreshScreenAutoOff();
					gameView.scroll_songlist.scrollView.setVisibility(View.GONE);
					gameView.scroll_songlist_visible = false;
				}

		};
	};
}
