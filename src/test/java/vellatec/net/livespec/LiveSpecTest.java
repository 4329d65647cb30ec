/*
 * Robolectric tests for the LiveSpec service and its engine, fed by a fake microphone that makes
 * sine frames only when the test lets them through. start() installs the fake, writes the
 * preferences and takes the engine through surface setup to visible. feed() releases frames and
 * spins until the service's column counter Cnt shows they were taken. draw() renders into a bitmap
 * whose graph band the checks read back. After each test, stop() opens the microphone before
 * hiding, so the recording thread can finish before teardown.
 */
package vellatec.net.livespec;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioRecord;
import android.view.SurfaceHolder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveSpecTest {
    /**
     * The graph band is Y = 480 / 8 = 60 rows, centred vertically: OFFY = (480 - 60) / 2 = 210.
     */
    static final int W = 320, H = 480, Y = H / 8, OFFY = (H - Y) / 2;

    /** The microphone: each read waits for a frame that the test lets through, a sine of freq and amp. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * One permit lets one read through. The count starts at zero, so the recording thread
         * blocks until feed releases frames.
         */
        final Semaphore frames = new Semaphore(0);
        volatile double freq, amp;
        /**
         * Once set, reads stop waiting for permits. hide sets it so the thread can never stay
         * stuck.
         */
        volatile boolean open;
        /**
         * A nonzero value is returned as the read result in place of samples.
         */
        volatile int error;
        AudioRecord record;
        /**
         * The sample index carries across reads, so the sine stays continuous from one frame to
         * the next.
         */
        int t;

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
            if (!open) frames.acquireUninterruptibly();
            if (error != 0) return error;
            // The writes use absolute indexes on a little-endian duplicate, so the caller's buffer
            // keeps its own order and position.
            buffer = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < size / 2; i++, t++)
                buffer.putShort(2 * i, (short) (amp * Math.sin(2 * Math.PI * freq * t / 8000)));
            return size;
        }
    }

    final Mic mic = new Mic();
    ServiceController<LiveSpec> controller;
    LiveSpec service;
    LiveSpec.SpecEngine engine;

    void start(String type, String scroll) {
        // The provider keeps the AudioRecord, so a test can check its state after a failed read.
        ShadowAudioRecord.setSourceProvider(record -> {
            mic.record = record;
            return mic;
        });
        controller = Robolectric.buildService(LiveSpec.class).create();
        service = controller.get();
        // The preferences go in after the service is created but before its engine, so the engine
        // reads them when it starts.
        prefs().edit().putString("ls_type", type).putString("ls_scroll", scroll).commit();
        engine = (LiveSpec.SpecEngine) service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, W, H);
        engine.onVisibilityChanged(true);
    }

    SharedPreferences prefs() {
        return service.getSharedPreferences(LiveSpec.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    void hide() {
        mic.open = true;
        mic.frames.release();
        engine.onVisibilityChanged(false);
    }

    @After
    public void stop() {
        hide();
        engine.onDestroy();
        controller.destroy();
    }

    /** Lets n frames of a sine through the microphone and waits until the engine has taken them. */
    void feed(int n, double freq, double amp) {
        // Cnt wraps at the width. For example, Cnt 318 plus 4 frames gives a target of 2.
        int target = (service.Cnt + n) % W;
        mic.freq = freq;
        mic.amp = amp;
        mic.frames.release(n);
        // Waits until the counter reaches the target and every released permit is consumed.
        while (service.Cnt != target || mic.frames.availablePermits() > 0)
            Thread.yield();
    }

    Bitmap draw(int background) {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(background);
        engine.drawFreq(new Canvas(bitmap));
        return bitmap;
    }

    /** The graph rows of the newest column, at the right edge in scroll mode. */
    int[] newestColumn() {
        int[] column = new int[Y];
        // Reads a one-pixel-wide strip at x = W - 1 covering rows OFFY to OFFY + Y - 1.
        draw(0).getPixels(column, 0, 1, W - 1, OFFY, 1, Y);
        return column;
    }

    /** The palette rises in its RGB value from black to white, so the highest value is the loudest row. */
    static int loudestRow(int[] column) {
        int row = 0;
        for (int i = 1; i < column.length; i++)
            if ((column[i] & 0xffffff) > (column[row] & 0xffffff)) row = i;
        return row;
    }

    static int rowOf(double freq) {
        // Maps 0 to 4000 Hz linearly from the bottom row to the top. For example, 1100 Hz gives
        // 16.5, truncated to 16, so row 43, and 2900 Hz gives 43.5, truncated to 43, so row 16.
        return Y - 1 - (int) (freq / 4000 * Y);
    }

    @Test
    public void spectrumLightsTheRowOfEachFrequencyAndSilenceStaysBlack() {
        start("0", "true");
        feed(4, 1100, 20000);
        assertEquals(rowOf(1100), loudestRow(newestColumn()));
        feed(4, 2900, 20000);
        assertEquals(rowOf(2900), loudestRow(newestColumn()));
        assertTrue(rowOf(2900) < rowOf(1100));
        // Silence must leave every row of the new column pure black.
        feed(4, 0, 0);
        for (int pixel : newestColumn())
            assertEquals(Color.BLACK, pixel);
    }

    @Test
    public void levelWindowClampsAtBothEnds() {
        start("0", "true");
        // A window from -100 to -90 dB: a -30 dB sine is above it, the quiet far rows below it.
        service.lowa = -100;
        service.higha = -90;
        // The listener is called by hand, so the engine takes up the new window fields before the
        // next frames arrive.
        engine.onSharedPreferenceChanged(prefs(), null);
        feed(4, 1100, 1000);
        // The native column itself: drawing may round a colour.
        assertEquals(Color.WHITE, service.AmpCol[rowOf(1100)]);
        assertEquals(Color.BLACK, service.AmpCol[rowOf(3500)]);
    }

    /**
     * Counts the rows of a column that are not pure black.
     */
    static int lit(int[] column) {
        int n = 0;
        for (int pixel : column)
            if (pixel != Color.BLACK) n++;
        return n;
    }

    @Test
    public void waveformOfALoudFrameSpansMoreRows() {
        start("1", "true");
        // A single frame at amp 8000 against one at 500, 16 times quieter, must light more than
        // twice as many rows, and the quiet one at least one row.
        feed(1, 300, 8000);
        int loud = lit(newestColumn());
        feed(1, 300, 500);
        int quiet = lit(newestColumn());
        assertTrue(loud + " rows against " + quiet, loud > 2 * quiet && quiet > 0);
    }

    @Test
    public void overwriteBlanksTwoFramesThenDrawsNewColumnsInPlace() {
        start("0", "true");
        // Switches to overwrite mode after the engine is already running.
        prefs().edit().putString("ls_scroll", "false").commit();
        // Each of the first two draws after the switch paints black over the red background.
        assertEquals(Color.BLACK, draw(Color.RED).getPixel(0, 0));
        assertEquals(Color.BLACK, draw(Color.RED).getPixel(0, 0));
        // Three frames land in columns 0 to 2. Column 3, the right edge and the rows outside the
        // graph keep the background.
        feed(3, 1100, 20000);
        Bitmap bitmap = draw(Color.RED);
        assertEquals(Color.RED, bitmap.getPixel(0, 0));
        assertNotEquals(Color.BLACK, bitmap.getPixel(2, OFFY + rowOf(1100)));
        assertEquals(Color.RED, bitmap.getPixel(3, OFFY + rowOf(1100)));
        assertEquals(Color.RED, bitmap.getPixel(W - 1, OFFY + rowOf(1100)));
    }

    @Test
    public void showingStartsRecordingAndHidingStopsIt() {
        start("0", "true");
        GetAudio first = service.GetAudioInstance;
        Thread thread = service.AudioThread;
        // ChkOK gives 1 while recording, and a second StartAudio returns -2 while recording is
        // already running.
        assertEquals(1, first.ChkOK());
        assertEquals(-2, service.StartAudio());
        hide();
        // Hiding drops the recorder instance and ends its thread.
        assertNull(service.GetAudioInstance);
        assertFalse(thread.isAlive());
        engine.onVisibilityChanged(true);
        // Showing again builds a fresh recorder instead of reusing the old one.
        assertNotSame(first, service.GetAudioInstance);
        assertEquals(1, service.GetAudioInstance.ChkOK());
    }

    @Test
    public void aFailedReadStopsAndReleasesTheMicrophone() throws InterruptedException {
        start("0", "true");
        mic.error = AudioRecord.ERROR_DEAD_OBJECT;
        // One permit wakes the blocked read, so it can return the error code.
        mic.frames.release();
        // A bounded join, after which an uninitialized record shows that the failed read released
        // the microphone.
        service.AudioThread.join(5000);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, mic.record.getState());
    }
}
