/*
 * Mp3Encoder's native part: reads a 16-bit PCM WAV file and writes it as MP3 through LAME,
 * reporting start, progress (percent), finish and abort through Mp3Encoder.encodingCallback.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <lame/lame.h>

enum { EVENT_START = 0, EVENT_PROGRESS = 1, EVENT_FINISHED = 2, EVENT_ABORTED = 3 };

#define FRAMES 4096

/* The encoder handle: sample and MP3 buffers reused by every file. */
typedef struct {
    short pcm[FRAMES * 2];
    unsigned char mp3[FRAMES * 5 / 4 + 7200];
} encoder;

static unsigned le16(const unsigned char *b) { return b[0] | b[1] << 8; }
static unsigned long le32(const unsigned char *b) { return le16(b) | (unsigned long) le16(b + 2) << 16; }

static void report(JNIEnv *env, jobject self, int event, int id, int status, const char *file) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "encodingCallback",
                                      "(IIILjava/lang/String;)V");
    jstring name = file ? (*env)->NewStringUTF(env, file) : NULL;
    (*env)->CallVoidMethod(env, self, m, event, id, status, name);
    if (name) (*env)->DeleteLocalRef(env, name);
}

/*
 * Walks the RIFF chunks up to "data"; fills channels, rate and the data size and leaves the
 * file at the first sample. Returns 0 for a 16-bit PCM WAV, -1 otherwise.
 */
static int read_wav_header(FILE *in, int *channels, int *rate, unsigned long *size) {
    unsigned char b[16];
    int bits = 0;
    if (fread(b, 1, 12, in) != 12 || memcmp(b, "RIFF", 4) || memcmp(b + 8, "WAVE", 4)) return -1;
    while (fread(b, 1, 8, in) == 8) {
        unsigned long len = le32(b + 4);
        if (!memcmp(b, "data", 4)) {
            *size = len;
            return bits == 16 && (*channels == 1 || *channels == 2) ? 0 : -1;
        }
        if (!memcmp(b, "fmt ", 4) && len >= 16) {
            if (fread(b, 1, 16, in) != 16) return -1;
            /* 1 is PCM, 0xFFFE the extensible form */
            if (le16(b) != 1 && le16(b) != 0xFFFE) return -1;
            *channels = le16(b + 2);
            *rate = (int) le32(b + 4);
            bits = le16(b + 14);
            len -= 16;
        }
        if (fseek(in, (long) (len + (len & 1)), SEEK_CUR)) return -1;
    }
    return -1;
}

JNIEXPORT jlong JNICALL Java_com_selmeza_navigator_app_Mp3Encoder_initEncoder(JNIEnv *env, jobject self) {
    encoder *e = malloc(sizeof(encoder));
    return e ? (jlong) (intptr_t) e : -1;
}

JNIEXPORT void JNICALL Java_com_selmeza_navigator_app_Mp3Encoder_closeEncoder(JNIEnv *env, jobject self,
                                                                               jlong handle) {
    free((encoder *) (intptr_t) handle);
}

/* Returns 0 when the MP3 was written, 1 when encoding was aborted. */
JNIEXPORT jint JNICALL Java_com_selmeza_navigator_app_Mp3Encoder_encodeFile(
        JNIEnv *env, jobject self, jlong handle, jint id, jstring sourcePath, jstring targetPath,
        jboolean bStopThreadWhenFinished, jint channels, jint bitRate, jint sampleRate) {
    encoder *e = (encoder *) (intptr_t) handle;
    const char *src = (*env)->GetStringUTFChars(env, sourcePath, NULL);
    const char *dst = (*env)->GetStringUTFChars(env, targetPath, NULL);
    FILE *in = fopen(src, "rb"), *out = NULL;
    lame_global_flags *gf = NULL;
    int inChannels = 0, inRate = 0, n, len, percent = -1, failed = 1;
    unsigned long size = 0, done = 0;

    report(env, self, EVENT_START, id, 0, dst);
    if (handle == -1 || !in || read_wav_header(in, &inChannels, &inRate, &size)
            || !(out = fopen(dst, "wb")) || !(gf = lame_init())) goto end;
    lame_set_num_channels(gf, inChannels);
    lame_set_in_samplerate(gf, inRate);
    lame_set_out_samplerate(gf, sampleRate);
    /* The caller gives kbps (24 for voice); a value in bits per second is scaled down. */
    lame_set_brate(gf, bitRate >= 1000 ? bitRate / 1000 : bitRate);
    lame_set_mode(gf, channels == 1 ? MONO : JOINT_STEREO);
    lame_set_bWriteVbrTag(gf, 0);
    if (lame_init_params(gf) < 0) goto end;

    while (done < size) {
        unsigned long left = (size - done) / (2 * inChannels);
        if ((n = (int) fread(e->pcm, 2 * inChannels, left < FRAMES ? left : FRAMES, in)) <= 0) break;
        done += (unsigned long) n * 2 * inChannels;
        len = inChannels == 1
              ? lame_encode_buffer(gf, e->pcm, e->pcm, n, e->mp3, sizeof(e->mp3))
              : lame_encode_buffer_interleaved(gf, e->pcm, n, e->mp3, sizeof(e->mp3));
        if (len < 0 || fwrite(e->mp3, 1, len, out) != (size_t) len) goto end;
        if ((int) (done * 100 / size) != percent) {
            percent = (int) (done * 100 / size);
            report(env, self, EVENT_PROGRESS, id, percent, NULL);
        }
    }
    len = lame_encode_flush(gf, e->mp3, sizeof(e->mp3));
    failed = len < 0 || fwrite(e->mp3, 1, len, out) != (size_t) len;

end:
    if (gf) lame_close(gf);
    if (in) fclose(in);
    if (out && fclose(out)) failed = 1;
    if (failed) report(env, self, EVENT_ABORTED, id, -1, NULL);
    else report(env, self, EVENT_FINISHED, id, 0, dst);
    (*env)->ReleaseStringUTFChars(env, sourcePath, src);
    (*env)->ReleaseStringUTFChars(env, targetPath, dst);
    return failed;
}
