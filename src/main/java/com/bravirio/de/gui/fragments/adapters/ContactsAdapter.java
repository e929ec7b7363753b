/*
 * Backs a list view with PhoneNumber rows sorted by extension and grouped into first-letter
 * sections for fast scrolling. setContacts fills the adapter: it sorts the input with
 * nameComparator, copies it into contacts, and builds sectionTitles and sectionPositions, which
 * the SectionIndexer methods then read. getView picks either a full row (name, number and a
 * circular photo loaded through the shared ImageLoader) or a number-only row, depending on whether
 * the previous entry has the same kind. It also indents the divider when the next entry shares
 * that kind. The placeholder colour list is static and shared by every instance.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bravirio.de.model.PhoneNumber;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.MaterialColors;
import com.bravirio.de.widgets.CircleBitmapDisplayer;

import com.bravirio.de.utils.Helpers;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class ContactsAdapter extends BaseAdapter implements SectionIndexer {

	private ImageLoader imageLoader;
	private final DisplayImageOptions imageOptions;
	Activity activity;
	private final LayoutInflater inflater;
	final int paddingPx;

	private final ArrayList<PhoneNumber> contacts;
	/**
	 * Filled only by the first constructor call, with 20 copies of one blue shade; later instances
	 * find it non-empty and leave it as is.
	 */
	static ArrayList<Integer> placeholderColors = new ArrayList<Integer>();
	/**
	 * Built by setContacts; getSectionForPosition reads it by index and getPositionForSection
	 * searches it for a section number.
	 */
	private final ArrayList<Integer> sectionPositions;
	private String[] sectionTitles;
	/**
	 * Left margin in pixels for a divider between rows of the same kind: photo width plus
	 * image-to-text padding, so the line starts under the text rather than under the photo.
	 */
	private final int photoWidthPx;

	public ContactsAdapter(Activity activity) {
		// Fails at once with a NullPointerException, because the inflater, resources and
		// dimensions below all come from the activity.
		Objects.requireNonNull(activity, "Cannot create AContacts with an Activity that is NULL!");

		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (placeholderColors.size() == 0) {
			for (int i = 0; i < 20; i++) {
				placeholderColors.add(MaterialColors.getBlueColor(200));
			}
		}

		contacts = new ArrayList<PhoneNumber>();
		sectionPositions = new ArrayList<Integer>();

		imageLoader = ImageLoader.getInstance();
		// Photos are drawn as circles, start loading with no delay, are cached in memory only, are
		// stretched exactly to the view and are decoded as RGB_565, which uses two bytes per pixel
		// instead of four.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.displayer(new CircleBitmapDisplayer());
		builder.delayBeforeLoading(0);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(false);
		builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		imageOptions = builder.build();

		float paddingPicText = activity.getResources().getDimension(R.dimen.paddingImageText);
		float contactPhotoWidth = activity.getResources().getDimension(R.dimen.previewImageSize);
		photoWidthPx = (int) (contactPhotoWidth + paddingPicText);
		// 16dp converted to pixels for this screen's density.
		paddingPx = (int) Helpers.dpToPx(16.0F, activity.getApplicationContext());
	}

	@Override
	public PhoneNumber getItem(int position) {
		// Positions at or past the end give null instead of throwing.
		if (contacts.size() > position) {
			return contacts.get(position);
		}
		return null;
	}

	/**
	 * Replaces all content but does not notify observers, so the caller must still call
	 * notifyDataSetChanged for the list to redraw.
	 */
	public void setContacts(ArrayList<PhoneNumber> phoneNumbers) {
		sectionPositions.clear();
		contacts.clear();
		sectionTitles = null;
		// When the Helpers.isEmptyList check passes, the adapter is left empty with null sectionTitles, which
		// getSections then returns.
		if (Helpers.isEmptyList(phoneNumbers)) {
			return;
		}
		String lastTitle = null;
		int counter = 0;

		// Sorts the caller's list in place, so the argument's order changes too.
		Collections.sort(phoneNumbers, nameComparator);
		ArrayList<String> sectionTitles = new ArrayList<String>();

		for (PhoneNumber contact : phoneNumbers) {
			if (contact != null && Helpers.isNotEmpty(contact.extension)) {
				// The section key is the upper-cased first character, so "bob" and "Bea" both fall
				// under "B". Null entries and entries with an empty extension are still added to
				// contacts, but they add nothing to sectionPositions.
				final String currentTitle = contact.extension.substring(0, 1).toUpperCase();
				// Worked trace for "Anna", "Alex", "Ben": Anna opens "A", adding 0, raising
				// counter to 1 and then adding 1. Alex adds 1. Ben opens "B", adding 1, raising
				// counter to 2 and then adding 2, which gives sectionPositions [0,1,1,1,2].
				if (!Helpers.equal(currentTitle, lastTitle)) {
					sectionTitles.add(currentTitle);
					sectionPositions.add(counter);
					lastTitle = currentTitle;
					counter++;
				}

				sectionPositions.add(counter);
			}
			contacts.add(contact);
		}
		// Copied into an array because getSections must return Object[].
		this.sectionTitles = new String[sectionTitles.size()];
		sectionTitles.toArray(this.sectionTitles);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public int getItemViewType(int position) {
		// A row whose previous entry has the same kind is a NUMBER continuation row. The first
		// row, and any row that starts a new kind, is a USER row with name and photo. For example,
		// kinds 5,5,7 give USER, NUMBER, USER.
		PhoneNumber item = getItem(position);
		PhoneNumber previousItem = (position - 1) >= 0 ? contacts.get(position - 1) : null;

		if (previousItem != null) {
			if (previousItem.kind == item.kind) {
				return ContactRowType.NUMBER.ordinal();
			}
		}
		return ContactRowType.USER.ordinal();
	}

	@Override
	public int getPositionForSection(int section) {
		// Gives the first index in sectionPositions holding the section number, or -1 if none
		// does; gives 0 when section is not below the list size.
		if (sectionPositions.size() > section) {
			return sectionPositions.indexOf(section);
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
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
	public View getView(final int position, View v, ViewGroup parent) {
		PhoneNumber contact = getItem(position);
		PhoneNumber nextContact = (contacts.size() > position + 1) ? contacts.get(position + 1) : null;
		int index = getItemViewType(position);
		ContactRowType rowType = null;
		// An index outside 0..2 maps to EXCEPTION, for which neither switch sets a holder, so the
		// row is returned without binding.
		if (index >= 0 && index < 3) {
			rowType = ContactRowType.values()[index];
		} else {
			rowType = ContactRowType.EXCEPTION;
		}

		NumberHolder leafHolder = null;
		ContactHolder holder = null;
		// The row type is resolved before the tag is cast; ListView only recycles a view into a
		// row of the same type, since getViewTypeCount reports the types separately.
		if (v == null) {
			switch (rowType) {
			case NUMBER:
				v = inflater.inflate(R.layout.adapter_message_detail_contact_number, null);
				leafHolder = new NumberHolder(v);
				v.setTag(leafHolder);
				break;
			case USER:
				v = inflater.inflate(R.layout.adapter_message_detail_contact, null);
				holder = new ContactHolder(v);
				v.setTag(holder);
				break;
			}
		} else {
			switch (rowType) {
			case NUMBER:
				leafHolder = (NumberHolder) v.getTag();
				break;
			case USER:
				holder = (ContactHolder) v.getTag();
				break;
			}
		}

		if (contact != null) {
			if (holder != null) {
				if (Helpers.isNotEmpty(contact.extension)) {
					holder.nameView.setText(contact.extension);
				} else {
					holder.nameView.setText("");
				}

				if (Helpers.isNotEmpty(contact.rawNumber)) {
					holder.numberView.setText(contact.rawNumber);
				} else {
					holder.numberView.setText("");
				}

				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.kind);
				String path = null;
				if (contactUri != null && Helpers.isNotEmpty(contactUri.toString())) {
					Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
					if (photoUri != null) {
						path = photoUri.toString();
					}
				}

				DisplayImageOptions options = imageOptions;
				String extension = contact.extension;

				if (imageLoader == null) {
					imageLoader = ImageLoader.getInstance();
				}

				try {
					// Loads asynchronously into photoView. If an exception is thrown while
					// starting the load, it is printed, and the row still shows its text.
					imageLoader.displayImage(path, holder.photoView, options, new PlaceholderImageListener(this, position, extension, 0));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// At the end of a run of the same kind, the divider spans the full width; inside a
				// run, it is indented by photoWidthPx.
				if (nextContact != null) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.dividerView.getLayoutParams();
					if (nextContact.kind != contact.kind) {
						params.setMargins(0, 0, 0, 0);
					} else {
						params.setMargins(photoWidthPx, 0, 0, 0);
					}
					holder.dividerView.setLayoutParams(params);
				}
			} else if (leafHolder != null && Helpers.isNotEmpty(contact.rawNumber)) {
				// Number-only rows show just the raw number and follow the same divider rule.
				leafHolder.numberView.setText(contact.rawNumber);

				if (nextContact != null) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) leafHolder.dividerView.getLayoutParams();
					if (nextContact.kind != contact.kind) {
						params.setMargins(0, 0, 0, 0);
					} else {
						params.setMargins(photoWidthPx, 0, 0, 0);
					}
					leafHolder.dividerView.setLayoutParams(params);
				}
			}
		}
		return v;
	}

	@Override
	public int getViewTypeCount() {
		// EXCEPTION is never inflated, so it is not counted as a view type
		return ContactRowType.values().length - 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, which hasStableIds reports as stable.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Caches the views of a full contact row so a recycled row skips findViewById.
	 */
	private class ContactHolder {
		TextView nameView;
		TextView numberView;
		ImageView photoView;
		View dividerView;

		public ContactHolder(final View itemView) {
			nameView = (TextView) itemView.findViewById(R.id.tvName);
			numberView = (TextView) itemView.findViewById(R.id.tvNumber);
			photoView = (ImageView) itemView.findViewById(R.id.ivContact);
			dividerView = itemView.findViewById(R.id.vDivider);

			// Moves the ripple's hotspot to the touch point; returning false lets the event go on
			// to click handling. The cast requires the row background to be a RippleDrawable.
			itemView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((RippleDrawable) itemView.getBackground()).setHotspot(event.getX(), event.getY());
					return false;
				}
			});
		}
	}

	/**
	 * Holds the views of a continuation row: number text and divider only.
	 */
	private class NumberHolder {
		TextView numberView;
		View dividerView;

		public NumberHolder(final View itemView) {
			numberView = (TextView) itemView.findViewById(R.id.tvNumber);
			dividerView = itemView.findViewById(R.id.vDivider);

			itemView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((RippleDrawable) itemView.getBackground()).setHotspot(event.getX(), event.getY());
					return false;
				}
			});

		}
	}

	/**
	 * Ordinals serve as view-type ids, and getView maps them back through values(), so the order
	 * of the constants matters.
	 */
	private enum ContactRowType {
		USER, NUMBER, EXCEPTION
	}

	/**
	 * Name comparison ignores case, so "anna" and "Anna" compare equal and keep their input order,
	 * because Collections.sort is stable.
	 */
	private final Comparator<PhoneNumber> nameComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			PhoneNumber c1 = (PhoneNumber) o1;
			PhoneNumber c2 = (PhoneNumber) o2;
			// Null entries come first, then names that fail Helpers.isNotEmpty, then names in order.
			if (c1 != null && c2 != null) {
				final String n1 = c1.extension;
				final String n2 = c2.extension;
				if (Helpers.isNotEmpty(n1) && Helpers.isNotEmpty(n2)) {
					return n1.compareToIgnoreCase(n2);
				}
				return Boolean.compare(Helpers.isNotEmpty(n1), Helpers.isNotEmpty(n2));
			}
			return Boolean.compare(c1 != null, c2 != null);
		};
	};
}
