/*
 * Downloads a file for preview into a "shamdownloads" folder on external storage and reuses an
 * existing copy instead of fetching it again. The response is written to a ".part" sibling and
 * renamed to the final name only on success, so an existing final file means a complete download.
 * The listener is told of progress and completion, and progress in ten-percent steps is also
 * written to the given message URI.
 */
package com.quanebex.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.quanebex.activity.PreviewFileListener;
import com.quanebex.androidclient.QuaneBexApplication;

import org.apache.http.Header;

import java.io.File;

public final class PreviewFileDownloadManager { 
    PreviewFileListener listener;
	private String messageId;
	Uri messageUri;
	//the library's message handler holds it weakly, so it is kept here until its messages are handled
	FileAsyncHttpResponseHandler responseHandler;
    
    public PreviewFileDownloadManager(PreviewFileListener listener) {
        this.listener = listener;
    }

    public final void downloadFile(final String fileUrl, final Uri uri, final String messageId){
    	this.messageId = messageId;
    	this.messageUri=uri;
    	// If anything precedes the first "http", it is cut off so the request starts at the
    	// scheme. A null URL passes through and makes the next replace throw, which the catch
    	// below only prints, so the listener is never called.
    	String fixedUrl=fileUrl;
    	if(fileUrl != null && fileUrl.contains("http")){
    		fixedUrl = fileUrl.substring(fileUrl.indexOf("http"));
    	}
		try{
			// Every "thumb_" is removed, so the request and the local name point to the full-size
			// file rather than its thumbnail.
			String url=fixedUrl.replace("thumb_", "");
			//Look for file into saved shamdownloads folder to avoid downloading again
           	File storageDir = new File(Environment.getExternalStorageDirectory() + "/shamdownloads");
           	if (!storageDir.exists()){
           		storageDir.mkdirs();
           	}
            // The local name is only the last path segment, so different URLs ending in the same
            // name share one cached file.
            final File file_to_download = new File(storageDir.getAbsolutePath() + "/" + url.substring(url.lastIndexOf("/") + 1));
            if (!file_to_download.exists()) {
            	//downloaded beside it, and named so once complete
            	final File part = new File(file_to_download.getAbsolutePath() + ".part");
           		// Returns false without error if a stale ".part" is already there; the handler
           		// writes into it either way.
           		part.createNewFile();
           		AsyncHttpClient client = new AsyncHttpClient();

	            client.get(url, responseHandler = new FileAsyncHttpResponseHandler(part) {
	            	@Override
	                public void onFailure(int statusCode, Header[] headers, Throwable e, File response) {
	                    // Response failed :(
	            		System.out.println("Failed downloading");
	            		//drop the incomplete file so a later call downloads it again
	            		part.delete();
	                }

	                @Override
	                public void onSuccess(int statusCode, Header[] headers, File response) {
	                    // Response success :)
	            		System.out.println("success downloading");
	            		response.renameTo(file_to_download);
	               		listener.onFileDownloadComplete(file_to_download);
	                }
	                
	                @Override
	                public void onProgress(int bytesWritten, int totalSize){
	                	super.onProgress(bytesWritten, totalSize);
	    				// Truncated percentage, for example 300 of 1000 bytes gives 30 and is
	    				// written to the row, while 350 gives 35 and only reaches the listener.
	    				int percentage = (int)(( (float) bytesWritten / (float)totalSize ) * 100f);
						if(percentage%10==0){
							//update userinterface
				            ContentValues chatValues = new ContentValues();
				            chatValues.put("uploaded_percentage", percentage);
							ContentResolver contentResolver = QuaneBexApplication.getMyApplicationContext().getContentResolver();
				            contentResolver.update(messageUri, chatValues, null, null);
						}
	    				System.out.println("Bytewritten: "+bytesWritten+" TotasSize: "+totalSize+" ("+percentage+"%)");
	    				listener.onFileDownloadStatusChange(percentage);
	                }
	            });
            }
            else{
               		// An existing copy is reported at once, on the caller's thread, with no
               		// progress callbacks.
               		listener.onFileDownloadComplete(file_to_download);
            }
		}
		catch(Exception e){
			e.printStackTrace();
		}
    }
    
}
