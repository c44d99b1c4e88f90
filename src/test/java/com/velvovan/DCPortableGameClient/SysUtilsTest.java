package com.velvovan.DCPortableGameClient;

import static android.content.Intent.*;
import static android.net.ConnectivityManager.*;
import static android.os.Environment.*;
import static com.velvovan.DCPortableGameClient.utility.SysUtils.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.net.*;
import android.net.NetworkInfo.DetailedState;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/** SysUtils' jobs with the game launched; HTTP against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SysUtilsTest.Gl.class)
public class SysUtilsTest {
    private static final String DATA = "0123456789", SAVE = "{\"lvl\":3}";
    private DCPortableGameClient mGame;
    private HttpServer mServer;
    private String mUrl;
    private Headers mHeaders;
    private byte[] mBody;

    @Before
    public void setUp() throws Exception {
        mGame = LaunchTest.launch().get();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", x -> {
            mHeaders = x.getRequestHeaders();
            mBody = x.getRequestBody().readAllBytes();
            String path = x.getRequestURI().getPath(), range = mHeaders.getFirst("Range");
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
        assertEquals(DATA, new String(getURL(1, mUrl, "GET", "{\"X-Token\":\"t1\"}", null, null)));
        assertEquals(200, getLastHTTPStatus());
        assertEquals("yes", new JSONObject(getLastResponseHeaders()).getString("Reply"));
        assertEquals("t1", mHeaders.getFirst("X-Token"));
    }

    @Test
    public void postsBytes() {
        assertEquals("abc", new String(getURL(2, mUrl + "/echo", "POST", null, "abc".getBytes(), null)));
    }

    @Test
    public void savesThroughPartFileAndResumes() throws Exception {
        File f = new File(mGame.getCacheDir(), "d.bin"), part = new File(f + ".part");
        assertEquals(f.getPath(), new String(getURL(3, mUrl, "GET", null, null, f.getPath())));
        assertEquals(DATA, Files.readString(f.toPath()));
        f.delete();
        Files.writeString(part.toPath(), "0123");
        getURL(3, mUrl, "GET", null, null, f.getPath());
        assertEquals("bytes=4-", mHeaders.getFirst("Range"));
        assertEquals(DATA, Files.readString(f.toPath()));
        assertFalse(part.exists());
    }

    @Test
    public void errorReturnsBodyAndKeepsStatus() {
        assertEquals("gone", new String(getURL(4, mUrl + "/missing", "GET", null, null, null)));
        assertEquals(404, getLastHTTPStatus());
    }

    @Test
    public void uploadsMinidump() throws Exception {
        uploadMinidump(mUrl + "/echo", "game", "1.2", "crash.dmp", "DUMP".getBytes());
        String body = new String(mBody, ISO_8859_1), b = "--" + mHeaders.getFirst("Content-Type").split("=")[1];
        String cd = "\r\nContent-Disposition: form-data; name=";
        assertTrue(body.startsWith(b + cd + "\"prod\"\r\n\r\ngame\r\n" + b + cd + "\"ver\"\r\n\r\n1.2\r\n"
                + b + cd + "\"dumpfile\"; filename=\"crash.dmp\"\r\n"));
        assertTrue(body.endsWith("\r\n" + b + "--"));
        byte[] zip = body.substring(body.indexOf("\r\n\r\nPK") + 4).getBytes(ISO_8859_1);
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        assertEquals("crash.dmp", in.getNextEntry().getName());
        assertEquals("DUMP", new String(in.readAllBytes()));
    }

    @Test
    public void hashesMatchPublishedVectors() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1("abc".getBytes()));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5("abc".getBytes()));
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                hmacSha1("Jefe".getBytes(), "what do ya want for nothing?".getBytes()));
    }

    @Test
    public void readsAnotherApp() {
        String pkg = "com.other.game", own = mGame.getPackageName();
        var pm = shadowOf(mGame.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "2.5";
        ProviderInfo provider = new ProviderInfo();
        provider.authority = pkg + ".savegame";
        info.providers = new ProviderInfo[] {provider};
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(ACTION_MAIN);
        filter.addCategory(CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        Robolectric.buildContentProvider(SaveProvider.class).create(provider);
        assertTrue(checkAppInstalled(pkg));
        assertEquals("2.5", checkAppVersionInstalled(pkg));
        assertTrue(checkSaveTransferSupported(pkg));
        assertEquals(SAVE, readSaveData(pkg));
        assertFalse(checkAppInstalled(own));
        assertNull(checkAppVersionInstalled(own));
        assertEquals("", checkAppVersionInstalled("com.absent"));
    }

    @Test
    public void launchesUrlsThatResolve() {
        String url = "market://x";
        shadowOf(mGame.getPackageManager())
                .addResolveInfoForIntent(new Intent(ACTION_VIEW, Uri.parse(url)), new ResolveInfo());
        ShadowActivity sa = shadowOf(mGame);
        sa.clearNextStartedActivities();
        assertTrue(canLaunchURL(url));
        assertFalse(canLaunchURL("nohandler:x"));
        launchURL("nohandler:x");
        assertNull(sa.getNextStartedActivity());
        launchURL(url);
        assertEquals(url, sa.getNextStartedActivity().getDataString());
    }

    @Test
    public void sendsMail() throws Exception {
        File log = new File(mGame.getCacheDir(), "log.txt");
        log.createNewFile();
        sendMail("Subj", "Body", log.getPath());
        Intent mail = shadowOf(mGame).getNextStartedActivity().getParcelableExtra(EXTRA_INTENT);
        assertEquals(ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Subj", mail.getStringExtra(EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(EXTRA_TEXT));
        assertEquals(Uri.fromFile(log), mail.getParcelableExtra(EXTRA_STREAM));
    }

    @Test
    public void findsAssetsInExpansionAndFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        String pkg = mGame.getPackageName();
        File obb = new File(getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.1." + pkg + ".obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(obb))) {
            ZipEntry e = new ZipEntry("a.png");
            e.setMethod(ZipEntry.STORED);
            e.setSize(0);
            e.setCrc(0);
            out.putNextEntry(e);
        }
        assertTrue(doesAssetExist("a.png"));
        assertFalse(doesAssetExist("b.png"));
        assertTrue(doesFileExist(obb.getPath()));
        assertFalse(doesFileExist(obb.getPath() + "x"));
    }

    @Test
    public void tellsAppFacts() {
        assertEquals(1, getPackageVersionCode());
        assertEquals("1.0", getPackageVersionName());
        assertEquals("DCPortableGameClient", getApplicationDisplayName());
    }

    @Test
    public void tellsStoragePaths() {
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        assertTrue(isExternalStorageAvailable());
        assertEquals(mGame.getFilesDir().getPath(), getInternalStoragePath());
        assertEquals(mGame.getExternalFilesDir(null).getPath(), getExternalStoragePath());
    }

    @Test
    public void tellsNetworkState() {
        var cm = shadowOf((ConnectivityManager) mGame.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setNetworkInfo(TYPE_WIFI, net(TYPE_WIFI, true));
        assertTrue(isWifiConnected());
        cm.setNetworkInfo(TYPE_WIFI, net(TYPE_WIFI, false));
        cm.setActiveNetworkInfo(net(TYPE_MOBILE, true));
        assertFalse(isWifiConnected());
        assertTrue(isOnline());
        cm.setActiveNetworkInfo(null);
        assertFalse(isOnline());
    }

    private static NetworkInfo net(int type, boolean on) {
        return ShadowNetworkInfo.newInstance(DetailedState.IDLE, type, 0, true, on);
    }

    @Test
    public void keepsScreenOn() {
        Gl gl = Shadow.extract(mGame.findViewById(R.id.game_gl_surfaceview));
        setKeepScreenOn(true);
        assertTrue(gl.mKeepOn);
        setKeepScreenOn(false);
        assertFalse(gl.mKeepOn);
    }

    /** Records what the GL view's holder is told. */
    @Implements(GLSurfaceView.class)
    public static class Gl extends ShadowGLSurfaceView {
        boolean mKeepOn;
        private final SurfaceHolder mHolder = new FakeSurfaceHolder() {
            @Override public void setKeepScreenOn(boolean on) { mKeepOn = on; }
        };

        @Implementation @Override protected SurfaceHolder getHolder() { return mHolder; }
    }

    /** The other app's save-game provider: one row at /profile. */
    public static class SaveProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"data"});
            if (u.getPath().equals("/profile")) c.addRow(new Object[] {SAVE});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
