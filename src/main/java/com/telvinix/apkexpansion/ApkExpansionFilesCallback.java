/*
 * Listener for the end of the ApkExpansionFiles licensing check; onError receives CHECK_NOT_ALLOW
 * or CHECK_ERROR.
 */
package com.telvinix.apkexpansion;

public interface ApkExpansionFilesCallback {
	public void onSuccess();
	public void onError(int checkState);
}
