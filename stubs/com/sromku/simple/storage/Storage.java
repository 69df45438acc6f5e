// Stand-in for simple-storage's Storage (com.sromku.simple.storage.Storage), which no registry serves.
// Directories and text files under one root directory, read and written for real.
package com.sromku.simple.storage;

import android.util.Log;

import com.sromku.simple.storage.helpers.OrderType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Storage {

    private static final String TAG = "Storage";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final File root;

    Storage(File root) {
        this.root = root;
    }

    public boolean isDirectoryExists(String directoryName) {
        return new File(root, directoryName).isDirectory();
    }

    public boolean createDirectory(String directoryName) {
        File directory = new File(root, directoryName);
        return directory.isDirectory() || directory.mkdirs();
    }

    public boolean isFileExist(String directoryName, String fileName) {
        return new File(new File(root, directoryName), fileName).isFile();
    }

    public boolean createFile(String directoryName, String fileName, String content) {
        return write(directoryName, fileName, content, false);
    }

    /**
     * Adds the content as one line at the end of the file.
     */
    public boolean appendFile(String directoryName, String fileName, String content) {
        return write(directoryName, fileName, content + System.getProperty("line.separator", "\n"), true);
    }

    public String readTextFile(String directoryName, String fileName) {
        File file = new File(new File(root, directoryName), fileName);
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int count = in.read(bytes, read, bytes.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return new String(bytes, 0, read, UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Failed to read " + file, e);
            return null;
        }
    }

    public boolean deleteFile(String directoryName, String fileName) {
        return new File(new File(root, directoryName), fileName).delete();
    }

    public List<File> getFiles(String directoryName, OrderType orderType) {
        File[] files = new File(root, directoryName).listFiles();
        if (files == null) {
            return new ArrayList<File>();
        }
        List<File> list = new ArrayList<File>(Arrays.asList(files));
        Collections.sort(list, orderType.getComparator());
        return list;
    }

    private boolean write(String directoryName, String fileName, String content, boolean append) {
        File directory = new File(root, directoryName);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(new File(directory, fileName), append)) {
            out.write(content.getBytes(UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to write " + fileName + " in " + directory, e);
            return false;
        }
    }
}
