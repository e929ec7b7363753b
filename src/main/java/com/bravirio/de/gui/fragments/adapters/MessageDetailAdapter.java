/*
 * Backs a conversation list of Section message items grouped under day headers, with optional
 * multi-select for a contextual action mode. setItems keeps only entries with non-empty text,
 * stamps each with its formatted time, and builds day titles and sectionPositions. getView binds
 * an incoming or outgoing bubble, chosen by rowCount, and shows time labels and avatars only at
 * the edges of runs. Two avatars are prepared up front: defaultBitmap for outgoing rows comes from
 * contact, and contactBitmap for incoming rows comes from detailContact; each falls back to a
 * generated placeholder. Selection lives in each item's collapsed flag plus selectedCount, and
 * every change is reported through callback.updateActionModeCount.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.database.ContactsRepository;
import com.bravirio.de.events.BitmapHolder;
import com.bravirio.de.gui.fragments.MessageDetailFragment;
import com.bravirio.de.gui.fragments.activities.MessageDetail;
import com.bravirio.de.model.Contact;
import com.bravirio.de.model.Section;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.AvatarBitmaps;
import com.bravirio.de.utils.UpdateDialogs;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class MessageDetailAdapter extends BaseAdapter implements SectionIndexer {

	// Start of additional fields for multi selection contextual action mode.
	public boolean selectionMode = false;
	/**
	 * Number of items whose collapsed flag is set; kept in step by the click listeners, selectAll
	 * and clearSelection.
	 */
	public int selectedCount = 0;
	/**
	 * Number of items accepted by the last setItems; selectAll compares it with selectedCount to
	 * decide between selecting and clearing.
	 */
	private int itemCount = 0;
	// End of additional fields for multi selection
	private final ArrayList<Section> items;

	private MessageDetailFragment callback;
	private final ArrayList<Integer> sectionPositions;
	private String[] sectionTitles;

	private final Contact contact;
	private Contact detailContact;
	private final int accentColor;
	private MessageDetail activity;
	private final int paddingPx;
	private Bitmap defaultBitmap;
	private Bitmap contactBitmap;

	private final LayoutInflater inflater;

	/**
	 * The activity must be a MessageDetail, or the cast below throws a ClassCastException.
	 */
	public MessageDetailAdapter(Activity activity, MessageDetailFragment callback, Contact contact, Contact detailContact, int accentColor) {
		this.contact = contact;
		this.detailContact = detailContact;
		this.accentColor = accentColor;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<Section>();
		sectionPositions = new ArrayList<Integer>();

		this.activity = (MessageDetail) activity;
		this.callback = callback;
		paddingPx = (int) Helpers.dpToPx(16.0F, activity.getApplicationContext());

		ContactsRepository contactsGetter = new ContactsRepository(this.activity.getBaseContext());
		// The own avatar is read from the URI held in contact.notes, and only when type is
		// non-negative.
		if (contact != null && Helpers.isNonNegative(contact.type) && Helpers.isNotEmpty(contact.notes)) {
			defaultBitmap = contactsGetter.getBitmapFromUri(contact.notes);
			if (defaultBitmap != null) {
				defaultBitmap = AvatarBitmaps.makeCircular(defaultBitmap);
			}
		}

		if (defaultBitmap == null) {
			try {
				// Falls back to a generated square placeholder of previewImageSize. If generation
				// fails, the error is printed and defaultBitmap stays null, so outgoing rows show
				// no avatar.
				defaultBitmap = AvatarBitmaps.createImageBitmap(this.activity.getBaseContext(), (int) this.activity.getResources().getDimension(R.dimen.previewImageSize),
						(int) this.activity.getResources().getDimension(R.dimen.previewImageSize), -2302756, paddingPx);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Posts the chosen bitmap, possibly null, on the default EventBus so that subscribers can
		// show the same avatar.
		EventBus.getDefault().post(new BitmapHolder(defaultBitmap));

		loadContactPhoto();
	}

	/**
	 * detailContact.type is used as the contacts row id to read its photo through MediaStore, and
	 * the photo is cropped to a circle. Otherwise a placeholder in accentColor is generated.
	 * Called from the constructor and from setDetailContact.
	 */
	private void loadContactPhoto() {

		contactBitmap = null;
		if (detailContact != null && Helpers.isNonNegative(detailContact.type)) {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, detailContact.type);
			Uri photoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			try {
				contactBitmap = android.provider.MediaStore.Images.Media.getBitmap(activity.getContentResolver(), photoUri);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (contactBitmap != null) {
				contactBitmap = AvatarBitmaps.makeCircular(contactBitmap);
			}
		}

		if (contactBitmap == null) {
			try {
				contactBitmap = AvatarBitmaps.createImageBitmap(this.activity.getBaseContext(), (int) this.activity.getResources().getDimension(R.dimen.previewImageSize),
						(int) this.activity.getResources().getDimension(R.dimen.previewImageSize), accentColor, paddingPx);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * sectionTitles is left in place here and is only replaced by the next setItems.
	 */
	public void clear() {
		if (Helpers.isNotEmptyList(items)) {
			items.clear();
		}
		if (sectionPositions != null) {
			sectionPositions.clear();
		}
	}

	/**
	 * Resets the flag only on message items and does not notify observers, so the caller must
	 * trigger a redraw.
	 */
	public void clearSelection() {
		selectedCount = 0;
		for (Section item : items) {
			if (item != null && !item.isSection()) {
				item.collapsed = false;
			}
		}
	}

	public ArrayList<Section> getSelectedItems() {
		ArrayList<Section> items = new ArrayList<Section>();
		if (this.items.size() > 0) {
			for (Section item : this.items) {
				if (item.collapsed && !item.isSection()) {
					items.add(item);
				}
			}
		}
		return items;
	}

	@Override
	public Section getItem(final int position) {
		// Checks both ends of the range, so getView can ask for position - 1 and position + 1 at
		// the list edges and get null.
		if (Helpers.isNotEmptyList(items) && items.size() > position && position >= 0) {
			return items.get(position);
		} else {
			return null;
		}
	}

	public int getItemCount() {
		if (items != null) {
			return items.size();
		}
		return 0;
	}

	@Override
	public int getCount() {
		if (Helpers.isNotEmptyList(items)) {
			return items.size();
		} else {
			return 0;
		}
	}

	@Override
	public int getItemViewType(final int position) {
		final Section item = getItem(position);
		if (item != null) {
			if (item.rowCount == 1) {
				return MessageViewType.MESSAGE_INCOMING.ordinal();
			} else {
				return MessageViewType.MESSAGE_OUTGOING.ordinal();
			}
		} else {
			return MessageViewType.SECTION.ordinal();
		}
	}

	@Override
	public int getPositionForSection(int section) {
		if (sectionPositions.size() > section) {
			return sectionPositions.indexOf(section);
		}
		return 0;

	}

	@Override
	public int getSectionForPosition(int position) {
		// Positions past the list size give section 0.
		if (sectionPositions.size() > position) {
			return sectionPositions.get(position);
		}
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sectionTitles;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		DateHeaderHolder sectionHolder;
		MessageHolder messageHolder;
		final Section listItem = getItem(position);

		if (v == null) {
			// A new view is inflated by its type; a recycled view is recognised further down by
			// the class of its tag.
			final MessageViewType holderType = MessageViewType.values()[getItemViewType(position)];
			messageHolder = null;
			sectionHolder = null;

			switch (holderType) {
			case MESSAGE_INCOMING:
				v = inflater.inflate(R.layout.adapter_message_detail_incoming_text, null);
				messageHolder = new MessageHolder(v);
				v.setTag(messageHolder);
				break;
			case MESSAGE_OUTGOING:
				v = inflater.inflate(R.layout.adapter_message_detail_outgoing_text_inv, null);
				messageHolder = new MessageHolder(v);
				v.setTag(messageHolder);
				break;
			case SECTION:
				v = inflater.inflate(R.layout.adapter_message_detail_section, null);
				sectionHolder = new DateHeaderHolder(v);
				v.setTag(sectionHolder);
			// The SECTION case has no break and falls into default, which only breaks.
			default:
				break;
			}
		} else {
			messageHolder = null;
			sectionHolder = null;
			if (v.getTag() instanceof DateHeaderHolder) {
				final MessageViewType holderType = MessageViewType.SECTION;
				switch (holderType) {
				case SECTION:
					messageHolder = null;
					sectionHolder = (DateHeaderHolder) v.getTag();
					break;
				default:
					break;
				}
			} else if (v.getTag() instanceof MessageHolder) {
				messageHolder = (MessageHolder) v.getTag();
			}
		}

		if (listItem != null) {

			if (messageHolder != null) {
				// And assign the content, and the events.
				final MessageViewType holderType = MessageViewType.values()[getItemViewType(position)];

				if (holderType == MessageViewType.MESSAGE_INCOMING) {
					// SRC_IN tints the incoming bubble with accentColor while keeping the
					// nine-patch's shape and alpha; setBackground is used on API 16 and later,
					// setBackgroundDrawable before that.
					final NinePatchDrawable npdBackground = (NinePatchDrawable) messageHolder.contentLayout.getBackground();
					npdBackground.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN));
					if (UpdateDialogs.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
						messageHolder.contentLayout.setBackground(npdBackground);
					} else {
						messageHolder.contentLayout.setBackgroundDrawable(npdBackground);
					}
				}

				if (listItem.sectionName != null) {
					messageHolder.textView.setText(listItem.sectionName);
				}

				// isFirstOrLast stays true unless the next item has the same iconName and
				// direction, so in a run of bubbles with equal time text only the last one shows
				// its time.
				final Section listItemBelow = getItem(position + 1);
				boolean isFirstOrLast = true;
				boolean isFirstOnsite = true;

				if (listItemBelow != null) {
					final MessageViewType holderTypeBelow = MessageViewType.values()[getItemViewType(position + 1)];
					isFirstOrLast = !(listItem.iconName.equals(listItemBelow.iconName) && holderType == holderTypeBelow);
				}

				// isFirstOnsite works the same way against the previous item, so only the first
				// bubble of such a run gets an avatar.
				final Section listItemUp = getItem(position - 1);
				if (listItemUp != null) {
					final MessageViewType holderTypeUp = MessageViewType.values()[getItemViewType(position - 1)];
					isFirstOnsite = !(listItem.iconName.equals(listItemUp.iconName) && holderType == holderTypeUp);
				}

				if (Helpers.isNotEmpty(listItem.iconName) && isFirstOrLast) {
					messageHolder.timeView.setText(AppUtils.formatDayMonth(listItem.createdAt) + " " + listItem.iconName);
				} else {
					messageHolder.timeView.setText("");
				}

				if (selectionMode) {
					messageHolder.checkBox.setVisibility(View.VISIBLE);
					messageHolder.checkBox.setChecked(listItem.collapsed);
					final MessageHolder holder = messageHolder;
					// A row click flips the checkbox and the item's collapsed flag and adjusts
					// selectedCount. The listener is set again on every bind, so a recycled row
					// acts on its current position.
					v.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							final Section contact = items.get(position);
							if (contact != null) {
								if (holder.checkBox.isChecked()) {
									holder.checkBox.setChecked(false);
									items.get(position).collapsed = false;
									selectedCount--;
								} else {
									holder.checkBox.setChecked(true);
									items.get(position).collapsed = true;
									selectedCount++;
								}
								callback.updateActionModeCount();
							}
						}
					});

					// The checkbox has already toggled itself by the time onClick runs, so its new
					// state is copied to the item.
					messageHolder.checkBox.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							final Section contact = items.get(position);
							if (contact != null) {
								if (holder.checkBox.isChecked()) {
									items.get(position).collapsed = true;
									selectedCount++;
								} else {
									items.get(position).collapsed = false;
									selectedCount--;
								}
								callback.updateActionModeCount();
							}

						}
					});
				} else {
					messageHolder.checkBox.setVisibility(View.GONE);
				}

				// Normal avatar logic runs outside selection mode, and for outgoing rows in any
				// mode; incoming rows in selection mode go to the else branch.
				if (!(selectionMode && holderType != MessageViewType.MESSAGE_OUTGOING)) {
					switch (holderType) {
					case MESSAGE_OUTGOING:
						if (messageHolder.contactImage != null) {
							if (defaultBitmap != null && isFirstOnsite) {
								messageHolder.contactImage.setVisibility(View.VISIBLE);
								messageHolder.contactImage.setImageBitmap(defaultBitmap);
							} else {
								messageHolder.contactImage.setVisibility(View.GONE);
								messageHolder.contactImage.setImageBitmap(null);
							}
						}
						break;
					case MESSAGE_INCOMING:
						if (messageHolder.contactImage != null) {
							if (contactBitmap != null && isFirstOnsite) {
								messageHolder.contactImage.setVisibility(View.VISIBLE);
								messageHolder.contactImage.setImageBitmap(contactBitmap);
							} else {
								messageHolder.contactImage.setVisibility(View.GONE);
								messageHolder.contactImage.setImageBitmap(null);
							}
						}
						break;
					default:
						break;
					}

				} else {
					// INVISIBLE keeps the avatar's space on the first bubble of a run, so the
					// bubble does not shift; the other bubbles collapse it with GONE.
					if (isFirstOnsite) {
						messageHolder.contactImage.setVisibility(View.INVISIBLE);
					} else {
						messageHolder.contactImage.setVisibility(View.GONE);
					}
				}
			}
		} else if (sectionTitles.length > getSectionForPosition(position) && sectionHolder != null) {
			final String sectionTitle = sectionTitles[this.getSectionForPosition(position)];
			if (Helpers.isNotEmpty(sectionTitle)) {
				sectionHolder.dateView.setText(sectionTitle);
			}
		}
		return v;
	}

	@Override
	public int getViewTypeCount() {
		return MessageViewType.values().length;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Headers are not selectable, so not every item is enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		final int pos = getItemViewType(position);

		return (pos == MessageViewType.MESSAGE_OUTGOING.ordinal() || pos == MessageViewType.MESSAGE_INCOMING.ordinal());
	}

	public void selectAll(boolean state) {
		// With state true, everything is selected unless all items already are, in which case
		// everything is cleared; state false always clears. For example, itemCount 5 and
		// selectedCount 5 give select false and a count of 0.
		final boolean select = (state && selectedCount != itemCount);
		selectedCount = 0;
		for (Section item : items) {
			if (item != null && !item.isSection()) {
				item.collapsed = select;
				if (select) {
					selectedCount++;
				}
			}
		}
		callback.updateActionModeCount();
		super.notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Entries that are null or have an empty sectionName are dropped. A header is started whenever
	 * the formatted day differs from the previous kept entry's day; days D1, D1, D2 give
	 * sectionPositions [0,1,1,1,2]. Observers are not notified.
	 */
	public void setItems(ArrayList<Section> list) {
		itemCount = 0;
		clear();
		ArrayList<String> sectionTitles = new ArrayList<String>();
		String lastDate = null;
		int counter = 0;
		for (Section section : list) {
			if (section != null && Helpers.isNotEmpty(section.sectionName)) {
				final String cDate = AppUtils.formatDayMonth(section.createdAt);
				if (lastDate == null || !Helpers.equal(cDate, lastDate)) {
					sectionTitles.add(cDate);
					sectionPositions.add(counter);
					lastDate = cDate;
					counter++;
				}

				// Overwrites iconName on the caller's Section object with the formatted time,
				// which getView uses both for the label and for grouping runs.
				section.iconName = AppUtils.formatTime(section.createdAt);

				items.add(section);
				sectionPositions.add(counter);
				itemCount++;
			}
		}
		this.sectionTitles = new String[sectionTitles.size()];
		sectionTitles.toArray(this.sectionTitles);
	}

	/**
	 * Reloads contactBitmap for the new contact; rows already drawn update only after the list is
	 * redrawn.
	 */
	public void setDetailContact(Contact contact) {
		this.detailContact = contact;
		loadContactPhoto();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Caches a bubble's views; contactImage may be absent from a layout, which is why getView
	 * checks it for null.
	 */
	private class MessageHolder {
		TextView textView, timeView;
		ImageView contactImage;
		LinearLayout contentLayout;
		CheckBox checkBox;

		public MessageHolder(View v) {
			textView = (TextView) v.findViewById(R.id.tvText);
			timeView = (TextView) v.findViewById(R.id.tvTime);
			contactImage = (ImageView) v.findViewById(R.id.contactImage);
			contentLayout = (LinearLayout) v.findViewById(R.id.llContent);
			checkBox = (CheckBox) v.findViewById(R.id.cbDelete);
		}
	}

	private class DateHeaderHolder {
		TextView dateView;

		public DateHeaderHolder(View v) {
			dateView = (TextView) v.findViewById(R.id.tvDate);
		}
	}

	/**
	 * Ordinals serve as view-type ids and index values() in getView, so the order of the constants
	 * matters.
	 */
	public enum MessageViewType {
		MESSAGE_OUTGOING, MESSAGE_INCOMING, SECTION
	}
}
