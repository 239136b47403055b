/*
 * Callback contract for reporting a file download's status changes and its finished file.
 */
package com.quanebex.activity;

import java.io.File;

public interface PreviewFileListener {
	public void onFileDownloadStatusChange(int newstatus);
	public void onFileDownloadComplete(File downloadedFile);

}
