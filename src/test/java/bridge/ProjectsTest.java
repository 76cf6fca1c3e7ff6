/*
 * Tests the host's file operations with the page: saving and opening project archives, exporting
 * engine audio and text through the document picker, the clipboard, revealing folders and opening
 * links. Before each test a docs provider is registered and a host is made ready. document builds
 * docs URIs over files in the cache folder, so whatever the picker returns can be read back from
 * disk. Each picker flow runs in the same order: send the request, let the host launch the picker
 * with step or awaitPicker, answer it, then read the reply.
 */
package bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.ixrivio.khbros.transcribe.Kt;

import host.AppHost;
import host.Documents;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.CursorUtil;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {
    AppHost host;
    File dir;

    @Before
    public void start() throws Exception {
        // Registers the docs provider that document builds its URIs under.
        Documents.register("docs");
        host = new AppHost(null);
        host.request(0, "ready", "{}");
        dir = host.activity.getCacheDir();
    }

    Uri document(String name) {
        // The URI's display name is the file name.
        return Documents.uri("docs", new File(dir, name), name);
    }

    static Map<String, String> entries(File zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Each entry's bytes are read as UTF-8 text and stored under the entry's name.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), "UTF-8"));
            }
        }
        return entries;
    }

    @Test
    public void projectSaveWritesTheZipThereOrWhereThePickerSays() throws Exception {
        File audio = new File(dir, "take.wav");
        Files.write(audio.toPath(), "RIFF".getBytes());
        JSONObject project = new JSONObject().put("json", "{\"v\":1}").put("files", new JSONArray().put(audio.getPath()));
        // With a writable document path, the zip is written there directly with no picker, and the
        // reply carries that path and its name.
        host.request(1, "projectSave", new JSONObject(project.toString()).put("path", document("a.kbtr").toString()).toString());
        assertEquals(new JSONObject().put("path", document("a.kbtr").toString()).put("name", "a.kbtr").toString(), host.reply(1));
        Map<String, String> zip = entries(new File(dir, "a.kbtr"));
        assertEquals("{\"v\":1}", zip.get("project.json"));
        // The archive holds project.json with the json text, and each listed file under audio/ by
        // its base name.
        assertEquals("RIFF", zip.get("audio/take.wav"));

        // A docs URI whose parent folder does not exist cannot be written.
        Uri unwritable = Documents.uri("docs", new File(dir, "no/such/b.kbtr"), "b.kbtr");
        host.request(2, "projectSave", new JSONObject(project.toString()).put("path", unwritable.toString()).put("name", "b.kbtr").toString());
        // When that write fails, the host falls back to a create-document picker titled with the
        // given name.
        host.awaitPicker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, host.picker.intent.getAction());
        assertEquals("application/octet-stream", host.picker.intent.getType());
        assertEquals("b.kbtr", host.picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        host.answer(Activity.RESULT_OK, new Intent().setData(document("c.kbtr")));
        assertEquals("c.kbtr", new JSONObject(host.reply(2)).getString("name"));
        assertEquals("{\"v\":1}", entries(new File(dir, "c.kbtr")).get("project.json"));

        // A plain file path also goes through the picker, and a picked document that cannot be
        // written replies with error write.
        host.request(3, "projectSave", project.put("path", "/sdcard/d.kbtr").toString());
        host.step();
        host.answer(Activity.RESULT_OK, new Intent().setData(unwritable));
        assertEquals("{\"error\":\"write\"}", host.reply(3));

        // With nothing given and the picker cancelled, the reply is an empty object.
        host.request(4, "projectSave", "{}");
        host.step();
        host.answer(Activity.RESULT_CANCELED, null);
        assertEquals("{}", host.reply(4));
    }

    @Test
    public void projectOpenUnpacksThePickedProject() throws Exception {
        File audio = new File(dir, "take.wav");
        Files.write(audio.toPath(), "RIFF".getBytes());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "p.kbtr"))) {
            // writeProject builds a valid archive to open.
            CursorUtil.writeProject("{\"v\":2}", new JSONArray().put(audio.getPath()), out);
        }
        host.request(1, "projectOpen", "{}");
        host.step();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, host.picker.intent.getAction());
        host.answer(Activity.RESULT_OK, new Intent().setData(document("p.kbtr")));
        JSONObject opened = new JSONObject(host.reply(1));
        assertEquals("{\"v\":2}", opened.getString("json"));
        assertEquals("p.kbtr", opened.getString("name"));
        assertEquals(document("p.kbtr").toString(), opened.getString("path"));
        // The project is unpacked under the projects folder in the app's files, with its audio
        // kept at audio/take.wav.
        File unpacked = new File(opened.getString("dir"));
        assertEquals(new File(host.activity.getFilesDir(), "projects"), unpacked.getParentFile());
        assertEquals("RIFF", new String(Files.readAllBytes(new File(unpacked, "audio/take.wav").toPath())));

        // An archive with audio but no project.json cannot be read.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "q.kbtr")))) {
            zip.putNextEntry(new ZipEntry("audio/take.wav"));
            zip.write(1);
        }
        host.request(2, "projectOpen", "{}");
        host.step();
        host.answer(Activity.RESULT_OK, new Intent().setData(document("q.kbtr")));
        assertEquals("{\"error\":\"read\"}", host.reply(2));
        // The failed open leaves no folder behind; only the first project's folder remains.
        assertEquals(1, new File(host.activity.getFilesDir(), "projects").list().length);

        host.request(3, "projectOpen", "{}");
        host.step();
        host.answer(Activity.RESULT_CANCELED, null);
        assertEquals("{}", host.reply(3));
    }

    @Test
    public void saveDialogThenExportCopiesTheEnginesFileToThePickedDocument() throws Exception {
        // Two mono samples at 8000 Hz loaded into the engine give it something to export.
        Kt.INSTANCE.load(new float[] {0.5f, -0.5f}, 1, 8000, "note");
        host.request(1, "saveDialog", "{\"name\":\"Take.wav\"}");
        host.step();
        assertEquals("audio/*", host.picker.intent.getType());
        assertEquals("Take.wav", host.picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        host.answer(Activity.RESULT_OK, new Intent().setData(document("Take.wav")));
        // saveDialog replies with a temporary path, not with the picked document.
        String temporary = new JSONObject(host.reply(1)).getString("path");
        // Exporting to that temporary path copies the result to the picked document, reports the
        // document URI as done, and deletes the temporary file.
        host.request(2, "engine", new JSONObject().put("cmd", "export").put("path", temporary).toString());
        JSONObject done = NotesTest.event(host.await("\"export\""));
        assertEquals("{\"ok\":true}", host.reply(2));
        assertEquals(document("Take.wav").toString(), done.getString("path"));
        assertEquals("done", done.getString("state"));
        assertFalse(new File(temporary).exists());
        assertEquals(2, CursorUtil.decodeFile(new File(dir, "Take.wav")).samples.length);

        String elsewhere = new File(dir, "other.wav").getPath();
        host.request(3, "engine", new JSONObject().put("cmd", "export").put("path", elsewhere).toString());
        // Exporting to any other path reports that path itself.
        assertEquals(elsewhere, NotesTest.event(host.await("\"export\"")).getString("path"));
    }

    @Test
    public void saveTextWritesTextWithAByteOrderMarkOrBase64AsBytes() throws Exception {
        host.request(1, "saveText", "{\"name\":\"Notes.txt\",\"text\":\"é\"}");
        host.step();
        assertEquals("Notes.txt", host.picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        host.answer(Activity.RESULT_OK, new Intent().setData(document("Notes.txt")));
        assertEquals("Notes.txt", new JSONObject(host.reply(1)).getString("name"));
        // Text is written as UTF-8 after a byte-order mark: EF BB BF, then é as C3 A9.
        assertArrayEquals(new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf, (byte) 0xc3, (byte) 0xa9},
                Files.readAllBytes(new File(dir, "Notes.txt").toPath()));

        // base64 content is decoded and written as raw bytes; AQID gives 1, 2, 3.
        host.request(2, "saveText", "{\"base64\":\"AQID\"}");
        host.step();
        host.answer(Activity.RESULT_OK, new Intent().setData(document("b.bin")));
        host.reply(2);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dir, "b.bin").toPath()));

        host.request(3, "saveText", "{\"text\":\"x\"}");
        host.step();
        host.answer(Activity.RESULT_CANCELED, null);
        assertEquals("{}", host.reply(3));
    }

    @Test
    public void clipboardRevealAndLinks() throws Exception {
        host.request(1, "pasteText", "{}");
        // The clipboard starts empty, so paste returns empty text until copyText has run.
        assertEquals("{\"text\":\"\"}", host.reply(1));
        host.request(2, "copyText", "{\"text\":\"hello\"}");
        host.reply(2);
        host.request(3, "pasteText", "{}");
        assertEquals("{\"text\":\"hello\"}", host.reply(3));

        // folder true opens the app's folder under Recordings on primary storage as a directory
        // document.
        host.request(4, "reveal", "{\"folder\":true}");
        assertEquals("{\"ok\":true}", host.reply(4));
        Intent folder = host.started.get(host.started.size() - 1);
        assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                "primary:" + android.os.Environment.DIRECTORY_RECORDINGS + "/KBros Transcribe"), folder.getData());
        assertEquals("vnd.android.document/directory", folder.getType());
        Uri inMusic = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Music/a.wav");
        // A storage document URI is revealed by opening its parent, so Music/a.wav opens Music.
        host.request(5, "reveal", new JSONObject().put("uri", inMusic.toString()).toString());
        host.reply(5);
        assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Music"),
                host.started.get(host.started.size() - 1).getData());
        // A docs URI given as path opens that URI itself, while a plain file path cannot be
        // revealed and replies ok false.
        host.request(6, "reveal", new JSONObject().put("path", document("x.wav").toString()).toString());
        host.reply(6);
        assertEquals(document("x.wav"), host.started.get(host.started.size() - 1).getData());
        host.request(7, "reveal", "{\"path\":\"/sdcard/x.wav\"}");
        assertEquals("{\"ok\":false}", host.reply(7));

        // Only https links open, as a browsable intent; an http link replies ok false and starts
        // nothing.
        host.request(8, "openLink", "{\"url\":\"https://example.com/help\"}");
        assertEquals("{\"ok\":true}", host.reply(8));
        Intent browser = host.started.get(host.started.size() - 1);
        assertEquals(Uri.parse("https://example.com/help"), browser.getData());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        int started = host.started.size();
        host.request(9, "openLink", "{\"url\":\"http://example.com/\"}");
        assertEquals("{\"ok\":false}", host.reply(9));
        assertEquals(started, host.started.size());
    }
}
