package com.quanebex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.quanebex.androidclient.QuaneBexApplication;
import com.quanebex.androidclient.data.ChatProviderNew;
import com.quanebex.androidclient.data.UserProvider;
import com.quanebex.models.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DBImageDownloader extends BaseImageDownloader {

	public DBImageDownloader(Context context) {
		super(context);
	}

	
	@Override
	public final InputStream getStream(String imageUri, Object extra) throws IOException {
		InputStream imageStream = null;
        switch (ImageDownloader.Scheme.ofUri(imageUri)) {
            case HTTP:
            case HTTPS:
                imageStream = getStreamFromNetwork(imageUri, extra);
                break;
            case FILE:
                imageStream = getStreamFromFile(imageUri, extra);
                break;
            case CONTENT:
                imageStream = getStreamFromContent(imageUri, extra);
                break;
            case ASSETS:
                imageStream = getStreamFromAssets(imageUri, extra);
                break;
            case DRAWABLE:
                imageStream = getStreamFromDrawable(imageUri, extra);
                break;
            case UNKNOWN:
            default:
            	
            	if(imageUri.startsWith("favorites_img://")){
            		ChatProviderNew chatProvider = new ChatProviderNew();
            		// Everything after the prefix is taken as the packet id.
            		String packetId = imageUri.replace("favorites_img://", "");
            		Message favorite = chatProvider.getFavorite(packetId);
                    // A favorite's content is Base64 text; a missing favorite or bad Base64 is not
                    // caught here and propagates to the image loader.
                    byte[] imageBytes = Base64.decode(favorite.getMessageContent(), Base64.DEFAULT);
                    imageStream = new ByteArrayInputStream(imageBytes);
            	}
            	else if(imageUri.startsWith("user_img://")){
                    imageStream = getStreamFromUserDB(imageUri);
            	}
            	else if(imageUri.startsWith("msg_img://")){
            		
            		Uri uriMessages = ChatProviderNew.CONTENT_URI_CHAT;
					ContentResolver contentResolver = QuaneBexApplication.getMyApplicationContext().getContentResolver();
					String packetId = imageUri.replace("msg_img://", "");
					// blob_message holds the PNG thumbnail bytes stored by AsyncFileUploader. When
					// no row matches, the stream stays null, and for types without a thumbnail the
					// blob may be empty.
					Cursor cursor = contentResolver.query(uriMessages, new String[]{"blob_message"}, "packet_id=?", new String[]{packetId},null);
		            if (cursor.getCount() > 0) {
		            	cursor.moveToFirst();
		            	byte[] msg_img_bytes = cursor.getBlob(cursor.getColumnIndex("blob_message"));
		                imageStream = new ByteArrayInputStream(msg_img_bytes);
		            }
		            cursor.close();
            	}
            	else if(imageUri.startsWith("post_img://")){
            		//post images are not loaded here
            	}
            	else if(imageUri.startsWith("image_bytes://")){
            		//image url format: image_bytes://[Base64 encoded image bytes]

                    byte[] imageBytes = Base64.decode(imageUri.replace("image_bytes://", ""), Base64.DEFAULT);
	                imageStream = new ByteArrayInputStream(imageBytes);
            	}
            	else{
            		imageStream = getStreamFromOtherSource(imageUri, extra);
            	}
                break;
        }
		return imageStream;
	}

	
	/**
	 * Reads the user's Base64 profileImageBytes by userId. A missing row, a null column or
	 * undecodable text all throw inside the try and lead to the default drawable re-encoded as
	 * JPEG, so callers always get a stream.
	 */
	private InputStream getStreamFromUserDB(String imageUri) {
		
		ContentResolver contentResolver = QuaneBexApplication.getMyApplicationContext().getContentResolver();
		
		String userId = imageUri.replace("user_img://", "");
		Uri uriProfile = UserProvider.CONTENT_URI_USER;
		Cursor cursor = contentResolver.query(uriProfile, new String[] { "profileImageBytes" }, "userId=?", new String[]{ userId }, null);

		ByteArrayInputStream bais;
		// The result is not checked; with no row the following getString throws and the catch
		// supplies the fallback.
		cursor.moveToFirst();
		try{
			bais = new ByteArrayInputStream(Base64.decode(cursor.getString(cursor.getColumnIndex("profileImageBytes")), Base64.DEFAULT));
		}
		catch(Exception e){
			//fall back to the default avatar
			Bitmap drawable_bitmap = ((BitmapDrawable) context.getResources().getDrawable(2130837916)).getBitmap();
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			drawable_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
			bais = new ByteArrayInputStream(outstream.toByteArray());
		}
		cursor.close();
		
		return bais;
	}
	
}
