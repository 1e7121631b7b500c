/*
 * Writes a session's JPEG frames into one numbered folder and lists that folder's pictures as
 * content Uris through the app's FileProvider. The single method both saves and loads, depending
 * on whether frames are given.
 */
package com.teltezo.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Session pictures on storage: each session is a folder of JPEG frames 0.jpg, 1.jpg, ...
 */
public class MediaStorage {

    /**
     * True only when the state equals MEDIA_MOUNTED exactly, so read-only or absent storage counts
     * as not mounted.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With frames, writes them as dataDir/sessionName/0.jpg, 1.jpg, ...; with null, writes
     * nothing. Either way returns the shareable content Uris of the folder's pictures, in order.
     */
    public static ArrayList<Uri> saveOrLoadSession(String dataDir, String sessionName, Context context, ArrayList<byte[]> frames) {
        ArrayList<Uri> uris = new ArrayList<>();
        File dir = new File(dataDir, sessionName);
        try {
            if (frames != null) {
                dir.mkdirs();
                for (int i = 0; i < frames.size(); i++) {
                    try (FileOutputStream out = new FileOutputStream(new File(dir, i + ".jpg"))) {
                        out.write(frames.get(i));
                    }
                }
            }
            // Counts up from 0.jpg and stops at the first missing index, so with 0.jpg and 2.jpg
            // but no 1.jpg only one Uri comes back; an IOException while writing skips this loop
            // and returns the empty list.
            for (int i = 0; new File(dir, i + ".jpg").exists(); i++) {
                uris.add(FileProvider.getUriForFile(context, "com.teltezo.manager.provider", new File(dir, i + ".jpg")));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uris;
    }
}
