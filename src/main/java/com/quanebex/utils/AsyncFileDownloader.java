/*
 * Fetches the thumbnail of an incoming media message and stores the message with that thumbnail in
 * the local chat store. downloadFile derives the thumbnail address from the message body and
 * downloads it synchronously into a thumbnails folder on external storage. On success it reads the
 * file into bytes. A background thread then asks the full file's address for its content length
 * and passes the message, bytes and size to SmackableImp.addChatMessageToDB. The message and its
 * content type sit in fields between the call and the callbacks, so one instance handles one
 * message at a time.
 */
package com.quanebex.utils;

import android.os.Environment;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.quanebex.adapters.MyMessageType;
import com.quanebex.androidclient.QuaneBexApplication;
import com.quanebex.androidclient.chat.extension.MessageContentTypeExtention;
import com.quanebex.androidclient.chat.extension.MessageContentTypeProvider;
import com.quanebex.androidclient.service.SmackableImp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.jivesoftware.smack.packet.Message;

public final class AsyncFileDownloader {

    SmackableImp smackableImp;
    /**
     * downloadFile sets this before calling getThumbnailUrl, which reads it. That order must be
     * kept.
     */
    MessageContentTypeExtention messageContentType;
    Message message;
    /**
     * Counts store failures across repeated downloads on this instance. Once it passes 3, no
     * further download is started.
     */
    int retries;

    public AsyncFileDownloader(SmackableImp smackableImp) {
        super();
        this.smackableImp = smackableImp;
    }


    /**
     * Blocks the calling thread, because SyncHttpClient waits for the request and its callbacks to
     * finish. Any exception during setup or download is printed and swallowed.
     */
    public void downloadFile(Message message, MessageContentTypeExtention messageContentType) {

        this.messageContentType = messageContentType;
        this.message = message;

        System.out.println(message.toXML());

        String fileName = getThumbnailUrl(message.getBody());
        // An empty name, which getThumbnailUrl returns when the body can't be parsed, skips the
        // download.
        if (fileName != null && fileName.length() > 0) {
            try {

                // Thumbnails sit under an extra thumb segment. For example, .../upload/a.jpg
                // becomes .../upload/thumb/a.jpg.
                fileName = fileName.replace("/upload/", "/upload/thumb/");

                File folder = new File(
                        Environment.getExternalStorageDirectory()
                                + "/shamdownloads/thumbnails");

                if (!folder.exists()) {
                    folder.mkdirs();
                    // The .nomedia marker is created only when the folder is new. It tells
                    // Android's media scanner to leave these thumbnails out of galleries.
                    File noMediaFile = new File(folder.getAbsolutePath() + "/.nomedia");
                    try {
                        noMediaFile.createNewFile();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
                // The local name is the last path segment, so two thumbnails with the same name
                // share one file.
                File myFile = new File(folder.getAbsolutePath() + "/" + fileName.substring(fileName.lastIndexOf("/") + 1));
                myFile.createNewFile();
                SyncHttpClient client = new SyncHttpClient();
                // Up to three retries, each with a five-minute timeout (5 * 60 * 1000 = 300000
                // ms).
                client.setMaxRetriesAndTimeout(3, 5 * 60 * 1000);
                client.setTimeout(5 * 60 * 1000);

                client.get(fileName, new FileAsyncHttpResponseHandler(myFile) {
                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                        System.out.println("Bytewritten: " + bytesWritten + " TotasSize: " + totalSize);

                    }

                    @Override
                    public void onSuccess(File file) {
                        System.out.println("success downloading");
                        // The whole thumbnail is held in memory and stored as the message's blob.
                        final byte[] blobMessage = getBytesFromFilePath(file);

                        final Message message = AsyncFileDownloader.this.message;
                        // If there is no connection at this point, nothing is stored.
                        if (Utils.isInternetAvailable(QuaneBexApplication.getMyApplicationContext())) {
                            switch (messageContentType.getMessageContentType()) {
                                case IMAGE:
                                case VOICE_RECORD:
                                case LOCATION:
                                case VIDEO:
                                    // The size lookup opens a network connection, so it runs on
                                    // its own lowest-priority thread, and the store call happens
                                    // there too.
                                    new Thread() {
                                        public void run() {
                                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                                            try {
                                                URL url = new URL(message.getBody());
                                                URLConnection ucon = url.openConnection();
                                                ucon.connect();

                                                // Only the header is read here; the full file is not
                                                // downloaded.
                                                String contentLengthStr = ucon.getHeaderField("content-length");

                                                try {
                                                    // -1: the server gave no length
                                                    smackableImp.addChatMessageToDB(MyMessageType.INCOMING_MSG.ordinal(), 1, messageContentType, message, blobMessage, contentLengthStr == null ? -1 : Long.parseLong(contentLengthStr));
                                                } catch (Exception e) {
                                                    // retry the whole download, at most three times
                                                    if (++retries <= 3) {
                                                        // Starts a new blocking download from this
                                                        // background thread, reusing the same fields and the
                                                        // shared retries count.
                                                        downloadFile(message, messageContentType);
                                                    }
                                                }

                                            } catch (IOException streamException) {
                                                // the size can't be had: store the message without it
                                                smackableImp.addChatMessageToDB(MyMessageType.INCOMING_MSG.ordinal(), 1, messageContentType, message, blobMessage, -1);
                                            }
                                        }
                                    }.start();
                                    break;
                                default:
                                    System.out.println("Not a file");
                                    break;
                            }
                        }


                    }

                    @Override
                    public void onFailure(Throwable e, File response) {
                        System.out.println("Failed downloading "+ e.getMessage());
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            System.out.println("FILE DOWNLOADING: THUMBNAIL FILE NAME IS NULL");
        }

    }


    /**
     * Sizes the buffer from the file length cast to int and fills it with one read. On any error
     * the buffer is returned as it stands, so the caller always gets an array of that length.
     */
    static byte[] getBytesFromFilePath(File filePath) {

        byte[] bFile = new byte[(int) filePath.length()];

        try {

            System.out.println("FILE DOWNLOADING: Converting to byte[]");
            //convert file into array of bytes
            FileInputStream fileInputStream = new FileInputStream(filePath);
            fileInputStream.read(bFile);
            fileInputStream.close();

            System.out.println("FILE DOWNLOADING: Done");

        } catch (Exception e) {
            System.out.println("FILE DOWNLOADING: error converting to byte[] " + e.getMessage());
        }
        return bFile;
    }


    /**
     * Cutting at the last slash and joining again gives back the same address, so only videos
     * change: .../upload/clip.mp4 becomes .../upload/clip.jpg. A null body, or one with no slash,
     * throws inside the try, and the method returns an empty string.
     */
    private String getThumbnailUrl(String originalUrl) {
        String thumbnailFileName = "";
        try {
            int index = originalUrl.lastIndexOf("/");
            String tempUrl = originalUrl.substring(0, index);
            thumbnailFileName = originalUrl.substring(index + 1);
            thumbnailFileName = tempUrl + "/" + thumbnailFileName;

            if (messageContentType.getMessageContentType() == MessageContentTypeProvider.MessageContentType.VIDEO) {
                int lastIndex = originalUrl.lastIndexOf(".");
                String fileNameWithoutExtention = originalUrl.substring(0, lastIndex);
                thumbnailFileName = fileNameWithoutExtention + ".jpg";
            }


        } catch (Exception e) {
            System.out.println("FILE DOWNLOADING: ERROR IN Download manager getThumbnailUrl: " + e.getMessage());
        }
        return thumbnailFileName;
    }

}
