/*
 * Checks the rules the features depend on: how the song asset is parsed, how the saved level is
 * clamped on restore and raised in play, and the edge cases of taps, page turns, piano keys, toy
 * songs and long frames.
 */
package com.bravodor.talkinggirl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest extends GameTest {

    @Test
    public void songBookGivesEachSongItsNameAndNotePairs() throws IOException {
        List<String> lines;
        // s.txt is read in full: its last two lines are the last song's name after a
        // three-character prefix, and its notes, which are split on runs of spaces with each
        // number becoming one array entry.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(activity.getAssets().open("s.txt")))) {
            lines = in.lines().collect(Collectors.toList());
        }
        assertEquals("Mary Had a Little Lamb", panel.songName[0]);
        // The first song opens with note 29 held for 300 and then note 27 held for 300.
        assertArrayEquals(new int[] {29, 300, 27, 300}, Arrays.copyOf(panel.song[0], 4));
        assertEquals(lines.get(lines.size() - 2).substring(3), panel.songName[GamePanel.NUMBER_SONG - 1]);
        assertEquals(lines.get(lines.size() - 1).split(" +").length, panel.song[GamePanel.NUMBER_SONG - 1].length);
        for (int[] song : panel.song) {
            // Every song is made of whole pairs, each a note from 0 to 60 and a positive duration.
            assertTrue(song.length > 0 && song.length % 2 == 0);
            for (int i = 0; i < song.length; i += 2) assertTrue(song[i] >= 0 && song[i] <= 60 && song[i + 1] > 0);
        }
    }

    @Test
    public void savedLevelIsClampedOnRestore() {
        SharedPreferences saved = activity.getSharedPreferences("fn", Context.MODE_PRIVATE);
        // Restore clamps cap to 1..99 and kinh_nghiem to 0..cap - 1: 150 and 200 give 99 and 98, 0
        // and -3 give 1 and 0, 5 and 9 give 5 and 4. commit writes the values before relaunch
        // reads them.
        saved.edit().putInt("cap", 150).putInt("kinh_nghiem", 200).commit();
        relaunch();
        assertEquals(99, panel.cap);
        assertEquals(98, panel.kinh_nghiem);
        saved.edit().putInt("cap", 0).putInt("kinh_nghiem", -3).commit();
        relaunch();
        assertEquals(1, panel.cap);
        assertEquals(0, panel.kinh_nghiem);
        saved.edit().putInt("cap", 5).putInt("kinh_nghiem", 9).commit();
        relaunch();
        assertEquals(5, panel.cap);
        assertEquals(4, panel.kinh_nghiem);
    }

    @Test
    public void levelRisesOnlyAtCapMinusOnePointsAndStopsAt99() {
        // With cap 3 and 1 point, a minute gives 2 points, the most level 3 holds; the next minute
        // raises cap to 4 with 0 points and saves both values. At 99 and 98 a further minute
        // changes nothing.
        panel.cap = 3;
        panel.kinh_nghiem = 1;
        play(60000);
        assertEquals(3, panel.cap);
        assertEquals(2, panel.kinh_nghiem);
        play(60000);
        assertEquals(4, panel.cap);
        assertEquals(0, panel.kinh_nghiem);
        SharedPreferences saved = activity.getSharedPreferences("fn", Context.MODE_PRIVATE);
        assertEquals(4, saved.getInt("cap", 0));
        assertEquals(0, saved.getInt("kinh_nghiem", -1));
        panel.cap = 99;
        panel.kinh_nghiem = 98;
        play(60000);
        assertEquals(99, panel.cap);
        assertEquals(98, panel.kinh_nghiem);
    }

    @Test
    public void everyFifthTapOnTheGirlPlaysAnim7() {
        // Four taps give animation 3 or 4; the fifth gives 7 with a quat sound and resets
        // player_hit_count; a tap during 7 leaves the animation as it is and the count at 0.
        for (int i = 0; i < 4; i++) {
            tap(240, 450);
            assertTrue(panel.chuyendong == 3 || panel.chuyendong == 4);
        }
        tap(240, 450);
        assertEquals(7, panel.chuyendong);
        assertTrue(lastSound().startsWith("quat"));
        assertHeard(lastSound());
        tap(240, 450);
        assertEquals(0, panel.player_hit_count);
        assertEquals(7, panel.chuyendong);
    }

    @Test
    public void bookPagesWrapAroundBothWaysAndAnEmptyPageOnlyPoses() {
        tap(240, 750);
        play(2000);
        tap(80, 148);
        // Going back from page 0 wraps to 7, and going forward from 7 wraps to 0. In book 1 two
        // turns reach a page with no sound, where a read only poses with animation 10, read stays
        // false and no empty sound name is loaded.
        tap(240, 630);
        assertEquals(7, panel.book_page_select[0]);
        tap(390, 630);
        assertEquals(0, panel.book_page_select[0]);
        tap(144, 148);
        assertEquals(1, panel.book_select);
        tap(390, 630);
        tap(390, 630);
        tap(390, 500);
        assertFalse(panel.read);
        assertEquals(10, panel.chuyendong);
        play(2000);
        assertFalse(sounds().contains(""));
    }

    @Test
    public void readingTheBoardWithNoPageOnlyPoses() {
        tap(150, 750);
        play(2000);
        // Reading with no page selected only poses with animation 9; nothing is read and the
        // selection stays at -1.
        tap(360, 410);
        assertFalse(panel.read);
        assertEquals(9, panel.chuyendong);
        play(2000);
        assertEquals(-1, panel.blackboard_page_select);
    }

    @Test
    public void pianoKeysMapToTheirNotes() {
        tap(330, 750);
        play(1000);
        // Lower row: x 10 is do3 and x 470 is mi4. Upper row: x 30 and x 100 are do3t and re3t,
        // while x 150 has no black key, so nothing is pressed or loaded.
        tap(10, 770);
        assertEquals("do3", lastSound());
        tap(470, 770);
        assertEquals("mi4", lastSound());
        tap(30, 700);
        assertEquals("do3t", lastSound());
        tap(100, 700);
        assertEquals("re3t", lastSound());
        int loaded = panel.number_sound;
        touch(MotionEvent.ACTION_DOWN, 150, 700);
        assertEquals(0, panel.note_press);
        assertEquals(loaded, panel.number_sound);
        touch(MotionEvent.ACTION_UP, 150, 700);
        // (68, 660) moves the range down, so x 10 becomes do1; (470, 660) moves it up to note_pos
        // 25, where x 470 is si5.
        tap(68, 660);
        tap(10, 770);
        assertEquals("do1", lastSound());
        tap(470, 660);
        assertEquals(25, panel.note_pos);
        tap(470, 770);
        assertEquals("si5", lastSound());
    }

    @Test
    public void theEndOfAToySongSwitchesTheToyOff() {
        tap(240, 750);
        play(2000);
        tap(388, 228);
        // When the balloon song ends, the balloons are switched off with it.
        for (int i = 0; i < 600 && panel.isPlayingSong; i++) frame(100);
        assertFalse(panel.isPlayingSong);
        assertFalse(panel.bongbay_select);
    }

    @Test
    public void aLongStallCountsAsOneSecond() {
        frame(10);
        int timer = panel.timer_10s;
        // A 3000 ms frame adds only 1000 to timer_10s and a 5000 ms frame another 1000: any gap
        // longer than a second counts as one second.
        assertTrue(frame(3000).contains("drawable/wall"));
        assertEquals(timer + 1000, panel.timer_10s);
        frame(5000);
        assertEquals(timer + 2000, panel.timer_10s);
    }
}
