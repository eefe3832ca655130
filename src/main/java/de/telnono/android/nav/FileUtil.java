/*
 * Copies folder trees and unpacks zip archives with plain java.io streams. copyDirectory walks the
 * source tree depth first and hands each single file to XmlPullParsing.copyFile. unzip streams
 * every entry to disk through one shared 8 KB buffer.
 */
package de.telnono.android.nav;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers.
 */
public class FileUtil {

    /**
     * Copies a folder with all its files and sub-folders into dest, which is created if missing.
     */
    public static void copyDirectory(File source, File dest) throws IOException {
        if (source.isDirectory()) {
            // Folders are created on the way down, so a missing dest exists before any child is
            // copied into it. An existing dest is reused, and files already in it stay unless a
            // copied file of the same name replaces them.
            if (!dest.exists() && !dest.mkdirs()) throw new IOException("Cannot create " + dest);
            String[] children = source.list();
            // list() gives null when the folder cannot be read. That branch then ends quietly,
            // leaving its dest folder created but empty.
            if (children == null) return;
            for (String child : children) copyDirectory(new File(source, child), new File(dest, child));
        } else {
            XmlPullParsing.copyFile(source, dest);
        }
    }

    /**
     * Unpacks every entry of the zip into folder, keeping the entry paths.
     */
    public static void unzip(File zipFile, File folder) throws IOException {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
        byte[] buf = new byte[8192];
        // Each getNextEntry call places the stream at that entry's data, so the read loop below
        // copies exactly one entry's bytes before the next call.
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            File target = new File(folder, entry.getName());
            if (entry.isDirectory()) {
                target.mkdirs();
                continue;
            }
            // Parent folders are made here because a file entry may come before, or entirely
            // without, an entry for its own folder.
            target.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(target);
            int len;
            while ((len = zip.read(buf)) > 0) out.write(buf, 0, len);
            out.close();
        }
        zip.close();
    }
}
