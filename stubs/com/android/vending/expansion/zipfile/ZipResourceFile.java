// Small working replacement for the APK expansion zip library: reads entries from the expansion
// zips with java.util.zip, a later file (the patch) overriding an earlier one (the main file).
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {

    private final List<ZipFile> zipFiles = new ArrayList<ZipFile>();

    ZipResourceFile(List<File> files) throws IOException {
        for (File file : files) {
            zipFiles.add(new ZipFile(file));
        }
    }

    /** Null when no expansion file holds the entry. */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (int i = zipFiles.size() - 1; i >= 0; i--) {
            ZipFile zip = zipFiles.get(i);
            ZipEntry entry = zip.getEntry(assetPath);
            if (entry != null) {
                return zip.getInputStream(entry);
            }
        }
        return null;
    }
}
