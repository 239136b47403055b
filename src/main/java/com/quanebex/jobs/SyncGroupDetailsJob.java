/*
 * Catches up on group chat messages missed while offline, then asks for every group the user has
 * not left to be rejoined. onRun finds, for each stored group, the packet id of its newest
 * incoming message and posts those pairs as JSON to a sync server. It rebuilds each returned
 * record as a Smack groupchat Message with a content-type extension and posts it on the EventBus
 * as a SyncGroupMessageProcessEvent. autoJoinGroups then posts one SyncGroupJoinChatroomEvent per
 * room. A static counter makes sure that when several jobs are queued, only the newest one does
 * the work.
 */
package com.quanebex.jobs;

import android.content.ContentResolver;
import android.database.Cursor;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.quanebex.adapters.MyMessageType;
import com.quanebex.androidclient.QuaneBexApplication;
import com.quanebex.androidclient.chat.extension.LocationDetails;
import com.quanebex.androidclient.chat.extension.MessageContentTypeExtention;
import com.quanebex.androidclient.chat.extension.MessageContentTypeProvider.MessageContentType;
import com.quanebex.androidclient.data.ChatProviderNew;
import com.quanebex.androidclient.data.UserProvider;
import com.quanebex.events.SyncGroupJoinChatroomEvent;
import com.quanebex.events.SyncGroupMessageProcessEvent;
import com.quanebex.models.FriendGroup;
import com.quanebex.utils.Utils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the group messages missed since the last received one from the sync server,
 * posts them for processing and then rejoins the group chat rooms.
 */
public final class SyncGroupDetailsJob extends Job {

    /**
     * Shared by every instance in the process. Each constructor takes the next value, so the
     * highest value marks the newest job.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    /**
     * The number this job drew from jobCounter. onRun compares it with the counter's current
     * value, so if jobs 1, 2 and 3 are queued, only job 3 syncs and the other two return at once.
     */
    private final int id;

    /**
     * Transient, so it is left out when the job is persisted. onRun sets it before anything reads
     * it, and autoJoinGroups relies on that.
     */
    private transient ContentResolver mContentResolver;
    private String currentUserId;
    /**
     * Derived from the configured user id. Every rebuilt message is addressed to it.
     */
    private String currentJabberId;

    public SyncGroupDetailsJob() {
        // Priority 1, kept across restarts and held until the network is up. It is serialised with
        // the other jobs in the sync-groups group, so it never runs at the same time as
        // SyncInvitationsJob.
        super(new Params(1).persist().requireNetwork().groupBy("sync-groups"));
        id = jobCounter.incrementAndGet();

        System.out.println("AAA SyncGroupDetailsJob constructor ");
    }

    @Override
    public void onAdded() {
    }

    /**
     * Runs on the job queue's worker thread. Any exception thrown here ends the run: an HTTP
     * failure, malformed JSON or an unparsable content_type. Because shouldReRunOnThrowable
     * returns true, the whole sync then starts over from the database query.
     */
    @Override
    public void onRun() throws Throwable {

        // only the most recently created job does the sync
        if (id != jobCounter.get()) {
            return; // just dismiss this job since it is not the latest one anymore
        }

        mContentResolver = QuaneBexApplication.getMyApplicationContext().getContentResolver();
        currentUserId = QuaneBexApplication.getConfig().getUserId();
        currentJabberId = Utils.createXmppUserIdByUserId(currentUserId);

        System.out.println("Group message sync 1 " + System.currentTimeMillis());

        JSONArray lastMessages = new JSONArray();
        // Each stored group contributes the packet id of its newest incoming message, which the
        // server resumes from.
        Cursor groupCursor = mContentResolver.query(UserProvider.CONTENT_URI_GROUP, new String[]{FriendGroup.DB_ID}, null, null, null);

        while (groupCursor.moveToNext()) {
            String syncGroupId = groupCursor.getString(groupCursor.getColumnIndex(FriendGroup.DB_ID));
            // last incoming message of the group
            Cursor cursor = mContentResolver.query(ChatProviderNew.CONTENT_URI_CHAT, new String[]{"packet_id"}, "message_type=? AND group_id=?", new String[]{
                    String.valueOf(MyMessageType.INCOMING_MSG.ordinal()),
                    syncGroupId}, "message_datetime DESC LIMIT 1");
            // A group with no incoming message adds nothing to the request. For example, g1 (last
            // incoming p7) and g2 (none) give [["g1","p7"]].
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String packetId = cursor.getString(cursor.getColumnIndex("packet_id"));
                JSONArray array = new JSONArray();
                array.put(syncGroupId);
                array.put(packetId);
                lastMessages.put(array);
            }
            cursor.close();
        }
        groupCursor.close();


        OkHttpClient client = new OkHttpClient();
        String syncGroupOfflineUrl = "https://sync.chatcdn.example/loader.php";

        // The pairs go as a JSON string in the single form field req.
        RequestBody formBody = new FormEncodingBuilder()
                .add("req", lastMessages.toString())
                .build();

        Request request = new Request.Builder()
                .url(syncGroupOfflineUrl)
                .post(formBody)
                .build();
        Response response = client.newCall(request).execute();
        // A non-2xx reply closes the body to free the connection and throws, which triggers a
        // rerun. autoJoinGroups is skipped in that case.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("SyncGroupDetails Unexpected code " + response);
        } else {
            String result = response.body().string();
            System.out.println("Group message sync 4 " + System.currentTimeMillis());
            System.out.println("Sync Group details http got: " + result);
            if (result != null) {
                final JSONObject serverObject = new JSONObject(result);
                // getString throws if status is missing, which also leads to a rerun.
                final String status = serverObject.getString("status");

                if (status.equals("success")) {
                    // Each data entry is an array whose element 1 is that group's message list.
                    // Element 0 is never read.
                    final JSONArray serverArray = serverObject.getJSONArray("data");
                    System.out.println("Group message sync 5 " + System.currentTimeMillis());
                    for (int x = 0; x < serverArray.length(); x++) {
                        final JSONArray groupsArray = serverArray.getJSONArray(x);

                        JSONArray groupMessagesArray = groupsArray.getJSONArray(1);
                        for (int y = 0; y < groupMessagesArray.length(); y++) {
                            JSONObject jsonMessage = groupMessagesArray.getJSONObject(y);

                            String from = jsonMessage.getString("from");

                            // Each server record is rebuilt as a groupchat packet, so subscribers
                            // can treat it like a message that arrived over XMPP.
                            final Message message = new Message();
                            message.setBody(jsonMessage.getString("body"));
                            message.setPacketID(jsonMessage.getString("packet_id"));
                            message.setTo(currentJabberId);
                            // The sender becomes the room address from to, then a slash, then the
                            // user id that Utils.getUserIdFromXmppUserId takes from from, with
                            // -name appended. This is the room/nickname shape of a groupchat
                            // sender.
                            message.setFrom(jsonMessage.getString("to") + "/" + Utils.getUserIdFromXmppUserId(from) + "-name");
                            message.setType(Message.Type.groupchat);

                            // content_type arrives as a string holding a MessageContentType
                            // ordinal. A non-numeric value throws NumberFormatException and the
                            // job reruns.
                            int contentType = Integer.valueOf(jsonMessage.getString("content_type"));
                            String desc = jsonMessage.getString("content_desc");

                            MessageContentTypeExtention messageContentType = null;
                            // Only IMAGE, VIDEO and LOCATION keep content_desc in their extension,
                            // and the other known types get an empty description. An ordinal that
                            // matches no branch leaves the message without any content-type
                            // extension.
                            if (contentType == MessageContentType.TEXT.ordinal()) {
                                messageContentType = new MessageContentTypeExtention(MessageContentType.TEXT.ordinal() + "", "");
                                message.addExtension(messageContentType);
                            } else if (contentType == MessageContentType.IMAGE.ordinal()) {
                                messageContentType = new MessageContentTypeExtention(MessageContentType.IMAGE.ordinal() + "", desc);
                                message.addExtension(messageContentType);
                            } else if (contentType == MessageContentType.VIDEO.ordinal()) {
                                messageContentType = new MessageContentTypeExtention(MessageContentType.VIDEO.ordinal() + "", desc);
                                message.addExtension(messageContentType);
                            } else if (contentType == MessageContentType.VOICE_RECORD.ordinal()) {
                                messageContentType = new MessageContentTypeExtention(MessageContentType.VOICE_RECORD.ordinal() + "", "");
                                message.addExtension(messageContentType);
                            } else if (contentType == MessageContentType.GROUP_INFO.ordinal()) {
                                messageContentType = new MessageContentTypeExtention(MessageContentType.GROUP_INFO.ordinal() + "", "");
                                message.addExtension(messageContentType);
                            } else if (contentType == MessageContentType.STICKER.ordinal()) {
                                messageContentType = new MessageContentTypeExtention(MessageContentType.STICKER.ordinal() + "", "");
                                message.addExtension(messageContentType);
                            } else if (contentType == MessageContentType.LOCATION.ordinal()) {
                                messageContentType = new MessageContentTypeExtention(MessageContentType.LOCATION.ordinal() + "", desc);
                                message.addExtension(messageContentType);
                                // Location messages also need lat and long. If either key is
                                // missing, getString throws and the run is repeated.
                                LocationDetails locationDetails = new LocationDetails(jsonMessage.getString("lat"), jsonMessage.getString("long"));
                                message.addExtension(locationDetails);
                            }


                            // Messages are handed off one by one in server order. Storing and
                            // display happen in the event's subscribers.
                            EventBus.getDefault().post(new SyncGroupMessageProcessEvent(message));
                        }


                        System.out.println("Group message sync 8 " + System.currentTimeMillis());
                    }
                } else {
                    System.out.println("Group message sync status not success" + status);
                }
            }

        }


        // Rejoining runs after the backlog is posted, even when status was not success. It is
        // skipped only when an exception was thrown earlier.
        autoJoinGroups();

    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        System.out.println("Sync Group Details retry on throwable");
        return true;
    }


    /**
     * Posts one join request per group whose DID_LEAVE column is 0, passing the configured user
     * id. It reads mContentResolver, so it must only be called after onRun has set it.
     */
    private void autoJoinGroups() {
        Cursor cursor = mContentResolver.query(UserProvider.CONTENT_URI_GROUP, new String[]{FriendGroup.CHAT_ROOM_NAME}, FriendGroup.DID_LEAVE + "=?",
                new String[]{"0"}, null);
        while (cursor.moveToNext()) {
            String roomName = cursor.getString(cursor.getColumnIndex(FriendGroup.CHAT_ROOM_NAME));
            System.out.println("auto joining room (after sync): " + roomName);
            EventBus.getDefault().post(new SyncGroupJoinChatroomEvent(roomName, QuaneBexApplication.getConfig().getUserId()));
        }
        cursor.close();
    }


}
