// Replaces APKExpansionSupport of Google's APK expansion zip_file library (not served by any registry).
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Opens an app's expansion files (main.&lt;version&gt;.&lt;package&gt;.obb and patch.&lt;version&gt;.&lt;package&gt;.obb
 * in &lt;external storage&gt;/Android/obb/&lt;package&gt;/) as one {@link ZipResourceFile}.
 */
public class APKExpansionSupport {
    /**
     * The main and patch files of those versions (0 or less: none), the patch's entries over the main's;
     * null when neither file is there.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String packageName = ctx.getPackageName();
        // Storage state goes unchecked; Google's library finds no files unless external storage is
        // mounted.
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        ZipResourceFile zip = null;
        String[] kinds = {"main", "patch"};
        int[] versions = {mainVersion, patchVersion};
        for (int i = 0; i < kinds.length; i++) {
            File file = new File(obbDir, kinds[i] + "." + versions[i] + "." + packageName + ".obb");
            if (versions[i] > 0 && file.isFile()) {
                if (zip == null) {
                    zip = new ZipResourceFile();
                }
                zip.addPatchFile(file.getPath());
            }
        }
        return zip;
    }
}
