/*
 * Receives encoder start, progress and end; a null result name means aborted.
 */
package com.selmeza.navigator.app;

public interface Mp3EncoderListener {

    void onEncodingStarted();
    void onEncodingProgress(int progress);
    void onEncodingFinished(int id, String resultFileName);

}
