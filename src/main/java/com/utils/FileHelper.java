/*
 * Reads bundled files by name from the APK assets or, when that fails, from the assets folder
 * inside the main expansion zip, and either returns their bytes or copies them to a path. Init
 * must supply a Context before any lookup. The expansion zip is opened on the first asset miss and
 * then cached. LoadFile and CopyFileTo stream through one shared 1 MB buffer. Failures are logged
 * and come back as an empty array or false rather than as exceptions.
 */
package com.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class FileHelper
{
	private static byte[] ms_buffer = null;
	private static Context ms_context = null;
	/**
	 * Stays null until the first asset lookup misses; once opened, it serves every later fallback
	 * lookup.
	 */
	private static ZipResourceFile ms_expansionFile = null;
	public static void Init(Context context)
	{
	    ms_context = context;
	}
	// Shared 1 MB copy buffer, cleared before each reuse
	private static byte[] GetBuffer()
	{
	    if(ms_buffer == null)
        {
            ms_buffer = new byte[1024 * 1024];
        } else
        {
            Arrays.fill(ms_buffer, (byte)0);
        }
        return ms_buffer;
	}
	// Opens from the APK assets, falling back to the main expansion file
	private static InputStream LoadFileStream(String fileName)
    {
        InputStream stream = null;
        try
        {
            stream = ms_context.getAssets().open(fileName);
        } catch(Exception e)
        {
            try
            {
                if(ms_expansionFile == null)
                {
                    PackageInfo packageInfo = ms_context.getPackageManager().getPackageInfo(ms_context.getPackageName(), 0);
                    // The main expansion version comes from the installed versionCode, and 0 is
                    // passed as the patch version.
                    ms_expansionFile = APKExpansionSupport.getAPKExpansionZipFile(ms_context, packageInfo.versionCode, 0);
                }
                // Expansion entries sit under an assets folder, so a name like data/a.bin is
                // looked up as assets/data/a.bin.
                stream = ms_expansionFile.getInputStream("assets/" + fileName);
            } catch(Exception ee)
            {
                Log.v("Unity", "LoadFileStream Failed: " + e.getMessage());
                stream = null;
            }
        }
        return stream;
    }
    public static byte[] LoadFile(String fileName)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        InputStream inputStream = LoadFileStream(fileName);
        // A file missing from both places leaves the output empty, so the caller gets a
        // zero-length array rather than null.
        if(inputStream != null)
        {
            try (inputStream)
            {
                byte[] buffer = GetBuffer();
                // Each pass copies at most 1 MB, and read returns -1 only at end of stream; if a
                // read fails midway, the bytes gathered so far are still returned.
                for (int nRead; (nRead = inputStream.read(buffer)) != -1; )
                {
                    outputStream.write(buffer, 0, nRead);
                }
                outputStream.close();
            } catch (IOException e)
            {
                Log.v("Unity", "LoadFile Failed: " + e.getMessage());
            }
        }
        return outputStream.toByteArray();
    }
    public static boolean CopyFileTo(String fileName, String desPath)
    {
        try (InputStream inputStream = LoadFileStream(fileName))
        {
            if(inputStream != null)
            {
                // Any existing file at the target is replaced; if its parent directory does not
                // exist, createNewFile throws and the method returns false.
                File fileDst = new File(desPath);
                if(fileDst.exists())
                {
                    fileDst.delete();
                }
                fileDst.createNewFile();
                try (OutputStream outputStream = new FileOutputStream(fileDst))
                {
                    byte[] buffer = GetBuffer();
                    for(int nRead; (nRead = inputStream.read(buffer)) != -1;)
                    {
                        outputStream.write(buffer, 0, nRead);
                    }
                    outputStream.flush();
                }
                return true;
            }
        } catch(IOException ex)
        {
            Log.v("Unity", "CopyFileTo Failed:" + ex.getMessage());
        }
        return false;
    }
    public static String GetObbPath()
    {
        return ms_context.getObbDir().getAbsolutePath();
    }

    /**
     * Checks only the APK assets, not the expansion file, so a name LoadFile can read may still
     * report false here.
     */
    public static boolean IsAssetExist(String name)
    {
        try
        {
            InputStream inputStream = ms_context.getAssets().open(name);
            inputStream.close();
            return true;
        } catch(Exception ex)
        {
            return false;
        }
    }
}
