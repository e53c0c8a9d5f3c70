/*
 * Resolves an album name to a folder of that name inside the device's shared public Pictures
 * directory.
 */
package com.eldebex.Other.ImageCrop;

import android.os.Environment;

import java.io.File;

/**
 * Albums live in the shared pictures directory.
 */
class PicturesAlbumDirFactory extends AlbumStorageDirFactory {

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
    }
}
