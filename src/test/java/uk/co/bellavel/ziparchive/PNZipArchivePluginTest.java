/*
 * Tests the zip plugin's "alive" and "unzip" actions on Robolectric, with every path taken
 * relative to external storage. The zip helper builds an archive whose files hold their own names.
 * The unzip helper calls execute and then polls for the answer, because the answer arrives after
 * execute returns. The read helper then checks the extracted files. Failures are expected to
 * answer with the error code 0, and entries that would climb out of the output folder are expected
 * to be skipped without failing the rest.
 */
package uk.co.bellavel.ziparchive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PNZipArchivePluginTest {

    private PNZipArchivePlugin plugin;
    private File storage;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new PNZipArchivePlugin();
        plugin.cordova = () -> activity;
        // All archive and output paths are resolved against this folder.
        storage = Environment.getExternalStorageDirectory();
    }

    @Test
    public void aliveAnswersSuccessAndOtherActionsReturnFalse() throws Exception {
        CallbackContext callback = new CallbackContext();
        assertTrue(plugin.execute("alive", new JSONArray(), callback));
        assertEquals("success", callback.getOutcome());
        assertFalse(plugin.execute("nosuch", new JSONArray(), new CallbackContext()));
    }

    @Test
    public void unzipExtractsTheArchiveUnderTheOutputRoot() throws Exception {
        // Builds a file "a.txt", a folder "d/" and a file "d/b.txt" inside it.
        zip("in/a.zip", "a.txt", "d/", "d/b.txt");
        assertEquals("success", unzip("in/a.zip", "out"));
        assertEquals("a.txt", read("out/a.txt"));
        assertEquals("d/b.txt", read("out/d/b.txt"));
    }

    @Test
    public void errorsAnswerZeroAndClimbingEntriesAreSkipped() throws Exception {
        assertEquals("error: 0", unzip("in/missing.zip", "out"));

        zip("in/a.zip", "a.txt", "../evil.txt");
        // An output path outside storage is refused before anything is written, so no "x" folder
        // appears.
        assertEquals("error: 0", unzip("in/a.zip", "../../x"));
        assertFalse(new File(storage, "../../x").exists());

        assertEquals("success", unzip("in/a.zip", "out"));
        assertEquals("a.txt", read("out/a.txt"));
        // "../evil.txt" from "out" would land at storage/evil.txt; it is skipped while a.txt is
        // still extracted and the answer is success.
        assertFalse(new File(storage, "evil.txt").exists());
    }

    /** Writes an archive whose files hold their own names; a name ending in "/" is a folder. */
    private void zip(String path, String... names) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                output.putNextEntry(new ZipEntry(name));
                // Folder entries carry no data.
                if (!name.endsWith("/")) {
                    output.write(name.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    private String unzip(String inputPath, String outputPath) throws Exception {
        CallbackContext callback = new CallbackContext();
        JSONArray args = new JSONArray().put(1).put(inputPath).put(1).put(outputPath).put(false).put(false);
        assertTrue(plugin.execute("unzip", args, callback));
        // Each round sleeps to let the background work progress, then drains main-thread posts.
        // After 500 rounds, about five seconds, null is returned as the outcome.
        for (int wait = 0; callback.getOutcome() == null && wait < 500; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return callback.getOutcome();
    }

    private String read(String path) throws Exception {
        // UTF-8 matches the encoding zip used to write each file's name as its content.
        return new String(Files.readAllBytes(new File(storage, path).toPath()), StandardCharsets.UTF_8);
    }
}
