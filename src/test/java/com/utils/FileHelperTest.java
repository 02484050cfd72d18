/*
 * Checks FileHelper's asset lookup, loading and copying, including the fallback to the main OBB
 * expansion zip when a name is not among the APK assets. setUp mounts external storage and calls
 * FileHelper.Init with the application context before each test. The first test writes
 * main.1.<package>.obb with an assets/ entry and expects LoadFile and CopyFileTo to find it, while
 * IsAssetExist still reports false. Missing names give an empty array and false, with or without
 * an OBB.
 */
package com.utils;

import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {

    private Context context;

    @Before
    public void setUp() {
        // External storage is marked mounted and given a directory so the OBB path is available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        context = RuntimeEnvironment.getApplication();
        FileHelper.Init(context);
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void readsAndCopiesAnAssetAndFallsBackToTheMainObb() throws Exception {
        byte[] privacy = asset("dd_privacy.txt");
        assertTrue(FileHelper.IsAssetExist("dd_privacy.txt"));
        assertArrayEquals(privacy, FileHelper.LoadFile("dd_privacy.txt"));

        File copy = new File(context.getCacheDir(), "copy.txt");
        // The target is first filled with longer text, so byte equality afterwards shows the copy
        // replaces the whole file and leaves no old tail.
        Files.write(copy.toPath(), "an older, longer file that the copy replaces".getBytes(StandardCharsets.UTF_8));
        assertTrue(FileHelper.CopyFileTo("dd_privacy.txt", copy.getPath()));
        assertArrayEquals(privacy, Files.readAllBytes(copy.toPath()));

        assertEquals(context.getObbDir().getAbsolutePath(), FileHelper.GetObbPath());
        // The name is main.<version>.<package>.obb with version 1, placed in the directory
        // GetObbPath returns.
        File obb = new File(FileHelper.GetObbPath(), "main.1." + context.getPackageName() + ".obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // Entries sit under assets/ but are requested by the bare name, as level1.bytes.
            zip.putNextEntry(new ZipEntry("assets/level1.bytes"));
            zip.write("level one".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("level one", new String(FileHelper.LoadFile("level1.bytes"), StandardCharsets.UTF_8));
        // IsAssetExist looks at APK assets only, so the OBB entry is not reported even though it
        // loads.
        assertFalse(FileHelper.IsAssetExist("level1.bytes"));
        assertTrue(FileHelper.CopyFileTo("level1.bytes", copy.getPath()));
        assertEquals("level one", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        // A missing file gives an empty array, not null, and copying it fails.
        assertEquals(0, FileHelper.LoadFile("missing.bytes").length);
        assertFalse(FileHelper.CopyFileTo("missing.bytes", copy.getPath()));
    }

    @Test
    public void aMissingFileWithoutObbIsNotFound() {
        assertFalse(FileHelper.IsAssetExist("missing.bytes"));
        assertEquals(0, FileHelper.LoadFile("missing.bytes").length);
        assertFalse(FileHelper.CopyFileTo("missing.bytes", new File(context.getCacheDir(), "x").getPath()));
    }
}
