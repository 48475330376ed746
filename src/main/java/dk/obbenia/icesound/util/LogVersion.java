/*
 * Logs the app's package name and versionName at info level, under a given tag or the default
 * "ICEsound".
 */
package dk.obbenia.icesound.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class LogVersion {

    private static String LOGTAG = "ICEsound";

    public static void LogVersionInfo(String TAG, Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo pInfo = null;
        String packageName = context.getPackageName();
        String version="<failed to get version>";
        try {
            pInfo = manager.getPackageInfo(packageName, 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The finally block still runs after this return, so a failed lookup logs the
            // placeholder version.
            return;
        } finally {
            Log.i(TAG, "ICEsoundVersion " + packageName + ": " + version);
        }
    }
  
    public static void LogVersionInfo(Context context) {
        LogVersionInfo(LOGTAG, context);
    }
}
