/*
 * Captures mono 16-bit microphone audio at 8000 Hz on its own thread and passes each fixed-size
 * frame to the owning LiveSpec through SetData. setframeSize must be called before the thread
 * starts, because reads happen only once the sample buffer exists. IsOK starts at 0, becomes 1
 * once recording has begun, or becomes -1 if the recorder cannot be initialised or started; the
 * owner polls it. setRecording(false) ends the read loop, after which the recorder is stopped and
 * released.
 */
package vellatec.net.livespec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import java.nio.ByteBuffer;

public class GetAudio implements Runnable {

    private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    private int frameSize = 256;
    private ByteBuffer smpBuffer = null;

    /**
     * Start-up status polled from another thread, hence volatile.
     */
    public volatile int IsOK = 0;
    private int frequency = 8000;
    private int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    private LiveSpec lsp;
    private volatile boolean isRecording;

    public GetAudio(LiveSpec parent) {
        lsp = parent;
        isRecording = true;
    }

    public int ChkOK () {
        return IsOK;
    }

    @Override
    public void run() {
        int recframeSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        // The recorder buffer grows in steps of the minimum size until it is at least 8192 bytes
        // and a whole number of frames; e.g. a minimum of 640 gives 1280, then 8320, and then
        // 10240, the first multiple of 512.
        int audioBufSize = recframeSize * 2;
        while (audioBufSize < 8192)
            audioBufSize += recframeSize;
        // frameSize * 2 is the frame length in bytes, since each sample is two bytes.
        while (audioBufSize % (frameSize * 2) != 0)
            audioBufSize += recframeSize;

        AudioRecord audioRecord = new AudioRecord(AudioSource.MIC, frequency, channelConfiguration, 
                                                  audioEncoding, audioBufSize);

        if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
            try {
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                audioRecord.release();
                IsOK = -1;
                return;
            }
            // Seen by WaitForAudio, which ends its wait once IsOK is nonzero.
            IsOK = 1;
            try {
                while(isRecording) {
                    if (smpBuffer != null) {
                        // Fills the reused direct buffer with one frame of frameSize samples.
                        int bufferReadResult = audioRecord.read(smpBuffer, frameSize * 2); 

                        if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
                            throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
                        } else if (bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
                            throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
                        } else if (bufferReadResult < 0) {
                            throw new IllegalStateException("read() returned error " + bufferReadResult);
                        }
                        // Runs on this thread, so SetData must finish with the buffer before the
                        // next read overwrites it.
                        lsp.SetData(smpBuffer, frameSize);
                    }
                }
            } catch (IllegalStateException e) {
                // A failed read ends recording; the recorder is still stopped and released below.
            }
            audioRecord.stop();
            audioRecord.release();
        } else {
            audioRecord.release();
            IsOK = -1;
        }
    }

    /**
     * Two bytes are allocated per sample, matching the read length in run.
     */
    public void setframeSize(int frsize) {
        frameSize = frsize;
        smpBuffer = ByteBuffer.allocateDirect(frameSize * 2);
    }

    public void setRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

}
