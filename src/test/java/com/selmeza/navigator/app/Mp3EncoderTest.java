package com.selmeza.navigator.app;

import static com.selmeza.navigator.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Mp3EncoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Encodes through Mp3Encoder and answers {id, file name} of the finish event. */
    private Object[] encode(String source, File target, int id) throws InterruptedException {
        Object[] finished = new Object[2];
        Mp3Encoder encoder = new Mp3Encoder();
        encoder.setEventListener(new Mp3EncoderListener() {
            public void onEncodingStarted() {}
            public void onEncodingProgress(int progress) {}
            public void onEncodingFinished(int status, String resultFileName) {
                finished[0] = status;
                finished[1] = resultFileName;
            }
        });
        encoder.encodeToFile(source, target.getPath(), 1, 24, 22050, id);
        until(() -> finished[0] != null, 5000);
        encoder.close();
        return finished;
    }

    @Test
    public void encodesAWavToAnMp3AndReportsTheId() throws Exception {
        // 0.5 s of a 440 Hz sine, 16-bit mono at 22050 Hz
        int samples = 11025;
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(22050).putInt(44100)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 22050)));
        }
        File source = folder.newFile("7.wav");
        Files.write(source.toPath(), wav.array());
        File target = new File(folder.getRoot(), "7.mp3");

        assertEquals(7, encode(source.getPath(), target, 7)[0]);
        byte[] mp3 = Files.readAllBytes(target.toPath());
        assertTrue(mp3.length > 100);
        assertEquals((byte) 0xFF, mp3[0]);
        assertEquals(0xE0, mp3[1] & 0xE0);
    }

    @Test
    public void reportsAMissingSourceAsFinishedWithoutFile() throws Exception {
        Object[] finished = encode(new File(folder.getRoot(), "none.wav").getPath(),
                new File(folder.getRoot(), "none.mp3"), 3);
        assertEquals(3, finished[0]);
        assertNull(finished[1]);
    }
}
