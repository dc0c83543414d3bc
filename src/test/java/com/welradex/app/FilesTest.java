/*
 * Runs the file bridge actions on paths inside the app's files folder and checks both their
 * answers and what is left on disk. The helpers build absolute paths under getFilesDir, wrap a
 * path into the JSON body, and write a zip whose file entries each hold their own name, so an
 * extracted file can be checked by reading it back.
 */
package com.welradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class FilesTest extends AppTest {

    private String path(String name) {
        return new File(app.main.get().getFilesDir(), name).getPath();
    }

    private JSONObject onPath(String action, String path) throws Exception {
        return call(action, new JSONObject().put("path", path).toString());
    }

    private JSONObject rename(String from, String to) throws Exception {
        return call("renameFile", new JSONObject().put("from", from).put("to", to).toString());
    }

    @Test
    public void fileActionsWorkOnTheAppsFiles() throws Exception {
        assertTrue(onPath("makeDir", path("docs/a")).getBoolean("success"));
        assertTrue(onPath("createFile", path("docs/a/note.txt")).getBoolean("success"));
        assertTrue(call("writeFile", new JSONObject().put("path", path("docs/a/note.txt")).put("data", "héllo").toString()).getBoolean("success"));
        assertEquals("héllo", onPath("readFile", path("docs/a/note.txt")).getString("payload"));
        JSONObject info = onPath("fileInfo", path("docs/a/note.txt")).getJSONObject("payload");
        assertEquals("FILE", info.getString("type"));
        // "héllo" has 5 characters but 6 bytes in UTF-8, because é takes two, so length counts
        // bytes.
        assertEquals(6, info.getLong("length"));
        assertEquals("DIR", onPath("fileInfo", path("docs/a")).getJSONObject("payload").getString("type"));
        assertTrue(rename(path("docs/a/note.txt"), path("docs/a/renamed.txt")).getBoolean("success"));
        // The listing holds bare names, not paths.
        assertEquals("[\"renamed.txt\"]", onPath("fileList", path("docs/a")).getJSONArray("payload").toString());
        // Deleting docs also removes its subfolder and the file inside it, since fileInfo then
        // reports that docs does not exist.
        assertTrue(onPath("deleteFile", path("docs")).getBoolean("success"));
        assertFalse(onPath("fileInfo", path("docs")).getJSONObject("payload").getBoolean("exists"));
    }

    @Test
    public void fileActionsRefuseWhatTheyCannotDo() throws Exception {
        Files.write(new File(path("taken.txt")).toPath(), "x".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(path("other.txt")).toPath(), "y".getBytes(StandardCharsets.UTF_8));
        assertFalse(onPath("createFile", path("taken.txt")).getBoolean("success"));
        // Renaming onto an existing file is refused rather than overwriting it.
        assertFalse(rename(path("other.txt"), path("taken.txt")).getBoolean("success"));
        assertFalse(rename(path("missing.txt"), path("new.txt")).getBoolean("success"));
        assertFalse(onPath("readFile", path("missing.txt")).getBoolean("success"));
        // Listing a path that is a file, not a folder, fails.
        assertFalse(onPath("fileList", path("taken.txt")).getBoolean("success"));
        // Neither the refused create nor the refused rename changed taken.txt.
        assertEquals("x", new String(Files.readAllBytes(new File(path("taken.txt")).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void fileActionsWriteOnlyInTheAppsFilesAndCache() throws Exception {
        // This file sits in the app's data folder but outside its files and cache folders, and
        // every action below that would change it or its folder must be refused.
        File settings = new File(app.main.get().getDataDir(), "private/settings.xml");
        settings.getParentFile().mkdirs();
        Files.write(settings.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        assertFalse(call("writeFile", new JSONObject().put("path", settings.getPath()).put("data", "z").toString()).getBoolean("success"));
        assertFalse(onPath("deleteFile", settings.getPath()).getBoolean("success"));
        assertFalse(rename(settings.getPath(), path("moved.xml")).getBoolean("success"));
        assertFalse(onPath("createFile", settings.getParent() + "/new.xml").getBoolean("success"));
        assertFalse(onPath("makeDir", settings.getParent() + "/dir").getBoolean("success"));
        assertFalse(call("unzip", new JSONObject().put("path", zip("a.txt")).put("outputPath", settings.getParent() + "/out").toString()).getBoolean("success"));
        // Only settings.xml remains, so no refused action left a new file or folder behind.
        assertEquals("[settings.xml]", Arrays.toString(settings.getParentFile().list()));
        assertEquals("kept", new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
        // The cache folder is the other place that accepts writes.
        assertTrue(call("writeFile", new JSONObject().put("path", app.main.get().getCacheDir() + "/c.txt").put("data", "c").toString()).getBoolean("success"));
    }

    private String zip(String... names) throws Exception {
        File zip = new File(path("pages.zip"));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Names ending in "/" are folder entries and get no content. Every other entry
                // holds its own name as bytes.
                if (!name.endsWith("/")) {
                    out.write(name.getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return zip.getPath();
    }

    @Test
    public void unzipExtractsIntoTheFolder() throws Exception {
        // The js folder has no entry of its own, so unzip has to create it for app.js.
        String zip = zip("site/", "site/index.html", "site/js/app.js");
        assertTrue(call("unzip", new JSONObject().put("path", zip).put("outputPath", path("out")).toString()).getBoolean("success"));
        assertEquals("site/js/app.js", new String(Files.readAllBytes(new File(path("out/site/js/app.js")).toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(path("out/site/index.html")).isFile());
    }

    @Test
    public void unzipFailsOnAnEntryOutsideTheFolder() throws Exception {
        // "../escaped.txt" points one level above out, at the files folder itself. The whole unzip
        // must fail, and that file must never be written.
        String zip = zip("ok.txt", "../escaped.txt");
        assertFalse(call("unzip", new JSONObject().put("path", zip).put("outputPath", path("out")).toString()).getBoolean("success"));
        assertFalse(new File(path("escaped.txt")).exists());
    }
}
