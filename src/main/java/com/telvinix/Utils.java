/*
 * Static helpers for the app's files, assets and configuration. The asset helpers open the
 * installed APK as a zip and read entries under assets/, either copying one out or parsing a
 * leading long from it. The file helpers parse or compare a leading long in a plain file, with -1
 * as the not-found result. Other helpers read manifest meta-data, classify screen size, pick a
 * files directory by API level, delete a directory's files except a given set, and look up string
 * resources by name.
 */
package com.telvinix;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;

import com.telvinix.diag.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class Utils {
	private static final String TAG = "TelvinixUtils";

	/**
	 * Copies assets/<aItemResId> from the installed APK into aTargetDir under the same name,
	 * overwriting any existing file.
	 */
	public static void unpackAssetsFile (String aItemResId, Activity aMainActivity, File aTargetDir) throws IOException {
		// Reads straight from the APK file; the zip is closed on the missing-entry path too,
		// before the exception is thrown.
		ZipFile zipFile = new ZipFile(aMainActivity.getPackageResourcePath());
		ZipEntry zipEntry = zipFile.getEntry("assets/" + aItemResId);
		if (zipEntry == null) {
			zipFile.close();
			throw new IOException ("apk not contains file '" + aItemResId + "'");
		}
		InputStream in = zipFile.getInputStream(zipEntry);
		try {
			// The inner finally closes the output before the outer one closes the entry stream and
			// the zip.
			FileOutputStream out = new FileOutputStream (new File(aTargetDir, aItemResId));
			try {
				byte[] buf = new byte[4096];
			    int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
			zipFile.close();
		}
	}

	/**
	 * Returns true only when the file exists and its first token is a long equal to aValue. A
	 * missing file, non-numeric content or an IOException gives false; for example, content "42\n"
	 * with aValue 42 gives true, and "abc" gives false.
	 */
	public static boolean checkFileValue(File aFile, long aValue) {
		boolean result = false;
		if (aFile.exists()) {			
			try {
				FileInputStream fis = new FileInputStream (aFile);
				try {
					Scanner scaner = new Scanner (fis);
					if (scaner.hasNextLong()) {
						if (aValue == scaner.nextLong()) result = true;
						else result = false;
					}
					scaner.close();
				} finally {
					fis.close();
				}
			} catch (IOException e) {								
			}
		}
		return result;
	}

	/**
	 * Returns -1 for a missing, unparsable or unreadable file, so a stored value of -1 cannot be
	 * told apart from these cases.
	 */
	public static long getFileValue(File aFile) {	
		if (!aFile.exists()) return -1;
		try {
			FileInputStream fis = new FileInputStream (aFile);
			try {
				Scanner scaner = new Scanner (fis);				
				long value = -1;
				if (scaner.hasNextLong()) {
					value = scaner.nextLong();
				}
				scaner.close();
				return value;
			} finally {
				fis.close();
			}
		} catch (IOException e) {								
		}
		return -1;
	}

	/**
	 * Returns -1 when the asset is missing or has no leading long.
	 */
	public static long getAssetsFileValue(String aItemResId, Activity aMainActivity) {
		long value = -1;
		try {
			ZipFile zipFile = new ZipFile(aMainActivity.getPackageResourcePath());
			try {
				ZipEntry zipEntry = zipFile.getEntry("assets/" + aItemResId);
				if (zipEntry == null) {
					// Returning here still runs the finally, so the zip is closed.
					return value;
				}
				Scanner scaner = new Scanner (zipFile.getInputStream(zipEntry));
				if (scaner.hasNextLong()) {
					value = scaner.nextLong();
				}
				scaner.close();
			} finally {
				zipFile.close();
			}
		} catch (IOException e) {								
		}
		return value;
	}
	
	/**
	 * File.delete does not recurse, so this removes plain files and only empty subdirectories. A
	 * file is kept when its absolute path equals that of any entry in aExcepts.
	 */
	public static void removeAllFiles(File aDirectiry, File[] aExcepts) {
		File[] files = aDirectiry.listFiles();
		for (int i=0; i < files.length; i++) {
			boolean excluded = false;
			for (int j=0; !excluded && j < aExcepts.length; j++) {				
				if (aExcepts[j].getAbsolutePath().equals(files[i].getAbsolutePath())) {					
					excluded = true;
				}
			}
			if (!excluded) files[i].delete();
		}
	}
	
	/**
	 * Returns null both when the meta-data bundle is missing and when the key is absent from it;
	 * only the first case logs.
	 */
	public static String getManifestStringValue (Context aContext, String aKey) 	{
		PackageManager packageManager = aContext.getPackageManager();
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(aContext.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo.metaData != null) {
				return applicationInfo.metaData.getString (aKey);
			}					
		} catch (PackageManager.NameNotFoundException e) {
		}

		Log.w (TAG, "key " + aKey + " not found in the AndroidManifest.xml");
		return null;
	}

	/**
	 * An absent key yields Bundle.getInt's default of 0 without logging, the same value the logged
	 * failure path returns.
	 */
	public static int getManifestIntegerValue (Context aContext, String aKey) 	{
		PackageManager packageManager = aContext.getPackageManager();
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(aContext.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo.metaData != null) {
				return applicationInfo.metaData.getInt (aKey);
			}					
		} catch (PackageManager.NameNotFoundException e) {
		}

		Log.w (TAG, "key " + aKey + " not found in the AndroidManifest.xml");
		return 0;
	}

	/**
	 * As with the integer variant, an absent key silently yields 0.
	 */
	public static long getManifestLongValue (Context aContext, String aKey) 	{
		PackageManager packageManager = aContext.getPackageManager();
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(aContext.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo.metaData != null) {
				return applicationInfo.metaData.getLong (aKey);
			}					
		} catch (PackageManager.NameNotFoundException e) {
		}

		Log.w (TAG, "key " + aKey + " not found in the AndroidManifest.xml");
		return 0;
	}

	/**
	 * Only the size bits are kept, so, for example, LARGE combined with the long flag reduces to
	 * SCREENLAYOUT_SIZE_LARGE and gives false; XLARGE or an undefined size gives true.
	 */
	public static boolean isHdDevice(Context aContext) {
	    int screenLayout = aContext.getResources().getConfiguration().screenLayout;
	    screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

	    switch (screenLayout) {
	        case Configuration.SCREENLAYOUT_SIZE_LARGE:
	        case Configuration.SCREENLAYOUT_SIZE_SMALL:
	        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	        	return false;
	        default:
	        	return true;
	    }
	}

	/**
	 * On API 8 and up, uses the external app files directory and falls back to internal storage
	 * when it is null, for example when storage is not mounted. Below API 8, it builds the
	 * Android/data/<package>/files path by hand and creates it.
	 */
	public static File getExternalFilesDir(Context aContext) {
		File fileDir;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			fileDir = aContext.getExternalFilesDir(null); // API >= 8
		    if (fileDir == null)
		    	fileDir = aContext.getFilesDir();
		}
		else {
			String packageName = aContext.getPackageName();
			File externalPath = Environment.getExternalStorageDirectory();
			fileDir = new File(externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/files");
			if (!fileDir.exists())
				fileDir.mkdirs();
		}
		return fileDir;
	}
	

	/**
	 * An unknown name gives id 0, and getString(0) throws Resources.NotFoundException, a
	 * RuntimeException, so the result stays "".
	 */
	public static String getStringResource(Context aContext, String aResourceId) {
		String result = "";
		try {
			result = aContext.getString (aContext.getResources().getIdentifier (aResourceId, "string", aContext.getPackageName()));
		} catch (RuntimeException e) {
			Log.e (TAG, "Can't get string resource!", e);
		}
		return result;
	}
}
