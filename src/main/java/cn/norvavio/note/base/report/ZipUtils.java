/*
 * Packs flat folders into zip files and unpacks zip archives. unzip walks the entries in order,
 * resolves each against the canonical target path, rejects any that would land outside it, creates
 * folders as needed and streams the data out. zip(String, String) lists a folder and hands the
 * array to zip(File[], String), which writes one entry per regular file under its bare name.
 */
package cn.norvavio.note.base.report;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs a folder into a zip file and unpacks a zip file into a folder.
 */
public class ZipUtils {

    public static void unzip(String zipPath, String targetDir) throws IOException {
        File dir = new File(targetDir);
        // The trailing separator makes the prefix test exact: with target /data/out, a path such
        // as /data/outside/x would otherwise pass startsWith.
        String dirPath = dir.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // entries may not leave the target folder
                if (!out.getCanonicalPath().startsWith(dirPath)) {
                    // Stops the whole unzip; files already extracted from earlier entries stay on
                    // disk.
                    throw new IOException("bad zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // A file entry may come before its folder entry, or without one, so the parent is
                // created here.
                out.getParentFile().mkdirs();
                OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                try {
                    int n;
                    // in.read returns only the current entry's data and -1 at its end, so this
                    // loop copies exactly one entry.
                    while ((n = in.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Packs the files directly inside a folder into a zip file.
     */
    public static void zip(String srcDir, String zipPath) throws IOException {
        // listFiles returns null when srcDir is missing or not a folder; the overload then writes
        // an empty zip.
        zip(new File(srcDir).listFiles(), zipPath);
    }

    /**
     * Packs the given files into a zip file; folders and missing files are left out.
     */
    public static void zip(File[] files, String zipPath) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            byte[] buffer = new byte[8192];
            if (files != null) {
                for (File file : files) {
                    if (!file.isFile()) {
                        continue;
                    }
                    // Only the file name is stored, so two files with the same name would make
                    // putNextEntry throw a duplicate-entry ZipException.
                    out.putNextEntry(new ZipEntry(file.getName()));
                    FileInputStream in = new FileInputStream(file);
                    try {
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    out.closeEntry();
                }
            }
        } finally {
            out.close();
        }
    }
}
