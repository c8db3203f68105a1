/*
 * Runs an interactive animated scene on a SurfaceView, working in a fixed 480×800 design space
 * whatever the screen size. On the first surfaceCreated, Init reads saved progress, decodes every
 * bitmap and creates the SoundPool; after that a MainThread is started for drawing. draw turns the
 * real milliseconds since the last frame into steps for the timers, the animation states, song
 * playback and the panel slides, then paints the layers back to front. Touches are scaled to
 * 480×800 and handled by OnAllPressed, OnAllMoved and OnAllReleased, which change shared fields
 * that the next draw reads. Sounds are loaded by key on first use.
 */
package com.bravodor.talkinggirl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

/**
 * Acts as its own SurfaceHolder callback, so the surface's lifetime drives Init and the start and
 * stop of the drawing thread. Scene state lives in plain fields. draw reads and advances them, and
 * the touch handlers, reached from onTouchEvent on the UI thread, write them.
 */
public class GamePanel extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Keeps the Context for SharedPreferences and startActivity, and registers this view as the
     * holder callback so that surfaceCreated and surfaceDestroyed reach it. The screen size is not
     * read here. Init reads getWidth and getHeight when the surface is first created, after layout
     * has sized the view.
     */
    public GamePanel(Context context) {
        super(context);
        this.context = context;
        getHolder().addCallback(this);

        setFocusable(true);
    }

    /**
     * Left empty. screenScaleWidth and screenScaleHeight are computed once in Init, so a later
     * size change keeps the first scale factors for both drawing and touch conversion.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guarded by firstRun, so bitmaps, saved progress and the SoundPool are set up once even
        // when the surface is destroyed and created again. lastTime starts here so the first frame
        // measures from setup. After a later recreation, lastTime is stale, and draw's 1000 ms
        // clamp limits the jump.
        if (firstRun) {
            Init();
            lastTime = System.nanoTime();
            firstRun = false;
        }

        // Khởi động 1 thread để vẽ lên SurfaceView.
        thread = new MainThread(this.getHolder(), this);
        // A new MainThread object is created on each surfaceCreated because a Java Thread cannot
        // be started twice; surfaceDestroyed joins the previous one.
        thread.setRunning(true);
        thread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The run flag is cleared before join so the loop can end, and join makes this callback
        // return only after the thread has finished. An interruption or other exception is just
        // printed. FreeMemory is not called here, so the bitmaps stay loaded for the next
        // surfaceCreated.
        try {
            // Dừng vòng lặp vẽ của Thread.
            thread.setRunning(false);

            // Chờ cho đến khi Thread kết thúc.
            thread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts each touch into the 480×800 design space, then dispatches by action: down and
     * pointer-down go to OnAllPressed, up and pointer-up to OnAllReleased, and move to OnAllMoved.
     * getX and getY without an index report the first pointer. Returning true keeps the rest of
     * the gesture coming to this view. The method is synchronized on the panel.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                OnAllPressed(ConvertXto480(event.getX()), ConvertYto800(event.getY()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                OnAllReleased(ConvertXto480(event.getX()), ConvertYto800(event.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
                OnAllMoved(ConvertXto480(event.getX()), ConvertYto800(event.getY()));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Draws one frame and advances the time-based state by the real milliseconds since the
     * previous frame; nothing happens while isRunning is false. Updates come first, then painting
     * back to front: wall, floor, bitmap_chantuong, ducks, open book, shelf, blackboard, character
     * or friend, pinwheel, dog, box, page arrows, keyboard and staff, falling items, balloons,
     * friend arrows, button bar, info button and popup. Later items cover earlier ones.
     */
    @Override
    public void draw(Canvas canvas) {
        if (isRunning) {
            // After this scale, every coordinate below is in the 480×800 design space. Example: on
            // a 1080×1920 surface the factors are 2.25 and 2.4, so a point drawn at (240, 400)
            // lands at the screen centre (540, 960).
            canvas.scale(screenScaleWidth, screenScaleHeight);
            canvas.drawColor(Color.BLACK);
            long time = System.nanoTime();
            // Elapsed time is truncated to whole milliseconds and lastTime moves to now, so the
            // sub-millisecond part of each frame is dropped. The 1000 clamp keeps a long stall
            // from moving slides, falls and timers by several seconds in one step. When less than
            // 1 ms has passed, ms is 0 and the frame is only cleared to black, with no state
            // change.
            int ms = (int) ((time - lastTime) / 1000000);
            lastTime = time;
            if (ms > 1000) ms = 1000;
            if (ms > 0) {
                // song[] rows are flat (note, duration ms) pairs. note_current == -1 means "not
                // started yet", so the first pass plays pair 0 at once. Example: {13, 300, 0, 200}
                // sounds note 13, begins a rest after 300 ms, and ends the song 200 ms later.
                if (isPlayingSong) {
                    note_ms += ms;
                    // note_ms is reset to 0 at each advance, so time past a note's duration is
                    // discarded. At most one timed pair is crossed per frame, unless the next
                    // duration is 0 or less. Example with 16 ms frames and a 300 ms note: note_ms
                    // reaches 304 on the 19th frame, the next pair starts, and the extra 4 ms is
                    // lost.
                    while (note_current==-1||(note_current>=0 && note_ms>=song[song_select][note_current*2+1])) {
                        note_current++;
                        note_ms=0;
                        // Running past the last pair ends the song. OffAllChoi turns off the shelf
                        // toy that started it, and that toy's handler also clears isPlayingSong,
                        // so a balloon, pinwheel or duck toy lasts as long as its song. The break
                        // leaves note_current equal to the pair count.
                        if(note_current>=song[song_select].length/2){
                            OffAllChoi();
                            isPlayingSong=false;
                            RefreshScreenAutoOff();
                            break;
                        }
                        // A note value of 0 or below is a rest: nothing sounds, but its duration
                        // still elapses. A played note goes through PlayNote, which also refills
                        // nhay_mua, so a playing song keeps the dance going.
                        if(song[song_select][note_current*2]>0) PlayNote(song[song_select][note_current*2]);
                    }
                }
                // Every 10 s of frame time the dog has a 1-in-2 chance to walk. From its rest spot
                // (dog_cx exactly 0) it starts walking out (state 5); from any other position it
                // starts walking in (state 4). This replaces whatever dog state is running. The
                // counter is reset to 0 rather than reduced by 10000, so any overshoot is dropped.
                timer_10s += ms;
                if (timer_10s >= 10000) {
                    timer_10s = 0;
                    if (rand.nextInt(2) == 0) {
                        if (dog_cx == 0) {
                            dog_chuyendong = 5;
                        } else {
                            dog_chuyendong = 4;
                        }
                    }
                }
                // Every 60 s kinh_nghiem rises by one until it reaches cap - 1; the following
                // minute raises cap instead and resets kinh_nghiem to 0, so moving from level n to
                // n + 1 takes n minutes. Example: at cap 2, kinh_nghiem goes 0 → 1 after one
                // minute, then cap becomes 3 with kinh_nghiem 0. commit writes the fn preferences
                // that Init reads, synchronously. At cap 99 with kinh_nghiem 98 nothing changes
                // any more.
                timer_60s += ms;
                if (timer_60s >= 60000) {
                    timer_60s = 0;
                    if (kinh_nghiem < cap - 1) {
                        kinh_nghiem++;
                        SharedPreferences sharedPref = context.getSharedPreferences("fn", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt("kinh_nghiem", kinh_nghiem);
                        editor.commit();
                    } else {
                        if (cap < 99) {
                            cap++;
                            kinh_nghiem = 0;
                            SharedPreferences sharedPref = context.getSharedPreferences("fn", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putInt("kinh_nghiem", kinh_nghiem);
                            editor.putInt("cap", cap);
                            editor.commit();
                        }
                    }
                }
                // Character state machine keyed by chuyendong, which also indexes player_png,
                // player_pos and the friend tables. Apart from state 0 and the dance states, each
                // state counts chuyendong_frame up while chuyendong_tang is true, flips the flag
                // at its top frame, counts down to -1 and then returns to state 0 with frame 0.
                // Frame -1 is drawn as the rest image. timer_chuyendong is a countdown in ms: a
                // step happens when it reaches 0 or less, and each step sets how long the next
                // frame stays.
                switch (chuyendong) {
                    case 0:
                        // State 0 chooses the next idle action. rand 0-1 gives state 1 and 2-3
                        // gives state 2. A 4 gives state 16, but only while no panel is open; the
                        // shelf with no book open counts as closed. The repeat counter limits
                        // runs: state 1 can come up three times in a row, state 2 twice. For state
                        // 1, the picks set the count to 0, 1 and 2, and a fourth pick fails
                        // because 2 < 2 is false. The other state is then accepted, so the loop
                        // ends.
                        boolean ok = false;
                        do {
                            switch (rand.nextInt(5)) {
                                case 0:
                                case 1:
                                    chuyendong = 1;
                                    if (chuyendong != chuyendong_truoc || chuyendong_lientiepgiongnhau < 2) {
                                        ok = true;
                                    }
                                    break;
                                case 2:
                                case 3:
                                    chuyendong = 2;
                                    if (chuyendong != chuyendong_truoc || chuyendong_lientiepgiongnhau < 1) {
                                        ok = true;
                                    }
                                    break;
                                case 4:
                                    // Choosing state 16 here also sets floor_change with
                                    // floor_opacity already at 1, so the next frame's floor fade
                                    // finishes at once. floor_select takes floor_select2, which is
                                    // unchanged unless a background change chose a new floor, and
                                    // the falling-item shower starts with its sound. The
                                    // accompanying sound is one of dau4, dau6 and dau7.
                                    if (!button1 && (!button2 || book_select == -1) && !button3 && !button4) {
                                        cuoi_count = 0;
                                        if (chuyendong == 16) {
                                            chuyendong_frame = 0;
                                            chuyendong_tang = true;
                                        } else {
                                            chuyendong = 16;
                                            chuyendong_frame = -1;
                                            chuyendong_tang = true;
                                        }
                                        timer_chuyendong = 0;
                                        switch (rand.nextInt(3)) {
                                            case 0:
                                                PlaySound("dau4");
                                                break;
                                            case 1:
                                                PlaySound("dau6");
                                                break;
                                            case 2:
                                                PlaySound("dau7");
                                                break;
                                        }
                                        floor_change = true;
                                        floor_opacity = 1;
                                        ok = true;
                                    }
                                    break;
                            }
                        } while (!ok);
                        // Repeat bookkeeping runs after the pick. State 16 leaves chuyendong_truoc
                        // and the repeat count as they were.
                        switch (chuyendong) {
                            case 1:
                            case 2:
                                if (chuyendong_truoc != chuyendong) {
                                    chuyendong_truoc = chuyendong;
                                    chuyendong_lientiepgiongnhau = 0;
                                } else {
                                    chuyendong_lientiepgiongnhau++;
                                }
                                break;
                        }
                        // Frame -1 together with a zero timer makes the first step, on the next
                        // frame, show frame 0 at once.
                        switch (chuyendong) {
                            case 1:
                            case 2:
                                chuyendong_frame = -1;
                                chuyendong_tang = true;
                                break;
                        }
                        timer_chuyendong = 0;
                        break;
                    // Idle action 1 takes one step every 200 ms over frames 0-7. From frame -1
                    // that is 8 steps up, one step to flip at frame 7, 8 steps down to -1 and one
                    // more to return to state 0: 18 steps, about 3.6 s.
                    case 1:
                        timer_chuyendong -= ms;
                        if (timer_chuyendong <= 0) {
                            timer_chuyendong = 200;
                            if (chuyendong_tang) {
                                if (chuyendong_frame < 7) {
                                    chuyendong_frame++;
                                } else {
                                    chuyendong_tang = !chuyendong_tang;
                                }
                            } else {
                                if (chuyendong_frame > -1) chuyendong_frame--;
                                else {
                                    chuyendong = 0;
                                    chuyendong_frame = 0;
                                }
                            }
                        }
                        break;
                    // Idle action 2 follows the same up, flip and down cycle over frames 0-2 at 40
                    // ms per step: 8 steps, about 320 ms.
                    case 2:
                        timer_chuyendong -= ms;
                        if (timer_chuyendong <= 0) {
                            timer_chuyendong = 40;
                            if (chuyendong_tang) {
                                if (chuyendong_frame < 2) {
                                    chuyendong_frame++;
                                } else {
                                    chuyendong_tang = !chuyendong_tang;
                                }
                            } else {
                                if (chuyendong_frame > -1) chuyendong_frame--;
                                else {
                                    chuyendong = 0;
                                    chuyendong_frame = 0;
                                }
                            }
                        }
                        break;
                    // Tap reactions 3-6 share their timing: they rise through frames 0-4 at 25 ms
                    // per frame, hold 200 ms at frame 4, then step down every 100 ms. A repeated
                    // tap on the running reaction sets the frame to 2 with chuyendong_tang true,
                    // so it rises again from the middle instead of restarting from rest.
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        timer_chuyendong -= ms;
                        if (timer_chuyendong <= 0) {
                            if (chuyendong_tang) {
                                if (chuyendong_frame < 4) {
                                    timer_chuyendong = 25;
                                    chuyendong_frame++;
                                } else {
                                    timer_chuyendong = 200;
                                    chuyendong_tang = !chuyendong_tang;
                                }
                            } else {
                                timer_chuyendong = 100;
                                if (chuyendong_frame > -1) chuyendong_frame--;
                                else {
                                    chuyendong = 0;
                                    chuyendong_frame = 0;
                                }
                            }
                        }
                        break;
                    // Reaction 7, started by the fifth body tap, rises at 50 ms per frame, holds
                    // frame 4 for 400 ms and steps down every 100 ms.
                    case 7:
                        timer_chuyendong -= ms;
                        if (timer_chuyendong <= 0) {
                            if (chuyendong_tang) {
                                if (chuyendong_frame < 4) {
                                    timer_chuyendong = 50;
                                    chuyendong_frame++;
                                } else {
                                    timer_chuyendong = 400;
                                    chuyendong_tang = !chuyendong_tang;
                                }
                            } else {
                                timer_chuyendong = 100;
                                if (chuyendong_frame > -1) chuyendong_frame--;
                                else {
                                    chuyendong = 0;
                                    chuyendong_frame = 0;
                                }
                            }
                        }
                        break;
                    // Drag reaction 8 runs over frames 0-9 at 50 ms per step. On the first way
                    // down, while cuoi_count is 0, it stops at frame 4, increments cuoi_count and
                    // rises again, so frames 5-9 play a second time before the full descent to -1.
                    // That makes 34 steps, about 1.7 s.
                    case 8:
                        timer_chuyendong -= ms;
                        if (timer_chuyendong <= 0) {
                            if (chuyendong_tang) {
                                if (chuyendong_frame < 9) {
                                    timer_chuyendong = 50;
                                    chuyendong_frame++;
                                } else {
                                    timer_chuyendong = 50;
                                    chuyendong_tang = !chuyendong_tang;
                                }
                            } else {
                                timer_chuyendong = 50;
                                if (cuoi_count < 1) {
                                    if (chuyendong_frame > 4) chuyendong_frame--;
                                    else {
                                        cuoi_count++;
                                        chuyendong_tang = !chuyendong_tang;
                                    }
                                } else {
                                    if (chuyendong_frame > -1) chuyendong_frame--;
                                    else {
                                        chuyendong = 0;
                                        chuyendong_frame = 0;
                                    }
                                }
                            }
                        }
                        break;
                    // Blackboard reading (state 9) rises through frames 0-4 at 50 ms. If read is
                    // set, it continues through frames 5-7; at frame 7 it holds 400 ms, turns back
                    // and plays the sound of the current blackboard page. Without read it holds
                    // frame 4 for 1000 ms and goes back down. The descent is 100 ms per frame.
                    case 9:
                        timer_chuyendong -= ms;
                        if (timer_chuyendong <= 0) {
                            if (chuyendong_tang) {
                                if (chuyendong_frame < 4) {
                                    timer_chuyendong = 50;
                                    chuyendong_frame++;
                                } else {
                                    if (read) {
                                        if (chuyendong_frame < 7) {
                                            if (chuyendong_frame == 3) timer_chuyendong = 500;
                                            else timer_chuyendong = 50;
                                            chuyendong_frame++;
                                        } else {
                                            timer_chuyendong = 400;
                                            chuyendong_tang = !chuyendong_tang;
                                            PlaySound(blackboard_page_sound[blackboard_page_select]);
                                        }
                                    } else {
                                        timer_chuyendong = 1000;
                                        chuyendong_tang = !chuyendong_tang;
                                    }
                                }
                            } else {
                                timer_chuyendong = 100;
                                if (chuyendong_frame > -1) chuyendong_frame--;
                                else {
                                    chuyendong = 0;
                                    chuyendong_frame = 0;
                                }
                            }
                        }
                        break;
                    // Book reading (state 10) uses the state 9 timing but plays read_sound, the
                    // key taken from book_page_sound when the page was tapped. Page turns set read
                    // to false, so they get the silent 1000 ms hold.
                    case 10:
                        timer_chuyendong -= ms;
                        if (timer_chuyendong <= 0) {
                            if (chuyendong_tang) {
                                if (chuyendong_frame < 4) {
                                    timer_chuyendong = 50;
                                    chuyendong_frame++;
                                } else {
                                    if (read) {
                                        if (chuyendong_frame < 7) {
                                            if (chuyendong_frame == 3) timer_chuyendong = 500;
                                            else timer_chuyendong = 50;
                                            chuyendong_frame++;
                                        } else {
                                            timer_chuyendong = 400;
                                            chuyendong_tang = !chuyendong_tang;
                                            PlaySound(read_sound);
                                        }
                                    } else {
                                        timer_chuyendong = 1000;
                                        chuyendong_tang = !chuyendong_tang;
                                    }
                                }
                            } else {
                                timer_chuyendong = 100;
                                if (chuyendong_frame > -1) chuyendong_frame--;
                                else {
                                    chuyendong = 0;
                                    chuyendong_frame = 0;
                                }
                            }
                        }
                        break;
                    // Dance states 11-15 loop without passing through -1: on the way down the
                    // frame stops at 0, holds 200 ms and rises again. Each time the rising frame
                    // reaches 3, the state is re-rolled to a random 11-15 (possibly the same one)
                    // while nhay_mua is above 0. Once it is 0 or less, the character drops to
                    // state 0. A full loop is eight 75 ms steps plus two 200 ms holds, so a new
                    // dance is picked about once a second.
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        timer_chuyendong -= ms;
                        if (timer_chuyendong <= 0) {
                            if (chuyendong_tang) {
                                if (chuyendong_frame < 4) {
                                    timer_chuyendong = 75;
                                    chuyendong_frame++;
                                    if (chuyendong_frame == 3) {
                                        if (nhay_mua > 0)
                                            chuyendong = rand.nextInt(5) + 11;
                                        else {
                                            chuyendong = 0;
                                            chuyendong_frame = 0;
                                        }
                                    }
                                } else {
                                    timer_chuyendong = 200;
                                    chuyendong_tang = !chuyendong_tang;
                                }
                            } else {
                                if (chuyendong_frame > 0) {
                                    timer_chuyendong = 75;
                                    chuyendong_frame--;
                                } else {
                                    timer_chuyendong = 200;
                                    chuyendong_tang = !chuyendong_tang;
                                }
                            }
                        }
                        break;
                    // Idle action 16 runs over frames 0-9 at 50 ms per step. Frame 4 is held 500
                    // ms on the way up (set when leaving frame 3) and again on the way down (set
                    // when leaving frame 5), and frame 9 is held 500 ms before turning.
                    case 16:
                        timer_chuyendong -= ms;
                        if (timer_chuyendong <= 0) {
                            if (chuyendong_tang) {
                                if (chuyendong_frame < 9) {
                                    if (chuyendong_frame == 3) timer_chuyendong = 500;
                                    else timer_chuyendong = 50;
                                    chuyendong_frame++;
                                } else {
                                    timer_chuyendong = 500;
                                    chuyendong_tang = !chuyendong_tang;
                                }
                            } else {
                                if (chuyendong_frame > -1) {
                                    if (chuyendong_frame == 5) timer_chuyendong = 500;
                                    else timer_chuyendong = 50;
                                    chuyendong_frame--;
                                } else {
                                    chuyendong = 0;
                                    chuyendong_frame = 0;
                                }
                            }
                        }
                        break;
                }

                // Dog state machine with its own frame, direction flag and countdown. State 0
                // restarts the state 1 cycle immediately, so the dog loops its idle animation
                // whenever nothing else runs.
                switch (dog_chuyendong) {
                    case 0:
                        dog_chuyendong = 1;
                        dog_chuyendong_frame = -1;
                        dog_chuyendong_tang = true;
                        dog_timer_chuyendong = 0;
                        break;
                    // Dog idle: frames 0-4 at 150 ms per step, then back down to -1. That is 12
                    // steps, about 1.8 s per loop.
                    case 1:
                        dog_timer_chuyendong -= ms;
                        if (dog_timer_chuyendong <= 0) {
                            dog_timer_chuyendong = 150;
                            if (dog_chuyendong_tang) {
                                if (dog_chuyendong_frame < 4) {
                                    dog_chuyendong_frame++;
                                } else {
                                    dog_chuyendong_tang = !dog_chuyendong_tang;
                                }
                            } else {
                                if (dog_chuyendong_frame > -1) dog_chuyendong_frame--;
                                else {
                                    dog_chuyendong = 0;
                                    dog_chuyendong_frame = 0;
                                }
                            }
                        }
                        break;
                    // Dog tap reactions 2 and 3 use the same timing as the character's reactions:
                    // 25 ms per frame up to frame 4, a 200 ms hold, then 100 ms steps down.
                    case 2:
                    case 3:
                        dog_timer_chuyendong -= ms;
                        if (dog_timer_chuyendong <= 0) {
                            if (dog_chuyendong_tang) {
                                if (dog_chuyendong_frame < 4) {
                                    dog_timer_chuyendong = 25;
                                    dog_chuyendong_frame++;
                                } else {
                                    dog_timer_chuyendong = 200;
                                    dog_chuyendong_tang = !dog_chuyendong_tang;
                                }
                            } else {
                                dog_timer_chuyendong = 100;
                                if (dog_chuyendong_frame > -1) dog_chuyendong_frame--;
                                else {
                                    dog_chuyendong = 0;
                                    dog_chuyendong_frame = 0;
                                }
                            }
                        }
                        break;
                    // Walking in: frames cycle 0-7 every 75 ms, with a step sound on frame 6 once
                    // per 600 ms, while dog_cx rises 0.05 px per ms. From the parked value -240
                    // the walk to 0 takes 4.8 s. Reaching 0 snaps dog_cx to exactly 0, which the
                    // 10 s timer and the tap test treat as the rest spot.
                    case 4:
                        dog_timer_chuyendong -= ms;
                        if (dog_timer_chuyendong <= 0) {
                            dog_timer_chuyendong = 75;
                            dog_chuyendong_frame = (dog_chuyendong_frame + 1) % 8;
                            if (dog_chuyendong_frame == 6) PlaySound("stepdog");
                        }
                        dog_cx += 0.05f * ms;
                        if (dog_cx >= 0) {
                            dog_cx = 0;
                            dog_chuyendong = 0;
                            dog_chuyendong_frame = 0;
                        }
                        break;
                    // Walking out moves the other way at the same speed. At -200 it jumps to -240,
                    // the parked value at which the dog is no longer drawn; from 0 this takes 4 s.
                    case 5:
                        dog_timer_chuyendong -= ms;
                        if (dog_timer_chuyendong <= 0) {
                            dog_timer_chuyendong = 75;
                            dog_chuyendong_frame = (dog_chuyendong_frame + 1) % 8;
                            if (dog_chuyendong_frame == 6) PlaySound("stepdog");
                        }
                        dog_cx -= 0.05f * ms;
                        if (dog_cx <= -200) {
                            dog_cx = -240;
                            dog_chuyendong = 0;
                            dog_chuyendong_frame = 0;
                        }
                        break;
                }

                // The current wall is drawn opaque. During a change, the target wall is drawn over
                // it with alpha wall_opacity, which rises 0.001 per ms, so a cross-fade lasts
                // about 1 s. When the alpha passes 1, the target becomes the current wall and the
                // fade stops.
                canvas.drawBitmap(bitmap_wall[wall_select], 0, 0, null);
                if (wall_change) {
                    wall_opacity += 0.001f * ms;
                    if (wall_opacity > 1) {
                        wall_opacity = 1;
                        wall_change = false;
                        wall_select = wall_select2;
                    }
                    Paint p = new Paint();
                    p.setAlpha((int) (wall_opacity * 255));
                    canvas.drawBitmap(bitmap_wall[wall_select2], 0, 0, p);
                }
                canvas.drawBitmap(bitmap_floor[floor_select], 0, 480, null);
                // The floor below y 480 fades the same way. Finishing a floor fade also clears
                // background_select, which removes that item's highlight on the shelf, and starts
                // the shower. One random set is chosen for the shower. Each parked item (y ≥ 800)
                // gets a random image from that set, x 0-399, a start 50-649 px above the screen
                // and a fall speed of 0.100-0.199 px per ms. Items still falling keep their old
                // set.
                if (floor_change) {
                    floor_opacity += 0.001f * ms;
                    if (floor_opacity > 1) {
                        floor_opacity = 1;
                        floor_change = false;
                        floor_select = floor_select2;

                        background_select = false;

                        int set = rand.nextInt(NUMBER_BITMAP_FLY_SET);
                        for (int i = 0; i < NUMBER_FLY; i++) {
                            if (fly[i].y >= 800) {
                                fly[i].set = set;
                                fly[i].i = rand.nextInt(NUMBER_BITMAP_FLY[set]);
                                fly[i].x = rand.nextInt(400);
                                fly[i].y = -50 - rand.nextInt(600);
                                fly[i].vy = 0.1f + rand.nextInt(100) / 1000f;
                            }
                        }
                        PlaySound("fly");
                    }

                    Paint p = new Paint();
                    p.setAlpha((int) (floor_opacity * 255));
                    canvas.drawBitmap(bitmap_floor[floor_select2], 0, 480, p);
                }

                canvas.drawBitmap(bitmap_chantuong, 0, 474, null);

                // nhay_mua is the remaining dance time in ms. It counts down only while the
                // keyboard panel or a balloon, pinwheel or duck toy is active, and is zeroed
                // otherwise, which ends a dance at its next frame-3 check. While it is positive, a
                // character in state 0, 1 or 2 is pushed into a random dance 11-15 at frame 5 with
                // a 300 ms wait. PlayNote refills it to 2000, so each note keeps the dancing going
                // for 2 s more.
                if (button3 || bongbay_select || chongchong_select || vit_select) {
                    if (nhay_mua > 0) {
                        nhay_mua -= ms;
                        if (chuyendong < 3) {
                            chuyendong = rand.nextInt(5) + 11;
                            chuyendong_frame = 5;
                            timer_chuyendong = 300;
                        }
                    }
                } else {
                    nhay_mua = 0;
                }

                // vit_x at or past 480 means no parade is on screen. A new parade starts only
                // while the duck toy is on: 0-5 ducklings spaced 45 px, with the mother to their
                // right, starting at x -150 - n*45 so every bird begins at a negative x. Example:
                // n = 3 gives vit_x -285 and the mother at -150. The line moves at 50 px per
                // second and ends when vit_x, the last duckling, reaches 480. Switching the toy
                // off lets a running parade finish.
                if (vit_x >= 480) {
                    if (vit_select) {
                        number_vit = rand.nextInt(6);
                        vit_x = -150 - number_vit * 45;
                    }
                } else {
                    vit_x += 0.05f * ms;
                    if (vit_x < 480) {
                        for (int i = 0; i < number_vit; i++)
                            canvas.drawBitmap(bitmap_vit_con, vit_x + i * 45, 505, null);
                        canvas.drawBitmap(bitmap_vit_me, vit_x + number_vit * 45, 434, null);
                    }
                }

                // An open book moves the character 145 px left through player_cx, and the touch
                // handlers add the same shift to the character's hit zone. The spread shows page
                // bitmaps page*2 and page*2 + 1, numbered from 1: spread 0 shows 1 and 2, and
                // spread 3 shows 7 and 8.
                if (button2) {
                    if (book_select != -1) {
                        player_cx = -145;
                        canvas.drawBitmap(bitmap_sach, 160, 400, null);
                        canvas.drawBitmap(bitmap_book_page[book_select][book_page_select[book_select] * 2], 176, 409, null);
                        canvas.drawBitmap(bitmap_book_page[book_select][book_page_select[book_select] * 2 + 1], 323, 409, null);
                        Paint p = new Paint();
                        p.setColor(Color.rgb(0xc8, 0xc8, 0xc8));
                        p.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
                        p.setTextSize(18f);
                        p.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(String.format("%d", book_page_select[book_select] * 2 + 1), 246, 584, p);
                        canvas.drawText(String.format("%d", book_page_select[book_select] * 2 + 2), 393, 584, p);
                    } else {
                        player_cx = 0;
                    }
                    // The shelf slides at 0.3 px per ms between -267 (hidden) and 110, about 1.26
                    // s for the 377 px trip. The clamps stop it exactly on the end values that the
                    // != -267 test below compares against.
                    if (giasach_y < 110) {
                        giasach_y += 0.3f * ms;
                        if (giasach_y > 110) giasach_y = 110;
                    }
                } else {
                    player_cx = 0;
                    if (giasach_y > -267) {
                        giasach_y -= 0.3f * ms;
                        if (giasach_y < -267) giasach_y = -267;
                    }
                }
                if (giasach_y != -267) {
                    canvas.drawBitmap(bitmap_giasach, 19, giasach_y, null);
                    if (book_select != -1) {
                        // The open book is highlighted by finding its shelf slot in
                        // vi_tri_tren_gia_to_id_sach and drawing the mark on a 6-column grid of
                        // 64×80 px cells. The release handler maps taps with the same grid.
                        for (int i = 0; i < 18; i++)
                            if (vi_tri_tren_gia_to_id_sach[i] == book_select) {
                                canvas.drawBitmap(bitmap_sach_select, 47 + (i % 6) * 64, giasach_y - 2 + (i / 6) * 80, null);
                                break;
                            }
                    }
                    if (bongbay_select)
                        canvas.drawBitmap(bitmap_bongbay_select, 359, giasach_y + 76, null);
                    if (chongchong_select)
                        canvas.drawBitmap(bitmap_chongchong_select, 380, giasach_y + 1, null);
                    if (vit_select)
                        canvas.drawBitmap(bitmap_vit_select, 249, giasach_y + 90, null);
                    if (box_select)
                        canvas.drawBitmap(bitmap_box_select, 106, giasach_y + 180, null);
                    if (background_select)
                        canvas.drawBitmap(bitmap_background_select, 34, giasach_y + 167, null);
                }

                // The blackboard slides at 0.3 px per ms between -408 (hidden) and 0, about 1.36 s
                // each way. Its three buttons are drawn only once it is fully down.
                if (button1) {
                    if (blackboard_y < 0) {
                        blackboard_y += 0.3f * ms;
                        if (blackboard_y > 0) blackboard_y = 0;
                    }
                } else {
                    if (blackboard_y > -408) {
                        blackboard_y -= 0.3f * ms;
                        if (blackboard_y < -408) blackboard_y = -408;
                    }
                }
                if (blackboard_y != -408) {
                    canvas.drawBitmap(bitmap_blackboard_back, 25, blackboard_y, null);
                    // draw_hidden is set false on each frame the board moves and true once it is
                    // fully hidden. blackboard_y_truoc keeps the previous frame's position for
                    // that comparison.
                    if (blackboard_y != blackboard_y_truoc) {
                        blackboard_y_truoc = blackboard_y;
                        draw_hidden = false;
                    }
                    if (blackboard_y == 0) {
                        canvas.drawBitmap(bitmap_relau, 55, 388, null);
                        canvas.drawBitmap(bitmap_read_bb, 332, 388, null);
                        canvas.drawBitmap(bitmap_a_right, 392, 388, null);
                    }
                    // A page bitmap is drawn only after a page has been chosen; -1 means an empty
                    // board.
                    if (blackboard_page_select != -1) {
                        canvas.drawBitmap(bitmap_blackboard_page[blackboard_page_select], 80, blackboard_y + 115, null);
                    }
                } else {
                    draw_hidden = true;
                }

                // The friend replaces the character and reuses chuyendong and chuyendong_frame.
                // friend_pos holds one (x, y) pair per animation for each friend, so while button4
                // is set the state must stay below NUMBER_FRIEND_ANIMATION (4) for these lookups.
                if (button4) {
                    if (chuyendong_frame != -1) {
                        canvas.drawBitmap(bitmap_friend[friend_index][chuyendong][chuyendong_frame], friend_pos[friend_index][chuyendong * 2], friend_pos[friend_index][chuyendong * 2 + 1], null);
                    } else {
                        canvas.drawBitmap(bitmap_friend[friend_index][0][0], friend_pos[friend_index][0], friend_pos[friend_index][1], null);
                    }
                } else {
                    // The character is drawn at player_pos[state*2] and [state*2 + 1], plus
                    // player_cx. Frame -1 draws the rest image [0][0] at the rest position.
                    // Example: state 3 uses x 142 and y 382 from row 0.
                    if (chuyendong_frame != -1) {
                        canvas.drawBitmap(bitmap_player[player_index][chuyendong][chuyendong_frame], player_pos[player_index][chuyendong * 2] + player_cx, player_pos[player_index][chuyendong * 2 + 1], null);
                    } else {
                        canvas.drawBitmap(bitmap_player[player_index][0][0], player_pos[player_index][0] + player_cx, player_pos[player_index][1], null);
                    }
                }

                // The pinwheel angle advances by chongchong_vgoc radians per ms. A tap sets the
                // speed to 0.01, and it then drops by 0.000005 per ms until the 0.002 floor. The
                // spin-down therefore takes 1.6 s, after which it keeps turning at about 0.32
                // turns per second.
                if (chongchong_select) {
                    canvas.drawBitmap(bitmap_chongchong_chan, 353, 564, null);

                    if (chongchong_vgoc > 0.002f) {
                        chongchong_vgoc -= 0.000005f * ms;
                        if (chongchong_vgoc < 0.002f) chongchong_vgoc = 0.002f;
                    }
                    chongchong_goc += chongchong_vgoc * ms;
                    // The angle is converted to degrees and negated, which turns the image
                    // counter-clockwise on Android, around pivot (50, 50). A rotated copy is built
                    // each frame. Its bounding box grows with the angle, so it is centred on (381,
                    // 543) using the copy's own size rather than the source size.
                    Matrix matrix = new Matrix();
                    matrix.setRotate((float) (-chongchong_goc * 180 / Math.PI), 50, 50);
                    Bitmap bitmapRotated = Bitmap.createBitmap(bitmap_chongchong, 0, 0,
                            bitmap_chongchong.getWidth(), bitmap_chongchong.getHeight(), matrix, true);
                    canvas.drawBitmap(bitmapRotated, 381 - bitmapRotated.getWidth() / 2, 543 - bitmapRotated.getHeight() / 2, null);
                }

                // A dog_cx of exactly -240 means parked off-screen, so the dog is skipped.
                // Otherwise dog_pos gives the per-state offset, shifted by dog_cx, by -83 in x and
                // by +125 in y.
                if (dog_cx != -240) {
                    if (dog_chuyendong_frame != -1) {
                        canvas.drawBitmap(bitmap_dog[dog_index][dog_chuyendong][dog_chuyendong_frame], dog_pos[dog_index][dog_chuyendong * 2] + dog_cx - 83, dog_pos[dog_index][dog_chuyendong * 2 + 1] + 125, null);
                    } else {
                        canvas.drawBitmap(bitmap_dog[dog_index][0][0], dog_pos[dog_index][0] + dog_cx - 83, dog_pos[dog_index][1] + 125, null);
                    }
                }

                // The dropped box falls with a constant acceleration of 0.001 px/ms² from y -91
                // and lands at 591. The 682 px drop takes about 1.17 s (t = √(2·682/0.001)). The
                // landing sound fires on the frame that overshoots 591; the clamp then stops the
                // box, so the test cannot pass again until the next drop. The opening timer of
                // 2000-3999 ms runs from the drop, so the box lands before it opens.
                if (box_select) {
                    if (box_y < 591) {
                        box_vy += 0.001f * ms;
                        box_y += box_vy * ms;
                    }
                    if (box_y > 591) {
                        box_y = 591;
                        PlaySound("box");
                    }
                    // When the timer runs out, a gift sound from gift1 to gift10 plays once and
                    // the open box is drawn from then on. A glow behind the gift steps every 100
                    // ms through images 0, 1, 2, 3, 4, 3, 2, 1, 0, 1 and so on, an 800 ms cycle.
                    if (time_out_box_open > 0) {
                        time_out_box_open -= ms;
                        if (time_out_box_open <= 0) {
                            time_out_box_open = 0;
                            PlaySound(String.format("gift%d", rand.nextInt(10) + 1));
                        }
                        canvas.drawBitmap(bitmap_box[box_color], 299, box_y, null);
                    } else {
                        canvas.drawBitmap(bitmap_box_o[box_color], 299, box_y, null);
                        gb_time_out += ms;
                        if (gb_time_out >= 100) {
                            gb_time_out = 0;
                            if (gb_tang) {
                                if (gb_index < 4) {
                                    gb_index++;
                                } else {
                                    gb_index = 3;
                                    gb_tang = false;
                                }
                            } else {
                                if (gb_index > 0) {
                                    gb_index--;
                                } else {
                                    gb_index = 1;
                                    gb_tang = true;
                                }
                            }
                        }
                        canvas.drawBitmap(bitmap_giftback[gb_index], 275, 430, null);
                        canvas.drawBitmap(bitmap_gift[gift_view], 315, 463, null);
                    }
                }

                // The page arrows are painted after the character, dog and box so none of them
                // covers the arrows.
                if (button2) {
                    if (book_select != -1) {
                        canvas.drawBitmap(bitmap_a_left, 213, 604, null);
                        canvas.drawBitmap(bitmap_a_right, 360, 604, null);
                    }
                }

                // The keyboard slides at 0.3 px per ms between 800 (hidden) and 680, about 400 ms
                // each way.
                if (button3) {
                    if (note_y > 680) {
                        note_y -= 0.3f * ms;
                        if (note_y < 680) note_y = 680;
                    }
                } else {
                    if (note_y < 800) {
                        note_y += 0.3f * ms;
                        if (note_y > 800) note_y = 800;
                    }
                }
                // Ten 48 px white keys are shown, starting at white key note_pos, and the key
                // whose note equals note_press uses the pressed bitmap. Black keys sit at the
                // noteden_x[note_pos] columns, drawn at column*48 - 15 on the left border of that
                // white key. Their notes come from NoteDenIDToNote, starting at
                // noteden_start[note_pos]. Example: note_pos 0 shows DO1 to MI2, with black keys
                // at x 33, 81 and 177 sounding notes 2, 4 and 7.
                if (note_y != 800) {
                    for (int i = 0; i < 10; i++) {
                        if (NoteTrangIDToNote[note_pos + i] == note_press)
                            canvas.drawBitmap(bitmap_notetrangs, i * 48, note_y, null);
                        else
                            canvas.drawBitmap(bitmap_notetrang, i * 48, note_y, null);
                    }
                    for (int i = 0; i < noteden_x[note_pos].length; i++) {
                        if (NoteDenIDToNote[noteden_start[note_pos] + i] == note_press)
                            canvas.drawBitmap(bitmap_notedens, noteden_x[note_pos][i] * 48 - 15, note_y + 5, null);
                        else
                            canvas.drawBitmap(bitmap_noteden, noteden_x[note_pos][i] * 48 - 15, note_y + 5, null);
                    }

                    // The staff and the flying notes appear only while the keyboard is fully up,
                    // so the notes pause while it slides. Each of the 32 ring entries moves left
                    // 0.1 px per ms from x 440 (set by PlayNote) and is drawn while x ≥ 70, about
                    // 3.7 s across. The note value picks the head bitmap and the staff height; a
                    // sharp (the _t bitmaps) uses its natural's height, and note 0 draws nothing.
                    if (note_y == 680) {
                        canvas.drawBitmap(bitmap_khuongnhac, 0, 200, null);

                        for (int i = 0; i < NUMBER_NOTE_FLY; i++) {
                            if (note_fly[i].x >= 70) {
                                note_fly[i].x -= 0.1f * ms;
                                if (note_fly[i].x >= 70) {
                                    // Heights climb 7-8 px per natural step. For example DO1 is at
                                    // 356, RE1 at 349 and MI1 at 341, and DO2, one octave higher,
                                    // is at 303.
                                    switch (note_fly[i].note) {
                                        case DO1:
                                            canvas.drawBitmap(bitmap_notedo, note_fly[i].x, 356, null);
                                            break;
                                        case DOt1:
                                            canvas.drawBitmap(bitmap_notedo_t, note_fly[i].x, 356, null);
                                            break;
                                        case RE1:
                                            canvas.drawBitmap(bitmap_notere, note_fly[i].x, 349, null);
                                            break;
                                        case REt1:
                                            canvas.drawBitmap(bitmap_notere_t, note_fly[i].x, 349, null);
                                            break;
                                        case MI1:
                                            canvas.drawBitmap(bitmap_notemi, note_fly[i].x, 341, null);
                                            break;
                                        case FA1:
                                            canvas.drawBitmap(bitmap_notefa, note_fly[i].x, 334, null);
                                            break;
                                        case FAt1:
                                            canvas.drawBitmap(bitmap_notefa_t, note_fly[i].x, 334, null);
                                            break;
                                        case SO1:
                                            canvas.drawBitmap(bitmap_noteso, note_fly[i].x, 326, null);
                                            break;
                                        case SOt1:
                                            canvas.drawBitmap(bitmap_noteso_t, note_fly[i].x, 326, null);
                                            break;
                                        case LA1:
                                            canvas.drawBitmap(bitmap_notela, note_fly[i].x, 319, null);
                                            break;
                                        case LAt1:
                                            canvas.drawBitmap(bitmap_notela_t, note_fly[i].x, 319, null);
                                            break;
                                        case SI1:
                                            canvas.drawBitmap(bitmap_notesi, note_fly[i].x, 311, null);
                                            break;
                                        case DO2:
                                            canvas.drawBitmap(bitmap_notedo, note_fly[i].x, 303, null);
                                            break;
                                        case DOt2:
                                            canvas.drawBitmap(bitmap_notedo_t, note_fly[i].x, 303, null);
                                            break;
                                        case RE2:
                                            canvas.drawBitmap(bitmap_notere, note_fly[i].x, 295, null);
                                            break;
                                        case REt2:
                                            canvas.drawBitmap(bitmap_notere_t, note_fly[i].x, 295, null);
                                            break;
                                        case MI2:
                                            canvas.drawBitmap(bitmap_notemi, note_fly[i].x, 287, null);
                                            break;
                                        case FA2:
                                            canvas.drawBitmap(bitmap_notefa, note_fly[i].x, 280, null);
                                            break;
                                        case FAt2:
                                            canvas.drawBitmap(bitmap_notefa_t, note_fly[i].x, 280, null);
                                            break;
                                        case SO2:
                                            canvas.drawBitmap(bitmap_noteso, note_fly[i].x, 272, null);
                                            break;
                                        case SOt2:
                                            canvas.drawBitmap(bitmap_noteso_t, note_fly[i].x, 272, null);
                                            break;
                                        case LA2:
                                            canvas.drawBitmap(bitmap_notela, note_fly[i].x, 265, null);
                                            break;
                                        case LAt2:
                                            canvas.drawBitmap(bitmap_notela_t, note_fly[i].x, 265, null);
                                            break;
                                        case SI2:
                                            canvas.drawBitmap(bitmap_notesi, note_fly[i].x, 257, null);
                                            break;
                                        case DO3:
                                            canvas.drawBitmap(bitmap_notedo, note_fly[i].x, 250, null);
                                            break;
                                        case DOt3:
                                            canvas.drawBitmap(bitmap_notedo_t, note_fly[i].x, 250, null);
                                            break;
                                        case RE3:
                                            canvas.drawBitmap(bitmap_notere, note_fly[i].x, 242, null);
                                            break;
                                        case REt3:
                                            canvas.drawBitmap(bitmap_notere_t, note_fly[i].x, 242, null);
                                            break;
                                        case MI3:
                                            canvas.drawBitmap(bitmap_notemi, note_fly[i].x, 235, null);
                                            break;
                                        case FA3:
                                            canvas.drawBitmap(bitmap_notefa, note_fly[i].x, 227, null);
                                            break;
                                        case FAt3:
                                            canvas.drawBitmap(bitmap_notefa_t, note_fly[i].x, 227, null);
                                            break;
                                        case SO3:
                                            canvas.drawBitmap(bitmap_noteso, note_fly[i].x, 220, null);
                                            break;
                                        case SOt3:
                                            canvas.drawBitmap(bitmap_noteso_t, note_fly[i].x, 220, null);
                                            break;
                                        case LA3:
                                            canvas.drawBitmap(bitmap_notela, note_fly[i].x, 212, null);
                                            break;
                                        case LAt3:
                                            canvas.drawBitmap(bitmap_notela_t, note_fly[i].x, 212, null);
                                            break;
                                        case SI3:
                                            canvas.drawBitmap(bitmap_notesi, note_fly[i].x, 205, null);
                                            break;
                                        case DO4:
                                            canvas.drawBitmap(bitmap_notedo, note_fly[i].x, 197, null);
                                            break;
                                        case DOt4:
                                            canvas.drawBitmap(bitmap_notedo_t, note_fly[i].x, 197, null);
                                            break;
                                        case RE4:
                                            canvas.drawBitmap(bitmap_notere, note_fly[i].x, 189, null);
                                            break;
                                        case REt4:
                                            canvas.drawBitmap(bitmap_notere_t, note_fly[i].x, 189, null);
                                            break;
                                        case MI4:
                                            canvas.drawBitmap(bitmap_notemi, note_fly[i].x, 182, null);
                                            break;
                                        case FA4:
                                            canvas.drawBitmap(bitmap_notefa, note_fly[i].x, 174, null);
                                            break;
                                        case FAt4:
                                            canvas.drawBitmap(bitmap_notefa_t, note_fly[i].x, 174, null);
                                            break;
                                        case SO4:
                                            canvas.drawBitmap(bitmap_noteso, note_fly[i].x, 167, null);
                                            break;
                                        case SOt4:
                                            canvas.drawBitmap(bitmap_noteso_t, note_fly[i].x, 167, null);
                                            break;
                                        case LA4:
                                            canvas.drawBitmap(bitmap_notela, note_fly[i].x, 159, null);
                                            break;
                                        case LAt4:
                                            canvas.drawBitmap(bitmap_notela_t, note_fly[i].x, 159, null);
                                            break;
                                        case SI4:
                                            canvas.drawBitmap(bitmap_notesi, note_fly[i].x, 152, null);
                                            break;
                                        case DO5:
                                            canvas.drawBitmap(bitmap_notedo, note_fly[i].x, 144, null);
                                            break;
                                        case DOt5:
                                            canvas.drawBitmap(bitmap_notedo_t, note_fly[i].x, 144, null);
                                            break;
                                        case RE5:
                                            canvas.drawBitmap(bitmap_notere, note_fly[i].x, 137, null);
                                            break;
                                        case REt5:
                                            canvas.drawBitmap(bitmap_notere_t, note_fly[i].x, 137, null);
                                            break;
                                        case MI5:
                                            canvas.drawBitmap(bitmap_notemi, note_fly[i].x, 129, null);
                                            break;
                                        case FA5:
                                            canvas.drawBitmap(bitmap_notefa, note_fly[i].x, 122, null);
                                            break;
                                        case FAt5:
                                            canvas.drawBitmap(bitmap_notefa_t, note_fly[i].x, 122, null);
                                            break;
                                        case SO5:
                                            canvas.drawBitmap(bitmap_noteso, note_fly[i].x, 114, null);
                                            break;
                                        case SOt5:
                                            canvas.drawBitmap(bitmap_noteso_t, note_fly[i].x, 114, null);
                                            break;
                                        case LA5:
                                            canvas.drawBitmap(bitmap_notela, note_fly[i].x, 107, null);
                                            break;
                                        case LAt5:
                                            canvas.drawBitmap(bitmap_notela_t, note_fly[i].x, 107, null);
                                            break;
                                        case SI5:
                                            canvas.drawBitmap(bitmap_notesi, note_fly[i].x, 99, null);
                                            break;
                                    }
                                }
                            }
                        }
                        // Controls row: song list, play or stop (the icon follows isPlayingSong)
                        // and close. The scroll thumb's x is 13.72 × note_pos, up to 343 at
                        // note_pos 25. The press handler inverts this with (x - 68) / 13.72.
                        canvas.drawBitmap(bitmap_buttonsonglist, 9, 584, null);
                        if (isPlayingSong) {
                            canvas.drawBitmap(bitmap_buttonstop, 69, 584, null);
                        } else {
                            canvas.drawBitmap(bitmap_buttonplay, 69, 584, null);
                        }
                        canvas.drawBitmap(bitmap_buttonclose, 405, 584, null);

                        canvas.drawBitmap(bitmap_notescroll, 13.72f * note_pos, 663, null);
                    }
                }

                // Falling items move only while above y 800. Once past it they stay parked until
                // the next floor-fade shower reuses them.
                for (int i = 0; i < NUMBER_FLY; i++) {
                    if (fly[i].y < 800) {
                        fly[i].y += fly[i].vy * ms;
                        canvas.drawBitmap(bitmap_fly[fly[i].set][fly[i].i], fly[i].x, fly[i].y, null);
                    }
                }

                // There are seven balloons, and y ≤ -300 means parked. While the balloon toy is
                // on, a parked balloon respawns at once 800-1599 px down at x 0-399, rising at
                // 0.050-0.099 px per ms, so a balloon popped by a tap comes back on the next
                // frame. Balloons already moving keep rising after the toy is switched off until
                // they pass -300.
                for (int i = 0; i < 7; i++) {
                    if (bongbay[i].y <= -300) {
                        if (bongbay_select) {
                            bongbay[i].x = rand.nextInt(400);
                            bongbay[i].y = rand.nextInt(800) + 800;
                            bongbay[i].vy = -0.05f - rand.nextInt(50) / 1000f;
                        }
                    } else {
                        bongbay[i].y += bongbay[i].vy * ms;
                        canvas.drawBitmap(bitmap_bongbay[i], bongbay[i].x, bongbay[i].y, null);
                    }
                }

                if (button4) {
                    canvas.drawBitmap(bitmap_fr_left, 15, 507, null);
                    canvas.drawBitmap(bitmap_fr_right, 401, 507, null);
                }

                // The button bar slides down out of view (to 800) while the keyboard is open and
                // back up to 700 otherwise, at 0.3 px per ms.
                if (button3) {
                    if (button_y < 800) {
                        button_y += 0.3f * ms;
                        if (button_y > 800) button_y = 800;
                    }
                } else {
                    if (button_y > 700) {
                        button_y -= 0.3f * ms;
                        if (button_y < 700) button_y = 700;
                    }
                }
                if (button_y != 800) {
                    canvas.drawBitmap(bitmap_lv_back, 15, button_y, null);
                    Paint p = new Paint();
                    p.setColor(Color.rgb(0xff, 0x50, 0xff));
                    p.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
                    p.setTextSize(48f);
                    p.setTextAlign(Paint.Align.CENTER);
                    // Level ring: cap is printed in the middle, and an arc of kinh_nghiem*360/cap
                    // degrees (integer division) is stroked clockwise from the top. Example: cap 4
                    // with kinh_nghiem 3 gives 270°. Init keeps cap at 1 or more, so the division
                    // is defined. The text is drawn before the Paint switches to an 8 px stroke,
                    // so the digits stay filled.
                    canvas.drawText(String.format("%d", cap), 60, button_y + 62, p);
                    p.setStrokeWidth(8);
                    p.setStyle(Paint.Style.STROKE);
                    RectF oval = new RectF();
                    oval.set(20, button_y + 5, 100, button_y + 85);
                    canvas.drawArc(oval, -90, kinh_nghiem * 360 / cap, false, p);

                    if (button1) {
                        canvas.drawBitmap(bitmap_button1s, 105, button_y, null);
                    } else {
                        canvas.drawBitmap(bitmap_button1, 105, button_y, null);
                    }
                    if (button2) {
                        canvas.drawBitmap(bitmap_button2s, 195, button_y, null);
                    } else {
                        canvas.drawBitmap(bitmap_button2, 195, button_y, null);
                    }
                    if (button3) {
                        canvas.drawBitmap(bitmap_button3s, 285, button_y, null);
                    } else {
                        canvas.drawBitmap(bitmap_button3, 285, button_y, null);
                    }
                    if (button4) {
                        canvas.drawBitmap(bitmap_button4s, 375, button_y, null);
                    } else {
                        canvas.drawBitmap(bitmap_button4, 375, button_y, null);
                    }
                }
                // The info button is drawn in each painted frame. A popup value of POPUP_INFO or
                // POPUP_RATE draws bitmap_popup[popup - 1] over everything; 0 draws none.
                canvas.drawBitmap(bitmap_buttoninfo, 437, 95, null);

                switch (popup) {
                    case POPUP_INFO:
                    case POPUP_RATE:
                        canvas.drawBitmap(bitmap_popup[popup - 1], 0, 0, null);
                        break;
                }
            }
        }
    }

    // Dòng bắt đầu bằng '/' mở một bài mới (tên từ ký tự thứ 3), các dòng khác là các số cách nhau bởi dấu cách.
    public void LoadSong() {
        // A song's numbers are gathered in tam, which has room for 5000 per song. They are copied
        // into song[id_song] when the next '/' line starts a new song, and once more after the
        // loop for the last song. Songs are numbered from 0 in file order, and song_select and the
        // toy handlers use that index. An exception, such as an empty line (charAt(0) throws) or a
        // token that is not an integer, stops reading there and is swallowed. The numbers gathered
        // so far for the current song are still stored.
        int id_song = -1;
        int[] tam = new int[5000];
        int tamSize = 0;
        try (InputStream input = getResources().getAssets().open("s.txt");
             BufferedReader br = new BufferedReader(new InputStreamReader(input, "UTF-8"))) {
            String line = br.readLine();
            while (line != null) {
                if (line.charAt(0) == '/') {
                    if (id_song >= 0) {
                        song[id_song] = new int[tamSize];
                        for (int i = 0; i < tamSize; i++)
                            song[id_song][i] = tam[i];
                    }
                    id_song++;
                    // The name is the rest of the line after its first three characters. A '/'
                    // line shorter than three characters throws and ends loading.
                    songName[id_song] = line.substring(3);
                    tamSize = 0;
                } else {
                    int i = 0;
                    while (true) {
                        while (i < line.length() && line.charAt(i) == ' ') i++;
                        // Each pass skips spaces, collects the next run of non-space characters
                        // and parses it; an empty token marks the end of the line. Example: the
                        // line " 13 300  0 200" adds 13, 300, 0 and 200.
                        String s = "";
                        while (i < line.length() && line.charAt(i) != ' ') {
                            s += line.charAt(i);
                            i++;
                        }
                        if (s.length() != 0) {
                            tam[tamSize] = Integer.parseInt(s);
                            tamSize++;
                        }
                        if (s.length() == 0) break;
                    }
                }
                line = br.readLine();
            }
        } catch (Exception e) {

        }
        song[id_song] = new int[tamSize];
        for (int i = 0; i < tamSize; i++)
            song[id_song][i] = tam[i];
    }

    /**
     * Registers key, ignoring keys that already exist, and starts loading the raw resource named
     * value. SoundPool loads asynchronously, so the listener installed here plays each sample once
     * it finishes loading with status 0 (success); this is how the first PlaySound of a new key is
     * heard. Each add installs a fresh listener. Once 256 keys exist, new keys are neither loaded
     * nor played.
     */
    void AddSound(String key, String value) {
        for (int i = 0; i < number_sound; i++)
            if (key.compareTo(soundKey[i]) == 0) return;
        if (number_sound < MAX_NUMBER_SOUND) {
            soundKey[number_sound] = key;
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    if (status == 0) {
                        soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                }
            });
            // The resource is looked up by name in package_name's raw folder. The returned sample
            // ID goes into soundPoolID at the same index as its key.
            soundPoolID[number_sound] = soundPool.load(getContext(), getResources().getIdentifier(value, "raw", package_name), 1);
            number_sound++;
        }
    }

    /**
     * Searches the loaded keys one by one. A hit plays the sample at full volume on both channels,
     * with priority 1, no loop and normal rate. A miss loads the sound using the key as the
     * resource name, so each key passed here must also be a raw resource name, such as "dau4" or
     * "gift7".
     */
    void PlaySound(String key) {
        for (int i = 0; i < number_sound; i++)
            if (key.compareTo(soundKey[i]) == 0) {
                soundPool.play(soundPoolID[i], 1.0f, 1.0f, 1, 0, 1.0f);
                return;
            }
        AddSound(key, key);
    }

    /**
     * Creates the pool with at most 4 simultaneous streams on the music stream and forgets the
     * registered keys by resetting number_sound. It must run before the first PlaySound; Init
     * calls it at its end.
     */
    void LoadSound() {
        number_sound = 0;
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Builds everything draw needs: scale factors from the laid-out view size, the saved level and
     * progress, every bitmap, the particle pools in their parked positions, and the SoundPool. It
     * runs inside surfaceCreated on the UI thread, before the drawing thread is started.
     */
    void Init() {
        // Khởi tạo kích thước màn hình, dữ liệu đã lưu và hình ảnh
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // The scale factors map the 480×800 design space onto the real surface. ConvertXto480 and
        // ConvertYto800 use the same sizes in the other direction.
        screenScaleWidth = screenWidth / 480f;
        screenScaleHeight = screenHeight / 800f;

        SharedPreferences sharedPref = context.getSharedPreferences("fn", Context.MODE_PRIVATE);
        // Saved values are clamped: cap to 1-99 and kinh_nghiem to 0 through cap - 1. This keeps
        // the ring's arc below a full circle and cap a valid divisor.
        cap = sharedPref.getInt("cap", 1);
        if (cap < 1) cap = 1;
        if (cap > 99) cap = 99;
        kinh_nghiem = sharedPref.getInt("kinh_nghiem", 0);
        if (kinh_nghiem < 0) kinh_nghiem = 0;
        if (kinh_nghiem >= cap) kinh_nghiem = cap - 1;

        // Bitmaps are found by building resource names at runtime and resolving them with
        // getIdentifier: "p" plus the frame name here; fr{n}_{name}, wall{n}, floor{n}, bb{n},
        // b{book}_{page}, f{set}_{n}, p_{n}, bongbay{n}, b{n}, b{n}o, gb{n} and gift{n} below.
        // Array sizes come from the png tables and the NUMBER_ constants, which must match the
        // drawable resources present.
        bitmap_player = new Bitmap[NUMBER_PLAYER][][];
        for (int i = 0; i < NUMBER_PLAYER; i++) {
            bitmap_player[i] = new Bitmap[NUMBER_PLAYER_ANIMATION][];
            for (int j = 0; j < NUMBER_PLAYER_ANIMATION; j++) {
                bitmap_player[i][j] = new Bitmap[player_png[j].length];
                for (int k = 0; k < player_png[j].length; k++)
                    bitmap_player[i][j][k] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier("p" + player_png[j][k], "drawable", package_name));
            }
        }

        bitmap_friend = new Bitmap[NUMBER_FRIEND][][];
        for (int i = 0; i < NUMBER_FRIEND; i++) {
            bitmap_friend[i] = new Bitmap[NUMBER_FRIEND_ANIMATION][];
            for (int j = 0; j < NUMBER_FRIEND_ANIMATION; j++) {
                bitmap_friend[i][j] = new Bitmap[friend_png[j].length];
                for (int k = 0; k < friend_png[j].length; k++)
                    bitmap_friend[i][j][k] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(String.format("fr%d_%s", i + 1, friend_png[j][k]), "drawable", package_name));
            }
        }
        bitmap_fr_left = BitmapFactory.decodeResource(getResources(), R.drawable.fr_left);
        bitmap_fr_right = BitmapFactory.decodeResource(getResources(), R.drawable.fr_right);
        // The starting friend is random. OnOffButton4 advances it by one before the friend is
        // first shown.
        friend_index = rand.nextInt(NUMBER_FRIEND);

        bitmap_dog = new Bitmap[NUMBER_DOG][][];
        for (int i = 0; i < NUMBER_DOG; i++) {
            bitmap_dog[i] = new Bitmap[NUMBER_DOG_ANIMATION][];
            for (int j = 0; j < NUMBER_DOG_ANIMATION; j++) {
                bitmap_dog[i][j] = new Bitmap[dog_png[j].length];
                for (int k = 0; k < dog_png[j].length; k++)
                    bitmap_dog[i][j][k] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(dog_png[j][k], "drawable", package_name));
            }
        }

        bitmap_wall = new Bitmap[NUMBER_WALL];
        for (int i = 0; i < NUMBER_WALL; i++) {
            bitmap_wall[i] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(String.format("wall%d", i + 1), "drawable", package_name));
        }
        wall_select = 0;
        wall_select2 = 0;
        bitmap_floor = new Bitmap[NUMBER_FLOOR];
        for (int i = 0; i < NUMBER_FLOOR; i++) {
            bitmap_floor[i] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(String.format("floor%d", i + 1), "drawable", package_name));
        }
        floor_select = 0;
        floor_select2 = 0;
        bitmap_chantuong = BitmapFactory.decodeResource(getResources(), R.drawable.chantuong);

        bitmap_buttoninfo = BitmapFactory.decodeResource(getResources(), R.drawable.buttoninfo);
        bitmap_lv_back = BitmapFactory.decodeResource(getResources(), R.drawable.lv_back);
        bitmap_button1 = BitmapFactory.decodeResource(getResources(), R.drawable.button1);
        bitmap_button1s = BitmapFactory.decodeResource(getResources(), R.drawable.button1s);
        bitmap_button4 = BitmapFactory.decodeResource(getResources(), R.drawable.button4);
        bitmap_button4s = BitmapFactory.decodeResource(getResources(), R.drawable.button4s);
        bitmap_button2 = BitmapFactory.decodeResource(getResources(), R.drawable.button2);
        bitmap_button2s = BitmapFactory.decodeResource(getResources(), R.drawable.button2s);
        bitmap_button3 = BitmapFactory.decodeResource(getResources(), R.drawable.button3);
        bitmap_button3s = BitmapFactory.decodeResource(getResources(), R.drawable.button3s);
        bitmap_blackboard_back = BitmapFactory.decodeResource(getResources(), R.drawable.blackboard);
        bitmap_relau = BitmapFactory.decodeResource(getResources(), R.drawable.relau);
        bitmap_read_bb = BitmapFactory.decodeResource(getResources(), R.drawable.read_bb);
        bitmap_a_left = BitmapFactory.decodeResource(getResources(), R.drawable.a_left);
        bitmap_a_right = BitmapFactory.decodeResource(getResources(), R.drawable.a_right);
        bitmap_blackboard_page = new Bitmap[NUMBER_BLACKBOARD_PAGE];
        for (int i = 0; i < NUMBER_BLACKBOARD_PAGE; i++) {
            bitmap_blackboard_page[i] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(String.format("bb%d", i + 1), "drawable", package_name));
        }

        bitmap_giasach = BitmapFactory.decodeResource(getResources(), R.drawable.giasach1);
        bitmap_sach = BitmapFactory.decodeResource(getResources(), R.drawable.sach);
        bitmap_sach_select = BitmapFactory.decodeResource(getResources(), R.drawable.sach_select);

        bitmap_book_page = new Bitmap[NUMBER_BOOK][];
        for (int i = 0; i < NUMBER_BOOK; i++) {
            bitmap_book_page[i] = new Bitmap[NUMBER_BOOK_PAGE[i] * 2];
            for (int j = 0; j < NUMBER_BOOK_PAGE[i] * 2; j++) {
                bitmap_book_page[i][j] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(String.format("b%d_%d", i + 1, j + 1), "drawable", package_name));
            }
        }

        bitmap_notetrang = BitmapFactory.decodeResource(getResources(), R.drawable.phimtrang);
        bitmap_notetrangs = BitmapFactory.decodeResource(getResources(), R.drawable.phimtrangs);
        bitmap_noteden = BitmapFactory.decodeResource(getResources(), R.drawable.phimden);
        bitmap_notedens = BitmapFactory.decodeResource(getResources(), R.drawable.phimdens);

        bitmap_notescroll = BitmapFactory.decodeResource(getResources(), R.drawable.notescroll);
        bitmap_buttonsonglist = BitmapFactory.decodeResource(getResources(), R.drawable.buttonsonglist);
        bitmap_buttonplay = BitmapFactory.decodeResource(getResources(), R.drawable.buttonplay);
        bitmap_buttonstop = BitmapFactory.decodeResource(getResources(), R.drawable.buttonstop);
        bitmap_buttonclose = BitmapFactory.decodeResource(getResources(), R.drawable.buttonclose);

        bitmap_khuongnhac = BitmapFactory.decodeResource(getResources(), R.drawable.khuongnhac);
        bitmap_notedo = BitmapFactory.decodeResource(getResources(), R.drawable.notedo);
        bitmap_notedo_t = BitmapFactory.decodeResource(getResources(), R.drawable.notedo_t);
        bitmap_notere = BitmapFactory.decodeResource(getResources(), R.drawable.notere);
        bitmap_notere_t = BitmapFactory.decodeResource(getResources(), R.drawable.notere_t);
        bitmap_notemi = BitmapFactory.decodeResource(getResources(), R.drawable.notemi);
        bitmap_notefa = BitmapFactory.decodeResource(getResources(), R.drawable.notefa);
        bitmap_notefa_t = BitmapFactory.decodeResource(getResources(), R.drawable.notefa_t);
        bitmap_noteso = BitmapFactory.decodeResource(getResources(), R.drawable.noteso);
        bitmap_noteso_t = BitmapFactory.decodeResource(getResources(), R.drawable.noteso_t);
        bitmap_notela = BitmapFactory.decodeResource(getResources(), R.drawable.notela);
        bitmap_notela_t = BitmapFactory.decodeResource(getResources(), R.drawable.notela_t);
        bitmap_notesi = BitmapFactory.decodeResource(getResources(), R.drawable.notesi);

        // Each book opens at spread 0.
        book_page_select = new int[NUMBER_BOOK];
        for (int i = 0; i < NUMBER_BOOK; i++)
            book_page_select[i] = 0;

        // Flying notes start with note 0 at x 80, so they drop below 70 almost at once without
        // drawing anything.
        note_fly = new SNoteFly[NUMBER_NOTE_FLY];
        for (int i = 0; i < NUMBER_NOTE_FLY; i++) {
            note_fly[i] = new SNoteFly();
            note_fly[i].note = 0;
            note_fly[i].x = 80;
            note_fly[i].y = 0;
        }

        bitmap_fly = new Bitmap[NUMBER_BITMAP_FLY_SET][];
        for (int i = 0; i < NUMBER_BITMAP_FLY_SET; i++) {
            bitmap_fly[i] = new Bitmap[NUMBER_BITMAP_FLY[i]];
            for (int j = 0; j < NUMBER_BITMAP_FLY[i]; j++) {
                bitmap_fly[i][j] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(String.format("f%d_%d", i + 1, j + 1), "drawable", package_name));
            }
        }

        // Falling items start parked at y 800, so none moves until the first floor-fade shower.
        fly = new SFly[NUMBER_FLY];
        for (int i = 0; i < NUMBER_FLY; i++) {
            fly[i] = new SFly();
            fly[i].set = 0;
            fly[i].i = 0;
            fly[i].x = 0;
            fly[i].y = 800;
            fly[i].vy = 0;
        }

        bitmap_popup = new Bitmap[NUMBER_POPUP];
        for (int i = 0; i < NUMBER_POPUP; i++) {
            bitmap_popup[i] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(String.format("p_%d", i + 1), "drawable", package_name));
        }

        bitmap_bongbay = new Bitmap[7];
        for (int i = 0; i < 7; i++)
            bitmap_bongbay[i] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(String.format("bongbay%d", i + 1), "drawable", package_name));
        bitmap_bongbay_select = BitmapFactory.decodeResource(getResources(), R.drawable.bongbay_select);
        bitmap_chongchong = BitmapFactory.decodeResource(getResources(), R.drawable.chongchong);
        bitmap_chongchong_chan = BitmapFactory.decodeResource(getResources(), R.drawable.chongchong_chan);
        bitmap_chongchong_select = BitmapFactory.decodeResource(getResources(), R.drawable.chongchong_select);
        bitmap_vit_me = BitmapFactory.decodeResource(getResources(), R.drawable.vit_me);
        bitmap_vit_con = BitmapFactory.decodeResource(getResources(), R.drawable.vit_con);
        bitmap_vit_select = BitmapFactory.decodeResource(getResources(), R.drawable.vit_select);
        bitmap_box_select = BitmapFactory.decodeResource(getResources(), R.drawable.box_select);

        // Balloons start parked at y -300 and move only after the balloon toy respawns them.
        bongbay = new SBongBay[7];
        for (int i = 0; i < 7; i++) {
            bongbay[i] = new SBongBay();
            bongbay[i].x = 0;
            bongbay[i].y = -300;
            bongbay[i].vy = 0;
        }

        bitmap_box = new Bitmap[6];
        bitmap_box_o = new Bitmap[6];
        for (int i = 0; i < 6; i++) {
            bitmap_box[i] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(String.format("b%d", i + 1), "drawable", package_name));
            bitmap_box_o[i] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(String.format("b%do", i + 1), "drawable", package_name));
        }
        bitmap_giftback = new Bitmap[5];
        for (int i = 0; i < 5; i++)
            bitmap_giftback[i] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(String.format("gb%d", i + 1), "drawable", package_name));
        bitmap_gift = new Bitmap[NUMBER_GIFT];
        for (int i = 0; i < NUMBER_GIFT; i++)
            bitmap_gift[i] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(String.format("gift%d", i + 1), "drawable", package_name));
        bitmap_background_select = BitmapFactory.decodeResource(getResources(), R.drawable.background_select);

        // The SoundPool is created last; the sounds themselves load on first use.
        LoadSound();
    }

    /**
     * Recycles each bitmap decoded in Init, using loops with the same bounds, then releases the
     * SoundPool. Drawing a recycled bitmap throws, and Init runs only while firstRun is set, so
     * after this the panel must not draw again. An asset added to Init needs a matching recycle
     * here.
     */
    public void FreeMemory() {
        // Giải phóng RAM
        for (int i = 0; i < NUMBER_PLAYER; i++)
            for (int j = 0; j < NUMBER_PLAYER_ANIMATION; j++)
                for (int k = 0; k < player_png[j].length; k++)
                    bitmap_player[i][j][k].recycle();

        for (int i = 0; i < NUMBER_FRIEND; i++)
            for (int j = 0; j < NUMBER_FRIEND_ANIMATION; j++)
                for (int k = 0; k < friend_png[j].length; k++)
                    bitmap_friend[i][j][k].recycle();
        bitmap_fr_left.recycle();
        bitmap_fr_right.recycle();

        for (int i = 0; i < NUMBER_DOG; i++)
            for (int j = 0; j < NUMBER_DOG_ANIMATION; j++)
                for (int k = 0; k < dog_png[j].length; k++)
                    bitmap_dog[i][j][k].recycle();

        for (int i = 0; i < NUMBER_WALL; i++)
            bitmap_wall[i].recycle();
        for (int i = 0; i < NUMBER_FLOOR; i++)
            bitmap_floor[i].recycle();
        bitmap_chantuong.recycle();

        bitmap_buttoninfo.recycle();
        bitmap_lv_back.recycle();
        bitmap_button1.recycle();
        bitmap_button1s.recycle();
        bitmap_button4.recycle();
        bitmap_button4s.recycle();
        bitmap_button2.recycle();
        bitmap_button2s.recycle();
        bitmap_button3.recycle();
        bitmap_button3s.recycle();
        bitmap_blackboard_back.recycle();
        bitmap_relau.recycle();
        bitmap_read_bb.recycle();
        bitmap_a_left.recycle();
        bitmap_a_right.recycle();
        for (int i = 0; i < NUMBER_BLACKBOARD_PAGE; i++)
            bitmap_blackboard_page[i].recycle();

        bitmap_giasach.recycle();
        bitmap_sach.recycle();
        bitmap_sach_select.recycle();
        for (int i = 0; i < NUMBER_BOOK; i++)
            for (int j = 0; j < NUMBER_BOOK_PAGE[i] * 2; j++)
                bitmap_book_page[i][j].recycle();

        bitmap_notetrang.recycle();
        bitmap_notetrangs.recycle();
        bitmap_noteden.recycle();
        bitmap_notedens.recycle();

        bitmap_notescroll.recycle();
        bitmap_buttonsonglist.recycle();
        bitmap_buttonplay.recycle();
        bitmap_buttonstop.recycle();
        bitmap_buttonclose.recycle();

        bitmap_khuongnhac.recycle();
        bitmap_notedo.recycle();
        bitmap_notedo_t.recycle();
        bitmap_notere.recycle();
        bitmap_notere_t.recycle();
        bitmap_notemi.recycle();
        bitmap_notefa.recycle();
        bitmap_notefa_t.recycle();
        bitmap_noteso.recycle();
        bitmap_noteso_t.recycle();
        bitmap_notela.recycle();
        bitmap_notela_t.recycle();
        bitmap_notesi.recycle();

        for (int i = 0; i < NUMBER_BITMAP_FLY_SET; i++)
            for (int j = 0; j < NUMBER_BITMAP_FLY[i]; j++)
                bitmap_fly[i][j].recycle();

        for (int i = 0; i < NUMBER_POPUP; i++)
            bitmap_popup[i].recycle();

        for (int i = 0; i < 7; i++)
            bitmap_bongbay[i].recycle();
        bitmap_bongbay_select.recycle();
        bitmap_chongchong.recycle();
        bitmap_chongchong_chan.recycle();
        bitmap_chongchong_select.recycle();
        bitmap_vit_me.recycle();
        bitmap_vit_con.recycle();
        bitmap_vit_select.recycle();
        bitmap_box_select.recycle();

        for (int i = 0; i < 6; i++) {
            bitmap_box[i].recycle();
            bitmap_box_o[i].recycle();
        }
        for (int i = 0; i < 5; i++)
            bitmap_giftback[i].recycle();
        for (int i = 0; i < NUMBER_GIFT; i++)
            bitmap_gift[i].recycle();
        bitmap_background_select.recycle();

        soundPool.release();
    }

    static final int LANG = 0;

    /**
     * Package used to resolve resource names with getIdentifier and to build the store address in
     * RateApp. It must match the package that holds the resources.
     */
    String package_name = "com.bravodor.talkinggirl";
    /**
     * The drawing thread, created on each surfaceCreated and joined in surfaceDestroyed.
     */
    private MainThread thread;

    static final int NUMBER_PLAYER = 1;
    static final int NUMBER_PLAYER_ANIMATION = 17;
    /**
     * One row per character state, where the row index is the chuyendong value, and one
     * resource-name suffix per frame. Row length sets the highest frame index a state may reach:
     * row 1 has 8 names for state 1's frames 0-7, and rows 11-15 have 6, so a dance can start at
     * frame 5. Row 0 is the single rest image used for frame -1.
     */
    String[][] player_png =
            {{"0"},
                    {"101", "102", "103", "104", "105", "106", "107", "108"},
                    {"201", "202", "203"},
                    {"301", "302", "303", "304", "305"},
                    {"401", "402", "403", "404", "405"},
                    {"501", "502", "503", "504", "505"},
                    {"601", "602", "603", "604", "605"},
                    {"701", "702", "703", "704", "705"},
                    {"801", "802", "803", "804", "805", "806", "807", "808", "809", "810"},
                    {"901", "902", "903", "904", "905", "906", "907", "908"},
                    {"1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008"},
                    {"1100", "1101", "1102", "1103", "1104", "1105"},
                    {"1200", "1201", "1202", "1203", "1204", "1205"},
                    {"1300", "1301", "1302", "1303", "1304", "1305"},
                    {"1400", "1401", "1402", "1403", "1404", "1405"},
                    {"1500", "1501", "1502", "1503", "1504", "1505"},
                    {"1601", "1602", "1603", "1604", "1605", "1606", "1607", "1608", "1609", "1610"},
            };
    /**
     * For each character, 17 (x, y) pairs, one per state, giving the top-left corner of that
     * state's frames.
     */
    int[][] player_pos = {
            {142, 380, 136, 380, 142, 380, 142, 382, 140, 381, 135, 373, 143, 371, 131, 381, 144, 382, 100, 380, 140, 381, 148, 381, 146, 380, 133, 378, 160, 383, 135, 380, 144, 382},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    };

    static final int NUMBER_FRIEND = 5;
    static final int NUMBER_FRIEND_ANIMATION = 4;
    /**
     * Friend animations use the same layout as the character's, with four states. Names are built
     * as fr{friend}_{suffix}.
     */
    String[][] friend_png =
            {{"0"},
                    {"101", "102", "103", "104", "105", "106", "107", "108"},
                    {"201", "202", "203"},
                    {"301", "302", "303", "304", "305"},
            };
    /**
     * One row per friend, selected by friend_index, with four (x, y) pairs indexed by chuyendong.
     */
    int[][] friend_pos = {
            {179, 155, 179, 155, 179, 155, 172, 113},
            {117, 312, 106, 312, 117, 312, 103, 296},
            {164, 373, 164, 372, 164, 373, 141, 321},
            {178, 390, 172, 390, 178, 390, 64, 363},
            {147, 518, 147, 518, 147, 518, 144, 511},
    };
    int friend_index = 0;

    static final int NUMBER_DOG = 1;
    static final int NUMBER_DOG_ANIMATION = 6;
    /**
     * Dog states 0-5 as used by draw: rest image, idle loop, two tap reactions, walking in and
     * walking out. The two walk rows have 8 frames to match the modulo-8 cycle.
     */
    String[][] dog_png =
            {{"d0"},
                    {"d101", "d102", "d103", "d104", "d105"},
                    {"d201", "d202", "d203", "d204", "d205"},
                    {"d301", "d302", "d303", "d304", "d305"},
                    {"d400", "d401", "d402", "d403", "d404", "d405", "d406", "d407"},
                    {"d500", "d501", "d502", "d503", "d504", "d505", "d506", "d507"},
            };
    /**
     * (x, y) for each dog state, before the dog_cx, -83 and +125 adjustments made in draw.
     */
    int[][] dog_pos = {
            {204, 415, 204, 415, 179, 410, 179, 412, 193, 409, 147, 408},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
    };

    static final int NUMBER_BLACKBOARD_PAGE = 70;
    /**
     * One sound key per blackboard page, in page order; page i plays entry i. The array must
     * therefore hold NUMBER_BLACKBOARD_PAGE (70) entries.
     */
    String[] blackboard_page_sound =
            {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n",
                    "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z",
                    "map", "pear", "grape", "apple", "sandwich", "glass", "bread", "strawberry", "cherry", "pineapple", "banana", "watermelon",
                    "christmas_sock", "christmas_bell", "santa_claus", "christmas_tree",
                    "pot", "pan", "vase", "carrot", "ladle", "kitchen_scale", "cup", "cutlery", "kitchen_gloves", "blender", "teapot",
                    "swordfish", "cuttle", "octopus", "chicken_meat", "pumpkin", "leaf", "roasted_corn", "pyramid",
                    "plane", "sailing_ship", "car", "flower", "flower", "globe", "book", "backpack", "scooter",
            };
    /**
     * -1 means no page is shown. The clear button sets it back to -1.
     */
    int blackboard_page_select = -1;

    /**
     * read_sound and read are set by a tap and consumed by states 9 and 10 at their top frame.
     * With read false, the state holds 1000 ms without sound.
     */
    String read_sound = "";
    boolean read;
    static final int NUMBER_BOOK = 8;
    /**
     * Spreads per book. Each spread has two page bitmaps and two entries in the book's
     * book_page_sound row, so row 0 with 8 spreads has 16 keys. An empty key means that page has
     * no sound, and tapping it sets read to false.
     */
    int[] NUMBER_BOOK_PAGE = {8, 10, 8, 12, 4, 6, 9, 17};
    String[][] book_page_sound =
            {{"pig", "cow", "dog", "cat", "sheep", "donkey", "rabbit", "turtle", "rhino", "bull", "lion", "mouse", "monkey", "crocodile", "camel", "hippo",},
                    {"bee", "ant", "butterfly", "dragonfly", "butterfly", "", "bee", "bee", "", "dragonfly", "worm", "", "spider", "mantis", "centipede", "butterfly", "", "", "ant", "centipede",},
                    {"apple", "orange", "coconut", "mangosteen", "pear", "durian", "banana", "peach", "dragon_fruit", "plum", "papaya", "kiwi", "lemon", "watermelon", "gvocado", "grape",},
                    {"car", "bike", "truck", "bus", "", "car", "plane", "ship", "tipper", "excavator", "concrete_mixer_truck", "forklift", "crane", "dumper_truck", "tank_truck", "tank_truck", "truck", "truck", "helicopter", "tank_truck", "transport_car", "transport_car", "train", "train",},
                    {"spring", "spring", "summer", "summer", "autumn", "autumn", "winter", "winter",},
                    {"bok_choy", "cabbage", "green_onion", "chinese_cabbage", "celery", "leek_onion", "asparagus", "artichoke", "green_peas", "broccoli", "lettuce", "kohlrabi",},
                    {"cat", "cat", "cat", "cat", "cat", "cat", "cat", "cat", "cat", "cat", "cat", "cat", "cat", "cat", "cat", "cat", "cat", "cat",},
                    {"frog", "fairy", "mushroom", "princess", "", "princess", "dove", "mirror", "fairy", "rabbit", "stork", "pumpkin", "alice", "horn",
                            "dog", "fox", "mouse", "", "bear", "fox", "owl", "hedgehog", "", "rooster", "windmill",
                            "wheat",
                            "fox", "deer", "frog", "bee", "fairy", "fairy", "castle", "castle",},
            };
    /**
     * Maps a shelf slot (row*6 + column, 18 slots) to a book ID, or -1 for an empty slot. Example:
     * slot 7 (row 1, column 1) holds book 2.
     */
    int[] vi_tri_tren_gia_to_id_sach = {0, 1, -1, 6, -1, -1, -1, 2, 5, -1, -1, -1, -1, -1, 3, -1, 4, 7};
    int book_select = -1;

    static final int NUMBER_BITMAP_FLY_SET = 5;
    static final int NUMBER_NOTE_FLY = 32;
    static final int NUMBER_FLY = 20;
    static final int NUMBER_WALL = 11;
    static final int NUMBER_FLOOR = 5;
    /**
     * *_select is the image shown and *_select2 the fade target; *_change marks a fade in progress
     * and *_opacity is its alpha from 0 to 1.
     */
    boolean wall_change = false;
    int wall_select;
    int wall_select2;
    boolean floor_change = false;
    float wall_opacity;
    float floor_opacity;
    int floor_select;
    int floor_select2;
    static final int NUMBER_POPUP = 2;

    /**
     * Popup values index bitmap_popup as popup - 1. 0 means no popup, and touches then go to the
     * scene.
     */
    static final int POPUP_INFO = 1;
    static final int POPUP_RATE = 2;

    Bitmap[] bitmap_wall;
    Bitmap[] bitmap_floor;
    Bitmap bitmap_chantuong;
    Bitmap bitmap_buttoninfo;
    Bitmap bitmap_lv_back;
    Bitmap bitmap_button1;
    Bitmap bitmap_button1s;
    Bitmap bitmap_button4;
    Bitmap bitmap_button4s;
    Bitmap bitmap_button2;
    Bitmap bitmap_button2s;
    Bitmap bitmap_button3;
    Bitmap bitmap_button3s;
    Bitmap bitmap_blackboard_back;
    Bitmap bitmap_relau;
    Bitmap bitmap_read_bb;
    Bitmap bitmap_a_left;
    Bitmap bitmap_a_right;
    Bitmap[] bitmap_blackboard_page;
    Bitmap bitmap_giasach;
    Bitmap bitmap_sach;
    Bitmap bitmap_sach_select;
    Bitmap[][] bitmap_book_page;
    Bitmap bitmap_notetrang;
    Bitmap bitmap_notetrangs;
    Bitmap bitmap_noteden;
    Bitmap bitmap_notedens;
    Bitmap bitmap_notescroll;
    Bitmap bitmap_buttonsonglist;
    Bitmap bitmap_buttonplay;
    Bitmap bitmap_buttonstop;
    Bitmap bitmap_buttonclose;
    Bitmap bitmap_khuongnhac;
    Bitmap bitmap_notedo;
    Bitmap bitmap_notedo_t;
    Bitmap bitmap_notere;
    Bitmap bitmap_notere_t;
    Bitmap bitmap_notemi;
    Bitmap bitmap_notefa;
    Bitmap bitmap_notefa_t;
    Bitmap bitmap_noteso;
    Bitmap bitmap_noteso_t;
    Bitmap bitmap_notela;
    Bitmap bitmap_notela_t;
    Bitmap bitmap_notesi;
    Bitmap[][] bitmap_fly;
    Bitmap[] bitmap_popup;
    Bitmap[] bitmap_bongbay;
    Bitmap bitmap_bongbay_select;
    Bitmap bitmap_chongchong;
    Bitmap bitmap_chongchong_chan;
    Bitmap bitmap_chongchong_select;
    Bitmap bitmap_vit_me;
    Bitmap bitmap_vit_con;
    Bitmap bitmap_vit_select;
    Bitmap bitmap_box_select;
    Bitmap[] bitmap_box;
    Bitmap[] bitmap_box_o;
    Bitmap[] bitmap_giftback;
    Bitmap[] bitmap_gift;
    Bitmap bitmap_background_select;
    /**
     * firstRun limits Init to the first surfaceCreated. lastTime is the nanoTime of the previous
     * frame.
     */
    boolean firstRun = true;
    long lastTime;
    int timer_10s = 0;
    int timer_60s = 0;
    /**
     * cap and kinh_nghiem are saved under the same names in the fn preferences. The ring shows
     * kinh_nghiem out of cap.
     */
    int cap = 1;
    int kinh_nghiem = 0;
    Random rand = new Random();

    Bitmap[][][] bitmap_dog;
    Bitmap[][][] bitmap_player;
    Bitmap[][][] bitmap_friend;
    Bitmap bitmap_fr_left;
    Bitmap bitmap_fr_right;
    static final int NUMBER_GIFT = 38;
    /**
     * Shelf toy flags. The release handler calls OffAllChoi before setting one, so touch leaves at
     * most one of them set.
     */
    boolean bongbay_select = false;
    /**
     * Set when a press pops a balloon or spins the pinwheel; OnAllMoved and OnAllReleased then
     * ignore the rest of that gesture. The next press clears it.
     */
    boolean touch_choi = false;
    SBongBay[] bongbay;
    boolean chongchong_select = false;
    float chongchong_goc = 0;
    /**
     * Pinwheel angle in radians and speed in radians per ms; 0.002 is the resting spin.
     */
    float chongchong_vgoc = 0.002f;
    boolean vit_select = false;
    int number_vit;
    /**
     * 480 or more means no duck parade is on screen.
     */
    float vit_x = 480;
    boolean box_select = false;
    /**
     * Box position and fall speed, reset to -91 and 0 by OnOffBox.
     */
    float box_y = -91;
    float box_vy = 0;
    int box_color = 0;
    /**
     * Milliseconds left before the dropped box opens; 0 means it is open.
     */
    int time_out_box_open = 0;
    int gb_index = 0;
    int gb_time_out = 0;
    boolean gb_tang = true;
    int gift_view = 0;
    boolean background_select = false;
    /**
     * Horizontal shift of the character and of its hit zone: -145 while a book is open, 0
     * otherwise.
     */
    int player_cx = 0;
    /**
     * Counts taps on the character's body. The fifth starts state 7 and resets the count.
     */
    int player_hit_count = 0;
    /**
     * Character state, its frame (-1 means the rest image), the step countdown in ms and the
     * direction flag.
     */
    int chuyendong = 0;
    int chuyendong_frame = 0;
    int timer_chuyendong = 0;
    boolean chuyendong_tang = true;
    /**
     * The last idle state chosen (1 or 2) and how many times in a row it has repeated, used by
     * state 0 to limit repeats.
     */
    int chuyendong_truoc = 0;
    int chuyendong_lientiepgiongnhau = 0;
    int player_index = 0;
    /**
     * Dog x offset: -240 when parked and not drawn, 0 at its rest spot, and in between while
     * walking.
     */
    float dog_cx = -240;
    int dog_chuyendong = 0;
    int dog_chuyendong_frame = 0;
    int dog_timer_chuyendong = 0;
    boolean dog_chuyendong_tang = true;
    int dog_index = 0;
    /**
     * Slide positions. The initial values are the hidden ends, except button_y 700, which is the
     * bar's shown position.
     */
    float blackboard_y = -408;
    float blackboard_y_truoc = -408;
    float giasach_y = -267;
    float button_y = 700;
    float note_y = 800;
    int[] book_page_select;
    boolean touch = false;
    boolean touch_move;
    float touch_x0, touch_y0;
    float touch_x, touch_y;
    /**
     * Last pen position on the blackboard, or 9999 when the finger is outside it.
     */
    float draw_x = 9999;
    float draw_y = 9999;
    boolean draw_hidden = true;
    /**
     * Number of extra rises state 8 has done; it is reset before the state starts.
     */
    int cuoi_count;
    /**
     * Remaining dance time in ms: 2000 at start and after each PlayNote.
     */
    int nhay_mua = 2000;

    /**
     * Panel flags: 1 blackboard, 2 shelf, 3 keyboard, 4 friend. OffAllButton clears the others
     * before one is set, so touch opens one panel at a time.
     */
    boolean button1 = false;
    boolean button2 = false;
    boolean button3 = false;
    boolean button4 = false;
    /**
     * 0, POPUP_INFO or POPUP_RATE.
     */
    public int popup = 0;

    SFly[] fly;

    /**
     * Sound key for each note: note n plays NoteName[n - 1]. There are 12 semitones for each of 5
     * octaves.
     */
    String[] NoteName =
            {"do1", "do1t", "re1", "re1t", "mi1", "fa1", "fa1t", "so1", "so1t", "la1", "la1t", "si1",
                    "do2", "do2t", "re2", "re2t", "mi2", "fa2", "fa2t", "so2", "so2t", "la2", "la2t", "si2",
                    "do3", "do3t", "re3", "re3t", "mi3", "fa3", "fa3t", "so3", "so3t", "la3", "la3t", "si3",
                    "do4", "do4t", "re4", "re4t", "mi4", "fa4", "fa4t", "so4", "so4t", "la4", "la4t", "si4",
                    "do5", "do5t", "re5", "re5t", "mi5", "fa5", "fa5t", "so5", "so5t", "la5", "la5t", "si5"};

    /**
     * Note numbers in semitone order starting at 1; the DO of octave k is 12(k - 1) + 1, so DO3 is
     * 25. 0 means no note.
     */
    static final int DO1 = 1;
    static final int DOt1 = 2;
    static final int RE1 = 3;
    static final int REt1 = 4;
    static final int MI1 = 5;
    static final int FA1 = 6;
    static final int FAt1 = 7;
    static final int SO1 = 8;
    static final int SOt1 = 9;
    static final int LA1 = 10;
    static final int LAt1 = 11;
    static final int SI1 = 12;
    static final int DO2 = 13;
    static final int DOt2 = 14;
    static final int RE2 = 15;
    static final int REt2 = 16;
    static final int MI2 = 17;
    static final int FA2 = 18;
    static final int FAt2 = 19;
    static final int SO2 = 20;
    static final int SOt2 = 21;
    static final int LA2 = 22;
    static final int LAt2 = 23;
    static final int SI2 = 24;
    static final int DO3 = 25;
    static final int DOt3 = 26;
    static final int RE3 = 27;
    static final int REt3 = 28;
    static final int MI3 = 29;
    static final int FA3 = 30;
    static final int FAt3 = 31;
    static final int SO3 = 32;
    static final int SOt3 = 33;
    static final int LA3 = 34;
    static final int LAt3 = 35;
    static final int SI3 = 36;
    static final int DO4 = 37;
    static final int DOt4 = 38;
    static final int RE4 = 39;
    static final int REt4 = 40;
    static final int MI4 = 41;
    static final int FA4 = 42;
    static final int FAt4 = 43;
    static final int SO4 = 44;
    static final int SOt4 = 45;
    static final int LA4 = 46;
    static final int LAt4 = 47;
    static final int SI4 = 48;
    static final int DO5 = 49;
    static final int DOt5 = 50;
    static final int RE5 = 51;
    static final int REt5 = 52;
    static final int MI5 = 53;
    static final int FA5 = 54;
    static final int FAt5 = 55;
    static final int SO5 = 56;
    static final int SOt5 = 57;
    static final int LA5 = 58;
    static final int LAt5 = 59;
    static final int SI5 = 60;

    /**
     * Maps a black-row position n, from the tap formula that adds half a key, to a black key's
     * note. 0 marks the left edge and the gaps with no black key (after MI and after SI), and
     * PlayNote sounds nothing for 0. Example: n 1 gives 2 (DOt1), the key between DO1 and RE1.
     */
    int[] PosToNoteDen =
            {0, 2, 4, 0, 7, 9, 11, 0, 14, 16, 0, 19, 21, 23, 0, 26, 28, 0, 31, 33, 35, 0, 38, 40, 0, 43, 45, 47, 0, 50, 52, 0, 55, 57, 59, 0};
    /**
     * The note of the n-th white key, the same values as NoteTrangIDToNote.
     */
    int[] PosToNoteTrang =
            {1, 3, 5, 6, 8, 10, 12, 13, 15, 17, 18, 20, 22, 24, 25, 27, 29, 30, 32, 34, 36, 37, 39, 41, 42, 44, 46, 48, 49, 51, 53, 54, 56, 58, 60};
    /**
     * Notes of the 25 black keys from left to right.
     */
    int[] NoteDenIDToNote =
            {2, 4, 7, 9, 11, 14, 16, 19, 21, 23, 26, 28, 31, 33, 35, 38, 40, 43, 45, 47, 50, 52, 55, 57, 59};
    int[] NoteTrangIDToNote =
            {1, 3, 5, 6, 8, 10, 12, 13, 15, 17, 18, 20, 22, 24, 25, 27, 29, 30, 32, 34, 36, 37, 39, 41, 42, 44, 46, 48, 49, 51, 53, 54, 56, 58, 60};
    /**
     * Index of the leftmost visible white key, 0-25, so ten keys fit within the 35. The default 14
     * starts the view at DO3 (note 25).
     */
    int note_pos = 14;
    /**
     * The note currently held, drawn with the pressed-key bitmap; 0 when nothing is held.
     */
    int note_press = 0;
    /**
     * For each note_pos, the columns (0-10, in white-key units) where a black key is visible. The
     * pattern repeats every 7 rows, one octave of white keys. Column 0 is a black key straddling
     * the left edge of the view, and column 10 one straddling the right edge.
     */
    int[][] noteden_x =
            {{1, 2, 4, 5, 6, 8, 9},
                    {0, 1, 3, 4, 5, 7, 8, 10},
                    {0, 2, 3, 4, 6, 7, 9, 10},
                    {1, 2, 3, 5, 6, 8, 9, 10},
                    {0, 1, 2, 4, 5, 7, 8, 9},
                    {0, 1, 3, 4, 6, 7, 8, 10},
                    {0, 2, 3, 5, 6, 7, 9, 10},
                    {1, 2, 4, 5, 6, 8, 9},
                    {0, 1, 3, 4, 5, 7, 8, 10},
                    {0, 2, 3, 4, 6, 7, 9, 10},
                    {1, 2, 3, 5, 6, 8, 9, 10},
                    {0, 1, 2, 4, 5, 7, 8, 9},
                    {0, 1, 3, 4, 6, 7, 8, 10},
                    {0, 2, 3, 5, 6, 7, 9, 10},
                    {1, 2, 4, 5, 6, 8, 9},
                    {0, 1, 3, 4, 5, 7, 8, 10},
                    {0, 2, 3, 4, 6, 7, 9, 10},
                    {1, 2, 3, 5, 6, 8, 9, 10},
                    {0, 1, 2, 4, 5, 7, 8, 9},
                    {0, 1, 3, 4, 6, 7, 8, 10},
                    {0, 2, 3, 5, 6, 7, 9, 10},
                    {1, 2, 4, 5, 6, 8, 9},
                    {0, 1, 3, 4, 5, 7, 8, 10},
                    {0, 2, 3, 4, 6, 7, 9, 10},
                    {1, 2, 3, 5, 6, 8, 9, 10},
                    {0, 1, 2, 4, 5, 7, 8, 9},
            };
    /**
     * For each note_pos, the NoteDenIDToNote index of the first visible black key.
     */
    int[] noteden_start =
            {0, 0, 1, 2, 2, 3, 4, 5, 5, 6, 7, 7, 8, 9, 10, 10, 11, 12, 12, 13, 14, 15, 15, 16, 17, 17};

    /**
     * Holds the song-list ScrollView and its layout params. scrollView must be set before the
     * scene handles a release with no popup open, because that path calls setVisibility on it.
     */
    class CScroll {
        public ScrollView scrollView;
        public RelativeLayout.LayoutParams params;
    }

    /**
     * Ring index into note_fly. PlayNote advances it before writing, so after 32 notes the oldest
     * entry is overwritten.
     */
    int note_fly_index = 0;
    SNoteFly[] note_fly;

    /**
     * Image count for each falling-item set, also used to build the f{set}_{n} names.
     */
    int[] NUMBER_BITMAP_FLY = {17, 12, 15, 15, 16};

    /**
     * One falling item: bitmap_fly[set][i] at (x, y), falling vy px per ms; y ≥ 800 means parked.
     */
    class SFly {
        public int set;
        public int i;
        public float x;
        public float y;
        public float vy;
    }

    /**
     * One note on the staff: its note value and x position. Note 0 draws nothing.
     */
    class SNoteFly {
        public int note;
        public float x;
        public float y;
    }

    /**
     * One balloon: position and rising speed (vy is negative); y ≤ -300 means parked.
     */
    class SBongBay {
        public float x;
        public float y;
        public float vy;
    }

    /**
     * 1 lets the gift box and book 7 open; any other value shows the rate popup instead. RateApp
     * sets it to 1.
     */
    int rate = 1;

    static final int MAX_NUMBER_SOUND = 256;

    SoundPool soundPool;
    /**
     * Parallel arrays: soundKey[i] is the key whose loaded sample ID is soundPoolID[i], and
     * number_sound counts the used slots.
     */
    int[] soundPoolID = new int[MAX_NUMBER_SOUND];
    String[] soundKey = new String[MAX_NUMBER_SOUND];
    int number_sound;

    /**
     * Song playback state. note_current is the pair index (-1 before the first pair), note_ms the
     * time spent in that pair, and song_select the song being played.
     */
    public boolean isPlayingSong = false;
    int note_ms;
    int note_current;
    int song_select = 7;
    static public final int NUMBER_SONG = 230;
    String[] songName = new String[NUMBER_SONG];
    /**
     * song[i] holds a flat (note, duration ms) list for song i and songName[i] its name; LoadSong
     * fills both.
     */
    int[][] song = new int[NUMBER_SONG][];
    public TextView[] textViewSongName = new TextView[NUMBER_SONG];
    public CScroll scroll_songlist = new CScroll();
    boolean scroll_songlist_visible = false;
    /**
     * When false, draw does nothing.
     */
    public boolean isRunning = true;

    int screenWidth, screenHeight;
    /**
     * Surface size in pixels and its ratio to 480×800, both fixed by Init.
     */
    float screenScaleWidth, screenScaleHeight;
    Context context;

    /**
     * Example: on a surface 1080 px wide, a touch at x 540 becomes 240.
     */
    float ConvertXto480(float x) {
        return 480 * x / screenWidth;
    }

    float ConvertYto800(float y) {
        return 800 * y / screenHeight;
    }

    /**
     * Handles a finger going down. The start point is stored for the 10 px drag test in
     * OnAllMoved. While a popup is open nothing else happens here; the release then acts on the
     * popup.
     */
    private void OnAllPressed(float x, float y) {
        draw_x = x;
        touch_x0 = x;
        touch_x = x;
        draw_y = y;
        touch_y0 = y;
        touch_y = y;
        if (popup == 0) {
            touch_choi = false;
            // Balloons are tested from index 6 down, the reverse of draw order, so the top-most
            // one wins. A hit is an 80×110 box from the balloon's top-left. Popping parks it at
            // -300 and marks the gesture as a toy press.
            for (int i = 6; i >= 0; i--)
                if (x >= bongbay[i].x && x < bongbay[i].x + 80 && y >= bongbay[i].y && y < bongbay[i].y + 110) {
                    bongbay[i].y = -300;
                    PlaySound("bongbay");
                    touch_choi = true;
                    return;
                }
            // A press on the pinwheel sets it to full speed, and the decay in draw slows it back
            // down.
            if (chongchong_select && x >= 331 && x < 430 && y >= 493 && y < 591) {
                chongchong_vgoc = 0.01f;
                touch_choi = true;
                return;
            }
            // From here on the gesture counts as a scene touch for move and release handling.
            touch = true;
            touch_move = false;
            if (button1 && x >= 63 && x < 419 && y >= 97 + blackboard_y && y < 372 + blackboard_y) {
                draw_x = x;
                draw_y = y;
            } else if (button3) {
                // Keyboard bands: 647-680 is the scroll strip, 680-740 the black-key row and
                // 740-800 the white keys. The strip clamps note_pos to 0-25, keeping the ten-key
                // view inside the 35 white keys.
                if (y >= 647 && y < 680) {
                    int n = (int) ((x - 68) / 13.72);
                    if (n < 0) n = 0;
                    if (n > 25) n = 25;
                    note_pos = n;
                } else if (y >= 680 && y < 740) {
                    // Key index in white-key units across the whole keyboard: x plus the scrolled
                    // width. The black row adds 24 px, half a key, so n names the border a black
                    // key sits on. Example with note_pos 14 and x 100: black row n = (100 + 672 +
                    // 24) / 48 = 16, note 28 (REt3); white row n = (100 + 672) / 48 = 16, note 29
                    // (MI3).
                    int n = ((int) x + note_pos * 48 + 24) / 48;
                    if (n >= 0 && n < 35) {
                        note_press = PosToNoteDen[n];
                        PlayNote(note_press);
                    }
                } else if (y >= 740 && y < 800) {
                    int n = ((int) x + note_pos * 48) / 48;
                    if (n >= 0 && n < 35) {
                        note_press = PosToNoteTrang[n];
                        PlayNote(note_press);
                    }
                }
            }
        }
    }

    /**
     * Handles drags, but only for scene touches: no popup, not a toy press, and a press that
     * started here. Once the finger is more than 10 px from the press point, touch_move is set,
     * and tap reactions are then skipped on release.
     */
    private void OnAllMoved(float x, float y) {
        if (popup == 0 && !touch_choi && touch) {
            touch_x = x;
            touch_y = y;
            if (Math.sqrt((touch_x - touch_x0) * (touch_x - touch_x0) + (touch_y - touch_y0) * (touch_y - touch_y0)) > 10) {
                touch_move = true;
                // A drag over the character's body, shifted by player_cx, starts state 8 with one
                // of the sounds cuoi1 to cuoi3. This does not happen in friend mode or while state
                // 8 is running. It returns, so this move event does nothing else.
                if (!button4 && x >= player_cx + 160 && x < player_cx + 320 && y >= 381 && y < 640 && chuyendong != 8) {
                    cuoi_count = 0;
                    if (chuyendong == 8) {
                        chuyendong_frame = 0;
                        chuyendong_tang = true;
                    } else {
                        chuyendong = 8;
                        chuyendong_frame = -1;
                        chuyendong_tang = true;
                    }
                    timer_chuyendong = 0;
                    PlaySound(String.format("cuoi%d", rand.nextInt(3) + 1));
                    return;
                }
            }
            // The pen follows the finger inside the board area, which moves with blackboard_y;
            // outside it, the pen is parked at 9999.
            if (button1 && x >= 63 && x < 419 && y >= 97 + blackboard_y && y < 372 + blackboard_y) {
                draw_x = x;
                draw_y = y;
            } else {
                draw_y = 9999;
                draw_x = 9999;
            }
            if (button3) {
                if (y >= 647 && y < 680) {
                    int n = (int) ((x - 68) / 13.72);
                    if (n < 0) n = 0;
                    if (n > 25) n = 25;
                    note_pos = n;
                } else if (y >= 680 && y < 740) {
                    int n = ((int) x + note_pos * 48 + 24) / 48;
                    // Sliding across keys plays a note only when the key under the finger changes,
                    // giving one sound per key crossed.
                    if (n >= 0 && n < 35 && note_press != PosToNoteDen[n]) {
                        note_press = PosToNoteDen[n];
                        PlayNote(note_press);
                    }
                } else if (y >= 740 && y < 800) {
                    int n = ((int) x + note_pos * 48) / 48;
                    if (n >= 0 && n < 35 && note_press != PosToNoteTrang[n]) {
                        note_press = PosToNoteTrang[n];
                        PlayNote(note_press);
                    }
                }
            }
        }
    }

    /**
     * Turns a finished touch into an action. A gesture that hit a toy on press is ignored. With a
     * popup open, the release acts on the popup. Otherwise the first matching zone acts and
     * returns, in this order: info button, bottom bar, keyboard controls, blackboard buttons,
     * shelf items and books, then tap reactions on the dog, friend, character and ducks.
     */
    private void OnAllReleased(float x, float y) {
        if (!touch_choi) {
            switch (popup) {
                // Info popup: the upper band opens the rating page, the band below it opens an
                // external page, and a release anywhere else closes the popup. The two link bands
                // leave the popup open.
                case POPUP_INFO:
                    if (x >= 85 && x < 395 && y >= 440 && y < 495)
                        RateApp();
                    else if (x >= 85 && x < 395 && y >= 495 && y < 550)
                        Facebook();
                    else popup = 0;
                    break;
                // Rate popup: its button opens the rating page, and any release closes the popup.
                case POPUP_RATE:
                    if (x >= 85 && x < 395 && y >= 450 && y < 520)
                        RateApp();
                    popup = 0;
                    break;
                default:
                    // A release ends both the held note and the scene touch.
                    touch = false;
                    note_press = 0;
                    if (x >= 420 && x < 480 && y >= 80 && y < 140) {
                        popup = POPUP_INFO;
                    } else {
                        // The bottom bar covers y ≥ 700 while the keyboard is closed, split at x
                        // 105, 195, 285 and 375 into blackboard, shelf, keyboard and friend.
                        // Tapping the open panel's button closes everything; tapping another
                        // button closes everything and opens its panel. A tap left of 105 (the
                        // level ring) falls through to the checks below.
                        if (!button3 && y >= 700) {
                            if (x >= 375) {
                                if (button4) OffAllButton();
                                else {
                                    OffAllButton();
                                    button4 = true;
                                    OnOffButton4();
                                }
                                return;
                            } else if (x >= 285) {
                                if (button3) OffAllButton();
                                else {
                                    OffAllButton();
                                    button3 = true;
                                    OnOffButton3();
                                }
                                return;
                            } else if (x >= 195) {
                                if (button2) OffAllButton();
                                else {
                                    OffAllButton();
                                    button2 = true;
                                    OnOffButton2();
                                }
                                return;
                            } else if (x >= 105) {
                                if (button1) OffAllButton();
                                else {
                                    OffAllButton();
                                    button1 = true;
                                    OnOffButton1();
                                }
                                return;
                            }
                        } else if (button3 && y >= 577 && y < 647) {
                            // Keyboard controls row (577-647): song-list toggle, play or stop, and
                            // close. Play and stop both reset the song to its first pair, so play
                            // always starts from the beginning.
                            if (x >= 7 && x < 72) {
                                if (scroll_songlist_visible) {
                                    scroll_songlist.scrollView.setVisibility(View.GONE);
                                    scroll_songlist_visible = false;
                                } else {
                                    scroll_songlist.scrollView.setVisibility(View.VISIBLE);
                                    scroll_songlist_visible = true;
                                }
                                return;
                            } else if (x >= 72 && x < 137) {
                                note_current = -1;
                                note_ms = 0;
                                isPlayingSong = !isPlayingSong;
                                RefreshScreenAutoOff();
                                return;
                            } else if (x >= 403 && x < 473) {
                                OffAllButton();
                                return;
                            }
                        }
                        // Any other release hides the song list.
                        scroll_songlist.scrollView.setVisibility(View.GONE);
                        scroll_songlist_visible = false;
                        if (button1) {
                            // Blackboard buttons (y 381-451): clear the page, read the current
                            // page, or show a random page. Reading sets read only when a page is
                            // shown and its sound key is not empty. If state 9 is already past
                            // frame 4, it is pulled back to frame 4, so frames 5-7 and the sound
                            // repeat.
                            if (y >= 381 && y < 451) {
                                if (x >= 53 && x < 113) {
                                    blackboard_page_select = -1;
                                    return;
                                } else if (x >= 330 && x < 395) {
                                    if (blackboard_page_select != -1) {
                                        if (!blackboard_page_sound[blackboard_page_select].isEmpty())
                                            read = true;
                                        else read = false;
                                    } else read = false;
                                    if (chuyendong == 9) {
                                        if (chuyendong_frame > 4) chuyendong_frame = 4;
                                        chuyendong_tang = true;
                                    } else {
                                        chuyendong = 9;
                                        chuyendong_frame = -1;
                                        chuyendong_tang = true;
                                    }
                                    timer_chuyendong = 0;
                                    return;
                                } else if (x >= 395 && x < 460) {
                                    // The random-page button runs the reading state without sound,
                                    // and the new page can be the same as the current one.
                                    read = false;
                                    if (chuyendong == 9) {
                                        if (chuyendong_frame > 4) chuyendong_frame = 4;
                                        chuyendong_tang = true;
                                    } else {
                                        chuyendong = 9;
                                        chuyendong_frame = -1;
                                        chuyendong_tang = true;
                                    }
                                    timer_chuyendong = 0;
                                    blackboard_page_select = rand.nextInt(NUMBER_BLACKBOARD_PAGE);
                                    return;
                                }
                            }
                        }
                        if (button2) {
                            // Shelf items are tested before the generic book grid because their
                            // zones lie inside it. Balloon, pinwheel and duck toggle on each tap.
                            // Tapping the active toy turns it off; tapping another closes the book
                            // and the other toys first, then starts the toy, which also starts its
                            // song.
                            if (y >= 188 && y < 268 && x >= 359 && x < 417) {
                                book_select = -1;
                                if (bongbay_select) OffAllChoi();
                                else {
                                    OffAllChoi();
                                    bongbay_select = true;
                                    OnOffBongBay();
                                }
                                return;
                            } else if (y >= 108 && y < 188 && x >= 380 && x < 434) {
                                book_select = -1;
                                if (chongchong_select) OffAllChoi();
                                else {
                                    OffAllChoi();
                                    chongchong_select = true;
                                    OnOffChongChong();
                                }
                                return;
                            } else if (y >= 188 && y < 268 && x >= 249 && x < 335) {
                                book_select = -1;
                                if (vit_select) OffAllChoi();
                                else {
                                    OffAllChoi();
                                    vit_select = true;
                                    OnOffVit();
                                }
                                return;
                            } else if (y >= 290 && y < 349 && x >= 106 && x < 162) {
                                // The gift box needs rate to be 1. It does not toggle: each tap
                                // restarts it through OffAllChoi and OnOffBox, with a new colour,
                                // gift and opening time.
                                if (rate == 1) {
                                    book_select = -1;
                                    OffAllChoi();
                                    box_select = true;
                                    OnOffBox();
                                } else popup = POPUP_RATE;
                                return;
                            } else if (y >= 270 && y < 349 && x >= 34 && x < 103) {
                                // The background item is also re-armed on each tap.
                                // OnOffBackground starts new fades unless one is already running.
                                book_select = -1;
                                OffAllChoi();
                                background_select = true;
                                OnOffBackground();
                                return;
                            } else if (y >= 108 && y < 348 && x >= 48 && x < 432) {
                                // Book grid: 6 columns of 64 px from x 48 and 3 rows of 80 px from
                                // y 108. Example: a tap at (120, 200) is row 1, column 1, slot 7,
                                // which holds book 2. Tapping the open book closes it, and tapping
                                // another opens that one instead. Book 7 asks for a rating unless
                                // rate is 1. Empty slots do nothing, but the return still keeps
                                // the tap from reaching the character.
                                int i = ((int) y - 108) / 80 * 6 + ((int) x - 48) / 64;
                                if (i >= 0 && i < 18) {
                                    int j = vi_tri_tren_gia_to_id_sach[i];
                                    if (j != -1) {
                                        if (j == 7 && rate != 1) {
                                            popup = POPUP_RATE;
                                            return;
                                        }
                                        OffAllChoi();
                                        if (book_select == j) book_select = -1;
                                        else book_select = j;
                                    }
                                }
                                return;
                            } else if (book_select != -1) {
                                // Page arrows (y 597-667) turn back or forward one spread, with
                                // wrap-around; for example, going back from spread 0 of book 0
                                // lands on spread 7. They run state 10 with read false.
                                if (y >= 597 && y < 667) {
                                    if (x >= 211 && x < 281) {
                                        read = false;
                                        if (chuyendong == 10) {
                                            if (chuyendong_frame > 4) chuyendong_frame = 4;
                                            chuyendong_tang = true;
                                        } else {
                                            chuyendong = 10;
                                            chuyendong_frame = -1;
                                            chuyendong_tang = true;
                                        }
                                        timer_chuyendong = 0;
                                        if (book_page_select[book_select] > 0)
                                            book_page_select[book_select]--;
                                        else
                                            book_page_select[book_select] = NUMBER_BOOK_PAGE[book_select] - 1;
                                        return;
                                    } else if (x >= 358 && x < 428) {
                                        read = false;
                                        if (chuyendong == 10) {
                                            if (chuyendong_frame > 4) chuyendong_frame = 4;
                                            chuyendong_tang = true;
                                        } else {
                                            chuyendong = 10;
                                            chuyendong_frame = -1;
                                            chuyendong_tang = true;
                                        }
                                        timer_chuyendong = 0;
                                        if (book_page_select[book_select] < NUMBER_BOOK_PAGE[book_select] - 1)
                                            book_page_select[book_select]++;
                                        else book_page_select[book_select] = 0;
                                        return;
                                    }
                                } else if (y >= 409 && y < 589) {
                                    // A tap on the left page reads entry spread*2 of the book's
                                    // sound row, and the right page reads spread*2 + 1. An empty
                                    // key gives the silent hold.
                                    if (x >= 176 && x < 316) {
                                        read_sound = book_page_sound[book_select][book_page_select[book_select] * 2];
                                        if (!read_sound.isEmpty()) read = true;
                                        else read = false;
                                        if (chuyendong == 10) {
                                            if (chuyendong_frame > 4) chuyendong_frame = 4;
                                            chuyendong_tang = true;
                                        } else {
                                            chuyendong = 10;
                                            chuyendong_frame = -1;
                                            chuyendong_tang = true;
                                        }
                                        timer_chuyendong = 0;
                                        return;
                                    } else if (x >= 323 && x < 463) {
                                        read_sound = book_page_sound[book_select][book_page_select[book_select] * 2 + 1];
                                        if (!read_sound.isEmpty()) read = true;
                                        else read = false;
                                        if (chuyendong == 10) {
                                            if (chuyendong_frame > 4) chuyendong_frame = 4;
                                            chuyendong_tang = true;
                                        } else {
                                            chuyendong = 10;
                                            chuyendong_frame = -1;
                                            chuyendong_tang = true;
                                        }
                                        timer_chuyendong = 0;
                                        return;
                                    }
                                }
                            }
                        }
                        // Tap reactions need a press that did not drag more than 10 px.
                        if (!touch_move) {
                            // The dog reacts only at its rest spot, where dog_cx is exactly 0:
                            // state 2 or 3 at random, with one of the sounds dog1 to dog7. A
                            // repeated tap on the running reaction makes it rise again from frame
                            // 2.
                            if (dog_cx == 0 && y >= 542 && y < 672 && x >= 130 && x < 190) {
                                if (rand.nextInt(2) == 0) {
                                    if (dog_chuyendong == 2) {
                                        dog_chuyendong_frame = 2;
                                        dog_chuyendong_tang = true;
                                    } else {
                                        dog_chuyendong = 2;
                                        dog_chuyendong_frame = -1;
                                        dog_chuyendong_tang = true;
                                    }
                                } else {
                                    if (dog_chuyendong == 3) {
                                        dog_chuyendong_frame = 2;
                                        dog_chuyendong_tang = true;
                                    } else {
                                        dog_chuyendong = 3;
                                        dog_chuyendong_frame = -1;
                                        dog_chuyendong_tang = true;
                                    }
                                }
                                dog_timer_chuyendong = 0;
                                PlaySound(String.format("dog%d", (rand.nextInt(7) + 1)));
                                return;
                            } else if (button4) {
                                // In friend mode, a tap on the friend runs state 3 with a sound
                                // chosen by friend_index. The side arrows step friend_index down
                                // or up with wrap-around and reset the state to rest, so the new
                                // friend's tables are read from state 0.
                                if (x >= 100 && x < 380 && y >= 150 && y < 640) {
                                    if (chuyendong == 3) {
                                        chuyendong_frame = 2;
                                        chuyendong_tang = true;
                                    } else {
                                        chuyendong = 3;
                                        chuyendong_frame = -1;
                                        chuyendong_tang = true;
                                    }
                                    timer_chuyendong = 0;
                                    switch (friend_index) {
                                        case 0:
                                            PlaySound("sound_giraffe");
                                            break;
                                        case 1:
                                            PlaySound("sound_elephant");
                                            break;
                                        case 2:
                                            PlaySound("sound_rabbit");
                                            break;
                                        case 3:
                                            PlaySound("sound_rooster");
                                            break;
                                        case 4:
                                            PlaySound("sound_crab");
                                            break;
                                    }

                                    return;
                                } else if (x >= 15 && x < 79 && y >= 507 && y < 601) {
                                    if (friend_index > 0) friend_index--;
                                    else friend_index = NUMBER_FRIEND - 1;
                                    chuyendong = 0;
                                    chuyendong_frame = 0;
                                    timer_chuyendong = 0;
                                    return;
                                } else if (x >= 401 && x < 465 && y >= 507 && y < 601) {
                                    friend_index = (friend_index + 1) % NUMBER_FRIEND;
                                    chuyendong = 0;
                                    chuyendong_frame = 0;
                                    timer_chuyendong = 0;
                                    return;
                                }
                            } else if (x >= player_cx + 160 && x < player_cx + 320 && chuyendong != 7) {
                                // Character taps use the zone shifted by player_cx and are skipped
                                // while state 7 runs. Every fifth hit on the body starts state 7.
                                // Other hits go to the upper band (381-520, state 3 or 4) or the
                                // lower band (520-640, state 5 or 6) with one of the sounds dau1
                                // to dau7. A tap in the x range but outside 381-640 falls through
                                // to the duck test.
                                if (y >= 381 && y < 640) {
                                    player_hit_count++;
                                    if (player_hit_count >= 5) {
                                        player_hit_count = 0;
                                        if (chuyendong == 7) {
                                            chuyendong_frame = 2;
                                            chuyendong_tang = true;
                                        } else {
                                            chuyendong = 7;
                                            chuyendong_frame = -1;
                                            chuyendong_tang = true;
                                        }
                                        timer_chuyendong = 0;
                                        PlaySound(String.format("quat%d", (rand.nextInt(2) + 1)));
                                        return;
                                    }
                                }
                                if (y >= 381 && y < 520) {
                                    if (rand.nextInt(2) == 0) {
                                        if (chuyendong == 3) {
                                            chuyendong_frame = 2;
                                            chuyendong_tang = true;
                                        } else {
                                            chuyendong = 3;
                                            chuyendong_frame = -1;
                                            chuyendong_tang = true;
                                        }
                                    } else {
                                        if (chuyendong == 4) {
                                            chuyendong_frame = 2;
                                            chuyendong_tang = true;
                                        } else {
                                            chuyendong = 4;
                                            chuyendong_frame = -1;
                                            chuyendong_tang = true;
                                        }
                                    }
                                    timer_chuyendong = 0;
                                    PlaySound(String.format("dau%d", (rand.nextInt(7) + 1)));
                                    return;
                                } else if (y >= 520 && y < 640) {
                                    if (rand.nextInt(2) == 0) {
                                        if (chuyendong == 5) {
                                            chuyendong_frame = 2;
                                            chuyendong_tang = true;
                                        } else {
                                            chuyendong = 5;
                                            chuyendong_frame = -1;
                                            chuyendong_tang = true;
                                        }
                                    } else {
                                        if (chuyendong == 6) {
                                            chuyendong_frame = 2;
                                            chuyendong_tang = true;
                                        } else {
                                            chuyendong = 6;
                                            chuyendong_frame = -1;
                                            chuyendong_tang = true;
                                        }
                                    }
                                    timer_chuyendong = 0;
                                    PlaySound(String.format("dau%d", (rand.nextInt(7) + 1)));
                                    return;
                                }
                            }
                            // The ducks answer with one of vit1 to vit3 when the tap lands inside
                            // the parade's span, from vit_x to 100 px past the mother's left edge,
                            // within y 440-540 and the screen's width.
                            if (vit_x < 480 && x >= vit_x && x < vit_x + number_vit * 45 + 100 && x >= 0 && x < 480 && y >= 440 && y < 540) {
                                PlaySound(String.format("vit%d", (rand.nextInt(3) + 1)));
                            }
                        }
                    }
            }
        }
    }

    /**
     * Clears each active toy and calls its handler so the side effects run: songs stop and the box
     * state is reset.
     */
    void OffAllChoi() {
        if (bongbay_select) {
            bongbay_select = false;
            OnOffBongBay();
        }
        if (chongchong_select) {
            chongchong_select = false;
            OnOffChongChong();
        }
        if (vit_select) {
            vit_select = false;
            OnOffVit();
        }
        if (box_select) {
            box_select = false;
            OnOffBox();
        }
        if (background_select) {
            background_select = false;
            OnOffBackground();
        }
    }

    /**
     * Turning the toy on starts its fixed song in song from the beginning; turning it off stops
     * playback. When the song ends, draw calls OffAllChoi, so the toy switches itself off.
     */
    void OnOffBongBay() {
        if (bongbay_select) {
            song_select = 7;
            note_current = -1;
            note_ms = 0;
            isPlayingSong = true;
            RefreshScreenAutoOff();
        } else {
            isPlayingSong = false;
            RefreshScreenAutoOff();
        }
    }

    /**
     * Same pattern as OnOffBongBay, with the pinwheel's song.
     */
    void OnOffChongChong() {
        if (chongchong_select) {
            song_select = 166;
            note_current = -1;
            note_ms = 0;
            isPlayingSong = true;
            RefreshScreenAutoOff();
        } else {
            isPlayingSong = false;
            RefreshScreenAutoOff();
        }
    }

    /**
     * Same pattern as OnOffBongBay, with the ducks' song.
     */
    void OnOffVit() {
        if (vit_select) {
            song_select = 158;
            note_current = -1;
            note_ms = 0;
            isPlayingSong = true;
            RefreshScreenAutoOff();
        } else {
            isPlayingSong = false;
            RefreshScreenAutoOff();
        }
    }

    /**
     * On both switch-on and switch-off, resets the box to the top and picks a colour, an opening
     * time of 2000-3999 ms and a gift. Only switching on plays the drop sound.
     */
    void OnOffBox() {
        box_y = -91;
        box_vy = 0;
        time_out_box_open = rand.nextInt(2000) + 2000;
        box_color = rand.nextInt(6);
        gb_index = 0;
        gb_tang = true;
        gb_time_out = 0;
        gift_view = rand.nextInt(NUMBER_GIFT);
        if (box_select) PlaySound("boxfly");
    }

    /**
     * Acts only when switching on; switching off changes nothing. draw clears background_select
     * itself when the floor fade ends. A wall change also starts state 16 with one of three
     * sounds.
     */
    void OnOffBackground() {
        if (background_select) {
            // A new wall is only picked when no wall fade is running. The loop needs at least two
            // walls.
            if (!wall_change) {
                do {
                    wall_select2 = rand.nextInt(NUMBER_WALL);
                } while (wall_select2 == wall_select);
                wall_change = true;
                wall_opacity = 0;

                cuoi_count = 0;
                if (chuyendong == 16) {
                    chuyendong_frame = 0;
                    chuyendong_tang = true;
                } else {
                    chuyendong = 16;
                    chuyendong_frame = -1;
                    chuyendong_tang = true;
                }
                timer_chuyendong = 0;
                switch (rand.nextInt(3)) {
                    case 0:
                        PlaySound("dau4");
                        break;
                    case 1:
                        PlaySound("dau6");
                        break;
                    case 2:
                        PlaySound("dau7");
                        break;
                }
            }
            // The new floor must differ from the current one.
            if (!floor_change) {
                do {
                    floor_select2 = rand.nextInt(NUMBER_FLOOR);
                } while (floor_select2 == floor_select);
                floor_change = true;
                floor_opacity = 0;
            }
        }
    }

    /**
     * Closes the toys first, which stops their songs, then each open panel through its handler;
     * the keyboard handler also hides the song list and stops playback.
     */
    void OffAllButton() {
        OffAllChoi();
        if (button1) {
            button1 = false;
            OnOffButton1();
        }
        if (button2) {
            button2 = false;
            OnOffButton2();
        }
        if (button3) {
            button3 = false;
            OnOffButton3();
        }
        if (button4) {
            button4 = false;
            OnOffButton4();
        }
    }

    void OnOffButton1() {
        if (button1) {

        }
    }

    void OnOffButton2() {
        if (button2) {

        }
    }

    /**
     * Runs on both open and close, hiding the song list and stopping song playback either way.
     */
    void OnOffButton3() {
        scroll_songlist.scrollView.setVisibility(View.GONE);
        scroll_songlist_visible = false;
        isPlayingSong = false;
        RefreshScreenAutoOff();
        if (button3) {

        }
    }

    /**
     * Resets the shared character state because the friend and character tables differ in size.
     * Opening the panel advances to the next friend, so each opening shows a different friend.
     */
    void OnOffButton4() {
        chuyendong = 0;
        chuyendong_frame = 0;
        if (button4) {
            friend_index = (friend_index + 1) % NUMBER_FRIEND;
        }
    }

    /**
     * Plays notes 1-60 through their NoteName keys. With the keyboard open, it also puts the note
     * on the staff ring at x 440. Each call, even with note 0 from a keyboard gap, refills the
     * dance time to 2000 ms.
     */
    void PlayNote(int note) {
        if (note >= DO1 && note <= SI5) {
            PlaySound(NoteName[note - 1]);
            if (button3) {
                note_fly_index = (note_fly_index + 1) % NUMBER_NOTE_FLY;
                note_fly[note_fly_index].note = note;
                note_fly[note_fly_index].x = 440;
            }
        }
        nhay_mua = 2000;
    }

    void RefreshScreenAutoOff() {
    }

    /**
     * Opens the app's store listing with an ACTION_VIEW intent and sets rate to 1 as soon as the
     * page is launched, which unlocks the box and book 7.
     */
    void RateApp() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name));
        context.startActivity(intent);
        rate = 1;
    }

    /**
     * Opens an external web page with an ACTION_VIEW intent; it leaves rate unchanged.
     */
    void Facebook() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleStudioPage"));
        context.startActivity(browserIntent);
    }
}
