/*
 * Recompresses a picture file in place, records it as an outgoing chat message with a thumbnail in
 * the local chat provider (creating or updating its thread row), then posts the file over HTTP and
 * mirrors progress and outcome into that message row. upload copies its arguments into fields, and
 * both getThumbnailBytes and the anonymous response handler read them later, so messageContentType
 * must be set before the thumbnail is built. On a retry the inserts are skipped and the existing
 * row is found again through the given packet id. Every later write targets updateUri, which is
 * assigned before the request is posted.
 */
package com.quanebex.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quanebex.adapters.MyMessageType;
import com.quanebex.androidclient.QuaneBexApplication;
import com.quanebex.androidclient.chat.extension.MessageContentTypeProvider.MessageContentType;
import com.quanebex.androidclient.data.ChatProviderNew;
import com.quanebex.models.ChatMessage;
import com.quanebex.models.MessageThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.jivesoftware.smack.packet.Message;

public final class AsyncFileUploader {
    private boolean isRetry;
	/**
	 * Packet id of the row to reuse; only read when isRetry is true.
	 */
	private String oldPacketId;

	public enum UploadStatus {
		STARTED,
		FAILD_UPLOADING,
		FAILD_CONVERTING_TOBYTE,
		FAILD_GETING_URL,
		SUCCESS_UPLOADING,
		SUCCESS_SENDING
	};
    
    /**
     * Set to SUCCESS_UPLOADING by the response handler when the server reports success; no other
     * value is assigned here.
     */
    UploadStatus status;
	Uri updateUri = null;
	
	private String senderId,recipientId,fullFilePath,description,packetId;
    private boolean isGroupChat;
 	private MessageContentType messageContentType;
    private Location currentLocation;

    /**
     * Replaced by the context passed to upload, but contentResolver below is taken from this
     * initial application context when the object is created.
     */
    private Context context = QuaneBexApplication.getMyApplicationContext();
    ContentResolver contentResolver = context.getContentResolver();
    /**
     * Last computed upload percentage, kept even when it is not written to the database.
     */
    int progress;
    //the library's message handler holds it weakly, so it is kept here until its messages are handled
    JsonHttpResponseHandler responseHandler;
    long totalSize = 0;

	public final void upload(Context appContext, String mFullPath, String senderId, String recipientId, boolean isGroupChat, MessageContentType messageContentType,String description, boolean isRetry, String messageId,Location location) {

    	this.context = appContext;
    	this.messageContentType=messageContentType;
    	this.description=description;
    	this.senderId = senderId;
    	this.recipientId=recipientId;
    	this.isGroupChat = isGroupChat;
    	this.fullFilePath = mFullPath;
    	this.isRetry = isRetry;
    	this.currentLocation=location;
    	if(messageId!=null){
    		this.oldPacketId = messageId;//means this is a retry
    	}
    	System.out.println("FileUploadManager constructor");
    	
    	// Any exception escaping the steps below is only printed, so the caller never learns of a
    	// failure from this method.
    	try {
            final File file = new File(fullFilePath);

            //downsample and recompress the file as JPEG in place
            try{
                // Downsamples toward 640x480 and rewrites the file as JPEG quality 80 before both
                // the thumbnail and the upload read it. If decoding throws or yields null, the
                // error is swallowed before the file is opened for writing, so the file stays as
                // it was.
                Bitmap bitmap_image = Utils.decodeSampledBitmapFromResource(fullFilePath, 640, 480);
            	
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap_image.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                byte[] byteArray = stream.toByteArray();
            	FileOutputStream fos = new FileOutputStream(fullFilePath);
            	try {
            		fos.write(byteArray);
            		fos.flush();
            	} finally {
            		fos.close();
            	}
        	}
        	catch(OutOfMemoryError e){}
        	catch(Exception e){}
            
            //get bytes for db
            final byte[] thumbnailDataBlob = getThumbnailBytes(file);

            String lastMessageInThread = "Unknown file type";
            boolean isLocation = false;
            // Never sent here; it only supplies the packet id that keys the new row and is used to
            // find that row again.
            Message message = new Message();
        	      		
    		// Picks the summary text shown as the thread's last message; only LOCATION also
    		// enables storing coordinates.
    		switch (messageContentType) {
    		case TEXT:
    			lastMessageInThread= context.getString(2131362032);
    			break;
    		case IMAGE:
    			lastMessageInThread = context.getString(2131362037);
    			break;
    		case STICKER:
    			lastMessageInThread = context.getString(2131362033);
    			break;
    		case LOCATION:
    			lastMessageInThread = context.getString(2131362028);
    			isLocation = true;
    			break;
    		case VIDEO:
    			lastMessageInThread = context.getString(2131362031);
    			break;
    		default:
    			lastMessageInThread = "Unknown file type";
    			break;
    		}

	    	String returnedpacketId = null;
	    	
	    	//if not retry then store message into database.
	    	if(!isRetry ){
	        	MessageThread thread = new MessageThread();
	        	thread.setThreadOwner(this.senderId);
	        	thread.setFriendId(this.recipientId);
	        	thread.setGroupChat(isGroupChat);

	            final String[] mThreadsProjection = { "thread_id" };
	            // Looks for an existing thread row with this thread's id to choose between insert
	            // and update.
	            Cursor c = contentResolver.query(ChatProviderNew.CONTENT_URI_THREAD, mThreadsProjection, "thread_id=?", new String[]{thread.getThreadId()},null);
				
	            //store thread in the local database
				if(c.getCount() == 0) {
		        	ContentValues threadValues = new ContentValues();
		        	
		        	threadValues.put("thread_id", thread.getThreadId());
		        	threadValues.put("friend_id", thread.getFriendId());
		        	threadValues.put("read_status", 0);		        	
		        	threadValues.put("last_message", lastMessageInThread);
		        	threadValues.put("last_message_content_type", messageContentType.ordinal());
		        	threadValues.put("last_updated_datetime", Utils.formatDate(new Date().getTime(), "yyyy/MM/dd HH:mm:ss"));
					threadValues.put("is_group_chat", isGroupChat ? 1 : 0);
					threadValues.put("thread_owner", this.senderId);
					threadValues.put("last_message_direction", MyMessageType.OUTGOING_MSG.ordinal());
		        	contentResolver.insert(ChatProviderNew.CONTENT_URI_THREAD, threadValues);
				} 
				else {
		        	// An existing thread only gets its last-message fields, read status and
		        	// timestamp refreshed; friend, owner and group flag stay as first stored.
		        	ContentValues threadValues = new ContentValues();
					threadValues.put("last_message", lastMessageInThread);				
					threadValues.put("last_message_content_type", messageContentType.ordinal());
					threadValues.put("read_status", 0);
					threadValues.put("last_message_direction", MyMessageType.OUTGOING_MSG.ordinal());
					threadValues.put("last_updated_datetime", Utils.formatDate(new Date().getTime(), "yyyy/MM/dd HH:mm:ss"));

					Uri mUri = ChatProviderNew.CONTENT_URI_THREAD;		
					contentResolver.update(mUri, threadValues, "thread_id=?", new String[]{thread.getThreadId()});
				}
				c.close();
				
		        ContentValues values = new ContentValues();
	            values.put("message_recipient", this.recipientId);
	            values.put("message_type", MyMessageType.OUTGOING_MSG.ordinal());
	            values.put("packet_id", message.getPacketID());
	            values.put("thread_id",thread.getThreadId());
	            values.put("text_message", message.getBody());
	            values.put("message_sender", this.senderId);
	            values.put("message_last_updated_datetime", Utils.formatDate(new Date().getTime(), "yyyy/MM/dd HH:mm:ss"));
	            values.put("description", description);
	            values.put("message_content_type", messageContentType.ordinal());

				// The row starts as SENDING with the local path in file_url; the upload callbacks
				// later fill uploaded_file_url and uploaded_percentage.
				values.put("message_status", ChatMessage.MessageStatusType.SENDING.ordinal());
				values.put("blob_message", thumbnailDataBlob);
				
				values.put("file_url", fullFilePath);

				// ContentValues keeps the last put for a key, so this replaces the body put above
				// and the stored text is always empty.
				values.put("text_message", "");
				// Coordinates are stored only when the type is LOCATION and a location was given.
				if(currentLocation!=null){
					if(isLocation){
						values.put("latitude", currentLocation.getLatitude());
			            values.put("longitude",currentLocation.getLongitude());
					}
				}
	            contentResolver.insert(ChatProviderNew.CONTENT_URI_CHAT, values);
	            returnedpacketId = message.getPacketID();
	    	}
	    	else {
	    		returnedpacketId = oldPacketId;
	    	}
	
			if(returnedpacketId!=null) {
				packetId=returnedpacketId;
		    	// Resolves the message row's _id from the packet id; if no row matches, the method
		    	// returns before any upload starts.
		    	Cursor chatCursor = contentResolver.query(ChatProviderNew.CONTENT_URI_CHAT, new String[]{"_id"}, "packet_id=?",new String[] {packetId},null);		    	
	            if (!chatCursor.moveToFirst()) {
	            	chatCursor.close();
	            	return;
	            }
	            String msg_id = Integer.toString(chatCursor.getInt(chatCursor.getColumnIndex("_id")));
	            chatCursor.close();
	
	    		// Row-specific URI that all later progress, result and failure updates go through.
	    		updateUri = Uri.parse("content://org.zamin.androidclient.provider.Messages/chat_message/"+msg_id);
	        	
		    	String extension="";
		    	
		    	if(messageContentType == MessageContentType.VIDEO) {
		    		int i = file.getName().lastIndexOf("."); //For Video
		    		extension+="."+"jpg";
		    		String ttName = file.getName().substring(0, i);
		    		ttName+=extension;
		    	}
		    	RequestParams p = new RequestParams();
				
		    	// Attaching the file can fail, for example when it no longer exists; the row is
		    	// then marked failed with the same values onFailure writes, and nothing is posted.
		    	try{
					p.put("userId", senderId);
					p.put("file", file);
				} catch (Exception e) 	{ 
					e.printStackTrace(); 
					ContentValues chatValues = new ContentValues();
					chatValues.put("uploaded_file_url", "failed");
					chatValues.put("uploaded_percentage", 9999);
					contentResolver.update(updateUri, chatValues, null, null);
					return;
				}

		    	AsyncHttpClient client = new AsyncHttpClient();
				// Up to 5 retries with 10000 ms between attempts, plus a 15000 ms connection and
				// socket timeout.
				client.setMaxRetriesAndTimeout(5, 10000);
				client.setTimeout(15000);
				client.post(context, "https://static.upload.example/upload_file.php", p , 
						responseHandler = new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response){
								System.out.println(response);
								
								try {
									// Only a "status" of "success", compared ignoring case, counts
									// as uploaded; any other value, or a missing key that throws
									// JSONException, is routed into this handler's own onFailure.
									if(response.getString("status").equalsIgnoreCase("success")){
										status = UploadStatus.SUCCESS_UPLOADING;
						                System.out.println("FileUploadManager result is success");
										JSONObject urldata = response.getJSONObject("data");
										String url = urldata.getString("file_view_url");
						                System.out.println("FileUploadManager urldata "+urldata);
						                System.out.println("FileUploadManager url "+url);
											
										// An empty URL is only logged; the row is still updated to
										// 100 percent with that value.
										if(url==null || url.length()<=0) {
							                System.out.println("FileUploadManager invalid url: "+url);
										}
										ContentValues chatValues = new ContentValues();
							            chatValues.put("uploaded_file_url", url);
							            chatValues.put("uploaded_percentage", 100);
							            contentResolver.update(updateUri, chatValues, null, null);
									}
									else {
										onFailure(statusCode, headers, response.toString(), null);
									}
								} 
								catch (JSONException e) {
									e.printStackTrace();
									onFailure(statusCode, headers, response.toString(), e);
								}
							}

							@Override
						    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						       super.onFailure(statusCode, headers, responseString,throwable);
				       
						       ContentValues chatValues = new ContentValues();
						       chatValues.put("uploaded_file_url", "failed");
						       chatValues.put("uploaded_percentage", 9999);
						       contentResolver.update(updateUri, chatValues, null, null);
						       
						       System.out.println( responseString);
						     } 

							@Override
							public void onRetry() {
								super.onRetry();
							}
							
							@Override
							public void onProgress(int byteswritten, int totalsize) {
								super.onProgress(byteswritten, totalsize);
								// Computed in float and truncated, for example 512 of 1024 bytes
								// gives 50 and 520 gives 50.78, which becomes 50. With a total of
								// 0 the result is NaN, which casts to 0, or Infinity, which casts
								// to Integer.MAX_VALUE.
								int percentage = (int)(( (float) byteswritten / (float)totalsize ) * 100f);
								progress = percentage;
								
								// Writes only multiples of ten to limit provider updates; the
								// upper bound drops values such as Integer.MAX_VALUE from a zero
								// total.
								if( (percentage <= 100) && (percentage%10==0) ){
									ContentValues chatValues = new ContentValues();
									chatValues.put("uploaded_percentage", percentage);		
									contentResolver.update(updateUri, chatValues, null, null);
								}
							}
						});

			}

    	} catch (Exception e) {
        	e.printStackTrace(); 
        }

    }
	
    /**
     * Builds PNG thumbnail bytes for the blob_message column: image and location files are decoded
     * toward 150x130, video gets a MICRO_KIND frame thumbnail, and other types get an empty array.
     * An exception makes it return null.
     */
    private byte[] getThumbnailBytes(File file) 
    {
        byte[] previewImageBytes = null;		
        Bitmap thumbVideo = null;
        try 
        {
        	if ((messageContentType == MessageContentType.IMAGE) || (messageContentType == MessageContentType.LOCATION) )
        	{
        		thumbVideo = Utils.decodeSampledBitmapFromResource(file.getAbsolutePath(), 150, 130);
        	}
        	else if (messageContentType == MessageContentType.VIDEO)
        	{
        		thumbVideo = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath() , MediaStore.Video.Thumbnails.MICRO_KIND);
        	}
        	
        	if(thumbVideo!=null) 
        	{
		        ByteArrayOutputStream outStr = new ByteArrayOutputStream();
		        // PNG is lossless, so the quality argument of 100 has no effect on the output.
		        thumbVideo.compress(Bitmap.CompressFormat.PNG, 100, outStr);
		        previewImageBytes = outStr.toByteArray();
        	}
	        else previewImageBytes = new byte[0];
        } 
        catch (Exception e) {
            System.out.println("FileUploadManager error in getThumbnailBytes");
        	e.printStackTrace();
        }
        return previewImageBytes;
    }
	
}
