/*
 * Turns date-grouped messages into one flat list for a ListView. setGroupedEntries takes the last
 * message of each group, inserts a header entry whenever the formatted date changes, and stores a
 * section number per row for the SectionIndexer methods. getView binds header entries to a section
 * layout and message entries to a message layout. For message rows it looks the sender up by
 * number in ContactRegistry and loads the contact photo asynchronously, with MessagePhotoListener
 * drawing a colored placeholder if the load fails. entries, sectionStarts and sectionTitles are
 * rebuilt together and read by the other methods.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.app.Activity;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bravirio.billing.ContactRegistry;
import com.bravirio.de.model.Contact;
import com.bravirio.de.model.Section;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.AvatarBitmaps;
import com.bravirio.de.utils.MaterialColors;
import com.bravirio.de.widgets.CircleBitmapDisplayer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

/**
 * Flat adapter in which header rows (SECTION) and message rows (USER) share one entries list. Header
 * rows are dummy Section objects that only have colorHex set.
 */
public class MessageListAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Static and shared by every instance and by MessagePhotoListener through getPlaceholderColor.
     * The first constructor fills it with 20 entries, and later constructors leave it unchanged.
     */
    static ArrayList<Integer> placeholderColors = new ArrayList<Integer>();
    final Activity activity;
    // data containers
    private final ArrayList<Section> entries;
    /**
     * Holds one value per row in entries: the 0-based section number of that row, for header and
     * message rows alike.
     */
    private final ArrayList<Integer> sectionStarts;
    private final LayoutInflater inflater;
    private final AdapterView.OnItemClickListener itemClickListener;
    private final ListView listView;
    private final int previewSize;
    /**
     * Computed once in the constructor and compared with createdAt in setGroupedEntries, so an
     * adapter that lives past midnight keeps the old bound.
     */
    private final long todayStart;
    private final long yearStart;
    final int photoPadding;
    /**
     * Null until setGroupedEntries receives a non-null map, so getSections returns null before
     * then.
     */
    private String[] sectionTitles;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    private Typeface typeface;
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

    public MessageListAdapter(final Activity activity, AdapterView.OnItemClickListener itemClickListener, ListView listView) {
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.listView = listView;
        entries = new ArrayList<Section>();
        sectionStarts = new ArrayList<Integer>();
        inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        // Photos are drawn as circles, cached only in memory, stretched exactly to the target view
        // and decoded as RGB_565, which has no alpha channel.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        builder.displayer(new CircleBitmapDisplayer());
        builder.delayBeforeLoading(0);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        builder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY_STRETCHED);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        this.displayOptions = builder.build();


        // All 20 entries hold the same color, so the position-based lookups pick that one color
        // for every row.
        if (placeholderColors.size() == 0) {
            for (int i = 0; i < 20; i++) {
                placeholderColors.add(MaterialColors.getBlueColor(200));
            }
        }
        // Size in pixels of the placeholder drawn in getView when no contact matches.
        previewSize = (int) activity.getResources().getDimension(R.dimen.previewImageSize);

        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

        typeface = Typeface.createFromAsset(activity.getAssets(), new StringBuilder("Roboto_Light.ttf").toString());
        todayStart = AppUtils.todayStartMillis();
        // beginning of the current year
        Calendar calendar = Calendar.getInstance();
        // The time of day is cleared before moving to day 1, which gives midnight on 1 January of
        // the current year in the default time zone.
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        yearStart = calendar.getTimeInMillis();
        // 16 dp in pixels, used as the avatar inset both here and in MessagePhotoListener.
        photoPadding = (int) com.bravirio.de.utils.Helpers.dpToPx(16.0F, activity.getApplicationContext());
    }

    /**
     * Wraps by list size, so position 45 with 20 entries uses entry 5.
     */
    public int getPlaceholderColor(int position) {
        return placeholderColors.get(position % placeholderColors.size());
    }

    /**
     * Returns null for any position outside entries instead of throwing.
     */
    public Section getItem(int position) {
        if (entries == null || entries.size() <= position || position < 0)
            return null;
        return entries.get(position);
    }

    public int getCount() {
        return entries.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns ItemType ordinals: 0 for USER and 1 for SECTION. An out-of-range position counts as
     * a message row.
     */
    public int getItemViewType(int position) {
        Section item = getItem(position);
        if (item != null && item.isSection()) {
            return 1;
        } else
            return 0;
    }

    // --------------------------------------------------
    // Sections in ListView require the use of the SectionIndexer-Interface
    // --------------------------------------------------

    ;

    @Override
    public int getPositionForSection(int section) {
        // sectionStarts stores a section number per row, so indexOf finds the first row of that
        // section, which is its header. With [0,0,0,1,1,1], section 1 gives position 3. The size
        // check compares against the row count, and a section at or past it yields 0.
        if (sectionStarts.size() > section)
            return sectionStarts.indexOf(section);
        else return 0;
    }

    ;

    @Override
    public int getSectionForPosition(int position) {
        // Returns the section number stored for this row. Positions past the end map to section 0.
        if (sectionStarts.size() > position)
            return sectionStarts.get(position);
        else return 0;
    }

    ;

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    ;

    // --------------------------------------------------
    // Provide the correct ViewHolder and layout depending on type
    // --------------------------------------------------
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // getViewTypeCount reports both types, so the ListView only hands back a convertView
        // inflated for the same type. This keeps the holder cast from the tag below consistent.
        ItemType type = ItemType.values()[getItemViewType(position)];
        Section item = getItem(position);
        Section nextItem = null;
        // The following row decides the divider: a message directly above a header hides its
        // divider.
        if (entries != null && entries.size() > position + 1)
            nextItem = entries.get(position + 1);
        MessageViewHolder messageHolder = null; // view lookup cache
        SectionViewHolder sectionHolder = null; // view lookup cache
        if (convertView == null) {
            switch (type) {
                case USER:
                    convertView = inflater.inflate(R.layout.adapter_message, null);
                    messageHolder = new MessageViewHolder(convertView);
                    convertView.setTag(R.string.tag_id_view_holder, messageHolder);
                    break;
                case SECTION:
                    convertView = inflater.inflate(R.layout.adapter_calllist_section, null);
                    sectionHolder = new SectionViewHolder(convertView);
                    convertView.setTag(R.string.tag_id_view_holder, sectionHolder);
                    break;
            }
        } else {

            switch (type) {

                // hold the reference to viewholder
                case USER:
                    messageHolder = (MessageViewHolder) convertView.getTag(R.string.tag_id_view_holder);
                    break;
                case SECTION:
                    sectionHolder = (SectionViewHolder) convertView.getTag(R.string.tag_id_view_holder);
                    break;
            }
        }
        if (item != null) {
            //Prepare views depending on item type
            if (messageHolder != null) {
                // INVISIBLE keeps the divider's space, so the row's height matches rows that show
                // it.
                if (nextItem != null && nextItem.isSection())
                    messageHolder.dividerView.setVisibility(View.INVISIBLE);
                else messageHolder.dividerView.setVisibility(View.VISIBLE);

                //get the contact for this message
                Contact contact = null;
                // description is used as the phone number for the registry lookup. An empty one
                // skips the lookup, and the row takes the title branch.
                if (com.bravirio.de.utils.Helpers.isNotEmpty(item.description))
                    contact = ContactRegistry.getInstance().findContactByNumber(item.description);

                if (contact != null && com.bravirio.de.utils.Helpers.isNotEmpty(contact.sortName)) {
                    messageHolder.nameView.setText(contact.sortName);
                    // contact.type is appended as the contact id, and the photo subdirectory is
                    // added to form the URI passed to the loader.
                    Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.type);
                    Uri photoURI = Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);


                    //load the contact image asynchronously
                    if (imageLoader == null) {
                        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
                    }
                    try {
                        //setup the image loading listener to be informed about error or load completion in order to do correct image rendering
                        MessagePhotoListener mImageListener = new MessagePhotoListener(this, messageHolder, position);
                        imageLoader.displayImage(photoURI.toString(), messageHolder.photoView, displayOptions, mImageListener);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    //No contact was found, so just display the given string
                    messageHolder.nameView.setText(item.title);
                    // Stops any load still tied to this recycled ImageView, so a photo started for
                    // an earlier row cannot replace the placeholder drawn next.
                    imageLoader.cancelDisplayTask(messageHolder.photoView);
                    try {
                        ImageView imageView = messageHolder.photoView;
                        // Drawn at previewSize in both dimensions, whereas the listener path uses
                        // the view's measured size.
                        imageView.setImageBitmap(AvatarBitmaps.createImageBitmap(activity.getBaseContext(), previewSize, previewSize, placeholderColors.get(position % placeholderColors.size()), photoPadding));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

                if (com.bravirio.de.utils.Helpers.isNotEmpty(item.sectionName)) {
                    messageHolder.textView.setText(item.sectionName);
                }
                // timeText is only set for messages after todayStart, so only those rows show the
                // time. Older rows hide the date view with GONE.
                if (com.bravirio.de.utils.Helpers.isNotEmpty(item.iconName)) {
                    //item.iconName is used to hold the formatted time
                    messageHolder.dateView.setText(AppUtils.formatTime(item.createdAt));
                    messageHolder.dateView.setVisibility(View.VISIBLE);
                } else {
                    messageHolder.dateView.setVisibility(View.GONE);
                }
                // Applied on every bind, to recycled and newly inflated views alike.
                messageHolder.dateView.setTypeface(typeface);

                messageHolder.textView.setTypeface(typeface);
            }
            //prepare the sectionHeader if it is added as own item:
            else if (sectionHolder != null) {
                // Header entries carry their header text in colorHex, as set in setGroupedEntries.
                sectionHolder.title.setText(item.colorHex);

            }
        }
        // A new listener is attached on every bind so that it captures the current position. It
        // passes that position as both position and id, matching getItemId.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                itemClickListener.onItemClick(listView, view, position, position);
            }
        });
        // colorHex holds the header text for header and message rows alike, so every row is tagged
        // with the text of its section.
        convertView.setTag(R.string.tag_id_section_text, item.colorHex);

        return convertView;
    }

    // --------------------------------------------------
    // Return the enum length for identifying the different ViewTypes
    // --------------------------------------------------
    @Override
    public int getViewTypeCount() {
        // Two types, matching the 0 and 1 returned by getItemViewType.
        return ItemType.values().length;
    }

    // --------------------------------------------------
    // Update the items
    // --------------------------------------------------
    public void setGroupedEntries(LinkedHashMap<String, ArrayList<Section>> datas) {
        // A null map leaves the current rows untouched. This method does not call
        // notifyDataSetChanged.
        if (datas != null) {
            entries.clear();
            sectionStarts.clear();
            // Counts the headers added so far, so after each header it equals that header's
            // section number plus one.
            int position = 0;

            ArrayList<String> sectionTitles = new ArrayList<String>();

            String currentKey = null;

            // Keys are visited in the map's insertion order, which becomes the row order.
            for (String key : datas.keySet()) {
                ArrayList<Section> messages = datas.get(key);
                if (com.bravirio.de.utils.Helpers.isNotEmptyList(messages)) {

                    // Only the last message of each non-empty group becomes a row.
                    Section lastMessage = messages.get(messages.size() - 1);
                    String fullDate = AppUtils.formatDate(lastMessage.createdAt);
                    String formatedDate = AppUtils.formatDayMonth(lastMessage.createdAt);
                    // Both comparisons are strict, so a message stamped exactly at todayStart
                    // falls through to the year check. Only today's messages get timeText.
                    String headerText = null;
                    String timeText = null;
                    //find the section title

                    if (lastMessage.createdAt > todayStart) {
                        headerText = activity.getResources().getString(R.string.message_detail_today);
                        timeText = AppUtils.formatTime(lastMessage.createdAt);
                    } else {
                        if (lastMessage.createdAt > yearStart) {
                            // Day without padding and a two-digit month in the default locale, so
                            // 5 March gives 5.03.
                            final DateFormat sdf = new SimpleDateFormat("d.MM");
                            try {
                                headerText = sdf.format(lastMessage.createdAt);
                            } catch (IllegalArgumentException e) {
                            }
                        } else {
                            headerText = AppUtils.formatDate(lastMessage.createdAt);
                        }
                    }

                    // A header is added only when the full date differs from the previous group's
                    // date. Consecutive groups on one date share a header, but a date that returns
                    // after a different date gets a second header.
                    if (!com.bravirio.de.utils.Helpers.equal(fullDate, currentKey)) {
                        //check for new section
                        //add additional dummy item to entries to mark it as section item:

                        Section section = new Section();
                        section.colorHex = headerText;
                        //add addition dummy item for SectionIndexer
                        entries.add(section);
                        // One title per header, so the index in sectionTitles equals the section
                        // number.
                        sectionTitles.add(formatedDate);
                        // position only grows at headers, so a header and its messages all store the
                        // 0-based section number. Two dates with two messages each
                        // give [0,0,0,1,1,1].
                        sectionStarts.add(position);
                        position += 1;
                        currentKey = fullDate;
                    }

                    // add data for this chat into list
                    Section lastSection = lastMessage;
                    // lastSection is the same object as lastMessage, so the caller's Section is
                    // changed in place. colorHex gets the header text, and iconName gets the time
                    // that getView uses to show or hide the date.
                    lastSection.colorHex = headerText;
                    lastSection.iconName = timeText;
                    entries.add(lastSection);
                    // position - 1 is the section number of the header that precedes this row.
                    sectionStarts.add(position - 1);
                }
            }

            // Assigns a new array to the field and fills it from the local list of the same name,
            // which shadows the field inside this method.
            sectionTitles.toArray(this.sectionTitles = new String[sectionTitles.size()]);
        }


    }

    // --------------------------------------------------
    // Item type enum to handle different views in the ListAdapter
    // --------------------------------------------------
    public enum ItemType {
        /**
         * Declaration order sets the ordinals that getItemViewType returns: USER is 0 and SECTION
         * is 1.
         */
        USER, SECTION
    }

    public class SectionViewHolder {
        TextView title;

        public SectionViewHolder(View base) {
            this.title = (TextView) base.findViewById(R.id.tvGroupName);
        }
    }

    public class MessageViewHolder {
        final TextView nameView;
        final TextView textView;
        final TextView dateView;
        final ImageView photoView;
        final View dividerView;

        public MessageViewHolder(View base) {
            this.nameView = (TextView) base.findViewById(R.id.tvName);
            this.textView = (TextView) base.findViewById(R.id.tvText);
            this.dateView = (TextView) base.findViewById(R.id.tvDate);
            this.photoView = (ImageView) base.findViewById(R.id.contactImage);
            this.dividerView = (View) base.findViewById(R.id.vDivider);
            RelativeLayout rl = (RelativeLayout) base.findViewById(R.id.rlTop);
            // Moves the ripple hotspot to the touch point and returns false so the touch still
            // reaches click handling. The row background must be a RippleDrawable for the cast.
            base.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    RippleDrawable d = (RippleDrawable) v.getBackground();
                    d.setHotspot(event.getX(), event.getY());
                    return false;
                }
            });
        }
    }
}
