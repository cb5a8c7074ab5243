/*
 * Extracts a zip archive into a destination directory. Everything is unpacked into a temporary
 * sibling directory first and only then moved into place, so a failure while extracting leaves the
 * destination untouched. unzip checks its arguments. unzipViaTempDir opens the archive, extracts
 * each entry, applies the temp content, then closes the archive and deletes the temp directory.
 * Failures, including I/O errors, reach the caller as ZipException.
 */
package com.lantavel.colorcam.utils;

import com.tormerio.commons.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtils {
    public static void unzip(File zipFile, File destDirectory) throws ZipException {
        if (zipFile == null) {
            throw new ZipException("Zip file must not be null");
        } else if (destDirectory == null) {
            throw new ZipException("Destination directory must not be null");
        }
        unzipViaTempDir(zipFile, destDirectory);
    }


    /**
     * The finally block runs on success and on failure, so the temp directory is removed even when
     * extraction throws.
     */
    private static void unzipViaTempDir(File zipFile, File destDirectory) throws ZipException {
        File tmpDir = createTempDir(destDirectory);
        ZipFile zip = null;
        try {
            zip = openZipFile(zipFile);

            extractEntries(zip, tmpDir);

            applyTempContent(tmpDir, destDirectory);

        } catch (IOException ex) {
            throw new ZipException(ex.getMessage());

        } finally {
            closeStream(zip);
            cleanDirectory(tmpDir);
        }
    }

    /**
     * A missing destination becomes the temp directory by rename. A non-directory destination is
     * deleted and then replaced the same way. An existing directory has the temp content merged
     * in. Only the rename and delete results set the failure flag.
     */
    private static void applyTempContent(File tmpDir, File destDirectory) throws IOException {
        boolean isSucceed = true;
        if (!destDirectory.exists()) {
            // rename tmp dir to dest dir
            isSucceed = tmpDir.renameTo(destDirectory);
        } else if (destDirectory.listFiles() == null) {
            // dest exists but is not a directory
            // first delete it
            isSucceed = destDirectory.delete();
            // then rename tmp dir to dest dir
            if (isSucceed) {
                isSucceed = tmpDir.renameTo(destDirectory);
            }
        }else {
            // dest dir exists, move tmp files to dest dir
            moveDirectoryContent(tmpDir, destDirectory);
        }

        if (!isSucceed) {
            throw new ZipException("Apply " + tmpDir.getAbsolutePath() + "'s content to " + destDirectory.getAbsolutePath() + " failed");
        }
    }

    private static File createTempDir(File destDirectory) throws ZipException {
        // The temp directory sits next to the destination, named by appending the current time in
        // milliseconds to its path. For example, .../themes becomes .../themes123456.
        File tmpDir = new File(destDirectory.getAbsolutePath() + System.currentTimeMillis());
        Logger.debug("Create temp unzip dir " + tmpDir.getAbsolutePath());
        // A leftover directory with the same name is wiped first. If that fails, or creating the
        // directory fails, the unzip aborts before the archive is opened.
        if (tmpDir.exists() && !cleanDirectory(tmpDir)) {
            throw new ZipException("Clean exist temp dir failed: " + tmpDir.getAbsolutePath());
        }
        if (!tmpDir.mkdirs()) {
            throw new ZipException("Create temp dir failed: " + tmpDir.getAbsolutePath());
        }
        return tmpDir;
    }

    private static ZipFile openZipFile(File zipFile) throws IOException {
        ZipFile zip;
        zip = new ZipFile(zipFile);
        return zip;
    }

    private static void extractEntries(ZipFile zip, File tmpDir) throws ZipException {
        Logger.debug("Start unzip " + zip.getName() + " to directory " + tmpDir.getAbsolutePath());
        Enumeration entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String entryName = entry.getName();
            Logger.debug("zip entry: " + entryName);

            // Each entry name is resolved against the temp directory and checked by canonical
            // path. A name such as ../x that would land outside it is rejected before anything is
            // written.
            File newFile = new File(tmpDir, entryName);
            if (!isInsideDirectory(newFile, tmpDir)) {
                throw new ZipException("Entry is outside of the target dir: " + entryName);
            }
            File parent = newFile.getParentFile();
            // Parents are created here because an archive may list a file before, or without, an
            // entry for its directory.
            if (!parent.exists()) {
                boolean mkdirsResult = parent.mkdirs();
                if (!mkdirsResult) {
                    throw new ZipException("Create dir failed: " + parent.getAbsolutePath());
                }
            }

            if (!entry.isDirectory()) {
                boolean buildSucceed = extractEntry(newFile, entry, zip);
                if (!buildSucceed) {
                    throw new ZipException("Generate file entry failed: " + newFile.getAbsolutePath());
                }
            } else {
                boolean mkdirsResult = newFile.mkdirs();
                // mkdirs returns false when the directory already exists, for example after a file
                // entry created it as a parent, so that case is accepted.
                if (!mkdirsResult && !newFile.isDirectory()) {
                    throw new ZipException("Create dir failed: " + newFile.getAbsolutePath());
                }
            }
        }
    }

    private static boolean isInsideDirectory(File file, File directory) throws ZipException {
        try {
            String dirPath = directory.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator stops a sibling such as tmp2 from passing as inside tmp. The
            // directory itself also counts as inside.
            return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
        } catch (IOException ex) {
            throw new ZipException(ex.getMessage());
        }
    }

    private static boolean extractEntry(File newFile, ZipEntry entry, ZipFile zip) {
        InputStream is = null;
        BufferedOutputStream bos = null;
        boolean copied = false;
        boolean closed;
        try {
            is = new BufferedInputStream(zip.getInputStream(entry), 1024);
            bos = new BufferedOutputStream(new FileOutputStream(newFile), 1024);
            byte[] buf = new byte[1024];
            int readCount;
            // Copies in 1024-byte chunks until read returns -1 at the end of the entry.
            while ((readCount = is.read(buf)) > 0) {
                bos.write(buf, 0, readCount);
            }
            copied = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            closed = closeStream(is) && closeStream(bos);
        }

        // Returns true only when the copy finished and the streams closed without error. A read or
        // write error is printed and gives false, which the caller turns into a ZipException.
        return copied && closed;
    }

    /**
     * A null stream counts as closed, which covers streams never opened because an earlier step
     * threw.
     */
    private static boolean closeStream(Closeable is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private static void moveDirectoryContent(File srcDirectory, File destDirectory) throws IOException {
        Logger.debug("Start move directory " + srcDirectory.getAbsolutePath() + "'s content to directory " + destDirectory.getAbsolutePath());
        File[] files = srcDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                File destFile = new File(destDirectory, file.getName());

                // An existing subdirectory is merged recursively. An existing file is passed to
                // FileUtils.deleteFile before the temp copy is moved in. New names are moved
                // straight across.
                if (destFile.exists()) {
                    if (destFile.isDirectory()) {
                        moveDirectoryContent(file, destFile);
                    } else {
                        FileUtils.deleteFile(destFile);

                        FileUtils.moveToDirectory(file, destDirectory, true);
                    }
                } else {
                    FileUtils.moveToDirectory(file, destDirectory, true);
                }
            }
        }
    }

    private static boolean cleanDirectory(File directory) {
        Logger.debug("Clean dir " + directory.getAbsolutePath());
        return FileUtils.deleteRecursively(directory);
    }
}
