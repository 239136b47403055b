/*
 * Adapts a list of contact groups to an expandable list. Each inner list is one group, and its
 * header shows the first contact's starting letter. Each child row shows a contact's name, status,
 * picture and an extra marker icon. Rows are recycled through ContactViewHolderEx, and each bind
 * re-sets the click tag, listener, texts and picture. Group 0 is handled apart: its rows open
 * MyProfileActivity and decode a base64 picture, while other rows go through onUserClick to
 * ProfileActivity and load a thumbnail file through the shared ImageLoader.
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
public final class ContactsAllExpandableAdapter extends BaseExpandableListAdapter {
	/**
	 * The outer index is the group position and the inner index is the child position; the
	 * constructor replaces this empty default with the caller's list.
	 */
	List<ArrayList<ContactFriend>> allContacts = new ArrayList<ArrayList<ContactFriend>>();
	private Context context;
	/**
	 * Swaps in the given list by reference without notifying the view, so callers need
	 * notifyDataSetChanged() before the change appears.
	 */
	public void add(List<ArrayList<ContactFriend>> allContact){
		this.allContacts = allContact;
	}

	/**
	 * Built in a field initializer from the application context, so it exists before the
	 * constructor body runs and does not use the context argument.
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
		public ImageView shamContact;
	}

	public ContactsAllExpandableAdapter(Context context,List<ArrayList<ContactFriend>> allContacts) {
		super();
		this.context = context;
		this.allContacts = allContacts;
		// The logo shows while loading, on failure and for a null URI; loaded images are cached in
		// memory and stretched to the view's exact size.
		DisplayImageOptions.Builder builderTemp = new DisplayImageOptions.Builder();
		builderTemp.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.showImageOnLoading(R.drawable.logo).showImageOnFail(R.drawable.logo)
		.showImageForEmptyUri(R.drawable.logo).bitmapConfig(Bitmap.Config.ALPHA_8);

		userImageOptions = builderTemp.build();

		// Thumbnails are looked up as <userId>.jpg in this folder on external storage.
		File f = new File(Environment.getExternalStorageDirectory()
				+ "/shamdownloads/thumbnails");
		this.thumbnailPath = f.getAbsolutePath();

	}
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Field initializers run before the constructor body, so this null is overwritten by the
	 * folder path set there.
	 */
	private String thumbnailPath = null;
	private DisplayImageOptions userImageOptions;

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
		// A fresh header view is inflated on every call; convertView is not reused.
		View view = inflater.inflate(R.layout.item_contact_group, parent, false);
		ArrayList<ContactFriend> contactsByHeader = getGroupContacts(groupPosition);
		TextView startingLetter = (TextView) view.findViewById(R.id.txtStartingLetter);
		// Each group must hold at least one contact, because the letter is read from its first
		// entry.
		startingLetter.setText(contactsByHeader.get(0).userStartingLetter);
		return view;
	}

	@Override
	public View getChildView(final int groupPosition , int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		ContactFriend contact = getChildFriend(groupPosition, childPosition);
		String name = contact.userName;
		ContactViewHolderEx holder;
		// A new row has its child views looked up once and kept as its tag; a recycled row takes
		// that holder back instead.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_contact, parent, false);
			holder = new ContactViewHolderEx();
			holder.name = (TextView) convertView.findViewById(R.id.txtUsername);
			holder.textComment = (TextView) convertView.findViewById(R.id.txtStatus);
			holder.profileImageView = (ImageView) convertView.findViewById(R.id.imgProfilePicture);
			holder.shamContact = (ImageView) convertView.findViewById(R.id.sham_contact);

			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolderEx) convertView.getTag();
		}
		// The click target is re-tagged with this contact's userId on every bind, and the listener
		// reads the id back from the view, so a recycled row opens the contact it currently shows.
		View containerView = convertView.findViewById(R.id.container_contact);
		containerView.setTag(contact.userId);
		containerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// groupPosition is declared final so the anonymous listener can capture it; rows
				// of group 0 open MyProfileActivity instead of a contact profile.
				if (groupPosition == 0) {
					Intent i = new Intent(context, MyProfileActivity.class);
					// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored context is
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
		// replace removes every occurrence of the text "null", so a status saved as "null" shows
		// blank.
		holder.textComment.setText(statusMsg.replace("null", ""));
		holder.name.setText(name);

		// With a null URI, the loader drops any pending load still tied to this recycled view
		// before the new picture is chosen.
		imageLoader.displayImage(null, holder.profileImageView);
		try {
			if (groupPosition == 0) {
				// Group 0 takes its picture from the base64 profileImg, and the logo is used when
				// decoding gives null.
				Bitmap bitmap = Utils.base64ToBitmap(contact.profileImg);
				if (bitmap != null) {
					holder.profileImageView.setImageBitmap(bitmap);
				} else {
					holder.profileImageView.setImageResource(R.drawable.logo);
				}
			} else {

				imageLoader.displayImage(null, holder.profileImageView, userImageOptions);
				imageLoader.displayImage("file://" + thumbnailPath + "/" + contact.userId + ".jpg",
						holder.profileImageView, userImageOptions);

			}

			// Only an inChat value of exactly 2 shows the marker; the else branch has to reset it
			// because a recycled row may still show it from another contact.
			if (contact.inChat == 2) {

				holder.shamContact.setVisibility(View.VISIBLE);

			} else {

				// INVISIBLE keeps the marker's space, so the row's layout does not shift.
				holder.shamContact.setVisibility(View.INVISIBLE);

			}
		} catch (Exception e) {
			// An exception while setting the picture or the marker is printed and the row is still
			// returned, possibly with the marker left as it was.
			e.printStackTrace();
		}

		return convertView;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions within their group, so the same id appears in every group.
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

	/**
	 * Ids containing "Contact" go to ProfileActivity unchanged. Any other id is first turned into
	 * an XMPP user id by Utils.createXmppUserIdByUserId. Both branches pass it as "extra_user_id"
	 * and use the view's context.
	 */
	protected static void onUserClick(View view, String userId) {

		if (!userId.contains("Contact")) {
			Intent i = new Intent(view.getContext(), ProfileActivity.class);
			i.putExtra("extra_user_id", Utils.createXmppUserIdByUserId(userId));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			view.getContext().startActivity(i);
		} else {
			Intent i = new Intent(view.getContext(), ProfileActivity.class);
			i.putExtra("extra_user_id", userId);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			view.getContext().startActivity(i);
		}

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

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
