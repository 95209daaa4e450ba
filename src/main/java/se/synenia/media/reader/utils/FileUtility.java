/*
 * Static path and file helpers: they split paths on either '/' or '\\', check that files exist,
 * and read or write a whole file as a string. The read and write helpers log errors and report
 * them through null or false instead of throwing.
 */
package se.synenia.media.reader.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtility {

    private static final String TAG = FileUtility.class.getSimpleName();

    public static boolean filesExist(String prefix, String... filenames) {
        // Appends '/' only when prefix lacks a trailing separator, so "dir" and "dir/" both check
        // "dir/a.txt". With no filenames the method returns true.
        if (!prefix.endsWith("/") && !prefix.endsWith("\\")) {
            prefix = prefix + "/";
        }
        for (String file : filenames) {
            if (!new File(prefix + file).exists()) {
                return false;
            }
        }
        return true;
    }

    public static String basename(String path) {
        // The later of the two separators wins, so "a\\b/c.txt" gives "c.txt"; a path with no
        // separator is returned whole.
        int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if (pos >= 0) {
            return path.substring(pos + 1);
        }
        return path;
    }

    public static String dirname(String path) {
        int pos = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        // Because the test is pos > 0, both "file" and "/file" give "/", while "a/b" gives "a".
        if (pos > 0) {
            return path.substring(0, pos);
        }
        return "/";
    }

    public static String extension(String path) {
        String filename = basename(path);
        // Only the file name is searched, so dots in directory names are ignored:
        // "x.d/archive.tar.gz" gives "gz", and "x.d/README" gives "".
        int pos = filename.lastIndexOf('.');
        if (pos >= 0) {
            return filename.substring(pos + 1);
        }
        return "";
    }

    public static String fileGetContents(String file) {
        return fileGetContents(file, false);
    }

    public static String fileGetContents(String file, boolean hideErrorMessage) {
        try (FileInputStream stream = new FileInputStream(file)) {
            File f = new File(file);
            // The buffer is sized from the file's length, and the bytes are decoded with the
            // platform default charset.
            byte[] bytes = new byte[(int) f.length()];
            stream.read(bytes);
            return new String(bytes);
        } catch (Exception e) {
            if (!hideErrorMessage) {
                Log.e(TAG, e.getMessage(), e);
            }
            return null;
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public static boolean filePutContents(String filename, String contents) {
        // FileWriter replaces any existing content of the file.
        try (FileWriter fw = new FileWriter(filename)) {
            fw.write(contents);
            fw.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    public static String removeExtension(String s) {
        if (s == null || !s.contains(".")) {
            return s;
        }
        // Cuts at the last dot of the whole string, so "a.b.c" gives "a.b".
        return s.substring(0, s.lastIndexOf("."));
    }
}
