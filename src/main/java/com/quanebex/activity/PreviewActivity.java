/*
 * Downloads a message's file and then shows it. onCreate hands the file address, the message row
 * uri and the message id to the download manager, which reports back through the two listener
 * methods: first the progress, then the finished file.
 */
package com.quanebex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quanebex.androidclient.R;
import com.quanebex.utils.PreviewFileDownloadManager;
import com.quanebex.utils.Utils;

import java.io.File;

/**
 * Opens a message's file: started with the file's address, its message row's uri as the data and
 * the message id, it shows the download's progress and then the picture.
 */
public final class PreviewActivity extends Activity implements PreviewFileListener {
	public static final String EXTRA_FILE_URL = "extra_file_url";
	public static final String EXTRA_MESSAGE_ID = "extra_message_id";

	private ProgressBar progress;
	private ImageView image;
	private PreviewFileDownloadManager downloadManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_layout);
		progress = (ProgressBar) findViewById(R.id.preview_progress);
		image = (ImageView) findViewById(R.id.preview_image);
		// The manager gets this activity as its PreviewFileListener, so the views are looked up
		// before the download starts.
		downloadManager = new PreviewFileDownloadManager(this);
		downloadManager.downloadFile(getIntent().getStringExtra(EXTRA_FILE_URL),
				getIntent().getData(), getIntent().getStringExtra(EXTRA_MESSAGE_ID));
	}

	public void onFileDownloadStatusChange(int newstatus) {
		// The value goes straight to the bar, so the bar's range must match what the download
		// manager reports.
		progress.setProgress(newstatus);
	}

	public void onFileDownloadComplete(File downloadedFile) {
		progress.setVisibility(View.GONE);
		// Hides the progress bar and decodes the file from its path with the bounds 640 by 480.
		image.setImageBitmap(Utils.decodeSampledBitmapFromResource(downloadedFile.getAbsolutePath(), 640, 480));
	}
}
