/*
 * Hosts the native game engine's GL view and relays Android services to and from native code and
 * the MunerisBridge class. At creation it checks that the expansion zips are on storage and, if
 * they are not, starts a downloader service whose state and progress go to native callbacks; later
 * lookups read the patch zip before the main zip. Banner ads arrive through onBannerLoaded, are
 * inserted into the root RelativeLayout, and are then shown, laid out or hidden by UI-thread
 * runnables that share mAdView and mBannerPosition. Lifecycle calls are forwarded to Muneris and
 * the GL view, and purchase, Facebook, message and API callbacks are relayed to MunerisBridge.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.dalmevia.billing.InAppPurchaseManager;
import com.velvovan.DCPortableGameClient.utility.AlertDialogFragment;
import com.velvovan.DCPortableGameClient.utility.AlertDialogFragmentHost;
import com.velvovan.DCPortableGameClient.utility.LoadingDialogFragment;
import com.velvovan.DCPortableGameClient.utility.LoadingDialogFragmentHost;
import com.velvovan.DCPortableGameClient.utility.SysUtils;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.mopub.mobileads.MoPubView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import muneris.android.core.Muneris;
import muneris.android.core.api.Api;
import muneris.android.core.api.ApiListener;
import muneris.android.core.exception.MunerisException;
import muneris.android.core.messages.Message;
import muneris.android.core.plugin.Listeners.AdListener;
import muneris.android.core.plugin.Listeners.OffersListener;
import muneris.android.facebook.FacebookListener;
import muneris.android.iap.PurchaseCallback;
import muneris.android.social.Social;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class DCPortableGameClient extends Cocos2dxActivity implements AdListener,  OffersListener,  PurchaseCallback, FacebookListener, IMunerisBridgeAdHost, AlertDialogFragmentHost, LoadingDialogFragmentHost, IFacebookHost, Facebook.DialogListener, IDownloaderClient, ApiListener
{
    /**
     * Tag for the single alert dialog fragment, so that showing a new alert first removes any
     * fragment already holding this tag.
     */
    private static final String DIALOG_TAG = "DIALOG";
    private static final String LOADING_TAG = "LOADING";

    /**
     * Static weak handle to the live activity, set in onCreate; being weak, it does not keep a
     * destroyed activity in memory.
     */
    public static WeakReference<Activity> s_activityref;

    /**
     * True only between an onResume that ran while the screen was on and the next onPause, so that
     * Muneris and the GL view get paused only if they were resumed.
     */
    private boolean m_bIsActive;

    /**
     * Root layout that ad views are added to; null when the layout root is not a RelativeLayout,
     * and in that case no ad view is attached.
     */
    private RelativeLayout mMainView;
    /**
     * Current banner view, replaced each time onBannerLoaded runs; every show, layout and hide
     * runnable reads it on the UI thread.
     */
    private View mAdView;
    /**
     * Edge chosen by the last showMunerisAds call; layoutMunerisAds and hideMunerisAds reuse it,
     * and any value other than TOP means the bottom edge.
     */
    private BANNER_POSITION mBannerPosition;
    /**
     * Created in onCreate, so it is bound to that thread's looper, and runOnMainThread posts
     * there.
     */
    private Handler mHandler;

    /**
     * Native hook called from onWindowFocusChanged, including the forced false call at the start
     * of onCreate.
     */
    private static native void nativeOnWindowFocusChanged(boolean focused);

    // gl surface view
    private Cocos2dxGLSurfaceView mGLView;

    /**
     * Native notice sent once from onCreate, after the downloader service reports that a download
     * is needed.
     */
    private static native void onAPKExpansionDownloadStart();
    /**
     * Gets byte totals and progress, the remaining time and the current speed, all copied from
     * DownloadProgressInfo in onDownloadProgress.
     */
    private static native void onAPKExpansionDownloadProgress(long totalSize, long progress, long timeRemaining, float currentSpeed);
    /**
     * Gets the downloader state code together with its readable text, which is looked up from the
     * app's string resources.
     */
    private static native void onAPKExpansionDownloadStateChanged(int newState, String stateMessage);

    ///////////
    // loader
    static {
        // Runs at class load, before any instance method, so the native methods above are bound by
        // the time onCreate first calls one.
        System.loadLibrary("jansson");
        System.loadLibrary("main");
    }

    /**
     * Client stub for the downloader service; set only when onCreate finds that a download is
     * required, and connected in onResume and disconnected in onStop.
     */
    protected IStub mDownloaderClientStub;
    /**
     * Proxy to the downloader service, set once the stub connects; the cellular, pause and resume
     * methods do nothing while it is still null.
     */
    protected IDownloaderService mRemoteService;
    /**
     * Main and patch expansion zips, opened lazily and cached by getExpansionFileDescriptor and
     * getExpansionFileInfo; the patch field stays null when only one expansion path exists.
     */
    protected ZipResourceFile mMainExpansionFile;
    protected ZipResourceFile mPatchExpansionFile;

    /**
     * Called by the downloader library after the stub connects; it wraps the service's messenger
     * in a proxy and registers this client's messenger with it.
     */
    @Override
    public void onServiceConnected(Messenger m)
    {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Registering the stub's messenger lets the service push state and progress back through
        // onDownloadStateChanged and onDownloadProgress.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        // The helper maps the state code to a string resource id, so native code gets both the raw
        // code and readable text.
        onAPKExpansionDownloadStateChanged(newState, getResources().getString(Helpers.getDownloaderStringResourceIDFromState(newState)));
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        // Forwards the four progress fields as they are, with no unit conversion.
        onAPKExpansionDownloadProgress(progress.mOverallTotal, progress.mOverallProgress, progress.mTimeRemaining, progress.mCurrentSpeed);
    }

    /**
     * Sets the service to allow cellular data when flag is true and clears every download flag
     * when it is false.
     */
    public void setAllowCellularDownload(boolean flag)
    {
        if (mRemoteService != null)
        {
            if (flag)
            {
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
            }
            else
            {
                mRemoteService.setDownloadFlags(0);
            }

            // The pause followed by a continue restarts the transfer after the flags above have
            // changed.
            mRemoteService.requestPauseDownload();
            mRemoteService.requestContinueDownload();
        }
    }

    /**
     * Does nothing until onServiceConnected has built the service proxy.
     */
    public void pauseExpansionDownload()
    {
        if (mRemoteService != null)
        {
            mRemoteService.requestPauseDownload();
        }
    }

    public void resumeExpansionDownload()
    {
        if (mRemoteService != null)
        {
            mRemoteService.requestContinueDownload();
        }
    }

    /**
     * True when the lookup found an entry with a nonzero offset or length; the {0, 0} returned on
     * a miss or on any error gives false.
     */
    public boolean getExpansionContainsFile(String filepath)
    {
        long[] result = getExpansionFileInfo(filepath);
        return result[0] != 0 || result[1] != 0;
    }

    /**
     * Reads a whole entry into memory, using APKExpansionSupport with the version codes from the
     * manifest metadata instead of the cached zip fields. Any exception, including a missing
     * metadata key, is printed and turns into null, as does a null expansion zip.
     */
    public byte[] getExpansionFileData(String filepath)
    {
        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getComponentName().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            // Both version codes come from application metadata; if either key is missing,
            // unboxing the null throws and the catch below returns null.
            int obb_vc = (Integer)bundle.get("apk.expansion.main.version");
            int patch_vc = (Integer)bundle.get("apk.expansion.patch.version");

            ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, obb_vc, patch_vc);
            if(null != expansionFile)
            {
            InputStream is = expansionFile.getInputStream(filepath);
            try
            {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Copies the stream in chunks of up to 1024 bytes until read returns -1, so entries of
            // any size collect in the byte stream.
            byte[] buffer = new byte[1024];
            int length = -1;
            while((length = is.read(buffer, 0, buffer.length)) != -1)
                baos.write(buffer, 0, length);

            baos.flush();
            return baos.toByteArray();
            }
            finally
            {
                // Closing the stream in finally releases it even if a read fails partway.
                is.close();
            }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Gives a descriptor for an entry, checking the patch zip first so that a patch entry
     * overrides a main entry of the same path. Returns null when neither zip has the entry or when
     * opening fails, for example when the path list is empty because storage is not mounted.
     */
    public AssetFileDescriptor getExpansionFileDescriptor(String filepath)
    {
        try
        {
            String[] files = getExpansionFileNames();
            // Zips are opened once and cached in fields shared with getExpansionFileInfo, so
            // whichever of the two runs first does the opening.
            if (mMainExpansionFile == null)
            {
                mMainExpansionFile = new ZipResourceFile(files[0]);
            }
            if (files.length > 1 && mPatchExpansionFile == null)
            {
                mPatchExpansionFile = new ZipResourceFile(files[1]);
            }
            AssetFileDescriptor assetFileDescriptor;
            // Checking the patch before the main zip is what lets patch entries take precedence.
            if (mPatchExpansionFile != null)
            {
                assetFileDescriptor = mPatchExpansionFile.getAssetFileDescriptor(filepath);
                if (assetFileDescriptor != null)
                    return assetFileDescriptor;
            }
            if (mMainExpansionFile != null)
            {
                assetFileDescriptor = mMainExpansionFile.getAssetFileDescriptor(filepath);
                if (assetFileDescriptor != null)
                    return assetFileDescriptor;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns {start offset, length, 1} for an entry in the patch zip and {start offset, length,
     * 0} for one in the main zip. If the entry is absent or anything throws, the result is the
     * two-element {0, 0}.
     */
    public long[] getExpansionFileInfo(String filepath)
    {
        try
        {
            String[] files = getExpansionFileNames();
            if(mMainExpansionFile == null)
            {
                mMainExpansionFile = new ZipResourceFile(files[0]);
            }
            if(files.length > 1 && mPatchExpansionFile == null)
            {
                mPatchExpansionFile = new ZipResourceFile(files[1]);
            }
            // The third element marks the source: 1 means the patch zip and 0 means the main zip,
            // so native code knows which file the offset belongs to.
            if(mPatchExpansionFile != null)
            {
                AssetFileDescriptor afd = mPatchExpansionFile.getAssetFileDescriptor(filepath);
                if(afd != null)
                {
                    // Only the offsets are wanted, so the descriptor is closed at once.
                    long[] info = new long[]{afd.getStartOffset(), afd.getLength(), 1};
                    afd.close();
                    return info;
                }
            }

            if(mMainExpansionFile != null)
            {
                AssetFileDescriptor afd = mMainExpansionFile.getAssetFileDescriptor(filepath);
                if(afd != null)
                {
                    long[] info = new long[]{afd.getStartOffset(), afd.getLength(), 0};
                    afd.close();
                    return info;
                }
            }
        }
        catch(Exception e)
        {

        }
        // Also reached through the empty catch above, for example when getExpansionFileNames
        // returns an empty array or null and indexing files[0] throws.
        return new long[]{0, 0};
    }

    /**
     * Builds paths for the main and patch files from the metadata version codes, adding a path
     * only when its version code is above zero. The array is empty when external storage is not
     * mounted, and null when anything throws, such as a missing metadata key.
     */
    public String[] getExpansionFileNames()
    {
        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getComponentName().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            int obb_vc = (Integer)bundle.get("apk.expansion.main.version");
            int patch_vc = (Integer)bundle.get("apk.expansion.patch.version");

            String packageName = getPackageName();
            Vector<String> ret = new Vector<String>();
            if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
            {
                // Build the full path to the app's expansion files
                File root = Environment.getExternalStorageDirectory();
                // With storage root "/sdcard", package "com.x" and main version 3, the code builds
                // "/sdcard/Android/obb/com.x/" + "/" + "main.3.com.x.obb".
                String expPath = root.toString() + "/Android/obb/" + packageName + "/";

                if(obb_vc > 0)
                {
                    // Order matters to callers: index 0 is taken as the main zip and index 1 as
                    // the patch zip, so a patch path with no main path would be read as the main
                    // zip.
                    String strMainPath = expPath + File.separator + "main." + obb_vc + "." + packageName + ".obb";
                    ret.add(strMainPath);
                }

                if(patch_vc > 0)
                {
                    String strPatchPath = expPath + File.separator + "patch." + patch_vc + "." + packageName + ".obb";
                    ret.add(strPatchPath);
                }
            }

            // Copies the Vector into a String array of exactly its size.
            String[] retArray = new String[ret.size()];
            ret.toArray(retArray);
            return retArray;
        }
        catch(Exception e)
        {

        }
        return null;
    }

    /**
     * Decides whether the expansion files need downloading, comparing each file's presence and
     * size against the metadata. A missing "apk.expansion.main.size" key, or a main size of zero
     * or less, counts as delivered. Any exception, such as a missing patch key, counts as not
     * delivered.
     */
    public boolean expansionFilesDelivered()
    {
        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getComponentName().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // Only the main size key is checked for null; after it, the patch size and both
            // version keys must also exist or the unboxing throws.
            if(null == bundle.get("apk.expansion.main.size"))
                return true;
            int main_size = (Integer)bundle.get("apk.expansion.main.size");
            int patch_size = (Integer)bundle.get("apk.expansion.patch.size");
            int obb_vc = (Integer)bundle.get("apk.expansion.main.version");
            int patch_vc = (Integer)bundle.get("apk.expansion.patch.version");

            // Example: a main size of 0 returns true here and skips the file checks, so no
            // download is started.
            if(main_size<=0)
                return true;

            String mainfile = Helpers.getExpansionAPKFileName(this, true, obb_vc);
            Log.i("APKExpansion", mainfile);
            // Helpers checks the file in the app's expansion location against the expected size;
            // false here triggers the downloader setup in onCreate.
            if (!Helpers.doesFileExist(this, mainfile, main_size, false))
                return false;

            // The patch file is checked only when a positive patch size is declared.
            if(patch_size>0)
            {
                String patchfile = Helpers.getExpansionAPKFileName(this, false, patch_vc);
                if (!Helpers.doesFileExist(this, patchfile, patch_size, false))
                    return false;
            }
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Reached only through the catch, so a metadata or lookup failure makes onCreate try to
        // start the downloader.
        return false;
    }

    /**
     * Always posts to the handler's looper, even when called on that thread, so the runnable never
     * runs inline.
     */
    public void runOnMainThread(Runnable r)
    {
        mHandler.post(r);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, so other code can reach the activity through this reference
        // during the rest of setup.
        s_activityref = new WeakReference<Activity>(this);
        m_bIsActive = false;
        // Sends native code an unfocused state before anything else; the static block has already
        // loaded the native libraries.
        onWindowFocusChanged(false);
        mHandler = new Handler();

        // call super first
        super.onCreate(savedInstanceState);

        SysUtils.setHostActivity(this);

        // signature check
        String releasekh = "c6bbf1c56840bf4771b454cd0f8c0a7ec38a10f2";
        // The certificate check is skipped for debuggable builds and when the package name
        // contains the literal tested here.
        if (!SysUtils.getDebuggableFlag() && !getPackageName().contains("amazon"))
        {
            try
            {
                // Hashes only the first signing certificate with SHA-1 through SysUtils and
                // compares the hex text against the literal above.
                Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                Signature sig = signatures[0];
                byte[] cert = sig.toByteArray();
                String cert_hash = SysUtils.Sha1(cert);
                // A mismatch calls finish(), and so does any exception in the lookup.
                if (!cert_hash.equals(releasekh))
                {
                    finish();
                }
            }
            catch (Exception e)
            {
                finish();
            }
        }

        // fix volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Registers this activity as context or host with the audio, config and Muneris bridge
        // classes before Muneris.onCreate and the layout setup.
        DCAudioEngineBridge.setContext(this);
        MunerisConfig.setContext(this);
        MunerisBridge.setAdHostActivity(this);
        MunerisBridge.setOffersListener(this);
        MunerisBridge.setTakeoverListener(this);
        MunerisBridge.setMessagesListener(this);
        MunerisBridge.setTargetActivity(this);
        MunerisBridge.setFacebookHostActivity(this);
        MunerisBridge.initOpenUDID();

        // utility class
        AlertDialogFragment.setHost(this);
        LoadingDialogFragment.setHost(this);

        String packageName = getApplication().getPackageName();
        // Passes the application's package name to the Cocos2dx base class.
        super.setPackageName(packageName);

        // hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // muneris on create
        Muneris.onCreate(this);
        Muneris.addCallback(this);

        // If the files are not delivered, a PendingIntent that reopens this activity is made for
        // the downloader's notification, and the service is started.
        if(!expansionFilesDelivered())
        {
            // NEW_TASK together with CLEAR_TOP brings back the existing activity instead of
            // stacking a copy when the notification is tapped.
            Intent notifierIntent = new Intent(this, this.getClass());
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            int startResult = 0;
            try
            {
                // Build the intent that launches our service
                String downloaderServiceName = getApplication().getPackageName() + ".ExpansionDownloaderService";
                // The service class is found by name as the application package followed by
                // ".ExpansionDownloaderService"; if no such class exists, the exception is printed
                // and no stub is made.
                Class downloaderServiceClass = Class.forName(downloaderServiceName);

                // Launch and connect to it
                startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, downloaderServiceClass);
                // A stub is created and native code told that a download began only when the
                // service reports that work is needed; otherwise mDownloaderClientStub stays null.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
                {
                    // Connect itself to our service
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, downloaderServiceClass);
                    onAPKExpansionDownloadStart();
                }
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }


        Resources r = getResources();
        // The layout and view ids are looked up by name at run time rather than through R
        // constants.
        int layout_id = r.getIdentifier("game_demo", "layout", getPackageName());
        setContentView(layout_id);

        int main_layout_id = r.getIdentifier("main_layout", "id", getPackageName());
        final View main_view = findViewById(main_layout_id);

        // make fullscreen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The ICE_CREAM_SANDWICH branch and the HONEYCOMB fallback set the same low-profile flag;
        // devices below HONEYCOMB get neither call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            main_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                main_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }

        // The listener exists only from HONEYCOMB on, matching the API level that has system UI
        // visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Detect the visibility of the system's UI setting
            main_view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // Runs only when the bars become fully visible, and puts the view back into
                    // low profile.
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                    {
                        // Restore low profile mode after returning
                        // from a dialog or app drawer
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        {
                            main_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        }
                        else
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            {
                                // Setting VISIBLE before LOW_PROFILE makes the second call a real
                                // change of flags.
                                main_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                                main_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                            }
                        }
                    }
                }
            });
        }

        // True when the runtime class is RelativeLayout itself; a subclass of RelativeLayout
        // yields false here, leaving mMainView null.
        if (main_view.getClass().isAssignableFrom(RelativeLayout.class))
        {
            mMainView = (RelativeLayout)main_view;
        }
        else
        {
            mMainView = null;
        }

        int gl_view_id = r.getIdentifier("game_gl_surfaceview", "id", getPackageName());
        // The GL view and its text field must exist in the layout, since later calls such as
        // onKeyDown and setKeepScreenOn use mGLView without a null check.
        mGLView = (Cocos2dxGLSurfaceView) findViewById(gl_view_id);

        int text_id = r.getIdentifier("textField", "id", getPackageName());
        // Links the GL view to the edit text from the layout, which it uses for text input.
        mGLView.setTextField((Cocos2dxEditText) findViewById(text_id));

        // iap support
        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getComponentName().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // If the key is missing, unboxing null throws and the catch still creates the purchase
            // manager, so it is skipped only when the flag is present and true.
            boolean disableAlexcIAP = (Boolean)bundle.get("disable.alexc.iap");
            if(!disableAlexcIAP)
            {
                InAppPurchaseManager.sharedManager();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Same call as in the try, so a metadata failure still sets up purchases.
            InAppPurchaseManager.sharedManager();
        }

    }

    /**
     * Applies to the GL view's surface holder, so the screen stays on only while that surface is
     * shown.
     */
    public void setKeepScreenOn(boolean value)
    {
        mGLView.getHolder().setKeepScreenOn(value);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Every key goes to the GL view and its result is returned; super.onKeyDown is never
        // called here.
        return mGLView.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart()
    {
        // Muneris on restart
        super.onRestart();
        Muneris.onRestart(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Muneris.onStart(this);
    }

    @Override
    protected void onStop()
    {
        // Disconnects from the downloader service while stopped; onResume reconnects the same
        // stub.
        if (mDownloaderClientStub != null)
        {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
        Muneris.onStop(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The flag keeps Muneris and the GL view from being paused when the last onResume did not
        // resume them because the screen was off.
        if (m_bIsActive)
        {
            m_bIsActive = false;
            Muneris.onPause(this);
            mGLView.onPause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // expansion service
        if (mDownloaderClientStub != null)
        {
            // Reconnects the downloader stub made in onCreate, so progress callbacks resume while
            // the activity is in the foreground.
            mDownloaderClientStub.connect(this);
        }

        // Looks up the root view again and reapplies low profile, since the bars may have been
        // shown while the activity was away.
        int main_layout_id = this.getResources().getIdentifier("main_layout", "id", this.getPackageName());
        final View main_view = this.findViewById(main_layout_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            main_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                main_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                main_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }

        // Focus
        main_view.requestFocus();

        // muneris resume
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Resume work runs only with the screen on, which avoids resuming rendering while the
        // device is off; m_bIsActive records that it ran.
        if(pm.isScreenOn())
        {
            m_bIsActive = true;
            Muneris.onResume(this);
            mGLView.onResume();
            MunerisBridge.checkMessages();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Tells native code first, then the base class.
        nativeOnWindowFocusChanged(hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // muneris on destroy
        Muneris.onDestroy(this);
    }


    //
    // ads callbacks...
    public void loadMunerisAds()
    {
        // Loads an ad for the "menu" zone with this activity as both context and listener, so the
        // result comes back through onBannerLoaded or onBannerFailed.
        Muneris.loadAd("menu", this, this);
    }

    public void showMunerisAds(BANNER_POSITION position, boolean animated)
    {
        // Hides first with no animation; both runnables go through runOnUiThread in call order, so
        // the hide is done before the show.
        hideMunerisAds(false);

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mMainView != null)
                {
                    // Stores the position only when a root view exists, so later layout and hide
                    // calls reuse the last edge that actually applied.
                    mBannerPosition = position;

                    if (mAdView != null)
                    {
                        View munerisAd = mAdView;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                            // From JELLY_BEAN on, the ad draws on a software layer, and the slide
                            // animation below is skipped on those versions.
                            munerisAd.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        }

                        RelativeLayout.LayoutParams lp;
                        if (MoPubView.class.isAssignableFrom(munerisAd.getClass()))
                        {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            // MoPub ad width and height are scaled by display density into pixels;
                            // a 320 by 50 ad at density 2.0 gets 640 by 100.
                            lp = new RelativeLayout.LayoutParams((int)(((MoPubView)munerisAd).getAdWidth()*metrics.density),
                                                              (int)(((MoPubView)munerisAd).getAdHeight()*metrics.density));
                        }
                        else
                        {
                            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT ,RelativeLayout.LayoutParams.WRAP_CONTENT);
                        }

                        float deltaY;
                        // TOP slides in from 150 pixels above its place; any other position uses
                        // the bottom edge and slides in from 150 pixels below.
                        if (mBannerPosition == BANNER_POSITION.TOP)
                        {
                            deltaY = -150.0f;
                            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        }
                        else
                        {
                            deltaY = 150.0f;
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }

                        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        munerisAd.setLayoutParams(lp);
                        // The 500 ms slide-in runs only when animation is asked for and the OS is
                        // older than JELLY_BEAN.
                        if (animated && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        {
                            TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, deltaY, 0.0f);
                            animation.setDuration(500);
                            munerisAd.startAnimation(animation);
                        }
                        Log.i("ADS", "ads visible");
                        munerisAd.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Reapplies size and edge rules to the current ad view without changing whether it is visible,
     * for example after a new banner arrives aligned to the bottom.
     */
    public void layoutMunerisAds()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Does nothing when no banner has loaded yet.
                if (mAdView != null)
                {
                    View munerisAd = mAdView;
                    RelativeLayout.LayoutParams lp;
                    if (MoPubView.class.isAssignableFrom(munerisAd.getClass()))
                    {
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        lp = new RelativeLayout.LayoutParams((int)(((MoPubView)munerisAd).getAdWidth()*metrics.density),
                                                          (int)(((MoPubView)munerisAd).getAdHeight()*metrics.density));
                    }
                    else
                    {
                        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT ,RelativeLayout.LayoutParams.WRAP_CONTENT);
                    }

                    // Uses the edge stored by the last showMunerisAds; before any show call the
                    // field is null, which counts as bottom.
                    if (mBannerPosition == BANNER_POSITION.TOP)
                    {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    }
                    else
                    {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }

                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    Log.i("ADS", "ads layout");
                    munerisAd.setLayoutParams(lp);
                }
            }
        });
    }

    /**
     * Hides the banner; on versions before JELLY_BEAN with animation on, it slides 150 pixels
     * toward its edge over 500 ms and only then turns invisible.
     */
    public void hideMunerisAds(boolean animated)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mAdView != null)
                {
                    View munerisAd = mAdView;
                    // Without animation, or from JELLY_BEAN on, visibility changes at once.
                    if (animated && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    {
                        float deltaY;
                        if (mBannerPosition == BANNER_POSITION.TOP)
                        {
                            deltaY = -150.0f;
                        }
                        else
                        {
                            deltaY = 150.0f;
                        }

                        // Moves from the current place to deltaY, the reverse of the slide-in in
                        // showMunerisAds.
                        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, deltaY);
                        animation.setAnimationListener(new TranslateAnimation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation anim)
                            {

                            }

                            @Override
                            public void onAnimationRepeat(Animation anim)
                            {

                            }

                            @Override
                            public void onAnimationEnd(Animation anim)
                            {
                                // Reads mAdView when the animation ends, so it hides whichever
                                // banner is current at that moment.
                                mAdView.setVisibility(View.INVISIBLE);
                            }
                        });
                        animation.setDuration(500);
                        munerisAd.startAnimation(animation);
                    }
                    else
                    {
                        Log.i("ADS", "ads invisible");
                        mAdView.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    // Reached only when mAdView is null, so this inner check is always false.
                    if (mAdView != null)
                    {
                        mAdView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void showAlertDialog(AlertDialogFragment alertdialog) {
        // Any dialog already under DIALOG_TAG is removed in the same transaction that show
        // commits, so at most one alert is attached.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding to the back stack lets the back key pop the dialog.
        ft.addToBackStack(null);
        alertdialog.show(ft, DIALOG_TAG);
    }

    @Override
    public void showLoadingDialog(LoadingDialogFragment loadingdialog) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Remove any existing
        Fragment prev = getSupportFragmentManager().findFragmentByTag(LOADING_TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        // Add our fragment to the FragmentTransaction
        ft.addToBackStack(null);

        // Show the dialog.
        loadingdialog.show(ft, LOADING_TAG);
    }

    @Override
    public void dismissLoadingDialog() {
        // Commits only when a loading fragment exists; otherwise the new transaction is left
        // unused.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment dlg = getSupportFragmentManager().findFragmentByTag(LOADING_TAG);
        if (dlg != null) {
            ft.remove(dlg);
            // commit is asynchronous, so the fragment is removed on a later pass of the main loop
            // and not at once.
            ft.commit();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Muneris gets every activity result after the base class, which its purchase and social
        // flows may rely on.
        Muneris.onActivityResult(this, requestCode, resultCode, data);
    }


    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // public interface callback
    public void onBannerLoaded(View munerisAd)
    {
        // A new banner takes the old banner's visibility, or INVISIBLE when none existed, so a
        // loaded ad stays hidden until showMunerisAds runs.
        int visibility = View.INVISIBLE;
        if (mMainView != null)
        {
            if (mAdView != null)
            {
                visibility = mAdView.getVisibility();
                // The old view is removed before the new one is added, so the layout holds one
                // banner.
                mMainView.removeView(mAdView);
                mAdView = null;
            }
            RelativeLayout.LayoutParams lp;
            if (MoPubView.class.isAssignableFrom(munerisAd.getClass()))
            {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                lp = new RelativeLayout.LayoutParams((int)(((MoPubView)munerisAd).getAdWidth()*metrics.density),
                                                  (int)(((MoPubView)munerisAd).getAdHeight()*metrics.density));
            }
            else
            {
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT ,RelativeLayout.LayoutParams.WRAP_CONTENT);
            }

            // New banners always start aligned to the bottom whatever mBannerPosition is;
            // showMunerisAds or layoutMunerisAds applies the stored edge later.
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            Log.i("ADS", "addView");
            mAdView = munerisAd;
            // Visibility is set before addView, so a hidden banner never shows even for a frame.
            this.mAdView.setVisibility(visibility);
            mMainView.addView(munerisAd, lp);
        }

        // Runs even when there is no root view and the banner was not attached.
        MunerisBridge.didReceiveAds();
    }

    public void onBannerFailed(String errorMessage)
    {
        MunerisBridge.didFailToReceiveAds();
    }

    public void onBannerClosed(View bannerView)
    {

    }

    public void didFailedToLoadTakeover()
    {
        MunerisBridge.didFailToLoadTakeover();
    }

    public void didFinishedLoadingTakeover()
    {
        MunerisBridge.didFinishedLoadingTakeover();
    }

    public void onDismissTakeover()
    {
        MunerisBridge.didDismissTakeover();
    }

    public boolean shouldShowTakeover()
    {
        return MunerisBridge.shouldShowTakeover();
    }

    public void onMessagesFailed(MunerisException e)
    {

    }

    public void onMessagesReceived(List<Message> messages)
    {
        MunerisBridge.didReceivedMessages(messages);
    }

    public void onPurchaseComplete(String productId)
    {
        MunerisBridge.iapSuccess(productId);
    }

    public void onPurchaseFail(String productId, MunerisException e)
    {
        MunerisBridge.iapFailed(productId, e.toString());
    }

    public void onPurchaseCancel(String productId)
    {
        MunerisBridge.iapCancelled(productId);
    }

    //
    // fb support
    public void fbLogin()
    {
        // Both login and logout are posted through runOnMainThread, so Muneris gets them on the
        // handler's thread whatever thread calls these methods.
        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                Social.fbAccess(DCPortableGameClient.this, DCPortableGameClient.this);
            }
        });
    }

    public void fbLogout()
    {
        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                Social.fbLogout(DCPortableGameClient.this, DCPortableGameClient.this);
            }
        });
    }

    public void onFbReady(Facebook facebook)
    {
        MunerisBridge.onFbReady(facebook);
    }

    public void onFbUserCancel(Facebook facebook)
    {
        MunerisBridge.onFbUserCancel(facebook);
    }

    public void onFbLogout(Facebook facebook)
    {
        MunerisBridge.onFbLogout(facebook);
    }

    public void onFbError(Facebook facebook)
    {
        MunerisBridge.onFbError(facebook);
    }

    //
    // facebook dialog listener
    public void onCancel()
    {
        MunerisBridge.onFbDialogCancelJNI();
    }

    /**
     * Turns the dialog result Bundle into a JSON object of its String values and passes the text
     * to native code.
     */
    public void onComplete(Bundle values)
    {
        Iterator<String> keys = values.keySet().iterator();
        JSONObject jobj = new JSONObject();
        while(keys.hasNext())
        {
            String strKey = keys.next();
            // Bundle.getString returns null for a value that is not a String, so such keys are
            // left out; the empty catch drops any put that fails.
            String strValue = values.getString(strKey);

            if(null != strValue)
            {
                try
                {
                    jobj.put(strKey, strValue);
                }
                catch(Exception e)
                {

                }
            }
        }

        // Example: a Bundle holding only "post_id" = "123" sends {"post_id":"123"}, and an empty
        // Bundle sends {}.
        MunerisBridge.onFbDialogCompleteJNI(jobj.toString());
    }

    public void onError(DialogError de)
    {
        MunerisBridge.onFbDialogErrorJNI(de.getMessage());
    }

    public void onFacebookError(FacebookError fbe)
    {
        MunerisBridge.onFbDialogFBErrorJNI(fbe.getMessage());
    }

    //
    // SimSimi
    public void apiSuccess (Api api)
    {
        // Only responses to the "talk" method with a non-null payload are forwarded; other methods
        // and empty responses are ignored.
        if(api.getApiRequest().getMethod().equals("talk")&& api.getApiResponse()!=null && api.getApiResponse().getPayload()!=null)
        {
            String payload=api.getApiResponse().getPayload();
            MunerisBridge.onSimSimiChatSuccess(payload);
        }
    }

    public void apiFailed (Api api, List errors)
    {
        // The errors list is not used; the message sent comes from the response's own error
        // object, and nothing is sent when that is null.
        if(api.getApiRequest().getMethod().equals("talk")&& api.getApiResponse()!=null && api.getApiResponse().getError()!=null)
        {
            String payload=api.getApiResponse().getError().toString();
            MunerisBridge.onSimSimiChatFailure(payload);
        }
    }
}
