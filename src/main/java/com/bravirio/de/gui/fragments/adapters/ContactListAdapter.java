/*
 * Backs a ListView of phone contacts, optionally split into letter sections, and shows each
 * contact with a name, an avatar and a country flag. setContacts derives each contact's nickname,
 * sorts by it, and rebuilds the flat row list by inserting header rows wherever the first letter
 * changes. While doing so it records, for every row, the index of the section it belongs to, and
 * the SectionIndexer methods read that record. getView then binds each row. It starts an async
 * photo load or draws a placeholder, and it shows a flag only when the contact's phone country
 * differs from the app's configured country.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.model.Contact;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AvatarBitmaps;
import com.bravirio.de.utils.MaterialColors;
import com.bravirio.de.utils.SectionScrollListener;
import com.bravirio.de.widgets.CircleBitmapDisplayer;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

public class ContactListAdapter extends BaseAdapter implements SectionIndexer {

	Activity activity;
	/**
	 * Corner radius for placeholder avatars, 16dp converted to pixels for the current display
	 * density; ContactImageListener reads it as well.
	 */
	final int avatarCornerRadius;
	private final String countryCode;
	private final DisplayImageOptions displayOptions;
	/**
	 * Orders by nickname ignoring case, so sortContacts must fill nickname first. Null contacts
	 * come first, then contacts whose nickname fails the check below; ties keep their input
	 * order, since Collections.sort is stable.
	 */
	private final Comparator<Contact> nameComparator = new Comparator<Contact>() {
		public int compare(Contact first, Contact second) {
			if (first == null || second == null) {
				return Boolean.compare(first != null, second != null);
			}
			String nameFirst = first.nickname;
			String nameSecond = second.nickname;

			if (Helpers.isNotEmpty(nameFirst) && Helpers.isNotEmpty(nameSecond)) {
				return nameFirst.compareToIgnoreCase(nameSecond);
			}
			return Boolean.compare(Helpers.isNotEmpty(nameFirst), Helpers.isNotEmpty(nameSecond));
		}
	};
	/**
	 * Static, so it is shared by every adapter instance; each index into it is position modulo its
	 * size.
	 */
	static ArrayList<Integer> placeholderColors = new ArrayList<Integer>();
	private final int previewSize;
	private final SharedPreferences preferences;

	// All rows including section headers; backs getCount() and getItem()
	private final ArrayList<Contact> contacts;

	/**
	 * Row position of the last click, written by the row's click handler after the external
	 * listener has run; 0 until the first click.
	 */
	private int selectedPosition;

	private ImageLoader imageLoader;
	private final AdapterView.OnItemClickListener itemClickListener;
	private final ListView listView;

	private final LayoutInflater inflater;
	private final SectionScrollListener sectionController;
	/**
	 * When sections are on, holds one entry per row of contacts, in the same order: the section
	 * index that row belongs to. It stays empty when sections are off.
	 */
	private final ArrayList<Integer> sectionPositions;

	private Contact.NameOrder sortOrder;

	/**
	 * Header letters in row order, returned by getSections; null while the list is empty or
	 * sections are off.
	 */
	private String[] sectionTitles;

	private boolean sectionsEnabled;

	@SuppressWarnings("Convert2Diamond")
	public ContactListAdapter(Activity activity,
			AdapterView.OnItemClickListener itemClickListener, ListView listView,
			SectionScrollListener sectionController) {
		super();

		Objects.requireNonNull(activity,
				"Cannot create AContacts with an Activity that is NULL!");
		this.activity = activity;
		this.itemClickListener = itemClickListener;
		this.listView = listView;
		this.sectionController = sectionController;

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The list is filled only while it is empty, and then with one color, so every position %
		// size lookup returns index 0 and all placeholders share that blue.
		if (placeholderColors.size() == 0) {
			for (int i = 0; i < 1; ++i) {
				placeholderColors.add(MaterialColors.getBlueColor(200));
			}
		}

		contacts = new ArrayList<>();
		sectionPositions = new ArrayList<>();
		preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		imageLoader = ImageLoader.getInstance();

		// The preference is read once here: true selects last-name-first nicknames, so a later
		// change of the preference only affects adapters created afterwards.
		sortOrder = preferences.getBoolean("DIALOG_SORT_SELECT", false)
				? Contact.NameOrder.LASTNAME_FIRSTNAME
				: Contact.NameOrder.FIRSTNAME_LASTNAME;

		// Photos are cropped to a circle, kept in the memory cache only, stretched to the exact
		// view size, and decoded as RGB_565, which uses two bytes per pixel instead of four.
		DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
		imageOptionsBuilder.displayer(new CircleBitmapDisplayer());
		imageOptionsBuilder.delayBeforeLoading(0);
		imageOptionsBuilder.cacheInMemory(true);
		imageOptionsBuilder.cacheOnDisk(false);
		imageOptionsBuilder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		imageOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);

		displayOptions = imageOptionsBuilder.build();
		// The own country is a three-letter code; flags are shown only for numbers whose country
		// differs from it.
		countryCode = AppPreferences.getCountry3LetterCode();

		avatarCornerRadius = (int) Helpers.dpToPx(16.0F, activity.getApplicationContext());
		previewSize = (int) activity.getResources().getDimension(R.dimen.previewImageSize);
	}

	/**
	 * Loads a flag image into the row's flag view. The view becomes visible only when loading
	 * completes and is hidden on cancel or failure, so a recycled row never keeps a stale flag
	 * after a failed load.
	 */
	private void loadFlag(final String url, final ContactViewHolder holder) {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		try {
			imageLoader.displayImage(url, holder.flagView, displayOptions, new ImageLoadingListener() {
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					holder.flagView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					holder.flagView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					holder.flagView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a three-letter country code to the two-letter region that phone number parsing expects,
	 * by scanning every ISO country, e.g. "deu" gives "DE". It returns the input unchanged when it
	 * is null or matches no country.
	 */
	private static String toRegionCode(String iso3) {
		if (iso3 != null) {
			for (String region : Locale.getISOCountries()) {
				if (iso3.equalsIgnoreCase(new Locale("", region).getISO3Country())) {
					return region;
				}
			}
		}
		return iso3;
	}

	/**
	 * Rewrites each contact's nickname, then sorts the given list in place and returns that same
	 * list. A contact with both middleName and suffix non-empty gets "middleName suffix" or, for
	 * last-name-first, "suffix middleName"; e.g. "Anna" and "Berg" give "Berg Anna". Any other
	 * contact falls back to sortName. A null list or order yields a new empty list.
	 */
	private ArrayList<Contact> sortContacts(Contact.NameOrder sortOrder, final ArrayList<Contact> contacts) {
		if (contacts == null || sortOrder == null) {
			return new ArrayList<>();
		}

		for (Contact contact : contacts) {
			if (contact != null) {
				if (Helpers.isNotEmpty(contact.middleName) && Helpers.isNotEmpty(contact.suffix)) {
					switch (sortOrder) {
						case FIRSTNAME_LASTNAME:
							contact.nickname = contact.middleName + " " + contact.suffix;
							break;
						case LASTNAME_FIRSTNAME:
							contact.nickname = contact.suffix + " " + contact.middleName;
							break;
						default:
							contact.nickname = contact.sortName;
							break;
					}
				} else {
					contact.nickname = contact.sortName;
				}
			}
		}

		// sort
		Collections.sort(contacts, nameComparator);
		return contacts;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public int getItemViewType(int position) {
		Contact item = getItem(position);
		if (item != null && item.type == -1) {
			return ContactRowType.SECTION.ordinal();
		}

		return ContactRowType.USER.ordinal();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		if (sectionPositions.size() > sectionIndex) {
			return sectionPositions.indexOf(sectionIndex);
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		Contact contact = getItem(position);
		ContactViewHolder visitorHolder = null;
		GroupHeaderHolder groupHolder = null;
		boolean nextIsSection = false;

		// The next row is looked at so a contact's divider can be hidden right before a header.
		Contact nextContact = contacts.size() > position + 1
				? contacts.get(position + 1) : null;

		if (nextContact != null && nextContact.type == -1) {
			nextIsSection = true;
		}

		// ListView only passes back a view of the same type, so the holder stored under the
		// view-holder tag tells which kind of row is being reused.
		if (convertView == null) {
			switch (ContactRowType.values()[getItemViewType(position)]) {

				case SECTION:
					convertView = inflater.inflate(R.layout.adapter_user_first_group, null);
					groupHolder = new GroupHeaderHolder(convertView);
					convertView.setTag(R.string.tag_id_view_holder, groupHolder);
					break;
				case USER:
					convertView = inflater.inflate(R.layout.adapter_user_divider, parent, false);
					visitorHolder = new ContactViewHolder(convertView);
					convertView.setTag(R.string.tag_id_view_holder, visitorHolder);
					break;
			}
		} else if (convertView.getTag(R.string.tag_id_view_holder) instanceof GroupHeaderHolder) {
			groupHolder = (GroupHeaderHolder) convertView.getTag(R.string.tag_id_view_holder);
		} else if (convertView.getTag(R.string.tag_id_view_holder) instanceof ContactViewHolder) {
			visitorHolder = (ContactViewHolder) convertView
					.getTag(R.string.tag_id_view_holder);
		}

		if (contact != null) {
			if (visitorHolder != null) {
				if (Helpers.isNotEmpty(contact.nickname)) {
					visitorHolder.nameText.setText(contact.nickname);
				} else {
					visitorHolder.nameText.setText("");
				}

				String imageUrl = null;

				// A non-negative type is treated as a device contact id and turned into that
				// contact's photo URI, e.g. id 42 becomes the contacts content URI ending in
				// /42/photo.
				if (contact.type >= 0) {
					// contact from phone
					Uri uri = ContentUris
							.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.type);
					if (uri != null && Helpers.isNotEmpty(uri.toString())) {
						uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
						if (uri != null) {
							imageUrl = uri.toString();
						}
					}
				}

				if (imageLoader == null) {
					imageLoader = ImageLoader.getInstance();
				}

				// Without a photo URI the placeholder is drawn at the fixed preview size. With
				// one, the loader fetches it asynchronously, and ContactImageListener draws the
				// same placeholder if the load fails or is cancelled.
				if (Helpers.isEmpty(imageUrl)) {
					try {
						visitorHolder.avatarView.setImageBitmap(
								AvatarBitmaps.createImageBitmap(activity.getBaseContext(),
										previewSize, previewSize,
										placeholderColors.get(position % placeholderColors.size()),
										avatarCornerRadius));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						imageLoader.displayImage(imageUrl, visitorHolder.avatarView, displayOptions,
								new ContactImageListener(this, visitorHolder, position));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A stored country code other than "r_" plus the own country selects a drawable
				// resource by its lowercased name, e.g. "r_FRA" becomes "r_fra".
				String countryCode2 = contact.getFirstPhoneCountryCode();
				if (countryCode2 != null && !countryCode2
								.equalsIgnoreCase("r_" + countryCode)) {
					int id = activity.getResources().getIdentifier(countryCode2.toLowerCase(), "drawable",
							activity.getPackageName());
					loadFlag("drawable://" + id, visitorHolder);
				} else {
					// Otherwise the country is derived from the first number. For example, with
					// own country "DEU" and a number starting +44, the region is GB, whose
					// three-letter code gives "r_GBR" and so a flag. A missing phone list or a
					// failure before the assignment leaves countryCode2 as it was, and a parse
					// failure leaves the region empty, giving "r_".
					try {
						// derive the country from the first phone number
						String number = contact.phones.get(0).number;
						String regionCode = "";
						PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
						try {
							Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, toRegionCode(countryCode));
							regionCode = new Locale("", phoneUtil.getRegionCodeForNumber(phoneNumber)).getISO3Country();
						} catch (Exception e) {
							e.printStackTrace();
						}
						countryCode2 = "r_" + regionCode;
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (countryCode2 != null && !countryCode2
									.equalsIgnoreCase("r_" + countryCode)) {
						int id = activity.getResources().getIdentifier(countryCode2.toLowerCase(), "drawable",
								activity.getPackageName());
						loadFlag("drawable://" + id, visitorHolder);
					} else {
						visitorHolder.flagView.setVisibility(View.INVISIBLE);
					}
				}

				if (nextIsSection) {
					// no divider
					visitorHolder.divider.setVisibility(View.INVISIBLE);
				} else {
					// normal divider
					visitorHolder.divider.setVisibility(View.VISIBLE);
				}
			} else if (groupHolder != null) {
				groupHolder.label.setText(contact.searchKey);
			}
			// Every row, header or not, stores its letter under a separate tag key so it can be
			// read back from the view.
			convertView.setTag(R.string.tag_id_section_text, contact.searchKey);
		}

		// The row position serves as both position and id for the external listener, and the click
		// is recorded only after that listener returns.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				itemClickListener.onItemClick(listView, view, position, position);
				selectedPosition = position;
			}
		});
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return ContactRowType.values().length;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public int getPlaceholderColor(int position) {
		return placeholderColors.get(position % placeholderColors.size());
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == ContactRowType.USER.ordinal();
	}

	@Override
	public Contact getItem(int position) {
		if (contacts.size() > position) {
			return contacts.get(position);
		}
		return null;
	}

	public class GroupHeaderHolder {

		TextView label;

		public GroupHeaderHolder(View topview) {

			label = topview.findViewById(R.id.tvGroupName);
		}
	}

	class ContactViewHolder {

		ImageView flagView;
		ImageView avatarView;
		TextView nameText;
		View divider;

		public ContactViewHolder(final View topView) {
			nameText = topView.findViewById(R.id.tvName);
			flagView = topView.findViewById(R.id.ivFlag);
			avatarView = topView.findViewById(R.id.ivContact);
			divider = topView.findViewById(R.id.vDelimiter);

			// Moves the background ripple's hotspot to the touch point. It returns false so that
			// the click handling still runs, and it requires the row background to be a
			// RippleDrawable, which needs API 21.
			topView.setOnTouchListener(new View.OnTouchListener() {
				@TargetApi(21)
				@Override
				public boolean onTouch(View view, final MotionEvent motionEvent) {
					((RippleDrawable) topView.getBackground()).setHotspot(
							motionEvent.getX(), motionEvent.getY());
					return false;

				}
			});
		}
	}

	private enum ContactRowType {

		SECTION, USER;
	}

	/**
	 * Throws for an index outside the row list, or for a stored null row; header rows are never
	 * null.
	 */
	public void validatePosition(int position) {
		@SuppressWarnings("unused")
		Contact contact = Objects.requireNonNull(contacts.get(position));
	}

	/**
	 * Rebuilds all rows and section data from a new list, which is sorted in place. For an empty
	 * or null list it returns after clearing, before sectionsEnabled and the section controller
	 * are updated.
	 */
	public void setContacts(ArrayList<Contact> contacts) {
		sectionPositions.clear();
		this.contacts.clear();
		sectionTitles = null;

		if (Helpers.isEmptyList(contacts)) {
			return;
		}

		String lastLetter = null;
		int sectionCount = 0;
		contacts = sortContacts(sortOrder, contacts);

		// letter sections only for longer lists
		this.sectionsEnabled = contacts.size() > 6;
		// The section controller is told whether to show letter sections on every non-empty
		// update.
		this.sectionController.setSectionVisible(sectionsEnabled);

		final ArrayList<String> sectionTitles = new ArrayList<>();
		for (final Contact contact : contacts) {
			// With sections off, or for a contact whose nickname fails the check, the row is added
			// with no header and no searchKey; with sections on it takes the current section.
			if (!sectionsEnabled || contact == null || !Helpers.isNotEmpty(contact.nickname)) {
				if (sectionsEnabled) {
					// Such rows join whatever section is current, or section 0 before the first
					// header.
					sectionPositions.add(Math.max(sectionCount - 1, 0));
				}
				this.contacts.add(contact);
				continue;
			}
			// The first letter is upper-cased, so "alex" and "Anna" share the header "A", matching
			// the case-insensitive sort.
			String newLetter = contact.nickname
					.substring(0, 1)
					.toUpperCase();

			// When the test against lastLetter fails, a header row is inserted before this contact
			// and the counter advances. Headers hold 0, 1, 2…, and the contacts after header k
			// hold k.
			if (!Helpers.equal(newLetter, lastLetter)) {
				sectionTitles.add(newLetter);
				sectionPositions.add(sectionCount++);
				this.contacts.add(new Contact(newLetter));
				lastLetter = newLetter;
			}
			sectionPositions.add(sectionCount - 1);
			contact.searchKey = newLetter;
			this.contacts.add(contact);
		}

		// With sections off, the titles stay null even though header letters were collected.
		if (sectionsEnabled) {
			this.sectionTitles = sectionTitles.toArray(new String[sectionTitles.size()]);
		}
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Ids are row positions.
	 */
	public long getItemId(int i) {
		return i;
	}

	public boolean hasStableIds() {
		return true;
	}
}
