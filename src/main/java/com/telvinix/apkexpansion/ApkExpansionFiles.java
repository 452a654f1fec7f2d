/*
 * Runs a Google Play licensing check and keeps its outcome in static state. Once access is
 * allowed, it answers questions about expansion files (URL, name, size) from the
 * APKExpansionPolicy. start must run before any other method because it sets the context and
 * policy. The check it starts finishes asynchronously: its callback sets sCheckSuccess and then
 * notifies whatever listener is registered at that moment. needDownload compares each expected
 * file in the obb directory with the size the policy reports.
 */
package com.telvinix.apkexpansion;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.telvinix.diag.Log;

import java.io.File;

public class ApkExpansionFiles {

    /**
     * Possible values of sCheckSuccess. It holds CHECK_WAIT until the check answers;
     * CHECK_NOT_ALLOW and CHECK_ERROR are also the values passed to onError.
     */
    public static final int CHECK_WAIT = 0;
    public static final int CHECK_ALLOW = 1;
    public static final int CHECK_NOT_ALLOW = 2;
    public static final int CHECK_ERROR = 3;
	
    // Constants to identify url types.
    public static final int MAIN_FILE_URL_INDEX = 0;
    public static final int PATCH_FILE_URL_INDEX = 1;

    // Placeholder salt for the license cache obfuscator
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0 };

    private static int sCheckSuccess;
    private static AESObfuscator sObfuscator;
    private static String sDeviceId;
    private static Context sContext;
    private static LicenseChecker sChecker;

    private static APKExpansionPolicy sAEP;
    private static ApkExpansionFilesCallback sCallback = null;
    
    private static String BASE64_PUBLIC_KEY;

    /**
     * Start to check apk expansion files permission on google play
     * 
     * @param context Who needs an apk expansion files
     * @param public_key Base64 encoded licensing public key
     */
    public static void start(Context context, String public_key) {
        sContext = context;
        sCheckSuccess = CHECK_WAIT;
        sDeviceId = Settings.Secure.getString(sContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        sObfuscator = new AESObfuscator(SALT, sContext.getPackageName(),
                sDeviceId);
        sAEP = new APKExpansionPolicy(sContext, sObfuscator);
        // Discards previously stored license data, so expansion details come only from the check
        // started below.
        sAEP.resetPolicy();
        
        BASE64_PUBLIC_KEY = public_key;
        
        sChecker = new LicenseChecker(sContext, sAEP,
                BASE64_PUBLIC_KEY);
        // checkAccess returns before the answer arrives; one of these methods runs later, and
        // until then every query sees CHECK_WAIT.
        sChecker.checkAccess(new LicenseCheckerCallback() {

            @Override
            public void allow(int reason) {
                // The state is set before onSuccess, so the listener can already read URLs, names
                // and sizes.
                sCheckSuccess = CHECK_ALLOW;
                if( sCallback != null )
                	sCallback.onSuccess();
                Log.w("APK_EXPANSION", "Check allowed");
            }

            @Override
            public void dontAllow(int reason) {
                // The reason and error codes are not forwarded; the listener only learns which of
                // the two failure states occurred.
                sCheckSuccess = CHECK_NOT_ALLOW;
                if( sCallback != null )
                	sCallback.onError(sCheckSuccess);
                Log.w("APK_EXPANSION", "Check did not allow");
            }

            @Override
            public void applicationError(int errorCode) {
                sCheckSuccess = CHECK_ERROR;
                if( sCallback != null )
                	sCallback.onError(sCheckSuccess);
                Log.w("APK_EXPANSION", "Check error");
            }
        });
    }
    
    public static String getExpansionURL(int index) {
        // Returns null while the check is pending, denied or failed.
        return sCheckSuccess == CHECK_ALLOW ? sAEP.getExpansionURL(index) : null;
    }

    public static String getExpansionFileName(int index) {
        return sCheckSuccess == CHECK_ALLOW ? sAEP.getExpansionFileName(index) : null;
    }

    public static long getExpansionFileSize(int index) {
        // Returns 0 unless the check allowed access.
        return sCheckSuccess == CHECK_ALLOW ? sAEP.getExpansionFileSize(index) : 0;
    }

    public static String getExpansionFilesDir() {
        // For package com.example.game this gives <external
        // storage>/Android/obb/com.example.game/; the trailing slash lets callers append a file
        // name directly.
        String PathToObb = Environment.getExternalStorageDirectory()
                .toString()
                + "/Android/obb/"
                + sContext.getPackageName()
                + "/";
        File f = new File(PathToObb);
        // The directory is created on demand, so every call may touch storage.
        if (!f.exists()) {
            f.mkdirs();
        }
        return PathToObb;
    }

    public static int getExpansionFilesCount() {
        // Reads the policy whatever the check state is; requires start to have run.
        return sAEP.getExpansionURLCount();
    }

    /**
     * Returns true until the check allows access. After that, it returns true on the first file
     * that is missing or has a size other than the policy's. For example, with two files where the
     * first matches and the second is absent, it returns true at i = 1. With zero files it returns
     * false.
     */
    public static boolean needDownload() {
        if (sCheckSuccess == CHECK_ALLOW) {
            int count = getExpansionFilesCount();
            for (int i = 0; i < count; ++i) {           	
                File f = new File(getExpansionFilesDir() + getExpansionFileName(i));
                if( !f.exists() || f.length() != getExpansionFileSize(i) )
                	return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the current state; poll until it leaves CHECK_WAIT if no listener is used.
     */
    public static int checkSuccessed() {
        return sCheckSuccess;
    }
	
	/**
	 * Replaces any earlier listener; only outcomes delivered after this call reach it.
	 */
	public static void setCallback( ApkExpansionFilesCallback callback ) {
		sCallback = callback;
	}
}
