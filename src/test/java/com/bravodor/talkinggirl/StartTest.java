/*
 * Runs with native graphics so draw paints real pixels into a bitmap. Checks the panel's laid-out
 * size and song list, saves the first frame as a PNG for viewing, and compares sample screen
 * pixels with pixels of the bitmaps drawn there.
 */
package com.bravodor.talkinggirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The start: run with `mvn -B test -Dtest=StartTest`; it saves the first frame to target/screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends GameTest {

    @Test
    public void startShowsTheRoomAndSavesTheFirstFrame() throws Exception {
        assertEquals(480, panel.getWidth());
        assertEquals(800, panel.getHeight());
        // One song name view per song, built hidden inside the scroll list.
        assertEquals(230, panel.textViewSongName.length);
        assertEquals("Mary Had a Little Lamb", panel.textViewSongName[0].getText().toString());
        assertEquals(View.GONE, panel.scroll_songlist.scrollView.getVisibility());

        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        frame(new Canvas(screen), 20);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(panel.bitmap_wall[0].getPixel(0, 0), screen.getPixel(5, 5));
        assertEquals(panel.bitmap_button1.getPixel(45, 10), screen.getPixel(150, 710));
        assertEquals(panel.bitmap_buttoninfo.getPixel(20, 5), screen.getPixel(457, 100));
        // The loop thread that the surface callbacks started is still alive after the frame.
        assertTrue(loop().isAlive());
    }
}
