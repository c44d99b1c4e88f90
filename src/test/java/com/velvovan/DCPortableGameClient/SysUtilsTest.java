/*
 * Exercises SysUtils with the game launched: HTTP fetches, downloads to a file with resume,
 * minidump upload, hashes, queries about another installed app, URL and mail intents, and asset
 * lookup in expansion files. HTTP goes to a local server started fresh for each test on a free
 * port. Its one handler records the last request's headers and body in fields the tests read after
 * the call. The path picks the reply: /echo returns the body, /missing a 404, /full all the data
 * ignoring Range, and any other path the data from the Range offset.
 */
package com.velvovan.DCPortableGameClient;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.velvovan.DCPortableGameClient.utility.SysUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** SysUtils' jobs with the game launched; HTTP against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SysUtilsTest {
    /**
     * The server's payload, which a resumed download must rebuild exactly.
     */
    private static final String DATA = "0123456789";
    private static final String SAVE = "{\"lvl\":3}";
    private DCPortableGameClient mGame;
    private HttpServer mServer;
    private String mUrl;
    private Headers mHeaders;
    private byte[] mBody;

    @Before
    public void setUp() throws Exception {
        mGame = LaunchTest.launch().get();
        // Port 0 lets the system pick a free port; mUrl is built from the one it got.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", x -> {
            mHeaders = x.getRequestHeaders();
            mBody = x.getRequestBody().readAllBytes();
            String path = x.getRequestURI().getPath();
            // /full ignores Range, so a resume request there gets a plain 200 with everything.
            String range = path.equals("/full") ? null : mHeaders.getFirst("Range");
            // The offset is the Range header with non-digits stripped. For example, "bytes=4-"
            // gives 4, so the reply is "456789" with status 206.
            byte[] out = path.equals("/echo") ? mBody : path.equals("/missing") ? "gone".getBytes()
                    : DATA.substring(range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""))).getBytes();
            x.getResponseHeaders().add("Reply", "yes");
            x.sendResponseHeaders(path.equals("/missing") ? 404 : range == null ? 200 : 206, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void getsIntoMemory() throws Exception {
        // The fourth argument is a JSON object of request headers. With no body and no file path,
        // the reply body comes back as bytes.
        assertEquals(DATA, new String(SysUtils.getURL(1, mUrl, "GET", "{\"X-Token\":\"t1\"}", null, null)));
        // Status and response headers stay readable after the call, the headers as a JSON object.
        assertEquals(200, SysUtils.getLastHTTPStatus());
        assertEquals("yes", new JSONObject(SysUtils.getLastResponseHeaders()).getString("Reply"));
        assertEquals("t1", mHeaders.getFirst("X-Token"));
    }

    @Test
    public void postsBytes() {
        assertEquals("abc", new String(SysUtils.getURL(2, mUrl + "/echo", "POST", null, "abc".getBytes(), null)));
    }

    @Test
    public void savesThroughPartFileAndResumes() throws Exception {
        File f = new File(mGame.getCacheDir(), "d.bin");
        File part = new File(f + ".part");
        // With a target path, the call returns that path and writes the reply into the file.
        assertEquals(f.getPath(), new String(SysUtils.getURL(3, mUrl, "GET", null, null, f.getPath())));
        assertEquals(DATA, Files.readString(f.toPath()));
        f.delete();
        // A leftover .part of four bytes makes the next fetch ask for bytes=4- and add the rest;
        // the .part is gone afterwards.
        Files.writeString(part.toPath(), "0123");
        SysUtils.getURL(3, mUrl, "GET", null, null, f.getPath());
        assertEquals("bytes=4-", mHeaders.getFirst("Range"));
        assertEquals(DATA, Files.readString(f.toPath()));
        assertFalse(part.exists());
        // Here the server ignores Range and sends all ten bytes with 200, and the file must hold
        // them once, not after the old four.
        Files.writeString(part.toPath(), "0123");
        SysUtils.getURL(3, mUrl + "/full", "GET", null, null, f.getPath());
        assertEquals(DATA, Files.readString(f.toPath()));
    }

    @Test
    public void errorReturnsBodyAndKeepsStatus() {
        // A 404's body is still returned, and its status stays readable afterwards.
        assertEquals("gone", new String(SysUtils.getURL(4, mUrl + "/missing", "GET", null, null, null)));
        assertEquals(404, SysUtils.getLastHTTPStatus());
    }

    @Test
    public void uploadsMinidump() throws Exception {
        SysUtils.uploadMinidump(mUrl + "/echo", "game", "1.2", "crash.dmp", "DUMP".getBytes());
        // ISO-8859-1 maps each byte to one character, so the zipped part can be cut out of the
        // string and turned back into the same bytes.
        String body = new String(mBody, ISO_8859_1);
        // The multipart boundary comes from the Content-Type header, and each part opens with two
        // dashes and the boundary.
        String b = "--" + mHeaders.getFirst("Content-Type").split("=")[1];
        String cd = "\r\nContent-Disposition: form-data; name=";
        // prod and ver are sent as plain form fields before the dump part, which carries the given
        // file name.
        assertTrue(body.startsWith(b + cd + "\"prod\"\r\n\r\ngame\r\n" + b + cd + "\"ver\"\r\n\r\n1.2\r\n"
                + b + cd + "\"dumpfile\"; filename=\"crash.dmp\"\r\n"));
        assertTrue(body.endsWith("\r\n" + b + "--"));
        // The dump is sent zipped: its data starts after the part's blank line with the zip
        // signature PK and holds one entry named after the file.
        byte[] zip = body.substring(body.indexOf("\r\n\r\nPK") + 4).getBytes(ISO_8859_1);
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        assertEquals("crash.dmp", in.getNextEntry().getName());
        assertEquals("DUMP", new String(in.readAllBytes()));
    }

    @Test
    public void hashesMatchPublishedVectors() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SysUtils.Sha1("abc".getBytes()));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SysUtils.Md5("abc".getBytes()));
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                SysUtils.hmacSha1("Jefe".getBytes(), "what do ya want for nothing?".getBytes()));
    }

    @Test
    public void readsAnotherApp() {
        String pkg = "com.other.game";
        String own = mGame.getPackageName();
        ShadowPackageManager pm = shadowOf(mGame.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "2.5";
        ProviderInfo provider = new ProviderInfo();
        provider.authority = pkg + ".savegame";
        info.providers = new ProviderInfo[] {provider};
        // The other app gets a version name, a content provider at <package>.savegame and a
        // launcher activity.
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        // Registers SaveProvider under that authority, so queries to it reach this instance.
        Robolectric.buildContentProvider(SaveProvider.class).create(provider);
        assertTrue(SysUtils.checkAppInstalled(pkg));
        assertEquals("2.5", SysUtils.checkAppVersionInstalled(pkg));
        assertTrue(SysUtils.checkSaveTransferSupported(pkg));
        // Only a query for /profile gets a row, so readSaveData must have asked for that path.
        assertEquals(SAVE, SysUtils.readSaveData(pkg));
        // The game's own package counts as not installed and has a null version, while a package
        // that isn't there at all gives an empty string.
        assertFalse(SysUtils.checkAppInstalled(own));
        assertNull(SysUtils.checkAppVersionInstalled(own));
        assertEquals("", SysUtils.checkAppVersionInstalled("com.absent"));
    }

    @Test
    public void launchesUrlsThatResolve() {
        String url = "market://x";
        // Only URLs that some activity resolves for ACTION_VIEW count as launchable.
        shadowOf(mGame.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), new ResolveInfo());
        ShadowActivity sa = shadowOf(mGame);
        sa.clearNextStartedActivities();
        assertTrue(SysUtils.canLaunchURL(url));
        assertFalse(SysUtils.canLaunchURL("nohandler:x"));
        // Launching a URL that nothing resolves starts no activity.
        SysUtils.launchURL("nohandler:x");
        assertNull(sa.getNextStartedActivity());
        SysUtils.launchURL(url);
        assertEquals(url, sa.getNextStartedActivity().getDataString());
    }

    @Test
    public void sendsMail() throws Exception {
        File log = new File(mGame.getCacheDir(), "log.txt");
        log.createNewFile();
        SysUtils.sendMail("Subj", "Body", log.getPath());
        // The started intent carries the mail intent in EXTRA_INTENT.
        Intent mail = shadowOf(mGame).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Subj", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void findsAssetsInExpansionAndFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String pkg = mGame.getPackageName();
        // The main expansion file for version 1, in the directory APKExpansionSupport reads.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.1." + pkg + ".obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(obb))) {
            ZipEntry e = new ZipEntry("a.png");
            // A stored entry needs its size and CRC set before it is written; 0 and 0 describe an
            // empty file.
            e.setMethod(ZipEntry.STORED);
            e.setSize(0);
            e.setCrc(0);
            out.putNextEntry(e);
        }
        // doesAssetExist finds an entry of the expansion file, while doesFileExist checks a plain
        // path.
        assertTrue(SysUtils.doesAssetExist("a.png"));
        assertFalse(SysUtils.doesAssetExist("b.png"));
        assertTrue(SysUtils.doesFileExist(obb.getPath()));
        assertFalse(SysUtils.doesFileExist(obb.getPath() + "x"));
    }

    /** The other app's save-game provider: one row at /profile. */
    public static class SaveProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // A cursor with one data column; a query for any other path gets it with no rows.
            MatrixCursor c = new MatrixCursor(new String[] {"data"});
            if (u.getPath().equals("/profile")) {
                c.addRow(new Object[] {SAVE});
            }
            return c;
        }

        @Override
        public String getType(Uri u) {
            return null;
        }

        @Override
        public Uri insert(Uri u, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
