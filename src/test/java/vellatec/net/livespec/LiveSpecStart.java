/*
 * The start, run by name and not by the tests: under Robolectric, the Android host here, it plays the
 * wallpaper picker's part and the system surface's part, and stands in for the microphone with a
 * 16-bit mono 8 kHz WAV file, paced as the microphone would be. It writes the last frame as a PNG.
 *   mvn -q test -Dtest=LiveSpecStart -Dwav=sweep.wav -Dtype=1 -Dscroll=false -Dpng=target/livespec.png
 */
package vellatec.net.livespec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveSpecStart {

    @Test
    public void run() throws Exception {
        int width = Integer.getInteger("width", 320), height = Integer.getInteger("height", 480);
        String png = System.getProperty("png", "target/livespec.png");
        // The whole WAV file is read into memory. RIFF fields are little-endian, so every getInt
        // below reads them in that order.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(System.getProperty("wav"))))
                .order(ByteOrder.LITTLE_ENDIAN);
        // Chunks start at offset 12, after the RIFF header. Each chunk is a 4-byte id, a 4-byte
        // length and a body, so the walk steps 8 plus the length. If no data chunk is found,
        // getInt runs past the buffer and throws.
        int pos = 12;
        while (wav.getInt(pos) != 0x61746164) // the "data" chunk
            pos += 8 + wav.getInt(pos + 4);
        // The sample window is capped by the bytes the file really holds. For example, a declared
        // length of 16000 with only 10000 bytes left yields a 10000-byte window.
        ByteBuffer samples = ByteBuffer.wrap(wav.array(), pos + 8, Math.min(wav.getInt(pos + 4), wav.capacity() - pos - 8));

        // Counts the reads that delivered samples and reports them at the end as columns drawn.
        AtomicInteger columns = new AtomicInteger();
        // used fires once the samples run out. hidden keeps the recording thread parked until
        // teardown, so it does not spin on empty reads.
        CountDownLatch used = new CountDownLatch(1), hidden = new CountDownLatch(1);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                try {
                    // After signalling that the data is used up, the reader blocks until hidden is
                    // released and then reports a zero-length read.
                    if (!samples.hasRemaining()) {
                        used.countDown();
                        hidden.await();
                        return 0;
                    }
                    // Paces each read like live input. size bytes hold size/2 16-bit samples at
                    // 8000 per second, so 1024 bytes sleep 512 * 1000 / 8000 = 64 ms.
                    Thread.sleep(size / 2 * 1000L / 8000);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++)
                    buffer.put(i, samples.hasRemaining() ? samples.get() : 0);
                columns.incrementAndGet();
                return size;
            }
        });

        // The preferences are written before the service and engine exist, so the engine starts
        // with the requested type and scroll mode. They are stored as strings, as the settings
        // screen stores them.
        RuntimeEnvironment.getApplication().getSharedPreferences(LiveSpec.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("ls_type", System.getProperty("type", "0"))
                .putString("ls_scroll", System.getProperty("scroll", "true")).commit();
        ServiceController<LiveSpec> controller = Robolectric.buildService(LiveSpec.class).create();
        LiveSpec.SpecEngine engine = (LiveSpec.SpecEngine) controller.get().onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        // Plays the system's part in its order: create, surface created, surface sized, then
        // visible. Showing the engine is what starts recording.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
        engine.onVisibilityChanged(true);

        // A bitmap-backed canvas, cleared to opaque black, stands in for the surface. drawFreq is
        // called on it directly.
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(0xff000000);
        // Redraws every 40 ms until the samples are used up. The extra draw afterwards picks up
        // the final columns.
        while (!used.await(40, TimeUnit.MILLISECONDS))
            engine.drawFreq(canvas);
        engine.drawFreq(canvas);

        // The parked reader is released first, because hiding waits for the recording thread to
        // end.
        hidden.countDown();
        engine.onVisibilityChanged(false);
        engine.onDestroy();
        controller.destroy();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(columns + " columns drawn; the last frame is in " + png);
    }
}
