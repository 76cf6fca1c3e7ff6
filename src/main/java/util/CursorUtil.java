/*
 * Thin static wrappers over Kotlin stdlib and Android calls sit beside three file routines.
 * decodeFile reads WAV audio into a SampleRange, writeProject zips a project's JSON and audio, and
 * extractProject unpacks such a zip. copyTo is the stream copy shared by both zip routines and by
 * VerifyTask. The two project routines use one layout, project.json at the root and audio under
 * audio/, so extractProject reads what writeProject writes.
 */
package util;

import android.net.Uri;
import android.os.Trace;

import bridge.SampleRange;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;

import org.json.JSONArray;

/** Stream, text and collection helpers, and the app's WAV and project file formats. */
public final class CursorUtil {
    private CursorUtil() {
    }

    /**
     * Gives a HashMap initial capacity large enough for expectedSize entries without rehashing at
     * the default load factor.
     */
    public static int mapCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    /**
     * Returns the number of bytes copied and closes neither stream.
     */
    public static long copyTo(InputStream in, OutputStream out, int bufferSize) {
        return ByteStreamsKt.copyTo(in, out, bufferSize);
    }

    public static String readText(Reader reader) {
        return TextStreamsKt.readText(reader);
    }

    /**
     * Closes closeable; when cause is non-null, a failure while closing is added to cause as
     * suppressed.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    /**
     * Returns radix unchanged within 2..36 and throws IllegalArgumentException otherwise.
     */
    public static int checkRadix(int radix) {
        return CharsKt.checkRadix(radix);
    }

    /**
     * Wraps one Uri in an immutable single-element list.
     */
    public static List toUriList(Uri uri) {
        return CollectionsKt.listOf(uri);
    }

    public static boolean isTraceEnabled() {
        return Trace.isEnabled();
    }

    /**
     * Reads a RIFF/WAVE file of integer PCM (8, 16, 24 or 32 bits) or 32-bit float samples into
     * interleaved floats in -1..1. Any other file throws.
     */
    public static SampleRange decodeFile(File file) throws IOException {
        // Reads the whole file into memory. Every multi-byte field is read little-endian.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The two header tags are read at offsets 0 and 8, so at least 12 bytes are required.
        // Absolute reads leave the buffer position unused.
        if (wav.remaining() < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            throw new IOException("not a WAV file");
        }
        int format = 0;
        int channels = 0;
        int rate = 0;
        int bits = 0;
        int pos = 12;
        // Walks chunks from offset 12; each has a 4-byte id, a 4-byte size and a body. A chunk is
        // read only while its 8-byte header fits in the buffer.
        while (pos + 8 <= wav.limit()) {
            int id = wav.getInt(pos);
            int size = wav.getInt(pos + 4);
            int body = pos + 8;
            if (id == 0x20746d66) { // "fmt "
                format = wav.getShort(body) & 0xffff;
                // The fmt chunk must come before data: a data chunk met while channels is still 0
                // is skipped.
                channels = wav.getShort(body + 2);
                rate = wav.getInt(body + 4);
                bits = wav.getShort(body + 14);
                if (format == 0xfffe) {
                    format = wav.getShort(body + 24) & 0xffff; // WAVE_FORMAT_EXTENSIBLE: the sub-format
                }
            } else if (id == 0x61746164 && channels > 0) { // "data"
                // Accepts integer PCM (format 1) of 1 to 4 bytes per sample, or 32-bit float
                // (format 3). Anything else breaks out of the walk into the unsupported error.
                int bytes = bits / 8;
                if (!(format == 1 && bytes >= 1 && bytes <= 4) && !(format == 3 && bits == 32)) {
                    break;
                }
                // A declared size past the end of the buffer is clamped, and the count is rounded
                // down to whole frames. For example, 2 channels, 16 bits and 10 bytes give 5
                // samples, trimmed to 4.
                int count = Math.min(size, wav.limit() - body) / bytes;
                count -= count % channels;
                float[] samples = new float[count];
                for (int i = 0; i < count; i++) {
                    int at = body + i * bytes;
                    if (format == 3) {
                        samples[i] = wav.getFloat(at);
                    } else if (bytes == 1) {
                        // 8-bit PCM is unsigned with 128 as silence: 0 maps to -1 and 255 to
                        // 127/128, about 0.992.
                        samples[i] = ((wav.get(at) & 0xff) - 128) / 128f;
                    } else {
                        int value = 0;
                        for (int b = 0; b < bytes; b++) {
                            // Bytes are packed into the top of the int so the sample's sign lands
                            // on bit 31. For example, the 16-bit bytes 0x00 0x80 become
                            // 0x80000000, which divided by 2^31 gives -1.
                            value |= (wav.get(at + b) & 0xff) << (8 * (4 - bytes + b));
                        }
                        samples[i] = value / 2147483648f;
                    }
                }
                return new SampleRange(samples, channels, rate);
            }
            // Odd-sized chunks carry one pad byte, so the next chunk starts at body + size rounded
            // up to even.
            pos = body + size + (size & 1);
        }
        // Reached when no usable data chunk exists or the sample format is unsupported.
        throw new IOException("unsupported WAV file");
    }

    /** Writes a project: a zip of project.json and each listed file as audio/<its name>. */
    public static void writeProject(String json, JSONArray files, OutputStream out) throws IOException {
        // finish ends the zip without closing out, which stays open for the caller.
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("project.json"));
        zip.write(json.getBytes(Charsets.UTF_8));
        // A null files array writes only project.json. Parent directories are dropped from each
        // path, so two files with the same name make putNextEntry throw ZipException.
        for (int i = 0; files != null && i < files.length(); i++) {
            File file = new File(files.optString(i));
            zip.putNextEntry(new ZipEntry("audio/" + file.getName()));
            try (InputStream in = new FileInputStream(file)) {
                copyTo(in, zip, 8192);
            }
        }
        zip.finish();
    }

    /** Unpacks a project's audio/ into dir and returns its project.json text, or null without one. */
    public static String extractProject(InputStream in, File dir) throws IOException {
        String json = null;
        ZipInputStream zip = new ZipInputStream(in);
        // Reads entries in stream order. A later project.json replaces an earlier one, and
        // directories and entries outside audio/ are skipped.
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            String name = entry.getName();
            if (name.equals("project.json")) {
                json = new String(ByteStreamsKt.readBytes(zip), Charsets.UTF_8);
            } else if (name.startsWith("audio/") && !entry.isDirectory()) {
                File audio = new File(dir, "audio");
                audio.mkdirs();
                // Only the last path segment is kept, so audio/a/x.wav is written as audio/x.wav
                // under dir, and entries with the same name overwrite each other.
                try (OutputStream out = new FileOutputStream(new File(audio, new File(name).getName()))) {
                    copyTo(zip, out, 8192);
                }
            }
        }
        return json;
    }
}
