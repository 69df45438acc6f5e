// Stand-in for simple-storage (com.sromku.simple.storage.SimpleStorage), which no registry serves.
// Hands out a Storage on the external storage directory or on the app's own files directory.
package com.sromku.simple.storage;

import android.content.Context;
import android.os.Environment;

public final class SimpleStorage {

    private SimpleStorage() {
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static Storage getExternalStorage() {
        return new Storage(Environment.getExternalStorageDirectory());
    }

    public static Storage getInternalStorage(Context context) {
        return new Storage(context.getFilesDir());
    }
}
