/*
 * Adapts a list of contact groups to an expandable list, with a header per group showing its first
 * contact's starting letter and a child row per contact showing name, status and picture. Rows are
 * recycled through ContactViewHolderEx, and each bind re-sets the click tag, listener, texts and
 * picture. Group 0 rows open MyProfileActivity and decode a base64 picture. Other rows open
 * ProfileActivity with the raw userId and load a thumbnail named by the id that
 * Utils.getUserIdFromXmppUserId derives. Unlike ContactsAllExpandableAdapter, names lose any part
 * after "/" and no marker icon is shown.
 */
package com.quanebex.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quanebex.activity.MyProfileActivity;
import com.quanebex.activity.ProfileActivity;
import com.quanebex.androidclient.R;
import com.quanebex.androidclient.QuaneBexApplication;
import com.quanebex.models.ContactFriend;
import com.quanebex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Presents the list of Contacts, grouped by starting letter, with their name
 * and status message
 *
 */
public final class ContactsExpandableAdapter extends BaseExpandableListAdapter {
	/**
	 * The group position indexes the outer list and the child position the inner one; the
	 * constructor replaces this default.
	 */
	List<ArrayList<ContactFriend>> allContacts = new ArrayList<ArrayList<ContactFriend>>();
	private Context context;
	/**
	 * Replaces the list by reference without notifying; call notifyDataSetChanged() afterwards to
	 * redraw.
	 */
	public void add(List<ArrayList<ContactFriend>> allContact){
		this.allContacts = allContact;
	}

	/**
	 * Comes from the application context in a field initializer, ready before the constructor body
	 * runs.
	 */
	LayoutInflater inflater = (LayoutInflater) QuaneBexApplication.getMyApplicationContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


	/**
	 * Holds the views of a contact row
	 *
	 */
	public final class ContactViewHolderEx {
		public ImageView profileImageView;
		public TextView name;
		public TextView textComment;
	}

	public ContactsExpandableAdapter(Context context,List<ArrayList<ContactFriend>> allContacts) {
		super();
		this.allContacts = allContacts;
		this.context = context;
		// The options show the logo while loading, on failure and for a null URI, cache decoded
		// images in memory and stretch them to the exact view size.
		DisplayImageOptions.Builder builderTemp = new DisplayImageOptions.Builder();
		builderTemp.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.showImageOnLoading(R.drawable.logo).showImageOnFail(R.drawable.logo)
		.showImageForEmptyUri(R.drawable.logo).bitmapConfig(Bitmap.Config.ALPHA_8);

		userImageOptions = builderTemp.build();
		File f = new File(Environment.getExternalStorageDirectory()
				+ "/shamdownloads/thumbnails");
		this.thumbnailPath = f.getAbsolutePath();
	}
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * This null is set before the constructor body runs, and the constructor then stores the
	 * thumbnail folder path.
	 */
	private String thumbnailPath = null;
	private DisplayImageOptions userImageOptions;

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A new header view is inflated each time, and each group needs at least one contact
		// because the letter comes from entry 0.
		View view = inflater.inflate(R.layout.item_contact_group, parent, false);
		ArrayList<ContactFriend> contactsByHeader = getGroupContacts(groupPosition);
		TextView startingLetter = (TextView) view.findViewById(R.id.txtStartingLetter);
		startingLetter.setText(contactsByHeader.get(0).userStartingLetter);
		return view;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ContactFriend contact = getChildFriend(groupPosition, childPosition);
		String name = contact.userName;

		// Strip the resource part after "/" if there is one
		try{
			// indexOf finds the first slash, so "anna/phone" becomes "anna"; a null name throws
			// here, is caught, and stays null.
			int index = name.indexOf("/");
			if(index != -1){
				name = name.substring(0, index);
			}
		}catch(Exception e){

		}

		ContactViewHolderEx holder;
		// A new row stores its looked-up child views as the tag, and a recycled row reads that
		// holder back.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_contact, parent, false);
			holder = new ContactViewHolderEx();
			holder.name = (TextView) convertView.findViewById(R.id.txtUsername);
			holder.textComment = (TextView) convertView.findViewById(R.id.txtStatus);
			holder.profileImageView = (ImageView) convertView.findViewById(R.id.imgProfilePicture);
			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolderEx) convertView.getTag();
		}
		View containerView = convertView.findViewById(R.id.container_contact);
		// The tag is refreshed with this contact's raw userId on every bind, and the listener
		// reads it from the view, so a recycled row never opens the previous contact.
		containerView.setTag(contact.userId);
		containerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The anonymous listener needs groupPosition to be final; group 0 rows open
				// MyProfileActivity.
				if (groupPosition == 0) {
					Intent i = new Intent(context, MyProfileActivity.class);
					// FLAG_ACTIVITY_NEW_TASK allows starting an activity from a context that is
					// not an Activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				} else {
					onUserClick(v, (String) v.getTag());
				}
			}
		});
		String statusMsg = contact.status;
		if (statusMsg == null) {
			statusMsg = "";
		}
		// Every "null" substring is removed, so a status saved as the text "null" shows empty.
		holder.textComment.setText(statusMsg.replace("null", ""));
		holder.name.setText(name);

		// The thumbnail file is named by this derived id, while the click tag above keeps the raw
		// contact.userId.
		String userId = Utils.getUserIdFromXmppUserId(contact.userId);
		if (groupPosition == 0) {
			// cancels a pending load on this recycled view and clears its old picture
			imageLoader.displayImage(null, holder.profileImageView,userImageOptions);
			// If decoding gives null, the view keeps the logo that the null-URI call above showed
			// as the empty-URI image.
			Bitmap bitmap = Utils.base64ToBitmap(contact.profileImg);
			if (bitmap != null)
				holder.profileImageView.setImageBitmap(bitmap);
		} else {

			imageLoader.displayImage(null, holder.profileImageView,userImageOptions);
			imageLoader.displayImage("file://" + thumbnailPath + "/" + userId + ".jpg", holder.profileImageView, userImageOptions);

		}
		return convertView;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions inside their group, so they repeat across groups.
		return childPosition;
	}

	@Override
	public int getGroupCount() {
		return allContacts.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return allContacts.get(groupPosition).size();
	}

	private ArrayList<ContactFriend> getGroupContacts(int position) {
		return allContacts.get(position);
	}

	private ContactFriend getChildFriend(int groupPosition, int childPosition) {
		return allContacts.get(groupPosition).get(childPosition);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Sends the tagged id unchanged to ProfileActivity as "extra_user_id", using the view's
	 * context with FLAG_ACTIVITY_NEW_TASK.
	 */
	protected static void onUserClick(View view, String userId) {

		Intent i = new Intent(view.getContext(), ProfileActivity.class);
		i.putExtra("extra_user_id", userId);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		view.getContext().startActivity(i);

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildFriend(groupPosition, childPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupContacts(groupPosition);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
