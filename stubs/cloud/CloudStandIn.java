/*
 * Stand-in for the cloud speech API (an OpenAI-style transcription service), which can't be had
 * here. It serves on 127.0.0.1 under {base} = http://127.0.0.1:PORT/openai/v1:
 *   GET  {base}/models                 200 for the key it was started with, 401 otherwise;
 *   POST {base}/audio/transcriptions   checks the key, reads the multipart form (model,
 *        response_format, temperature, language, prompt, file) and answers verbose_json computed
 *        from the uploaded WAV: its duration, a segment a second, text naming what it received;
 *        413 for a file over 25 MB.
 * It transcribes nothing. Start it with stubs/cloud/run KEY [PORT]; it prints its base.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class CloudStandIn implements AutoCloseable {
    public static final int LIMIT = 25 * 1024 * 1024;
    public final HttpServer server;
    public final String key;

    public CloudStandIn(String key, int port) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The model list is always empty here, whereas the real service lists the models the key
        // may use; only the status reflects the key check.
        server.createContext("/openai/v1/models", exchange -> answer(exchange, authorized(exchange) ? 200 : 401, "{\"data\":[]}"));
        server.createContext("/openai/v1/audio/transcriptions", this::transcribe);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn cloud = new CloudStandIn(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(cloud.base());
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/openai/v1";
    }

    private boolean authorized(HttpExchange exchange) {
        return ("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private void transcribe(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        if (!authorized(exchange)) {
            answer(exchange, 401, "{\"error\":{\"message\":\"invalid key\"}}");
            return;
        }
        // The form, read as Latin-1 so that every byte of the file stays one character.
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        Map<String, String> fields = new HashMap<>();
        String fileName = "";
        String fileType = "";
        byte[] file = new byte[0];
        for (String part : new String(request, StandardCharsets.ISO_8859_1).split(boundary)) {
            int headEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headEnd < 0 || nameAt < 0 || nameAt > headEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headEnd + 4, part.length() - 2);
            if (name.equals("file")) {
                int fileAt = part.indexOf("filename=\"");
                fileName = part.substring(fileAt + 10, part.indexOf('"', fileAt + 10));
                int typeAt = part.indexOf("Content-Type: ");
                fileType = typeAt < 0 || typeAt > headEnd ? "" : part.substring(typeAt + 14, part.indexOf("\r\n", typeAt));
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (file.length > LIMIT) {
            answer(exchange, 413, "{\"error\":{\"message\":\"file too large\"}}");
            return;
        }
        double duration = wavSeconds(file);
        // Without a language field the reply says "en", whereas the real service detects the
        // spoken language.
        String language = fields.getOrDefault("language", "en");
        String text = String.format(Locale.ROOT, "%s: %s, %d bytes, %.2f s, model %s, format %s, temperature %s, prompt %s",
                fileName, fileType, file.length, duration,
                fields.get("model"), fields.get("response_format"), fields.get("temperature"), fields.getOrDefault("prompt", ""));
        StringBuilder segments = new StringBuilder();
        // Every segment has no_speech_prob 0.0 and avg_logprob -0.1, and the reply is always
        // verbose_json whatever response_format asks. The real service computes those values per
        // segment and honours the requested format.
        for (int second = 0; second < duration; second++) {
            segments.append(second == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"id\":%d,\"start\":%d,\"end\":%s,\"text\":%s,\"no_speech_prob\":0.0,\"avg_logprob\":-0.1}",
                    second, second, Math.min(second + 1, duration), quote("second " + (second + 1) + " of " + fileName)));
        }
        answer(exchange, 200, String.format(Locale.ROOT,
                "{\"task\":\"transcribe\",\"language\":%s,\"duration\":%s,\"text\":%s,\"segments\":[%s]}",
                quote(language), duration, quote(text), segments));
    }

    /** The length of a RIFF/WAVE file's data in seconds; 0 for anything else. */
    static double wavSeconds(byte[] file) {
        ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            return 0;
        }
        int byteRate = 0;
        for (int at = 12; at + 8 <= file.length; at += 8 + wav.getInt(at + 4) + (wav.getInt(at + 4) & 1)) {
            if (wav.getInt(at) == 0x20746d66) {
                byteRate = wav.getInt(at + 16);
            } else if (wav.getInt(at) == 0x61746164 && byteRate > 0) {
                return Math.min(wav.getInt(at + 4), file.length - at - 8) / (double) byteRate;
            }
        }
        return 0;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
