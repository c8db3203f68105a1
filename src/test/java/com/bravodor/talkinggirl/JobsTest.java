/*
 * Drives each feature the way a user would. Taps at fixed points on the 480x800 layout open menus
 * and toys, play and frame advance faked time, and the asserts read GamePanel fields, the text the
 * shadow canvas records and the shadow SoundPool. Many tests tap a bottom button and play a second
 * or two so that a panel can slide into place before its items are tapped. Some tests swap in a
 * different seed so the random picks they rely on come out the same on every run.
 */
package com.bravodor.talkinggirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

/** One test for each job the app offers, through MainActivity and GamePanel. */
public class JobsTest extends GameTest {

    @Test
    public void idleGirlAnimatesAndTheDogWalksIn() {
        panel.rand = new Random(3);
        Set<Integer> anims = new HashSet<>();
        boolean dogWalked = false;
        // Runs up to 600 frames, one minute of game time, and stops early once three animations
        // have been seen and dog_cx is back at 0.
        for (int i = 0; i < 600 && !(anims.size() >= 3 && panel.dog_cx == 0); i++) {
            // The |= keeps dogWalked true once any frame has drawn the d40 drawable.
            dogWalked |= frame(100).contains("drawable/d40");
            anims.add(panel.chuyendong);
        }
        // containsAll allows extra animations; the message prints the set if 1, 2 or 16 is
        // missing.
        assertTrue(anims.toString(), anims.containsAll(Set.of(1, 2, 16)));
        assertTrue(dogWalked);
        // The third argument is a delta, so dog_cx is compared as a floating value and must be
        // exactly 0.
        assertEquals(0, panel.dog_cx, 0);
    }

    @Test
    public void touchingTheGirlMakesHerReact() {
        tap(240, 450);
        assertTrue(panel.chuyendong == 3 || panel.chuyendong == 4);
        assertTrue(lastSound().startsWith("dau"));
        assertHeard(lastSound());
        play(1500);
        tap(240, 600);
        assertTrue(panel.chuyendong == 5 || panel.chuyendong == 6);
        play(1500);
        // A down and then a move 30 px lower with no up counts as a stroke, which gives animation
        // 8 and a cuoi sound rather than the tap reactions.
        touch(MotionEvent.ACTION_DOWN, 240, 450);
        touch(MotionEvent.ACTION_MOVE, 240, 480);
        assertEquals(8, panel.chuyendong);
        assertTrue(lastSound().startsWith("cuoi"));
        assertHeard(lastSound());
    }

    @Test
    public void touchingTheDogWhenItStandsInMakesItReact() {
        panel.rand = new Random(3);
        tap(160, 600);
        // The delta of 1 lets dog_chuyendong be 0 or 1 here; the dog has not come in yet, so it
        // gives none of the reactions 2 or 3.
        assertEquals(0, panel.dog_chuyendong, 1);
        // Allows up to 1200 frames, two minutes of game time, for dog_cx to reach 0.
        for (int i = 0; i < 1200 && panel.dog_cx != 0; i++) frame(100);
        tap(160, 600);
        assertTrue(panel.dog_chuyendong == 2 || panel.dog_chuyendong == 3);
        assertTrue(lastSound().startsWith("dog"));
        assertHeard(lastSound());
    }

    @Test
    public void eachMinuteOfPlayAddsAPointAndTheLevelIsSaved() {
        // 600 frames of 100 ms make one minute. The first minute lifts cap to 2, and the second
        // minute's point stays because level 2 holds up to 1 point, the rule RulesTest checks.
        play(60000);
        assertEquals(2, panel.cap);
        play(60000);
        assertEquals(1, panel.kinh_nghiem);
        ShadowCanvas canvas = shadowOf(frame(new Canvas(), 10));
        // A 180 degree sweep is half a turn, matching 1 point at level 2.
        assertEquals(180, canvas.getDrawnArc(0).sweepAngle, 0);
        assertTrue(canvas.getDescription().contains("drawable/lv_back at (15,700)"));
        // relaunch restores the level from the saved preferences, so both values must survive it.
        relaunch();
        assertEquals(2, panel.cap);
        assertEquals(1, panel.kinh_nghiem);
    }

    @Test
    public void blackboardShowsReadsAndWipesPages() {
        // (150, 750) is the bottom button for the board; after 2 s of frames blackboard_y has
        // reached 0, the board's rest position.
        tap(150, 750);
        play(2000);
        assertEquals(0, panel.blackboard_y, 0);
        // A page tap sets blackboard_page_select and plays animation 9; drawables are numbered
        // from 1, so index page shows bb(page + 1).
        tap(420, 410);
        int page = panel.blackboard_page_select;
        assertEquals(9, panel.chuyendong);
        assertTrue(frame(10).contains("drawable/bb" + (page + 1) + " at (80,115)"));
        // The read button; after 2 s the sound that blackboard_page_sound gives for this page has
        // played.
        tap(360, 410);
        play(2000);
        assertHeard(panel.blackboard_page_sound[page]);
        // This clears the selection back to -1.
        tap(80, 410);
        assertEquals(-1, panel.blackboard_page_select);
        // The same bottom button closes the board; once the board has moved away, no frame draws a
        // blackboard drawable.
        tap(150, 750);
        play(2000);
        assertFalse(frame(10).contains("blackboard"));
    }

    @Test
    public void booksOpenTurnAndAreRead() {
        // (240, 750) opens the toy panel that the book, balloon, pinwheel, duck, gift and room
        // tests all start from.
        tap(240, 750);
        play(2000);
        // Selects book 0, whose first spread shows b1_1 and b1_2 side by side at x 176 and 323.
        tap(80, 148);
        assertEquals(0, panel.book_select);
        String f = frame(10);
        assertTrue(f.contains("drawable/b1_1 at (176,409)") && f.contains("drawable/b1_2 at (323,409)"));
        // Turning forward puts b1_3 on the left and plays animation 10.
        tap(390, 630);
        assertEquals(10, panel.chuyendong);
        assertTrue(frame(10).contains("drawable/b1_3 at (176,409)"));
        // Reads the shown page; for this page the sound heard is cat.
        tap(390, 500);
        play(2000);
        assertHeard("cat");
        // Tapping the same book again closes it and book_select returns to -1.
        tap(80, 148);
        assertEquals(-1, panel.book_select);
    }

    @Test
    public void balloonsRiseWithTheirSongAndPop() {
        tap(240, 750);
        play(2000);
        // Starting the balloons also starts song 7.
        tap(388, 228);
        assertTrue(panel.bongbay_select && panel.isPlayingSong);
        assertEquals(7, panel.song_select);
        GamePanel.SBongBay balloon = null;
        // Waits up to 400 frames for a balloon between y 0 and 600; if several qualify, the last
        // one in the array is kept.
        for (int i = 0; i < 400 && balloon == null; i++) {
            frame(100);
            for (GamePanel.SBongBay b : panel.bongbay) if (b.y > 0 && b.y < 600) balloon = b;
        }
        // While a toy song plays, the girl uses an animation from 11 to 15.
        assertTrue(panel.chuyendong >= 11 && panel.chuyendong <= 15);
        // The tap lands 40 px right of and 55 px below the balloon's corner; the pop sends it to y
        // -300 and loads and plays bongbay.
        tap(balloon.x + 40, balloon.y + 55);
        assertEquals(-300, balloon.y, 0);
        assertEquals("bongbay", lastSound());
        assertHeard("bongbay");
    }

    @Test
    public void pinwheelSpinsWithItsSongAndATapSpeedsItUp() {
        tap(240, 750);
        play(2000);
        tap(407, 148);
        assertEquals(166, panel.song_select);
        assertTrue(panel.chongchong_select && panel.isPlayingSong);
        float angle = panel.chongchong_goc;
        // One 100 ms frame both draws the stand at (353, 564) and moves chongchong_goc on.
        assertTrue(frame(100).contains("drawable/chongchong_chan at (353,564)"));
        assertTrue(panel.chongchong_goc > angle);
        // The floats are compared exactly, so a tap on the blades sets the speed to exactly 0.01,
        // and after 2 s it is back at exactly 0.002.
        tap(381, 543);
        assertEquals(0.01f, panel.chongchong_vgoc, 0);
        play(2000);
        assertEquals(0.002f, panel.chongchong_vgoc, 0);
    }

    @Test
    public void ducksCrossWithTheirSongAndQuack() {
        tap(240, 750);
        play(2000);
        tap(292, 228);
        assertEquals(158, panel.song_select);
        assertTrue(panel.vit_select && panel.isPlayingSong);
        frame(10);
        // Up to 400 frames until vit_x reaches 330, after which the mother duck must be drawn.
        for (int i = 0; i < 400 && panel.vit_x < 330; i++) frame(100);
        assertTrue(frame(10).contains("drawable/vit_me"));
        // A tap 10 px right of vit_x at height 500 hits a duck and plays a vit sound.
        tap(panel.vit_x + 10, 500);
        assertTrue(lastSound().startsWith("vit"));
        assertHeard(lastSound());
    }

    @Test
    public void giftBoxFallsOpensAndShowsAGift() {
        tap(240, 750);
        play(2000);
        // Tapping the box starts its fall, playing boxfly.
        tap(134, 320);
        assertTrue(panel.box_select);
        assertHeard("boxfly");
        // After 5 s the box has landed at y 591, a gift sound has been loaded and box has played;
        // the open box b(color+1)o is drawn at (299, 591) and the gift 128 px higher, at (315,
        // 463).
        play(5000);
        assertEquals(591, panel.box_y, 0);
        assertTrue(sounds().stream().anyMatch(sound -> sound.startsWith("gift")));
        assertHeard("box");
        String f = frame(10);
        assertTrue(f.contains("drawable/b" + (panel.box_color + 1) + "o at (299,591)"));
        assertTrue(f.contains("drawable/gift" + (panel.gift_view + 1) + " at (315,463)"));
    }

    @Test
    public void roomFadesToNewWallAndFloorThenItemsFall() {
        tap(240, 750);
        play(2000);
        // fly[0] is put at y 800, the bottom edge of the screen, so the later check can show that
        // the change lifted it.
        panel.fly[0].y = 800;
        int wall = panel.wall_select, floor = panel.floor_select;
        // Wall and floor change together; after 1.1 s both differ from before, background_select
        // is off and fly has played.
        tap(68, 310);
        assertTrue(panel.wall_change && panel.floor_change);
        play(1100);
        assertTrue(panel.wall_select != wall && panel.floor_select != floor);
        assertFalse(panel.background_select);
        assertHeard("fly");
        assertTrue(panel.fly[0].y < 800);
        assertTrue(frame(10).contains("drawable/wall" + (panel.wall_select + 1)));
    }

    @Test
    public void pianoKeysPlayTheirNotesAndTheGirlDances() {
        // (330, 750) opens the keyboard, whose top has settled at note_y 680 after a second.
        tap(330, 750);
        play(1000);
        assertEquals(680, panel.note_y, 0);
        // On the lower row x 100 is mi3; the pressed key is drawn as phimtrangs at x 96.
        touch(MotionEvent.ACTION_DOWN, 100, 770);
        assertEquals(GamePanel.MI3, panel.note_press);
        assertTrue(frame(10).contains("drawable/phimtrangs at (96,680)"));
        assertHeard("mi3");
        // Sliding to x 150 changes the note to fa3; sliding on to 160 stays on that key, so fa3 is
        // played exactly once.
        touch(MotionEvent.ACTION_MOVE, 150, 770);
        assertEquals("fa3", lastSound());
        assertHeard("fa3");
        touch(MotionEvent.ACTION_MOVE, 160, 770);
        int fa3 = activity.getResources().getIdentifier("fa3", "raw", activity.getPackageName());
        assertEquals(1, shadowOf(panel.soundPool).getResourcePlaybacks(fa3).size());
        // After the release, a 100 ms frame draws notefa at (430, 227).
        touch(MotionEvent.ACTION_UP, 160, 770);
        assertTrue(frame(100).contains("drawable/notefa at (430,227)"));
        assertTrue(panel.chuyendong >= 11 && panel.chuyendong <= 15);
        // (300, 660) moves the keyboard's range so that note_pos is 16; (430, 610) closes the
        // keyboard and clears button3.
        tap(300, 660);
        assertEquals(16, panel.note_pos);
        tap(430, 610);
        assertFalse(panel.button3);
    }

    @Test
    public void songListPlaysTheChosenSongToItsEnd() {
        tap(330, 750);
        play(1000);
        // (40, 610) shows the song list; clicking a name hides it and selects that song.
        tap(40, 610);
        assertEquals(View.VISIBLE, panel.scroll_songlist.scrollView.getVisibility());
        panel.textViewSongName[1].performClick();
        assertEquals(View.GONE, panel.scroll_songlist.scrollView.getVisibility());
        assertEquals(1, panel.song_select);
        // The first frame starts the song. song holds note and duration pairs with notes counted
        // from 1, so the first note's name is NoteName[song[1][0] - 1].
        frame(10);
        assertHeard(panel.NoteName[panel.song[1][0] - 1]);
        assertTrue(frame(10).contains("drawable/note"));
        // Up to a minute of frames for the song to end; note_current then equals its number of
        // pairs, length / 2.
        for (int i = 0; i < 600 && panel.isPlayingSong; i++) frame(100);
        assertFalse(panel.isPlayingSong);
        assertEquals(panel.song[1].length / 2, panel.note_current);
        // (100, 610) starts the selected song, and a second tap stops it.
        tap(100, 610);
        assertTrue(panel.isPlayingSong);
        tap(100, 610);
        assertFalse(panel.isPlayingSong);
    }

    @Test
    public void friendReplacesTheGirlReactsAndSwitches() {
        String[] sounds = {"sound_giraffe", "sound_elephant", "sound_rabbit", "sound_rooster", "sound_crab"};
        int before = panel.friend_index;
        // (420, 750) moves friend_index on by one, wrapping after 5; the friend's fr drawables
        // then replace the girl's p drawables.
        tap(420, 750);
        int friend = (before + 1) % 5;
        assertEquals(friend, panel.friend_index);
        String f = frame(10);
        assertTrue(f.contains("drawable/fr" + (friend + 1) + "_"));
        // (?s) lets . match line breaks, so the whole multi-line description is searched for p
        // followed by a digit.
        assertFalse(f.matches("(?s).*drawable/p\\d.*"));
        // Tapping the friend gives animation 3 and that friend's own sound, in the order of
        // sounds.
        tap(240, 400);
        assertEquals(3, panel.chuyendong);
        assertEquals(sounds[friend], lastSound());
        assertHeard(sounds[friend]);
        // (47, 550) goes back one, written as + 4 mod 5 so the result stays non-negative; two taps
        // at (430, 550) then go forward two, ending one past the first friend.
        tap(47, 550);
        assertEquals((friend + 4) % 5, panel.friend_index);
        tap(430, 550);
        tap(430, 550);
        assertEquals((friend + 1) % 5, panel.friend_index);
    }

    @Test
    public void infoPopupOpensTheStoreAndTheBrowser() {
        tap(450, 110);
        assertEquals(GamePanel.POPUP_INFO, panel.popup);
        assertTrue(frame(10).contains("drawable/p_1"));
        // Each popup button starts a VIEW intent, which the shadow activity records; (240, 300)
        // then closes the popup, setting it to 0.
        tap(240, 460);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.bravodor.talkinggirl", rate.getDataString());
        tap(240, 520);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://www.facebook.com/"));
        tap(240, 300);
        assertEquals(0, panel.popup);
    }

    @Test
    public void backClosesTheInnermostThingThenLeaves() {
        tap(450, 110);
        // Each back press closes one layer: the popup, the open book, the balloons with their
        // song, the toy panel, then the song list, the playing song and the keyboard. Only when
        // nothing is open does back finish the activity.
        activity.onBackPressed();
        assertEquals(0, panel.popup);
        tap(240, 750);
        play(2000);
        tap(80, 148);
        activity.onBackPressed();
        assertEquals(-1, panel.book_select);
        tap(388, 228);
        activity.onBackPressed();
        assertFalse(panel.bongbay_select || panel.isPlayingSong);
        activity.onBackPressed();
        assertFalse(panel.button2);
        tap(330, 750);
        play(1000);
        tap(40, 610);
        tap(100, 610);
        activity.onBackPressed();
        assertFalse(panel.scroll_songlist_visible);
        assertTrue(panel.isPlayingSong);
        activity.onBackPressed();
        assertFalse(panel.isPlayingSong);
        activity.onBackPressed();
        assertFalse(panel.button3);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenStaysOnWhileASongPlays() {
        tap(330, 750);
        play(1000);
        tap(100, 610);
        // Keep-screen-on is set and cleared from the main looper, so 5 s of looper time is run
        // before each check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        tap(100, 610);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void pauseFreezesResumeGoesOnAndDestroyFreesAll() {
        frame(10);
        int timer = panel.timer_10s;
        controller.pause();
        // While paused, a 500 ms frame draws nothing, giving an empty description, and timer_10s
        // does not move.
        assertEquals("", frame(500));
        assertEquals(timer, panel.timer_10s);
        controller.resume();
        // After resume the same 500 ms is counted in full.
        assertTrue(frame(500).contains("drawable/wall"));
        assertEquals(timer + 500, panel.timer_10s);
        // Ending the surface stops the loop thread, so it is no longer found among live threads.
        MainThread loop = loop();
        endSurface();
        assertFalse(loop.isAlive());
        assertNull(loop());
        // Destroying the activity recycles the panel's bitmaps.
        controller.pause().stop().destroy();
        assertTrue(panel.bitmap_wall[0].isRecycled() && panel.bitmap_player[0][0][0].isRecycled());
        // The screen-on timer stops with the activity, so it no longer sets a flag on it.
        panel.isPlayingSong = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
