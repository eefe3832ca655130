package de.telnono.android.nav;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtil {

    /**
     * Copies a folder with all its files and sub-folders into dest, which is created if missing.
     */
    public static void copyDirectory(File source, File dest) throws IOException {
        if (source.isDirectory()) {
            if (!dest.exists() && !dest.mkdirs()) throw new IOException("Cannot create " + dest);
            String[] children = source.list();
            if (children == null) return;
            for (String child : children) copyDirectory(new File(source, child), new File(dest, child));
        } else {
            XmlPullParsing.copyFile(source, dest);
        }
    }
}
