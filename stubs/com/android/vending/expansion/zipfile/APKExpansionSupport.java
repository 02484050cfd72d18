// Small working replacement for the APK expansion zip library: finds the app's main and patch
// expansion files (OBB) in its OBB folder and opens them as one zip.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {

    /** Null when neither expansion file exists. */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
        List<File> files = new ArrayList<File>();
        addExpansionFile(files, context, "main", mainVersion);
        addExpansionFile(files, context, "patch", patchVersion);
        return files.isEmpty() ? null : new ZipResourceFile(files);
    }

    private static void addExpansionFile(List<File> files, Context context, String kind, int version) {
        if (version <= 0) {
            return;
        }
        File file = new File(context.getObbDir(), kind + "." + version + "." + context.getPackageName() + ".obb");
        if (file.isFile()) {
            files.add(file);
        }
    }
}
