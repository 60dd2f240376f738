package com.selmeza.navigator.app;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Class which encodes wav file to mp3 file format
 */
public class Mp3Encoder {

    public static final int eventIdStartEncode = 0;
    public static final int eventIdEncodingProgress = 1;
    public static final int eventIdEncodeFinished = 2;
    public static final int eventIdEncodeAborted = 3;

    private boolean isEncoding;
    private final Object mutex = new Object();

    private Mp3EncoderListener listener;

    private long lameHandle;
    private HandlerThread encoderThread;
    private Looper encoderLooper;
    private Handler encoderHandler;

    private Handler eventHandler;

    static {
        // Loaded once when the class is initialised, so the native library is present before any
        // native method below can run.
        System.loadLibrary("mp3lame");
    }

    public Mp3Encoder() {
        // close() treats -1 as "no encoder" and skips closeEncoder for it.
        lameHandle = initEncoder();
        encoderThread = new HandlerThread("lameEncoderThread");
        encoderThread.start();
        encoderLooper = encoderThread.getLooper();

        // getLooper() returns null if the thread is not alive; encoderHandler then stays null and
        // encodeToFile and cancel only reset state.
        if (encoderLooper != null) {
            encoderHandler = new Handler(encoderLooper);
        }

        // Handler for encoding status
        eventHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case eventIdStartEncode:
                        if (listener != null) {
                            listener.onEncodingStarted();
                        }
                        break;

                    case eventIdEncodingProgress:
                        if (listener != null) {
                            listener.onEncodingProgress(msg.arg2);
                        }
                        break;

                    case eventIdEncodeFinished:
                        if (listener != null) {
                            listener.onEncodingFinished(msg.arg1, (String) msg.obj);
                        }
                        break;

                    // An abort is reported through onEncodingFinished with a null file name, which
                    // is how listeners tell it from success.
                    case eventIdEncodeAborted:
                        if (listener != null) {
                            listener.onEncodingFinished(msg.arg1, null);
                        }
                        break;
                }

                super.handleMessage(msg);
            }
        };
    }

    public void setEventListener(Mp3EncoderListener listener) {
        this.listener = listener;
    }

    public void close() {
        // Queued jobs are dropped before the native encoder is released; a job already running is
        // not interrupted by this. The encoder thread ends after it.
        cancel();
        encoderThread.quit();

        if (lameHandle != -1) {
            closeEncoder(lameHandle);
            lameHandle = -1;
        }
    }


    @Override
    protected void finalize() throws Throwable {
        close();
    }

    public boolean isEncoding() {
        return isEncoding;
    }

    public void cancel() {

        if (encoderHandler != null) {
            // A null token removes every pending callback and message on the encoder thread.
            encoderHandler.removeCallbacksAndMessages(null);

        }

        synchronized (mutex) { isEncoding = false; }
    }


    /**
     * Jobs run one at a time, in posting order, on the single encoder thread. Exceptions are
     * printed and swallowed, so results arrive only through the listener.
     */
    public void encodeToFile(final String sourcePath, final String targetPath, final int channels, final int bitRate,
                             final int sampleRate, final int id) {

        if (encoderHandler != null) {
            encoderHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        encodeFile(lameHandle, id, sourcePath, targetPath, false, channels, bitRate, sampleRate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * isEncoding is updated under the mutex before the event is posted, so it already reflects the
     * event when the listener runs.
     */
    private void encodingCallback(int eventId, int id, int status, String fileName) {
        Message msg = new Message();
        msg.what = eventId;
        msg.arg1 = id;
        msg.arg2 = status;
        msg.obj = fileName;

        switch (eventId) {
            case eventIdStartEncode:
                synchronized (mutex) { isEncoding = true; }
                break;


            case eventIdEncodingProgress:
                break;

            case eventIdEncodeAborted:
            case eventIdEncodeFinished:
                synchronized (mutex) { isEncoding = false; }
                break;
        }

        if (eventHandler != null) {
            eventHandler.sendMessage(msg);
        }
    }


    /**
     * Creates the encoder instance
     * @return encoder handle
     */
    private native long initEncoder();

    /**
     * Destroys the encoder object.
     *
     * @param handle of the encoder
     */
    private native void closeEncoder(long handle);

    /**
     * Encodes mp3 file from wav file
     * @param handle - encoder handle
     * @param sourcePath - input wav file path
     * @param targetPath - output mp3 file path
     * @param bStopThreadWhenFinished - for mp3 stream
     * @param channels - num of audio channels
     * @param bitRate - bits per second
     * @param sampleRate - sample rate
     * @return aborted status
     */
    private native int encodeFile(long handle, int id, String sourcePath, String targetPath,
                         boolean bStopThreadWhenFinished,
                         int channels, int bitRate, int sampleRate);

}
