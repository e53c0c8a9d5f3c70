/*
 * Returns a random UUID string kept in a file named INSTALLATION under the app's files directory.
 * The first call creates the file, and every call reads the id back from it.
 */
package com.eldebex.Other;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Identifies this install: a random id written to a file on first use and read back afterwards,
 * so it lasts until the app's data is cleared.
 */
public class Installation {

    private static final String INSTALLATION = "INSTALLATION";

    /**
     * Synchronized so that two concurrent first calls cannot both create and write the file.
     */
    public synchronized String id(Context context) {
        File installation = new File(context.getFilesDir(), INSTALLATION);
        try {
            if (!installation.exists()) {
                FileOutputStream out = new FileOutputStream(installation);
                out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                out.close();
            }
            FileInputStream in = new FileInputStream(installation);
            byte[] bytes = new byte[(int) installation.length()];
            int read = in.read(bytes);
            in.close();
            return new String(bytes, 0, read, "UTF-8");
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so callers get an exception instead of an empty
            // id.
            throw new RuntimeException(e);
        }
    }
}
