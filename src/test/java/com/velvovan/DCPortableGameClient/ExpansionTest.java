/*
 * Writes expansion files to emulated external storage in setUp: a main.1 zip and a patch.2 zip. It
 * then launches the game to check four things: the names SysUtils builds, reading entries with the
 * patch taking over the main file, the delivered check against the manifest sizes, and downloading
 * through ExpansionDownloaderService. Shadow S records in sGame the calls that would reach native
 * code. meta edits the application meta-data, so each test picks its versions and sizes, mostly
 * before launch.
 */
package com.velvovan.DCPortableGameClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.R;
import com.velvovan.DCPortableGameClient.utility.SysUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExpansionTest.S.class)
public class ExpansionTest
{
    @Implements(DCPortableGameClient.class)
    public static class S extends ShadowActivity
    {
        /**
         * This is static because the shadowed methods are static, and setUp clears it for each
         * test.
         */
        static List<String> sGame = new ArrayList<>();
        @Implementation protected static void onAPKExpansionDownloadStart() { sGame.add("start"); }
        @Implementation protected static void onAPKExpansionDownloadStateChanged(int s, String m) { sGame.add(s + " " + m); }
    }

    Application app;
    String pkg;
    File dir, main;

    @Before
    public void setUp() throws Exception
    {
        S.sGame.clear();
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        // Without mounted external storage, the obb directory below could not be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
        dir.mkdirs();
        // The name follows main.<version>.<package>.obb, here with version 1.
        main = new File(dir, "main.1." + pkg + ".obb");
        // p.txt is in both files, so the content read shows which file won.
        zip(main, "s.txt", "stored in main", "d.txt", "deflated deflated deflated", "p.txt", "main's p");
        zip(new File(dir, "patch.2." + pkg + ".obb"), "p.txt", "patch's p");
    }

    static void zip(File f, String... e) throws Exception
    {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < e.length; i += 2) {
                byte[] d = e[i + 1].getBytes();
                ZipEntry ze = new ZipEntry(e[i]);
                // Entries whose names start with d are deflated and the rest are stored, so stored
                // content lies raw in the zip and can be read at an offset. A stored entry needs
                // its size and CRC set before putNextEntry, or ZipOutputStream throws.
                if (!e[i].startsWith("d")) {
                    CRC32 c = new CRC32();
                    c.update(d);
                    ze.setMethod(ZipEntry.STORED);
                    ze.setSize(d.length);
                    ze.setCrc(c.getValue());
                }
                z.putNextEntry(ze);
                z.write(d);
            }
        }
    }

    void meta(String key, int value) throws Exception
    {
        // This edits the installed package's meta-data in place; launch-time reads see it only if
        // it runs before launch.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.metaData.putInt(key, value);
    }

    static byte[] read(InputStream in, long n) throws Exception
    {
        byte[] b = new byte[(int) n];
        int off = 0;
        while (off < n) off += in.read(b, off, b.length - off);
        return b;
    }

    @Test
    public void namesForTheManifestVersions()
    {
        LaunchTest.launch();
        String exp = Environment.getExternalStorageDirectory() + "/Android/obb/" + pkg + "/";
        // With no patch version in the meta-data, only main is listed; the expected name includes
        // a doubled slash.
        assertArrayEquals(new String[]{exp + "/main.1." + pkg + ".obb"}, SysUtils.getExpansionFileNames());
        // Without a patch, p.txt comes from the main file.
        assertEquals("main's p", new String(SysUtils.getExpansionFileData("p.txt")));
    }

    @Test
    public void readsEntriesPatchOverMain() throws Exception
    {
        meta("apk.expansion.patch.version", 2);
        LaunchTest.launch();
        // The info reads as offset, length and file index; index 0 is main, and the bytes at that
        // offset in main must be the stored content.
        long[] s = SysUtils.getExpansionFileInfo("s.txt");
        assertEquals(0, s[2]);
        try (RandomAccessFile raf = new RandomAccessFile(main, "r")) {
            byte[] b = new byte[(int) s[1]];
            raf.seek(s[0]);
            raf.readFully(b);
            assertEquals("stored in main", new String(b));
        }
        long[] p = SysUtils.getExpansionFileInfo("p.txt");
        assertEquals(1, p[2]);
        // From the patch, file 1, with length 9, the length of "patch's p".
        assertEquals(9, p[1]);
        assertArrayEquals(new long[]{0, 0}, SysUtils.getExpansionFileInfo("none"));
        // A missing entry and a deflated entry both give {0, 0}, because a deflated entry's bytes
        // are not its content.
        assertArrayEquals(new long[]{0, 0}, SysUtils.getExpansionFileInfo("d.txt"));
        assertTrue(SysUtils.getExpansionContainsFile("s.txt"));
        assertFalse(SysUtils.getExpansionContainsFile("none"));
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++)
        {
            SysUtils.getExpansionFileInfo("s.txt");
        }
        // Fifty lookups must not leave files open; the count of open descriptors may grow by fewer
        // than 10.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);

        // Reading the data, unlike the info lookup, gives a deflated entry's content.
        assertEquals("deflated deflated deflated", new String(SysUtils.getExpansionFileData("d.txt")));
        assertEquals("patch's p", new String(SysUtils.getExpansionFileData("p.txt")));

        AssetFileDescriptor afd = SysUtils.getExpansionFileDescriptor("p.txt");
        assertEquals("patch's p", new String(read(afd.createInputStream(), afd.getLength())));
        assertNull(SysUtils.getExpansionFileDescriptor("d.txt"));
    }

    @Test
    public void deliveredWhenSizesMatch() throws Exception
    {
        // The main size equals the file's real length, so the files count as delivered and no
        // download starts.
        meta("apk.expansion.main.size", (int) main.length());
        DCPortableGameClient activity = LaunchTest.launch().get();
        assertTrue(activity.expansionFilesDelivered());
        assertFalse(S.sGame.contains("start"));
        meta("apk.expansion.patch.version", 2);
        meta("apk.expansion.patch.size", 5);
        // A patch of size 5 is now required, and the patch.2 file has a different size.
        assertFalse(activity.expansionFilesDelivered());
    }

    @Test
    public void downloadsThroughTheService() throws Exception
    {
        // With main gone and a size set, the files are missing and onCreate must start the
        // download.
        main.delete();
        meta("apk.expansion.main.size", 1000);
        Intent intent = new Intent(app, ExpansionDownloaderService.class);
        ExpansionDownloaderService service = Robolectric.buildService(ExpansionDownloaderService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ExpansionDownloaderService.class), service.onBind(intent));
        ActivityController<DCPortableGameClient> c = LaunchTest.launch();
        // The downloader service is started by name.
        assertEquals(ExpansionDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        String unlicensed = "15 " + app.getString(R.string.state_failed_unlicensed);
        String paused = "7 " + app.getString(R.string.state_paused_by_request);
        // Each state arrives as its number and the downloader's text; this run ends in the
        // unlicensed failure.
        assertEquals(Arrays.asList("start", unlicensed), S.sGame);

        S.sGame.clear();
        SysUtils.setAllowCellularDownload(true);
        SysUtils.pauseExpansionDownload();
        SysUtils.resumeExpansionDownload();
        shadowOf(Looper.getMainLooper()).idle();
        // Pause and resume each report paused and then the unlicensed failure again.
        assertEquals(Arrays.asList(paused, unlicensed, paused, unlicensed), S.sGame);
        // Allowing cellular download is stored as flags 1 in the downloader's preferences.
        assertEquals(1, service.getSharedPreferences("com.google.android.vending.expansion.downloader", 0).getInt("flags", 0));

        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        c.pause().stop();
        // Stopping the activity unbinds exactly one more connection.
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
        S.sGame.clear();
        c.get().pauseExpansionDownload();
        shadowOf(Looper.getMainLooper()).idle();
        // After stop, a pause no longer reaches the game.
        assertEquals(0, S.sGame.size());
    }
}
