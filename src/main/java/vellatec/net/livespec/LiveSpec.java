/*
 * A live wallpaper service that draws a live audio display, either a spectrum or a waveform as
 * chosen by the "ls_type" preference. The GetAudio thread calls SetData for each frame. Native
 * DoSpec or DoWav turns the frame into a column of y colours, and that column is written at
 * position Cnt of the x-by-y pixel array BmData. On the UI thread, SpecEngine.drawFrame reposts
 * itself at 25 frames per second while visible and blits BmData, either scrolled or in place.
 * Audio starts when the wallpaper becomes visible and stops when it is hidden.
 */
package vellatec.net.livespec;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

public class LiveSpec extends WallpaperService {

    public static final String SHARED_PREFS_NAME="lssettings";
    /**
     * Implemented in the library loaded below; SetData uses DoSpec and DoWav to fill amp_col with
     * one column of y colour values.
     */
    public native void DoSpec(ByteBuffer bbuf, int amp_col[], int len, int iMode, int Ampd, float lowfreq, float highfreq, int RealOut,
                              int PD);
    public native void DoWav(ByteBuffer bbuf, int amp_col[], int len, int Ampd, int iShift, int ColMode);
    public native void InitSpec(int N);
    public native void ExitSpec();
    public native void SetAmpConv(int amp[], int ncol, int maxamp, float db_min, float db_max, int ColorMode);

    private final Handler mHandler = new Handler();

    int FFTSize = 512;
    /**
     * Both tables are indexed by Gain; index 4, for example, gives a shift of 2 and a gain of 12
     * dB.
     */
    public static final int[] ShiftTab = {-2, -1, 0, 1, 2, 4};
    public static final int[] GainTab = {-12, -6, 0, 6, 12, 24};

    int height = 480;
    int width = 320;

    int x;
    int y;
    int offy;
    int[] BmData = null;
    float lowa = -70;
    float higha = 10;
    int ColorMode = 0;
    int GrSize = 0;
    int Gain = 4; // GainTab[] index

    int mType = 0;
    boolean boScrl = false;

    int ClrGraph = 0;
    int Cnt = 0;
    int OldCnt = 0;
    int OldCnt2 = 0;

    int[] AmpCol;

    /**
     * Rebuilds only when there is no bitmap yet or boForce is set. The graph band height depends
     * on GrSize and is centred vertically; e.g. h = 800 with GrSize 0 gives y = 100 and offy =
     * 350.
     */
    void SetSize (int w, int h, boolean boForce) {
        if (BmData == null || boForce) {
            x = w;
            width = w;
            height = h;
            if (GrSize == 0) {
                y = h >> 3;
            } else if (GrSize == 1) {
                y = h >> 2;
            } else {
                y = h >> 1;
            }
            offy = (h - y) / 2;

            // Pixels are stored row by row, so the pixel at column c and row r is at index r * x +
            // c.
            BmData = new int[x * y];
            AmpCol = new int[y];
            for (int i = 0; i < x * y; i++)
                BmData[i] = 0;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ExitSpec();
    }

    @Override
    public Engine onCreateEngine() {
        spe = new SpecEngine();
        return spe;
    }

    private boolean mVisible;
    GetAudio GetAudioInstance = null;
    Thread AudioThread = null;

    /**
     * Spins for up to 3 s and returns whether or not the audio thread has reported, so IsOK can
     * still be 0 afterwards.
     */
    protected void WaitForAudio() {
        long lstart = System.currentTimeMillis();
        while(GetAudioInstance.IsOK == 0) {
            long now = System.currentTimeMillis(); // wait up to 3s for the audio thread to start
            if (now - lstart > 3000)
                return;
        }
        
    }

    /**
     * Returns -2 if audio is already running; otherwise returns IsOK: 1 for started, -1 for
     * failed, or 0 on timeout.
     */
    int StartAudio () {
        if (GetAudioInstance != null)
            return -2;
        
        GetAudioInstance = new GetAudio(this);
        // FFTSize / 2 gives frames of 256 samples.
        GetAudioInstance.setframeSize(FFTSize / 2);
        AudioThread = new Thread(GetAudioInstance);
        AudioThread.start();
        WaitForAudio();
        return GetAudioInstance.IsOK;
    }

    void StopAudio () {
        if (GetAudioInstance == null)
            return;

        GetAudioInstance.setRecording(false);
        try {
            // Waiting for the thread ensures the recorder is released before a later StartAudio
            // creates a new one.
            AudioThread.join();
        } catch (InterruptedException e) {}
        AudioThread = null;
        GetAudioInstance = null;
    }

    class SpecEngine extends Engine
        implements SharedPreferences.OnSharedPreferenceChangeListener {
        private final Runnable mDrawFreq = new Runnable() {
                public void run() {
                    drawFrame();
                }
            };
        private SharedPreferences mPrefs;

        SpecEngine() {
            InitSpec(FFTSize);

            mPrefs = LiveSpec.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            mPrefs.registerOnSharedPreferenceChangeListener(this);
            // A null key applies all current settings once, at creation.
            onSharedPreferenceChanged(mPrefs, null);
        }

        public void onSharedPreferenceChanged(
                                              SharedPreferences prefs, String key) {
            mType = Integer.valueOf (prefs.getString ("ls_type", "0"));

            boolean scrl = Boolean.valueOf (prefs.getString ("ls_scroll", "true"));
            // Leaving scroll mode sets ClrGraph so the next two frames paint the surface black
            // before drawing.
            if (!scrl && boScrl) {
                ClrGraph = 2;
            }
            boScrl = scrl;
            // Spectrum mode uses gain index 2 (0 dB), which gives a range of -70 to 10. Wave mode
            // uses index 4, which gives -82 to -2.
            if (mType == 0) Gain = 2; else Gain = 4;
            SetAmpConv(null, 0, 0, lowa - GainTab[Gain], higha - GainTab[Gain], ColorMode);
        }
            
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
            mHandler.removeCallbacks(mDrawFreq);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
                StartAudio(); // retval not checked
                drawFrame();
            } else {
                StopAudio ();
                mHandler.removeCallbacks(mDrawFreq);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height)
        {
            super.onSurfaceChanged(holder, format, width, height);
            // Passing false keeps an existing bitmap when the surface changes again later.
            SetSize (width, height, false);
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
        }

        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();

            Canvas c = null;
            try {
                // lockCanvas can return null, so the canvas is unlocked only if it was obtained.
                c = holder.lockCanvas();
                if (c != null) {
                    // draw something
                    drawFreq(c);
                }
            } finally {
                if (c != null) holder.unlockCanvasAndPost(c);
            }

            // Reschedule the next redraw
            mHandler.removeCallbacks(mDrawFreq);
            if (mVisible) {
                // Pending draws are removed first so that only one is ever queued; 1000 / 25 gives
                // a 40 ms delay.
                mHandler.postDelayed(mDrawFreq, 1000 / 25);
            }
        }

        void drawFreq(Canvas c) {
            if (BmData == null)
                return;

            // Reads a single snapshot of Cnt, which the audio thread keeps advancing.
            int cnt = Cnt;
            if (cnt >= x)
                cnt = 0;

            if (ClrGraph > 0) {
                ClrGraph--;
                Paint pnt = new Paint ();
                pnt.setStyle(Paint.Style.FILL);
                pnt.setColor (Color.BLACK);
                c.drawRect (0, 0, width, height, pnt);
            }
                    
            if (boScrl) {
                // With x = 320 and cnt = 100, source columns 100 to 319 go to 0 to 219 and columns
                // 0 to 99 go to 220 to 319, putting the newest column at the right edge.
                c.drawBitmap(BmData, cnt, x, 0, offy, x - cnt, y, false, null);
                c.drawBitmap(BmData, 0  , x, x - cnt, offy, cnt, y, false, null);
            } else {
                // Redraws only the columns from OldCnt up to cnt, in two parts when the write
                // position has wrapped past the end.
                if (cnt >= OldCnt) {
                    c.drawBitmap(BmData, OldCnt, x, OldCnt, offy, cnt - OldCnt, y, false, null);
                } else {
                    c.drawBitmap(BmData, OldCnt, x, OldCnt, offy, x - OldCnt, y, false, null);
                    c.drawBitmap(BmData, 0     , x, 0, offy, cnt, y, false, null);
                }
            }
            // OldCnt takes the position from two frames back, so each in-place redraw covers the
            // columns written over the last two frames.
            OldCnt = OldCnt2;
            OldCnt2 = cnt;
            if (OldCnt < 0) OldCnt += x;
        }
    }

    SpecEngine spe = null;

    /**
     * Called on the audio thread once per frame.
     */
    public void SetData (ByteBuffer bbuf, int Size) {
        if (BmData == null)
            return;

        if (mType == 0)
            DoSpec (bbuf, AmpCol, Size, 0, y, 0, 1, 1, 0);
        else
            DoWav (bbuf, AmpCol, Size, y, ShiftTab[Gain], ColorMode);

        // Copy the new column into the bitmap
        int cnt = Cnt;
        // Writes the new column at Cnt from top to bottom, stepping x each row; with x = 320 the
        // indices are Cnt, Cnt + 320, and so on.
        for (int i = 0; i < y; i++) {
            BmData[cnt] = AmpCol[i];
            cnt += x;
        }
        // Wraps back to the left column once x columns have been written.
        if (++Cnt >= x) Cnt = 0;
    }

    static {
        // Loaded when the class initialises, before any native method can be called.
        System.loadLibrary("LiveSpec-jni");
    }
}
