/*
 * Reads and writes one serialised object per named file in the app's private files folder;
 * readState returns what an earlier writeState stored, and both close their stream even when
 * serialisation fails.
 */
package com.caltanix.sdk.utils;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps objects in the app's files folder with Java serialisation.
 */
public class ObjectStorageUtils {

    public static Object readState(Context context, String fileName) throws IOException, ClassNotFoundException {
        // A file never written makes openFileInput throw FileNotFoundException, which reaches the
        // caller as an IOException.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        }
    }

    public static void writeState(Object state, Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file rather than appending to them.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(state);
        }
    }
}
