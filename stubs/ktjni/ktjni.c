/*
 * Stand-in for the native transcription engine (library ktjni), which can't be had here.
 * It implements Kt's native methods plainly, from what their callers need:
 *   create / loadBackends   one engine, nothing to load;
 *   load / append           keep the PCM they are given (interleaved, with channels and rate);
 *   pull                    after "play", the loaded audio from the play position as 48 kHz mono,
 *                           silence otherwise;
 *   call                    JSON commands: cloudAudio, release, play, stop, export; anything else
 *                           answers {"ok":false,"error":"unknown cmd"}.
 * No transcription is done.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    pthread_mutex_t lock;
    float *pcm;         /* interleaved samples */
    long count;         /* samples held */
    int channels;
    double rate;
    int playing;
    double position;    /* play position, in source frames */
} Engine;

/* The value after "key": in a flat JSON object, or NULL. */
static const char *json_value(const char *json, const char *key) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    const char *at = strstr(json, pattern);
    if (!at) return NULL;
    at += strlen(pattern);
    while (*at == ' ' || *at == ':') at++;
    return at;
}

static double json_number(const char *json, const char *key, double fallback) {
    const char *at = json_value(json, key);
    if (!at) return fallback;
    char *end;
    double value = strtod(at, &end);
    return end == at ? fallback : value;
}

/* Copies a string value, undoing the escapes of quote, backslash and slash. */
static int json_string(const char *json, const char *key, char *out, size_t size) {
    const char *at = json_value(json, key);
    if (!at || *at != '"') return 0;
    size_t n = 0;
    for (at++; *at && *at != '"' && n + 1 < size; at++) {
        if (*at == '\\' && at[1]) at++;
        out[n++] = *at;
    }
    out[n] = 0;
    return 1;
}

/* Appends text to a growing reply, escaping it when it is a JSON string's content. */
static void append_text(char **buf, size_t *len, size_t *cap, const char *text, int escape) {
    size_t need = *len + strlen(text) * 2 + 1;
    if (need > *cap) {
        *cap = need * 2;
        *buf = realloc(*buf, *cap);
    }
    for (; *text; text++) {
        if (escape && (*text == '"' || *text == '\\')) (*buf)[(*len)++] = '\\';
        (*buf)[(*len)++] = *text;
    }
    (*buf)[*len] = 0;
}

static void put_le(FILE *f, unsigned value, int size) {
    for (int i = 0; i < size; i++) fputc((value >> (8 * i)) & 0xff, f);
}

/* Writes frames [first, first + frames) of the loaded audio as a 16-bit PCM WAV. */
static int write_wav(Engine *e, const char *path, long first, long frames) {
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    unsigned data = (unsigned) (frames * e->channels * 2);
    fwrite("RIFF", 1, 4, f);
    put_le(f, 36 + data, 4);
    fwrite("WAVEfmt ", 1, 8, f);
    put_le(f, 16, 4);
    put_le(f, 1, 2);
    put_le(f, e->channels, 2);
    put_le(f, (unsigned) e->rate, 4);
    put_le(f, (unsigned) e->rate * e->channels * 2, 4);
    put_le(f, e->channels * 2, 2);
    put_le(f, 16, 2);
    fwrite("data", 1, 4, f);
    put_le(f, data, 4);
    for (long i = first * e->channels; i < (first + frames) * e->channels; i++) {
        float s = e->pcm[i];
        s = s > 1 ? 1 : s < -1 ? -1 : s;
        put_le(f, (unsigned) (short) (s * 32767), 2);
    }
    return fclose(f) == 0;
}

static jbyteArray to_bytes(JNIEnv *env, const char *text) {
    jsize n = (jsize) strlen(text);
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) text);
    return out;
}

JNIEXPORT void JNICALL Java_com_ixrivio_khbros_transcribe_Kt_loadBackends(JNIEnv *env, jclass cls, jbyteArray dir) {
}

JNIEXPORT jlong JNICALL Java_com_ixrivio_khbros_transcribe_Kt_create(JNIEnv *env, jclass cls) {
    Engine *e = calloc(1, sizeof(Engine));
    pthread_mutex_init(&e->lock, NULL);
    return (jlong) (intptr_t) e;
}

static jboolean keep(JNIEnv *env, Engine *e, jfloatArray pcm, jint channels, jdouble rate, int append) {
    jsize n = (*env)->GetArrayLength(env, pcm);
    if (n <= 0 || channels <= 0 || rate <= 0) return JNI_FALSE;
    pthread_mutex_lock(&e->lock);
    if (!append) {
        e->count = 0;
        e->channels = channels;
        e->rate = rate;
        e->playing = 0;
        e->position = 0;
    }
    e->pcm = realloc(e->pcm, sizeof(float) * (e->count + n));
    (*env)->GetFloatArrayRegion(env, pcm, 0, n, e->pcm + e->count);
    e->count += n;
    pthread_mutex_unlock(&e->lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixrivio_khbros_transcribe_Kt_load(JNIEnv *env, jclass cls, jlong handle,
        jfloatArray pcm, jint channels, jdouble rate, jbyteArray name) {
    return keep(env, (Engine *) (intptr_t) handle, pcm, channels, rate, 0);
}

JNIEXPORT jboolean JNICALL Java_com_ixrivio_khbros_transcribe_Kt_append(JNIEnv *env, jclass cls, jlong handle,
        jfloatArray pcm, jint channels, jdouble rate) {
    Engine *e = (Engine *) (intptr_t) handle;
    return e->count == 0 ? keep(env, e, pcm, channels, rate, 0) : keep(env, e, pcm, channels, rate, 1);
}

JNIEXPORT void JNICALL Java_com_ixrivio_khbros_transcribe_Kt_pull(JNIEnv *env, jclass cls, jlong handle, jfloatArray out, jint count) {
    Engine *e = (Engine *) (intptr_t) handle;
    float *block = calloc(count > 0 ? count : 1, sizeof(float));
    if (e) {
        pthread_mutex_lock(&e->lock);
        long frames = e->channels ? e->count / e->channels : 0;
        for (jint i = 0; i < count && e->playing; i++) {
            long frame = (long) e->position;
            if (frame >= frames) {
                e->playing = 0;
                break;
            }
            float sum = 0;
            for (int c = 0; c < e->channels; c++) sum += e->pcm[frame * e->channels + c];
            block[i] = sum / e->channels;
            e->position += e->rate / 48000.0;
        }
        pthread_mutex_unlock(&e->lock);
    }
    (*env)->SetFloatArrayRegion(env, out, 0, count, block);
    free(block);
}

JNIEXPORT jbyteArray JNICALL Java_com_ixrivio_khbros_transcribe_Kt_call(JNIEnv *env, jclass cls, jlong handle, jbyteArray request) {
    Engine *e = (Engine *) (intptr_t) handle;
    jsize n = (*env)->GetArrayLength(env, request);
    char *json = calloc(n + 1, 1);
    (*env)->GetByteArrayRegion(env, request, 0, n, (jbyte *) json);
    char cmd[64] = "", path[4096] = "", event[4200] = "";
    size_t len = 0, cap = 256;
    char *reply = calloc(cap, 1);
    json_string(json, "cmd", cmd, sizeof cmd);
    if (!e) {
        append_text(&reply, &len, &cap, "{\"ok\":false,\"error\":\"no engine\"}", 0);
    } else if (!strcmp(cmd, "play") || !strcmp(cmd, "stop") || !strcmp(cmd, "release")) {
        pthread_mutex_lock(&e->lock);
        if (!strcmp(cmd, "play")) {
            e->position = json_number(json, "from", e->position / (e->rate ? e->rate : 1)) * e->rate;
            e->playing = e->count > 0;
        } else {
            e->playing = 0;
        }
        pthread_mutex_unlock(&e->lock);
        append_text(&reply, &len, &cap, "{\"ok\":true}", 0);
    } else if (!strcmp(cmd, "cloudAudio") || !strcmp(cmd, "export")) {
        pthread_mutex_lock(&e->lock);
        long frames = e->channels ? e->count / e->channels : 0;
        if (frames == 0) {
            append_text(&reply, &len, &cap, "{\"ok\":false,\"error\":\"noaudio\"}", 0);
        } else if (!strcmp(cmd, "export")) {
            json_string(json, "path", path, sizeof path);
            if (write_wav(e, path, 0, frames)) {
                append_text(&reply, &len, &cap, "{\"ok\":true}", 0);
                strcpy(event, "{\"event\":\"export\",\"state\":\"done\",\"path\":\"");
                size_t at = strlen(event);
                for (const char *p = path; *p && at + 4 < sizeof event; p++) {
                    if (*p == '"' || *p == '\\') event[at++] = '\\';
                    event[at++] = *p;
                }
                strcpy(event + at, "\"}");
            } else {
                append_text(&reply, &len, &cap, "{\"ok\":false,\"error\":\"write\"}", 0);
            }
        } else {
            double seconds = frames / e->rate;
            double from = json_number(json, "from", 0), to = json_number(json, "to", seconds);
            double maxSec = json_number(json, "maxSec", 600);
            char dir[4096] = ".", number[64];
            json_string(json, "dir", dir, sizeof dir);
            to = to > seconds ? seconds : to;
            append_text(&reply, &len, &cap, "{\"ok\":true,\"chunks\":[", 0);
            int index = 0;
            for (double start = from < 0 ? 0 : from; start < to && maxSec > 0; start += maxSec, index++) {
                double end = start + maxSec < to ? start + maxSec : to;
                snprintf(path, sizeof path, "%s/chunk-%03d.wav", dir, index);
                if (!write_wav(e, path, (long) (start * e->rate), (long) (end * e->rate) - (long) (start * e->rate))) break;
                append_text(&reply, &len, &cap, index ? ",{\"path\":\"" : "{\"path\":\"", 0);
                append_text(&reply, &len, &cap, path, 1);
                snprintf(number, sizeof number, "\",\"offset\":%g}", start);
                append_text(&reply, &len, &cap, number, 0);
            }
            append_text(&reply, &len, &cap, "]}", 0);
        }
        pthread_mutex_unlock(&e->lock);
    } else {
        append_text(&reply, &len, &cap, "{\"ok\":false,\"error\":\"unknown cmd\"}", 0);
    }
    if (event[0]) {
        jmethodID onEvent = (*env)->GetStaticMethodID(env, cls, "onEvent", "([B)V");
        (*env)->CallStaticVoidMethod(env, cls, onEvent, to_bytes(env, event));
    }
    jbyteArray out = to_bytes(env, reply);
    free(json);
    free(reply);
    return out;
}
