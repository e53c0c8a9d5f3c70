package com.edmodo.cropper;

/**
 * Holds a permission name string; the value matches com.eldebex.Manifest exactly.
 */
public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.eldebex.android.permission.C2D_MESSAGE";
    }
}
