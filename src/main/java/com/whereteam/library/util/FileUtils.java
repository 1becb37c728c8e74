package com.whereteam.library.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.whereteam.core.CoreApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers: paths of URIs, copies and zip extraction.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Deletes dir and everything under it; a missing dir is fine.
     */
    public static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) deleteDir(child);
        }
        dir.delete();
    }

    /**
     * File-system path of a file:// URI, a plain path or a content:// URI. A content URI without a
     * MediaStore path is copied into the cache dir and the copy's path returned (null on failure).
     */
    public static String getPath(String uri) {
        if (uri.startsWith("file://")) return Uri.parse(uri).getPath();
        if (!uri.startsWith("content://")) return uri;
        Context context = CoreApp.getInstance();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(Uri.parse(uri), new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception e) {
            Log.w(TAG, "no MediaStore path for " + uri, e);
        } finally {
            if (c != null) c.close();
        }
        String copy = copyToDir(uri, context.getCacheDir().getAbsolutePath());
        return copy == null ? null : copy.substring("file://".length());
    }

    /**
     * Copies the file or content at uri into dir under a new unique name that keeps the source's
     * extension; returns the copy's file:// URI, or null on failure.
     */
    public static String copyToDir(String uri, String dir) {
        Context context = CoreApp.getInstance();
        Uri u = Uri.parse(uri);
        String last = u.getLastPathSegment();
        String ext = last != null && last.lastIndexOf('.') >= 0 ? last.substring(last.lastIndexOf('.')) : "";
        if (ext.isEmpty() && "content".equals(u.getScheme())) {
            String e = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(u));
            if (e != null) ext = "." + e;
        }
        new File(dir).mkdirs();
        File target = new File(dir, UUID.randomUUID() + ext);
        try (InputStream in = "content".equals(u.getScheme()) ? context.getContentResolver().openInputStream(u)
                : new FileInputStream("file".equals(u.getScheme()) ? u.getPath() : uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) throw new IOException("cannot open " + uri);
            copy(in, out);
            return "file://" + target.getAbsolutePath();
        } catch (IOException e) {
            Log.w(TAG, "copy of " + uri + " failed", e);
            target.delete();
            return null;
        }
    }

    /**
     * Extracts every entry of zip under dir. On a read or write error the partly extracted dir is
     * deleted, so it never looks installed.
     */
    public static void unzip(File zip, File dir) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(in, out);
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "unzip of " + zip + " failed", e);
            deleteDir(dir);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
}
