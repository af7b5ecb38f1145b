/*
 * Tests how BroadcastDrawView paints frames taken from the app's shared image and camera queues.
 * Tiles are composed into the off-screen frame m_bmp, which is then drawn onto the holder's
 * canvas. That canvas is the 200 x 300 screen bitmap. Placement depends on the mode: fitted, full
 * or original size, cycled by double taps. Drags move the frame, pinches scale it, and a camera
 * bitmap can be overlaid in a bottom corner. The view is laid out at 200 x 300 with a menu bar
 * height of 100, giving a 200 x 200 drawing area at the top. Drawing happens off the test thread,
 * so tests queue items, wait in drawn and then read pixels.
 */
package com.syroza.syroza_air.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.syroza.syroza_air.R;
import com.syroza.syroza_air.data.DrawBitmap;
import com.syroza.syroza_air.data.DrawBitmap_Queue;
import com.syroza.syroza_air.libs.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * The broadcast view and its camera overlay. The host's part is played by calling surfaceCreated; a
 * holder whose canvas is a bitmap stands for the screen where pixels are checked.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastDrawViewTest {
    /**
     * NONE is a fully transparent pixel: a new ARGB_8888 bitmap starts all zero, so any screen
     * pixel the view never painted reads 0.
     */
    private static final int RED = Color.RED, BLUE = Color.BLUE, GREEN = Color.GREEN, NONE = 0;
    private final Bitmap screen = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
    /**
     * Each lock wraps a fresh Canvas around the same screen bitmap, so every drawing pass lands
     * there, and pixels from earlier passes stay unless painted over.
     */
    private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(screen);
        }
    };
    private BroadcastDrawView view;
    private MyApplication app;

    @Before
    public void setUp() {
        app = MyApplication.getInstance();
        // Overriding getHolder makes the view draw through the bitmap-backed holder.
        view = new BroadcastDrawView(RuntimeEnvironment.getApplication(), null) {
            @Override
            public SurfaceHolder getHolder() {
                return holder;
            }
        };
        view.layout(0, 0, 200, 300);
        // MyApplication is one shared instance across tests, so the menu bar height is set again
        // before each one.
        app.m_MenuBarHeight = 100;
    }

    @After
    public void tearDown() {
        view.m_bPlay = false;
    }

    private static Bitmap solid(int nWidth, int nHeight, int nColor) {
        Bitmap bitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(nColor);
        return bitmap;
    }

    /**
     * One queue item: an end mark bEnd, a frame size of nWidth x nHeight, and a single nSize
     * square tile of nColor at nX, nY.
     */
    private static DrawBitmap_Queue frame(int bEnd, int nWidth, int nHeight, int nColor, int nX, int nY, int nSize) {
        DrawBitmap_Queue drawBitmap_Queue = new DrawBitmap_Queue();
        drawBitmap_Queue.bEnd = bEnd;
        drawBitmap_Queue.fWidth = nWidth;
        drawBitmap_Queue.fHeight = nHeight;
        DrawBitmap tile = new DrawBitmap();
        tile.m_bmp = solid(nSize, nSize, nColor);
        tile.fX = nX;
        tile.fY = nY;
        drawBitmap_Queue.m_SendData_Queue.add(tile);
        return drawBitmap_Queue;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 polls 20 ms apart, about 5 s in all; the final assert fails the test if the
        // condition never came true.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the queues are drawn and the draw thread has settled. */
    private void drawn() throws InterruptedException {
        // Empty queues only mean the items were taken, so the extra 100 ms lets the thread finish
        // drawing the last one.
        waitFor(() -> app.m_ImageData_Queue.isEmpty() && app.m_CameraData_Queue.isEmpty());
        Thread.sleep(100);
    }

    private void touch(int nAction, long lTime, float fX, float fY) throws InterruptedException {
        view.onTouchEvent(MotionEvent.obtain(0, lTime, nAction, fX, fY, 0));
        // The pause after each event lets the draw thread repaint before the next event or pixel
        // check.
        Thread.sleep(60);
    }

    /**
     * Two down-up taps 150 ms apart at the same point; every event is stamped relative to lTime.
     */
    private void doubleTap(long lTime) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, lTime, 100, 100);
        touch(MotionEvent.ACTION_UP, lTime + 50, 100, 100);
        touch(MotionEvent.ACTION_DOWN, lTime + 150, 100, 100);
        touch(MotionEvent.ACTION_UP, lTime + 200, 100, 100);
    }

    @Test
    public void tilesArePaintedIntoTheFrameOfTheActivitysView() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        BroadcastDrawView shown = (BroadcastDrawView) ((ViewGroup) activity.findViewById(R.id.main_layout)).getChildAt(0);
        app.m_ImageData_Queue.add(frame(200, 100, 50, RED, 10, 20, 5));
        // Called by hand, since nothing else creates the surface here.
        shown.surfaceCreated(shown.getHolder());
        waitFor(() -> shown.m_bmp != null);
        Thread.sleep(50);
        // The 5 x 5 red tile covers 10..14 x 20..24, so 12, 22 is red, while 50, 40 shows the
        // white that a new frame starts with.
        assertEquals(RED, shown.m_bmp.getPixel(12, 22));
        assertEquals(Color.WHITE, shown.m_bmp.getPixel(50, 40));
        shown.surfaceDestroyed(shown.getHolder());
    }

    @Test
    public void tilesUpdateTheFrameInPlaceUntilItsSizeChangesAndOtherEndMarksAreDropped() throws Exception {
        view.surfaceCreated(holder);
        app.m_ImageData_Queue.add(frame(200, 100, 50, RED, 0, 0, 10));
        // A bEnd of 0 is dropped, so the green tile at 50 never shows and 55, 5 stays white; the
        // marks 200 and 201 are both drawn into the same frame.
        app.m_ImageData_Queue.add(frame(0, 100, 50, GREEN, 50, 0, 10));
        app.m_ImageData_Queue.add(frame(201, 100, 50, BLUE, 20, 0, 10));
        drawn();
        assertEquals(RED, view.m_bmp.getPixel(5, 5));
        assertEquals(Color.WHITE, view.m_bmp.getPixel(55, 5));
        assertEquals(BLUE, view.m_bmp.getPixel(25, 5));

        // A width of 60 instead of 100 replaces the frame with a new white one, so the red drawn
        // earlier at 5, 5 is gone.
        app.m_ImageData_Queue.add(frame(200, 60, 50, BLUE, 20, 0, 10));
        drawn();
        assertEquals(60, view.m_bmp.getWidth());
        assertEquals(Color.WHITE, view.m_bmp.getPixel(5, 5));
    }

    @Test
    public void firstFrameIsFittedAndDoubleTapsCycleFullThenOriginal() throws Exception {
        view.surfaceCreated(holder);
        long lTime = SystemClock.uptimeMillis();
        // This double tap comes before any frame exists, and the first frame still shows fitted,
        // so it does not advance the cycle.
        doubleTap(lTime - 5000);
        app.m_ImageData_Queue.add(frame(200, 100, 50, RED, 0, 0, 100));
        drawn();
        // ratio: 200 x 100 centred in the 200 x 200 above the menu bar
        assertEquals(RED, screen.getPixel(100, 55));
        assertEquals(NONE, screen.getPixel(100, 45));

        doubleTap(lTime);
        // full: stretched to 200 x 200
        assertEquals(RED, screen.getPixel(100, 5));
        assertEquals(RED, screen.getPixel(100, 195));

        doubleTap(lTime + 1000);
        // original: 100 x 50 at the top left
        assertEquals(RED, screen.getPixel(95, 45));
        assertEquals(NONE, screen.getPixel(105, 45));
        assertEquals(NONE, screen.getPixel(95, 55));
    }

    @Test
    public void dragPansAndPinchZooms() throws Exception {
        view.surfaceCreated(holder);
        app.m_ImageData_Queue.add(frame(200, 100, 50, RED, 0, 0, 100));
        drawn();
        long lTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, lTime, 10, 10);
        touch(MotionEvent.ACTION_MOVE, lTime + 10, 40, 30);
        touch(MotionEvent.ACTION_UP, lTime + 20, 40, 30);
        // moved by 30, 20: the frame now spans 30..230 x 70..170
        assertEquals(NONE, screen.getPixel(25, 100));
        assertEquals(RED, screen.getPixel(35, 100));
        assertEquals(RED, screen.getPixel(100, 165));

        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        coords[0].x = 0;
        // The first finger goes down at 0, 0 and stays there for the whole pinch.
        touch(MotionEvent.ACTION_DOWN, lTime + 1000, 0, 0);
        // the second finger lifts and comes down again closer: the new pinch starts from its own gap
        int nPointerUp = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int nPointerDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Finger 1 goes 100, 100, 300, then lifts, then comes back down at 100 and moves at 100.
        // Only the spread from 100 to 300 should scale; if the old gap of 300 were kept after it
        // came down again, the last move would shrink the frame.
        int[][] pinch = {{nPointerDown, 100}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 300},
                {nPointerUp, 300}, {nPointerDown, 100}, {MotionEvent.ACTION_MOVE, 100}};
        for (int i = 0; i < pinch.length; i++) {
            coords[1].x = pinch[i][1];
            // Two-pointer event with pointer ids 0 and 1; the pointer-down and pointer-up actions
            // carry pointer index 1 in their index bits.
            view.onTouchEvent(MotionEvent.obtain(0, lTime + 1010 + i * 10, pinch[i][0], 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            Thread.sleep(60);
        }
        touch(MotionEvent.ACTION_UP, lTime + 1400, 0, 0);
        // zoomed by 0.2: 240 x 120 from 30, 70
        assertEquals(RED, screen.getPixel(100, 185));
        assertEquals(NONE, screen.getPixel(100, 195));
    }

    @Test
    public void cameraShowsBottomLeftOrRightForThreeSeconds() throws Exception {
        view.surfaceCreated(holder);
        // Mode 1 puts the camera box at bottom-left and mode 2 at bottom-right.
        app.m_nCameraView = 1;
        app.m_ImageData_Queue.add(frame(200, 200, 100, RED, 0, 0, 200));
        // The 8 x 6 camera bitmap is scaled five times to a 40 x 30 box.
        app.m_CameraData_Queue.add(solid(8, 6, BLUE));
        drawn();
        // box 40 x 30, 10 px from the frame's bottom-left; the frame lies at 0, 50
        assertEquals(BLUE, screen.getPixel(12, 138));
        assertEquals(RED, screen.getPixel(12, 142));
        assertEquals(RED, screen.getPixel(52, 138));
        assertEquals(RED, screen.getPixel(180, 130));

        app.m_nCameraView = 2;
        app.m_CameraData_Queue.add(solid(8, 6, BLUE));
        drawn();
        assertEquals(RED, screen.getPixel(12, 138));
        // At bottom-right the box covers 150..190 x 110..140, and the left corner is repainted
        // with the frame.
        assertEquals(BLUE, screen.getPixel(180, 130));

        // Backdating the camera time by 3.5 s puts it past the 3 s limit, so the next frame draw
        // drops the camera bitmap and the corner shows the frame again.
        view.m_CameraTime = new Date(System.currentTimeMillis() - 3500);
        app.m_ImageData_Queue.add(frame(200, 200, 100, RED, 0, 0, 10));
        drawn();
        assertEquals(RED, screen.getPixel(180, 130));
        assertNull(view.m_bmp_cam);
    }
}
