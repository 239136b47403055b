/*
 * Asks a sync server for pending group invitations and hands each one to the EventBus as a
 * SyncInviteProcessEvent. onRun sends the ids of all locally stored groups with the configured
 * user id. It then reads the reply's data array of [groupId, inviter] pairs. It shares the
 * sync-groups job group with SyncGroupDetailsJob, so the two never run at the same time, and any
 * failure makes it run again.
 */
package com.quanebex.jobs;

import android.content.ContentResolver;
import android.database.Cursor;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.quanebex.androidclient.QuaneBexApplication;
import com.quanebex.androidclient.data.UserProvider;
import com.quanebex.events.SyncInviteProcessEvent;
import com.quanebex.models.FriendGroup;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncInvitationsJob extends Job {

    private transient ContentResolver mContentResolver;
    private String currentUserId;

    public SyncInvitationsJob() {

        // Persisted, held until the network is up, and in the same group as the group details job.
        super(new Params(1).persist().requireNetwork().groupBy("sync-groups"));

        System.out.println("AAA SyncInvitationsJob constructor ");

    }

    @Override
    public void onAdded() {
        // do nothing
    }

    @Override
    public void onRun() throws Throwable {

        JSONArray groupIds = new JSONArray();
        mContentResolver = QuaneBexApplication.getMyApplicationContext().getContentResolver();

        currentUserId = QuaneBexApplication.getConfig().getUserId();

        // Every local group id goes into req, whatever the group's state.
        Cursor groupCursor = mContentResolver.query(UserProvider.CONTENT_URI_GROUP, new String[]{FriendGroup.DB_ID}, null, null, null);
        while (groupCursor.moveToNext()) {
            String groupId = groupCursor.getString(groupCursor.getColumnIndex(FriendGroup.DB_ID));
            groupIds.put(groupId);
        }
        groupCursor.close();


        // With no local groups, the list holds one empty entry instead, so req is never an empty
        // array.
        if(groupIds.length() == 0){
            groupIds.put("");
        }

        OkHttpClient client = new OkHttpClient();
        String syncInvitationsUrl = "https://sync.chatcdn.example/loadinvite.php";

        RequestBody formBody = new FormEncodingBuilder()
                .add("req", groupIds.toString())
                .add("userId", currentUserId)
                .build();

        Request request = new Request.Builder()
                .url(syncInvitationsUrl)
                .post(formBody)
                .build();
        Response response = client.newCall(request).execute();
        // A non-2xx reply releases the body and throws, which reruns the job.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("SyncInvitationsJob Unexpected code " + response);
        } else {
            String result = response.body().string();
            System.out.println("SyncInvitation http got: " + result);
            if (result != null) {
                final JSONObject serverObject = new JSONObject(result);
                final String status = serverObject.getString("status");

                if (status.equals("success")) {
                    // A success reply may carry data as null, which means there is nothing to
                    // process.
                    if (!serverObject.isNull("data")) {
                        final JSONArray serverArray = serverObject.getJSONArray("data");
                        for (int x = 0; x < serverArray.length(); x++) {
                            // Each entry is read as [groupId, from]. An entry with fewer than two
                            // items throws a JSONException, which reruns the job.
                            final JSONArray groupsArray = serverArray.getJSONArray(x);
                            String groupId = groupsArray.getString(0);
                            String from = groupsArray.getString(1);

                            EventBus.getDefault().post(new SyncInviteProcessEvent(groupId, from));
                        }
                    }
                }
            }

        }


    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        System.out.println("Sync Invitations retry on throwable");
        return true;
    }


}
