/*
 * Abstract factory mapping an album name to a storage directory.
 */
package com.eldebex.Other.ImageCrop;

import java.io.File;

abstract class AlbumStorageDirFactory {
    public abstract File getAlbumStorageDir(String albumName);
}
