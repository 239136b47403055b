/*
 * Pulls the signed-in user's moments from the app server and mirrors them in the moments, likes
 * and comments tables. syncMyPostsFromServer reads the mobile number and password from Config and
 * starts MyPostsSync on a new thread. run posts them as a form, parses the JSON reply, and walks
 * the posts, then the likes, then the comments. For each item it creates or updates the author in
 * users, fetches a missing profile thumbnail, and inserts the item if its id is new, or applies an
 * UPDATE or DELETE request if the item is already stored.
 */
package com.quanebex.moments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.quanebex.androidclient.QuaneBexApplication;
import com.quanebex.androidclient.data.MomentProvider;
import com.quanebex.androidclient.data.UserProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the signed-in user's moments (posts, likes, comments) from the app server.
 */
public final class MomentSyncManager {
	/**
	 * Both fields are read by MyPostsSync on its own thread through the manager reference.
	 */
	final Context context;
	final ContentResolver contentResolver;

	public MomentSyncManager(Context context) {
		this.context = context;
		this.contentResolver = context.getContentResolver();
	}

	/**
	 * Runs the sync on a thread of its own and returns that thread.
	 */
	public Thread syncMyPostsFromServer() {
		// The credentials are read on the caller's thread, before the sync thread starts. A null
		// number or password makes URLEncoder throw inside run, which ends that sync.
		QuaneBexApplication.Config config = QuaneBexApplication.getConfig();
		Thread thread = new Thread(new MyPostsSync(this, config.getMobileNo(), config.getPassword()),
				"moment-sync");
		thread.start();
		// Callers may join the returned thread; MainActivity does not wait for it.
		return thread;
	}

	/**
	 * Does the whole sync in run. An exception anywhere ends the run, and rows already written
	 * stay in place.
	 */
	static final class MyPostsSync implements Runnable {
		final MomentSyncManager manager;

		private final String phoneNumber;
		private final String password;
	
		public MyPostsSync(MomentSyncManager manager, String phoneNumber, String password)
		{
			this.manager = manager;
			this.phoneNumber  = phoneNumber;
			this.password = password;
		}
		@Override
		public final void run() {
			//Profile images thumbnails folder
			File profileImageFolder = new File(Environment.getExternalStorageDirectory()+"/shamdownloads"+ "/thumbnails");
			// The thumbnails folder gets a .nomedia file only when the folder is first created,
			// which keeps media scanners from listing the profile images.
			if(!profileImageFolder.exists())
			{
				profileImageFolder.mkdirs();
				File nomedia = new File(profileImageFolder.getAbsolutePath()+"/.nomedia");
				try {
					nomedia.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		
			// Post images, stickers and videos all land in this one folder under their file names,
			// so two addresses ending in the same name share one file.
			File mainFolder = new File(Environment.getExternalStorageDirectory()+"/shamdownloads"+ "/moments");
			if(!mainFolder.exists())
			{
				mainFolder.mkdirs();
			}
			try{
				//Create a connection to the server
				HttpParams params = new BasicHttpParams();
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				// Plain and TLS schemes on their default ports, under a thread-safe connection
				// manager that is shut down once the reply has been read.
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
				schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		        DefaultHttpClient httpclient = new DefaultHttpClient(cm, params);
				String phoneNo = URLEncoder.encode(phoneNumber, "UTF-8");
				String pass = URLEncoder.encode(password, "UTF-8");
				// The request address is a string resource with the endpoint name appended
				// directly, so that string must end in a slash.
				HttpPost httpPost = new HttpPost(manager.context.getResources().getString(2131362195)+
		    			"syncMyPostsFromServerToClient.htm");
				// Both fields were URL-encoded above, so characters such as & or + in the password
				// cannot split the form.
				StringEntity form = new StringEntity("mobileNo="+ phoneNo+"&password="+pass);
				form.setContentType("application/x-www-form-urlencoded");
				httpPost.setEntity(form);
			
				//Receive and convert the response into JSON
				HttpResponse httpResponse = httpclient.execute(httpPost);
				InputStream inputstream = httpResponse.getEntity().getContent();
				BufferedReader bufferreader = new BufferedReader(new InputStreamReader(inputstream));
				StringBuilder builder = new StringBuilder();
				try {
					// Lines are joined without separators, which the JSON parser does not need.
					for (String responseLineStr = null; (responseLineStr = bufferreader.readLine()) != null;) {
						builder.append(responseLineStr);
					}
				} finally {
					bufferreader.close();
					inputstream.close();
					// Shutting down the manager in finally releases the connection even when
					// reading fails.
					cm.shutdown();
				}
				String result = builder.toString();
			
				if(result != null){
					// An empty or non-JSON reply throws JSONException, which the catch at the end
					// prints.
					JSONObject webJsonObject = new JSONObject(result);
					String statusStr = webJsonObject.getString("status");
					// Any other status, compared ignoring case, leaves every table untouched.
					if(statusStr.equalsIgnoreCase("success")){
						// Server times are epoch milliseconds and are stored in this pattern in
						// the device's time zone; for example, 0 formats as 1970-01-01 00:00:00 on
						// a device set to UTC.
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						int x=0;
						//Get post details from response
						JSONObject mainJsonObject = webJsonObject.getJSONObject("data");
						// All three arrays must be present, even if empty, or getJSONArray throws
						// before anything is stored.
						JSONArray postsArray = mainJsonObject.getJSONArray("posts");
						JSONArray commentsArray = mainJsonObject.getJSONArray("comments");
						JSONArray likesArray = mainJsonObject.getJSONArray("likes");
						for (x=0;x<postsArray.length();x++)
						{
							JSONObject postJson = postsArray.getJSONObject(x);
							ContentValues values = new ContentValues();
							boolean momentExist = false;
							//Check if post already exists in db
							String postId = postJson.getString("userGeneratedUniqueId");
							String[] projection = { "post_id" };
							String selection = "post_id" + "=?";
							String[] selectionArgs = { postId };
							Cursor cur = manager.contentResolver.query(MomentProvider.CONTENT_URI_MOMENT, projection, selection, selectionArgs, null);
							// Any matching row means the post is already stored, and then only
							// UPDATE and DELETE requests change it.
							if(cur.getCount()>0){
								momentExist = true;
							}
							cur.close();
						
							values.put("post_id", postId);
							values.put("post_text", postJson.getString("postText"));
							values.put("server_id", postJson.getString("postId"));
						
							values.put("sent_status", 1); 	
							// createdDateTime arrives as a string of milliseconds, while
							// lastUpdatedDateTime is read as a long; an update time of 0 falls
							// back to the creation time.
							Date date = new Date(Long.valueOf(postJson.getString("createdDateTime")));
							String dateCreated = df.format(date);
							values.put("posted_datetime",dateCreated); 
						
							long updatedTime = postJson.getLong("lastUpdatedDateTime");
							if(updatedTime != 0){
								date = new Date(updatedTime);
								String dateUpdated = df.format(date);
								values.put("post_last_updated_time",dateUpdated);
							}
							else{
								values.put("post_last_updated_time",dateCreated);
							}
							
							// The coordinates are kept as the single text value the server sends.
							values.put("posted_location",postJson.getString("longitudeLatitude"));
							String postActionRequested = postJson.getString("actionRequested"); 	
							values.put("post_action_requested",postActionRequested);
							// The author is written to users for every post, new or not, so names
							// and image addresses follow the server.
							JSONObject postUserJsonObject = postJson.getJSONObject("mobileUser");
							String userId = postUserJsonObject.getString("userId");
							values.put("user_id",userId);
							//Insert the corresponding user into db
							ContentValues cv = new ContentValues();
							cv.put("name", postUserJsonObject.getString("name"));
							cv.put("userId", userId);
							String profileImageUrl = postUserJsonObject.getString("profileImageUrl");
							cv.put("profileimage_url", profileImageUrl);
							//Check if thumbnail exists
							File profileImageFile = new File(profileImageFolder.getAbsolutePath()+"/"+userId+".jpg");
							if(isInsideFolder(profileImageFolder, profileImageFile) && !profileImageFile.exists()){
								// The empty file is created before the download, so a later item
								// by the same author in this run finds it and does not fetch it
								// again.
								profileImageFile.createNewFile();
								SyncHttpClient thumbnailclient = new SyncHttpClient();
								// Up to 3 retries and a 300000 ms (five minute) timeout;
								// SyncHttpClient blocks this thread until the handler has run.
								thumbnailclient.setMaxRetriesAndTimeout(3, 300000);
								thumbnailclient.setTimeout(300000);
								final File finalProfileImageFile = profileImageFile;
								thumbnailclient.get(profileImageUrl, new BinaryHttpResponseHandler() {

								    @Override
								    public void onSuccess(byte[] fileData) {
								    	FileOutputStream fos = null;
										try
										{	
											fos = new FileOutputStream(finalProfileImageFile);
										
											// Writes the whole body in one call; the stream is
											// closed in finally, and errors are only printed.
											fos.write(fileData); 
										
								        	}
								        	catch (Exception e)
								        	{
								        		e.printStackTrace();
								        	}
								        	finally {
								        		try {
								        			if (fos != null) {
								        				fos.close();
								        			}
												} catch (IOException e) {
													e.printStackTrace();
												}
								        		}
								    }

								    @Override
								    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
								    	//drop the empty file so a later sync downloads it again
								    	finalProfileImageFile.delete();
								    }

								} );  
							}
						
							// Updates by userId first and inserts only when no row matched, giving
							// one users row per author.
							int updateCount =  manager.contentResolver.update(UserProvider.CONTENT_URI_USER, cv, "userId"+"=?", new String[]{userId});
							if(updateCount == 0)
							{
								manager.contentResolver.insert(UserProvider.CONTENT_URI_USER, cv);
							}
						
							//Insert the extra items of the post to db only if the post does not exist
							if(momentExist==false){
								String images = postJson.getString("imageUrls");
								String stickers = postJson.getString("stickerUrls");
								String videos = postJson.getString("videoUrls");
							
								// A value of length 0 or 1 counts as no media. Otherwise it is
								// split on commas and the spaces around them are dropped: "a/x.jpg
								// , b/y.jpg" gives a/x.jpg and b/y.jpg.
								if(images !=null && images.length()>1){
									//Process multiple image data
									List<String> imageList = Arrays.asList(images.split("\\s*,\\s*"));
									final List<String> downloadedFiles = new ArrayList<>();
									for(String imageUrl:imageList){
										// The local name is everything after the last slash:
										// h/p/x.jpg becomes x.jpg.
										String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
										File downloadingFile = new File(mainFolder.getAbsolutePath()+"/"+fileName);
										downloadingFile.createNewFile();
										SyncHttpClient client = new SyncHttpClient();
										client.setMaxRetriesAndTimeout(3, 300000);
										client.setTimeout(300000);
										final File finalDownloadingFile = downloadingFile;
									
										client.get(imageUrl, new BinaryHttpResponseHandler() {

						   				    @Override
						   				    public void onSuccess(byte[] fileData) {
						   				    	FileOutputStream fos = null;
												try
												{	
													fos = new FileOutputStream(finalDownloadingFile);
												
													fos.write(fileData);
													// Only files whose body was written are recorded, so
													// a failed download is left out of the stored list.
													downloadedFiles.add(finalDownloadingFile.getName());
									        	}
									        	catch (Exception e)
									        	{
									        		e.printStackTrace();
									        	}
									        	finally {
									        		try {
									        			if (fos != null) {
									        				fos.close();
									        			}
													} catch (IOException e) {
														e.printStackTrace();
													}
									        		}
						   				    }

						   				    @Override
						   				    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
						   				    	finalDownloadingFile.delete();
						   				    }

						   				} );  
									}
									// The list's toString without brackets gives the names joined
									// by comma and space, for example x.jpg, y.jpg; when nothing
									// was downloaded, an empty string is stored.
									values.put("posted_image_url", downloadedFiles.toString().replace("[", "").replace("]", ""));
									}
							
							
							
								// Stickers follow the same steps as images and fill
								// posted_sticker_url.
								if(stickers !=null && stickers.length()>1){
									//process multiple sticker data
									List<String> stickerList = Arrays.asList(stickers.split("\\s*,\\s*"));
									final List<String> downloadedStickers = new ArrayList<>();
									for(String stickerUrl:stickerList){
										String fileName = stickerUrl.substring(stickerUrl.lastIndexOf("/") + 1);
										File downloadingFile = new File(mainFolder.getAbsolutePath()+"/"+fileName);
										downloadingFile.createNewFile();
										SyncHttpClient client = new SyncHttpClient();
										client.setMaxRetriesAndTimeout(3, 300000);
										client.setTimeout(300000);
										final File finalDownloadingFile = downloadingFile;
									
										client.get(stickerUrl, new BinaryHttpResponseHandler() {

						   				    @Override
						   				    public void onSuccess(byte[] fileData) {
						   				    	FileOutputStream fos = null;
												try
												{	
													fos = new FileOutputStream(finalDownloadingFile);
												
													fos.write(fileData);
													downloadedStickers.add(finalDownloadingFile.getName());
									        	}
									        	catch (Exception e)
									        	{
									        		e.printStackTrace();
									        	}
									        	finally {
									        		try {
									        			if (fos != null) {
									        				fos.close();
									        			}
													} catch (IOException e) {
														e.printStackTrace();
													}
									        		}
						   				    }

						   				    @Override
						   				    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
						   				    	finalDownloadingFile.delete();
						   				    }

						   				} );  
									}
									values.put("posted_sticker_url", downloadedStickers.toString().replace("[", "").replace("]", ""));
									}
								if(videos !=null && videos.length()>1){
									//Process multiple videos
									List<String> videoList = Arrays.asList(videos.split("\\s*,\\s*"));
									final List<String> downloadedVideos = new ArrayList<>();
									for(String videoUrl:videoList){
										String fileName = videoUrl.substring(videoUrl.lastIndexOf("/") + 1);
										File downloadingFile = new File(mainFolder.getAbsolutePath()+"/"+fileName);
										downloadingFile.createNewFile();
										SyncHttpClient client = new SyncHttpClient();
										client.setMaxRetriesAndTimeout(3, 300000);
										client.setTimeout(300000);
										final File finalDownloadingFile = downloadingFile;
									
										// Videos use a handler given the content-type pattern
										// video/.*, so a reply of another type goes to onFailure
										// and its file is deleted.
										client.get(videoUrl, new BinaryHttpResponseHandler(new String[] { "video/.*" }) {

						   				    @Override
						   				    public void onSuccess(byte[] fileData) {
						   				    	FileOutputStream fos = null;
												try
												{	
													fos = new FileOutputStream(finalDownloadingFile);
												
													fos.write(fileData);
													downloadedVideos.add(finalDownloadingFile.getName());
									        	}
									        	catch (Exception e)
									        	{
									        		e.printStackTrace();
									        	}
									        	finally {
									        		try {
									        			if (fos != null) {
									        				fos.close();
									        			}
													} catch (IOException e) {
														e.printStackTrace();
													}
									        		}
						   				    }

						   				    @Override
						   				    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
						   				    	finalDownloadingFile.delete();
						   				    }

						   				} );  
									}
									// Video names are joined the same way as the image names.
									values.put("posted_video_url", downloadedVideos.toString().replace("[", "").replace("]", ""));
									}
								// The post row is inserted after all its files are fetched,
								// because each SyncHttpClient call returns only after its handler
								// has run.
								manager.contentResolver.insert(MomentProvider.CONTENT_URI_MOMENT, values);
							}
							//Check for edit or delete requests if post already exists in db
							else{
								// For a stored post only UPDATE or DELETE, compared ignoring case,
								// has any effect; any other request leaves the row as it is.
								if(postActionRequested.equalsIgnoreCase("UPDATE")){
									// The update writes every post field built above, including
									// post_id and server_id.
									manager.contentResolver.update(MomentProvider.CONTENT_URI_MOMENT, values, "post_id"+"=?", new String[]{postId});
								}else{
									if(postActionRequested.equalsIgnoreCase("DELETE")){
										manager.contentResolver.delete(MomentProvider.CONTENT_URI_MOMENT, "post_id"+ "=?", new String[]{postId});
									}
								}
		      		    	}
						}
					
						//Get like details from response
						for (x=0;x<likesArray.length();x++)
						{
							// Likes are handled after all posts, with the same insert, UPDATE and
							// DELETE rules, keyed by like_id.
							JSONObject likeJson = likesArray.getJSONObject(x);
							ContentValues values = new ContentValues();
							boolean likeExist = false;
						
							//check if like already exists in db
							String likeId = likeJson.getString("userGeneratedUniqueId");
							String[] projection = { "like_id" };
							String selection = "like_id" + "=?";
							String[] selectionArgs = { likeId };
							Cursor cur = manager.contentResolver.query(MomentProvider.CONTENT_URI_LIKE, projection, selection, selectionArgs, null);
							if(cur.getCount()>0){
								likeExist = true;
							}
							cur.close();
						
							values.put("like_id", likeId);
							JSONObject likeParentObject = likeJson.getJSONObject("post");
						
							// A like points to its post by the post's userGeneratedUniqueId, the
							// same value stored as post_id in moments.
							String postId = likeParentObject.getString("userGeneratedUniqueId");
							values.put("post_id", postId);
							Date date = new Date(Long.valueOf(likeJson.getString("createdDateTime")));
							String dateCreated = df.format(date);
							values.put("liked_datetime",dateCreated); 
							// Here both times are parsed from strings; Long.valueOf throws on a
							// non-numeric value, which ends the whole sync.
							if((Long.valueOf(likeJson.getString("lastUpdatedDateTime")))!=0){
								date = new Date(Long.valueOf(likeJson.getString("lastUpdatedDateTime")));
								String dateLiked = df.format(date);
								values.put("updated_datetime",dateLiked); 
							}else{
								values.put("updated_datetime",dateCreated);
								}
							
							values.put("sent_status", 1);

							// The user who liked, not the post's author, is written to users.
							JSONObject likeUserJsonObject = likeJson.getJSONObject("likedBy");
						
							String userId = likeUserJsonObject.getString("userId");
							values.put("user_id",userId);
							//Insert user into db
							ContentValues cv = new ContentValues();
							cv.put("name", likeUserJsonObject.getString("name"));
							cv.put("userId", userId);
							String profileImageUrl = likeUserJsonObject.getString("profileImageUrl");
							cv.put("profileimage_url", profileImageUrl);
							//Get the profile images and save them as thumbnail if they do not exist
							File profileImageFile = new File(profileImageFolder.getAbsolutePath()+"/"+userId+".jpg");
							// Same thumbnail rule as for post authors; a file created for an
							// earlier item in this run is reused.
							if(isInsideFolder(profileImageFolder, profileImageFile) && !profileImageFile.exists()){
								profileImageFile.createNewFile();
								SyncHttpClient thumbnailclient = new SyncHttpClient();
								thumbnailclient.setMaxRetriesAndTimeout(3, 300000);
								thumbnailclient.setTimeout(300000);
								final File finalProfileImageFile = profileImageFile;
								thumbnailclient.get(profileImageUrl, new BinaryHttpResponseHandler() {

								    @Override
								    public void onSuccess(byte[] fileData) {
								    	FileOutputStream fos = null;
										try
										{	
											fos = new FileOutputStream(finalProfileImageFile);
										
											fos.write(fileData); 
										
								        	}
								        	catch (Exception e)
								        	{
								        		e.printStackTrace();
								        	}
								        	finally {
								        		try {
								        			if (fos != null) {
								        				fos.close();
								        			}
												} catch (IOException e) {
													e.printStackTrace();
												}
								        		}
								    }

								    @Override
								    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
								    	//drop the empty file so a later sync downloads it again
								    	finalProfileImageFile.delete();
								    }

								} );  
							}
						
						
							int updateCount =  manager.contentResolver.update(UserProvider.CONTENT_URI_USER, cv, "userId"+"=?", new String[]{userId});
							if(updateCount == 0)
							{
								manager.contentResolver.insert(UserProvider.CONTENT_URI_USER, cv);
							}
						
							String likeActionRequested = likeJson.getString("actionRequested"); 	
							// The request is stored with the row whether it is inserted, updated
							// or left alone.
							values.put("post_action_requested",likeActionRequested);

							//Insert the like into db
							if(likeExist == false ){
								manager.contentResolver.insert(MomentProvider.CONTENT_URI_LIKE, values);
							}
							//Check for edit or delete requests if like already exists in db
							else{
							
								if(likeActionRequested.equalsIgnoreCase("UPDATE")){
									manager.contentResolver.update(MomentProvider.CONTENT_URI_LIKE, values, "like_id"+"=?", new String[]{likeId});
								}else{
									if(likeActionRequested.equalsIgnoreCase("DELETE")){
										manager.contentResolver.delete(MomentProvider.CONTENT_URI_LIKE, "like_id"+ "=?", new String[]{likeId});
									}
								}
							}
						}
					
						//Get Comment details from response

						for (x=0;x<commentsArray.length();x++)
							{	
								// Comments come last, with the same rules, keyed by comment_id and
								// also storing the comment text.
								JSONObject commentJson = commentsArray.getJSONObject(x);
								ContentValues values = new ContentValues();
								boolean commentExist = false;
							
								//check if comment already exists in db
								String commentId = commentJson.getString("userGeneratedUniqueId");
								String[] projection = { "comment_id" };
								String selection = "comment_id" + "=?";
								String[] selectionArgs = { commentId };
								Cursor cur = manager.contentResolver.query(MomentProvider.CONTENT_URI_COMMENT, projection, selection, selectionArgs, null);
								if(cur.getCount()>0){
									commentExist = true;
								}
								cur.close();
							
								// Same value as commentId above.
								values.put("comment_id", commentJson.getString("userGeneratedUniqueId"));
								JSONObject commentParentObject = commentJson.getJSONObject("post");
							
								String postId = commentParentObject.getString("userGeneratedUniqueId");
								values.put("post_id", postId);
								Date date = new Date(Long.valueOf(commentJson.getString("createdDateTime")));
								String dateCreated = df.format(date);
								values.put("comment_datetime",dateCreated); 
								if((Long.valueOf(commentJson.getString("lastUpdatedDateTime")))!=0){
									date = new Date(Long.valueOf(commentJson.getString("lastUpdatedDateTime")));
									String dateCommented = df.format(date);
									values.put("updated_datetime",dateCommented); 
								}else{
									values.put("updated_datetime",dateCreated);
									}
								
								values.put("sent_status", 1); 	
								values.put("commented_text", commentJson.getString("commentText"));
								// The user who commented is written to users and gets a thumbnail
								// like the others.
								JSONObject commentUserJsonObject = commentJson.getJSONObject("commentedBy");
							
								String userId = commentUserJsonObject.getString("userId");
								values.put("user_id",userId);
								//Insert the comment user into db
								ContentValues cv = new ContentValues();
								cv.put("name", commentUserJsonObject.getString("name"));
								cv.put("userId", userId);
								String profileImageUrl = commentUserJsonObject.getString("profileImageUrl");
								cv.put("profileimage_url", profileImageUrl);
								File profileImageFile = new File(profileImageFolder.getAbsolutePath()+"/"+userId+".jpg");
								if(isInsideFolder(profileImageFolder, profileImageFile) && !profileImageFile.exists()){
									profileImageFile.createNewFile();
									SyncHttpClient thumbnailclient = new SyncHttpClient();
									thumbnailclient.setMaxRetriesAndTimeout(3, 300000);
									thumbnailclient.setTimeout(300000);
									final File finalProfileImageFile = profileImageFile;
									thumbnailclient.get(profileImageUrl, new BinaryHttpResponseHandler() {

									    @Override
									    public void onSuccess(byte[] fileData) {
									    	FileOutputStream fos = null;
											try
											{	
												fos = new FileOutputStream(finalProfileImageFile);
											
												fos.write(fileData); 
											
									        	}
									        	catch (Exception e)
									        	{
									        		e.printStackTrace();
									        	}
									        	finally {
									        		try {
									        			if (fos != null) {
									        				fos.close();
									        			}
													} catch (IOException e) {
														e.printStackTrace();
													}
									        		}
									    }

									    @Override
									    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
									    	//drop the empty file so a later sync downloads it again
									    	finalProfileImageFile.delete();
									    }

									} );  
								}
							
							
								int updateCount =  manager.contentResolver.update(UserProvider.CONTENT_URI_USER, cv, "userId"+"=?", new String[]{userId});
								if(updateCount == 0)
								{
									manager.contentResolver.insert(UserProvider.CONTENT_URI_USER, cv);
								}
							
								String commentActionRequested = commentJson.getString("actionRequested");
								values.put("post_action_requested",commentActionRequested);

								//Insert the comment into db
								if(commentExist == false ){
									manager.contentResolver.insert(MomentProvider.CONTENT_URI_COMMENT, values);
								}
								//Check for edit or delete requests if comment already exists in db
								else{
								
									// As for posts and likes, UPDATE rewrites every field built
									// above and DELETE removes the row.
									if(commentActionRequested.equalsIgnoreCase("UPDATE")){
										manager.contentResolver.update(MomentProvider.CONTENT_URI_COMMENT, values, "comment_id"+"=?", new String[]{commentId});
									}else{
										if(commentActionRequested.equalsIgnoreCase("DELETE")){
											manager.contentResolver.delete(MomentProvider.CONTENT_URI_COMMENT, "comment_id"+"=?", new String[]{commentId});
										}
									}
								}
							}
					}
				}
			} catch (IOException e) {
				// Network, file, JSON and runtime errors are printed and end the run; nothing is
				// retried within it.
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Canonical paths resolve .. and symbolic links, and the trailing separator stops a
		 * sibling such as thumbnails2 from matching thumbnails. Example: user id ../x makes
		 * thumbnails/../x.jpg, which resolves to shamdownloads/x.jpg, so the result is false; a
		 * failing canonicalization throws and ends the run.
		 */
		private static boolean isInsideFolder(File folder, File file) throws IOException {
			String folderPath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		}

	}
}
