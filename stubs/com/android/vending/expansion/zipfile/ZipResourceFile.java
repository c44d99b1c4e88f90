// Replaces ZipResourceFile of Google's APK expansion zip_file library (not served by any registry):
// reads the entries of one or more zip files through commons-compress, a later file's entries over an earlier's.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The entries of expansion zip files: where a stored entry's data lies in its file, and each entry's data.
 */
public class ZipResourceFile {
    private final Map<String, Entry> mEntries = new HashMap<String, Entry>();

    /** An entry and the zip file that holds it. */
    private static class Entry {
        final File mFile;
        final ZipArchiveEntry mZipEntry;

        Entry(File file, ZipArchiveEntry zipEntry) {
            mFile = file;
            mZipEntry = zipEntry;
        }
    }

    ZipResourceFile() {
    }

    /** Opens the zip file at that path; throws when it can't be read as a zip. */
    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    /** Adds the entries of another zip file, replacing entries of the same name. */
    void addPatchFile(String zipFileName) throws IOException {
        File file = new File(zipFileName);
        try (ZipFile zip = ZipFile.builder().setFile(file).get()) {
            Enumeration<ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                mEntries.put(entry.getName(), new Entry(file, entry));
            }
        }
    }

    /**
     * A descriptor over the zip file at the entry's data, for a stored (uncompressed) entry;
     * null for an absent or compressed one.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        Entry entry = mEntries.get(assetPath);
        if (entry == null || entry.mZipEntry.getMethod() != ZipArchiveEntry.STORED) {
            return null;
        }
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.mFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.mZipEntry.getDataOffset(), entry.mZipEntry.getSize());
        } catch (IOException e) {
            return null;
        }
    }

    /** The entry's data, null when there is no such entry. */
    public InputStream getInputStream(String assetPath) throws IOException {
        Entry entry = mEntries.get(assetPath);
        if (entry == null) {
            return null;
        }
        // The data is read whole and the zip closed, so no file stays open behind the stream.
        try (ZipFile zip = ZipFile.builder().setFile(entry.mFile).get();
                InputStream in = zip.getInputStream(zip.getEntry(assetPath))) {
            // Google's class streams from the file instead; here the whole entry is held in
            // memory, however large.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                data.write(buffer, 0, length);
            }
            return new ByteArrayInputStream(data.toByteArray());
        }
    }
}
