/*
 * Feeds an ExpandableListView with the call history from CallHistoryCache as one flat list in
 * which date header rows and call rows are both groups, and each group has one child row of call
 * and SMS buttons. reload() must run before the list has data. It rebuilds the items, the per-row
 * section index list and the section label array that this SectionIndexer exposes. getGroupView
 * picks a layout for each row type and loads a round flag image. In delete mode it reuses each
 * item's expanded flag as its selection mark, which getSelectedIds and setAllSelected read and
 * selectedCount counts.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.animation.AnimatorInflater;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bravirio.billing.CallHistoryCache;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.CurrencyFormatter;
import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.CallListFragment;
import com.bravirio.de.model.CurrencyFormat;
import com.bravirio.de.model.ListItem;
import com.bravirio.de.model.PhoneNumber;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.MaterialColors;
import com.bravirio.de.utils.PhoneNumberUtils;
import com.bravirio.de.utils.UpdateDialogs;
import com.bravirio.de.widgets.CircleBitmapDisplayer;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class CallListAdapter extends BaseExpandableListAdapter implements SectionIndexer {
    /**
     * Static, so every adapter instance shares it. Index 0 tints the SMS icon and index 1 tints
     * the phone icon.
     */
    private static ArrayList<Integer> colorPalette = new ArrayList<>();
    /**
     * When true, call rows show a checkbox instead of the flag, and a click toggles selection
     * instead of expanding the row.
     */
    public boolean deleteMode = false;
    /**
     * Number of call rows whose expanded flag is set; row clicks and checkbox clicks move it by
     * one, and setAllSelected resets it.
     */
    public int selectedCount = 0;
    private final BaseActivity activity;
    private final View.OnClickListener clickListener;

    private final ExpandableListView listView;
    private final CallListFragment fragment;
    private final NumberFormat numberFormat;
    /**
     * Holds one entry per row in items, giving that row's section index; a header and the calls
     * under it share the same value.
     */
    private final ArrayList<Integer> sectionPositions;
    private final DisplayImageOptions displayOptions;

    private LayoutInflater inflater;
    private ArrayList<ListItem> items;
    /**
     * Holds one month label per header row, in list order, and is rebuilt at the end of reload.
     */
    private String[] sections;
    /**
     * Number of call rows (headers excluded) added by the last reload; setAllSelected compares
     * selectedCount with it.
     */
    private int entryCount = 0;
    private ImageLoader imageLoader;
    private Typeface typeface;
    /**
     * Null when the currency lookup in the constructor throws.
     */
    private CurrencyFormat priceSettings;

    public CallListAdapter(BaseActivity activity, CallListFragment fragment, View.OnClickListener clickListener, ExpandableListView listView) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.listView = listView;
        this.fragment = fragment;

        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = new ArrayList<>();

        this.numberFormat = CurrencyFormatter.getCurrencyFormat(activity.getApplicationContext());
        // A failed lookup is caught so the adapter can still be built.
        try {
            this.priceSettings = CurrencyFormatter.findCurrency(AppPreferences.getCurrency());
        } catch (Exception e) {
            e.printStackTrace();
            this.priceSettings = null;
        }


        this.sectionPositions = new ArrayList<Integer>();

        this.typeface = Typeface.createFromAsset(activity.getAssets(), "Roboto_Light.ttf");

        // Flag images are drawn as circles, cached in memory only, and decoded as RGB_565, which
        // uses two bytes per pixel instead of four.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.displayer(new CircleBitmapDisplayer());
        builder.delayBeforeLoading(0);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        builder.bitmapConfig(Bitmap.Config.RGB_565);

        this.displayOptions = builder.build();

        // Only the first adapter built fills the static palette; later instances reuse the same
        // two colours.
        if (colorPalette.size() == 0) {
            colorPalette.add(MaterialColors.getColor(MaterialColors.MaterialColor.BROWN, 200));
            colorPalette.add(MaterialColors.getColor(MaterialColors.MaterialColor.BLUE, 200));
        }

    }

    /**
     * Collects the updatedAt value of each call row whose expanded flag is set, which in delete
     * mode means the row is checked. Header rows are skipped, and an empty list gives an empty
     * result.
     */
    public ArrayList<Long> getSelectedIds() {
        final ArrayList<Long> result = new ArrayList<>();

        if (this.items.size() > 0) {
            for (ListItem listItem : this.items) {
                if (listItem.expanded && !listItem.isSection()) {
                    result.add(listItem.updatedAt);
                }
            }
        }

        return result;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // A group's single child shares the group's item, so childPosition is ignored; a position
        // past the end gives null.
        return (items.size() > groupPosition) ? (ListItem) items.get(groupPosition) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Each group has exactly one child, so the group position is enough to identify it.
        return groupPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int itemPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ListItem item = this.getGroup(groupPosition);
        ListItem next = this.getNextItem(groupPosition);
        ChildViewHolder holder;
        PhoneNumber number;

        if (convertView == null) {
            LayoutInflater layoutInflater = inflater;

            convertView = layoutInflater.inflate(R.layout.adapter_calllist_user_child, null);

            holder = new ChildViewHolder(convertView);

            convertView.setTag(R.string.tag_id_view_holder, holder);
        } else {
            Object tagObjects = convertView.getTag(R.string.tag_id_view_holder);
            holder = (ChildViewHolder) tagObjects;
        }

        if (item != null && holder != null) {
            if (com.bravirio.de.utils.Helpers.isNotEmpty(item.sectionName)) {
                // The divider is hidden when a date header comes next, so that no separator line
                // sits directly above the header.
                boolean busyShowDivider = (next != null && next.isSection());
                if (busyShowDivider) {
                    holder.divider.setVisibility(View.INVISIBLE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
                number = new PhoneNumber();
                // The tag, when set, becomes the extension; otherwise the raw number is used.
                if (com.bravirio.de.utils.Helpers.isNotEmpty(item.tag)) {
                    number.extension = item.tag;
                } else {
                    number.extension = item.sectionName;
                }

                number.rawNumber = item.sectionName;

                number.number = PhoneNumberUtils.formatNumberDefault(number.rawNumber);
                // Every character except digits and '+' is removed before validation, so spaces or
                // dashes in the stored number do not make it invalid.
                if (!PhoneNumberUtils.isValidNumber(item.sectionName.replaceAll("[^0-9+]", ""))) {
                    holder.callButton.setEnabled(false);
                }

                else {
                    holder.callButton.setEnabled(true);
                    holder.callButton.setTag(number);
                    holder.callButton.setOnClickListener(clickListener);
                }
                holder.smsButton.setTag(number);
                holder.smsButton.setOnClickListener(clickListener);

                // State list animators and elevation arrived with API 21, so older devices keep
                // flat buttons.
                if (UpdateDialogs.isSdkAtLeast(21)) {
                    holder.smsButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(activity.getApplicationContext(), R.anim.fab_anim));
                    holder.smsButton.setElevation(3.0f);

                    holder.callButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(activity.getApplicationContext(), R.anim.fab_anim));
                    holder.callButton.setElevation(3.0f);
                }

                // Stores the row's date label on the view under its own key, apart from the holder
                // tag.
                convertView.setTag(R.string.tag_id_section_text, item.hint);
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group reports one child, header rows included.
        return 1;
    }

    @Override
    public ListItem getGroup(int groupPosition) {
        return (items.size() > groupPosition) ? (ListItem) items.get(groupPosition) : null;
    }

    /**
     * Returns the row after currentItem, or null at the end of the list; it is used to decide
     * whether a header follows.
     */
    public ListItem getNextItem(int currentItem) {
        return (items.size() > currentItem + 1) ? (ListItem) items.get(currentItem + 1) : null;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        ListItem item = getGroup(groupPosition);
        // Uses the item's updatedAt as the id; the position itself is returned only when the
        // position is past the end.
        return (item != null) ? item.updatedAt : groupPosition;
    }

    @Override
    public int getGroupType(int groupPosition) {
        ListItem item = getGroup(groupPosition);

        if (item != null) {
            if (item.isSection()) {
                return ItemType.GROUP_SECTION.ordinal();
            } else {
                return ItemType.GROUP.ordinal();
            }
        }

        return ItemType.GROUP.ordinal();
    }

    @Override
    public int getGroupTypeCount() {
        // Two types let the list keep separate recycle pools for header layouts and call layouts.
        return ItemType.values().length;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ItemType viewType = ItemType.values()[getGroupType(groupPosition)];
        ListItem item = getGroup(groupPosition);
        ListItem next = getNextItem(groupPosition);
        SectionViewHolder sectionViewHolder = null;
        GroupViewHolder groupViewHolder = null;

        if (convertView == null) {
            LayoutInflater layoutInflater = inflater;

            switch (viewType) {
                // User item
                case GROUP:
                    convertView = layoutInflater.inflate(R.layout.adapter_calllist_user, null);

                    groupViewHolder = new GroupViewHolder(convertView);

                    convertView.setTag(R.string.tag_id_view_holder, groupViewHolder);
                    break;
                case GROUP_SECTION:
                    convertView = layoutInflater.inflate(R.layout.adapter_calllist_section, null);

                    sectionViewHolder = new SectionViewHolder(convertView);

                    convertView.setTag(R.string.tag_id_view_holder, sectionViewHolder);
                    break;
            }
        } else {
            // A recycled view comes from the pool of the same type, so the holder stored in its
            // tag matches the cast below.
            Object tagObjects = convertView.getTag(R.string.tag_id_view_holder);
            switch (viewType) {
                // User item
                case GROUP:
                    groupViewHolder = (GroupViewHolder) tagObjects;
                    break;
                case GROUP_SECTION:
                    sectionViewHolder = (SectionViewHolder) tagObjects;
                    break;
            }
        }

        if (item != null) {
            switch (viewType) {
                case GROUP:
                    if (groupViewHolder != null && com.bravirio.de.utils.Helpers.isNotEmpty(item.sectionName) && com.bravirio.de.utils.Helpers.isPresent(item.weight)) {

                        boolean busyShowDivider = (next != null && next.isSection());

                        // The bottom divider is hidden while the row is expanded, because the
                        // child row follows it, and also when a header comes next.
                        if (listView.isGroupExpanded(groupPosition) || busyShowDivider) {
                            groupViewHolder.divider.setVisibility(View.INVISIBLE);
                        } else {
                            groupViewHolder.divider.setVisibility(View.VISIBLE);
                        }

                        if (com.bravirio.de.utils.Helpers.isNotEmpty(item.tag)) {
                            groupViewHolder.number.setText(item.tag);
                        } else {
                            groupViewHolder.number.setText(item.sectionName);
                        }

                        // A subtitle of "sms" (any case) marks an SMS entry; anything else is
                        // shown as a call. Only one of the two icons is left visible, so a
                        // recycled row never shows both.
                        if (com.bravirio.de.utils.Helpers.isNotEmpty(item.subtitle) && item.subtitle.equalsIgnoreCase("sms")) {
                            groupViewHolder.smsIcon.getBackground().setColorFilter(colorPalette.get(0), PorterDuff.Mode.SRC_IN);
                            groupViewHolder.smsIcon.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                            groupViewHolder.smsIcon.setVisibility(View.VISIBLE);
                            groupViewHolder.phoneIcon.setVisibility(View.GONE);
                        } else {
                            groupViewHolder.phoneIcon.getBackground().setColorFilter(colorPalette.get(1), PorterDuff.Mode.SRC_IN);
                            groupViewHolder.phoneIcon.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                            groupViewHolder.phoneIcon.setVisibility(View.VISIBLE);
                            groupViewHolder.smsIcon.setVisibility(View.GONE);
                        }

                        if (viewType == ItemType.GROUP) {
                            if (!deleteMode) {

                                // Leaving delete mode clears the checkbox on screen only; the
                                // item's expanded flag keeps its value.
                                groupViewHolder.checkBox.setChecked(false);
                                groupViewHolder.checkBox.setVisibility(View.GONE);

                                //================================================================================================
                                // Setting up flag icon
                                //================================================================================================

                                final String fileName = "r_" + item.iconName;
                                // The flag drawable is looked up by name, "r_" plus iconName in
                                // lower case; getIdentifier returns 0 when no drawable has that
                                // name.
                                final String imageUri = "drawable://" + activity.getResources().getIdentifier(fileName.toLowerCase(), "drawable", activity.getPackageName());

                                // Captured for the click listener below, which runs after this
                                // method has returned.
                                final View divider = groupViewHolder.divider;

                                if (imageLoader == null) {
                                    imageLoader = ImageLoader.getInstance();
                                }

                                try {
                                    // A new listener on each bind ties the load result to this
                                    // holder: the flag shows on completion and is hidden on
                                    // failure or cancellation.
                                    imageLoader.displayImage(imageUri, groupViewHolder.flagIcon, displayOptions, new ThumbnailLoadListener(CallListAdapter.this, groupViewHolder));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                //================================================================================================

                                convertView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (listView.isGroupExpanded(groupPosition)) {
                                            listView.collapseGroup(groupPosition);
                                            divider.setVisibility(View.VISIBLE);
                                        } else {
                                            divider.setVisibility(View.GONE);

                                            for (int i = 0; i < getGroupCount(); i++) {
                                                listView.collapseGroup(i);
                                            }

                                            listView.expandGroup(groupPosition);
                                        }
                                    }
                                });
                            } else {
                                // In delete mode the flag is hidden, and the checkbox shows the
                                // item's expanded flag as its checked state.
                                groupViewHolder.flagIcon.setVisibility(View.INVISIBLE);
                                groupViewHolder.checkBox.setVisibility(View.VISIBLE);
                                groupViewHolder.checkBox.setChecked(item.expanded);

                                final GroupViewHolder holder = groupViewHolder;

                                convertView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (items.get(groupPosition) != null) {
                                            if (holder.checkBox.isChecked()) {
                                                holder.checkBox.setChecked(false);
                                                items.get(groupPosition).expanded = false;

                                                selectedCount--;
                                            } else {
                                                holder.checkBox.setChecked(true);
                                                items.get(groupPosition).expanded = true;

                                                selectedCount++;
                                            }

                                            fragment.updateActionModeTitle();
                                        }
                                    }
                                });

                                groupViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (items.get(groupPosition) != null) {
                                            if (holder.checkBox.isChecked()) {
                                                items.get(groupPosition).expanded = true;

                                                selectedCount++;
                                            } else {
                                                items.get(groupPosition).expanded = false;

                                                selectedCount--;
                                            }

                                            fragment.updateActionModeTitle();
                                        }
                                    }
                                });

                            }
                        }

                        // url holds the time and price text built by reload; the light typeface is
                        // applied on every bind.
                        groupViewHolder.time.setText(item.url);
                        groupViewHolder.time.setTypeface(typeface);
                    }
                    break;
                case GROUP_SECTION:
                    if (sectionViewHolder != null && com.bravirio.de.utils.Helpers.isNotEmpty(item.hint)) {
                        sectionViewHolder.title.setText(item.hint);
                    }
                    break;
            }

            // Every row, header or call, carries its date label under this key.
            convertView.setTag(R.string.tag_id_section_text, item.hint);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Holds because ids come from updatedAt, not from the position.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable; the buttons inside them handle their own clicks.
        return false;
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
        return sections;
    }

    /**
     * Rebuilds items, sectionPositions and sections from the cache, in the cache's insertion
     * order. A header row is inserted whenever the date label differs from the entry before it.
     * Each item gets its time and price text written into url and its date label written into
     * hint. This method does not call notifyDataSetChanged, so callers must notify the list
     * themselves.
     */
    public void reload() {
        LinkedHashMap<Long, ListItem> lItems = CallHistoryCache.getInstance().getCalls();

        this.entryCount = 0;
        items.clear();
        sectionPositions.clear();

        ArrayList<String> sectionList = new ArrayList<>();
        String previousDate = null;

        int defaultIndex = AppUtils.NONE;

        // Only the current year is formatted with this, so that it can be removed from date labels
        // below.
        DateFormat format = new SimpleDateFormat("yyyy");

        long providerTimestamp = System.currentTimeMillis();
        String providerYear = null;

        try {
            providerYear = format.format(providerTimestamp);
        } catch (IllegalArgumentException e) {
        }


        // Only entries from the last 90 days are shown
        long filterTimestamp = System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 90);

        // Index of the next section to open. After a header is added, it is one past that header's
        // index, which is why each call stores sectionIndex - 1.
        int sectionIndex = 0;

        for (Iterator<Long> it = lItems.keySet().iterator(); it.hasNext(); ) {
            Long key = it.next();

            ListItem item = lItems.get(key);

            if (item == null) continue;

            // A result of "stop" ends the loop, and no later entries are added.
            String date = AppUtils.formatLongDate(item.title, filterTimestamp);
            String month;

            if (com.bravirio.de.utils.Helpers.equal(date, "stop")){
                break;
            }

            // A label whose last four characters equal the current year loses its last five
            // characters, the year and the character before it, so dates in the current year show
            // without the year.
            if ((com.bravirio.de.utils.Helpers.isNotEmpty(date)) && (date.length() > 5) && com.bravirio.de.utils.Helpers.equal(providerYear, date.substring(date.length() - 4))) {
                date = date.substring(0, date.length() - 5);
            }

            month = AppUtils.formatDayMonthFromIso(item.title);

            // Only consecutive entries with the same label share a header; a label that appeared
            // earlier, but not directly before, opens a new header.
            if (!com.bravirio.de.utils.Helpers.equal(date, previousDate)) {
                ListItem section = new ListItem();
                section.hint = date;

                items.add(section);

                // The section list gets the day-and-month text, while the header row shows the
                // date label.
                sectionList.add(month);
                // The header records the index before the increment, and the calls after it record
                // the same index.
                sectionPositions.add(sectionIndex++);

                previousDate = date;
            }
            String formatedCurrency;
            if (numberFormat != null) {
                // The formatted text can hold a currency sign or other characters. Everything but
                // digits, '.', ',', ':' and '-' is removed, and ':' becomes '.'.
                formatedCurrency = numberFormat.format(item.weight);
                formatedCurrency = formatedCurrency.replaceAll("[^0-9:.,-]", "").replace(":", ".");
            } else {
                // Without a formatter the amount shows three decimals; for example, a weight of
                // 0.5 gives "0.500".
                formatedCurrency = String.format("%.3f", item.weight);
            }

            // The symbol goes before or after the amount, with one space between them, according
            // to the currency's position setting.
            if (priceSettings.position == CurrencyFormat.CurrencyPosition.LEFT)
                formatedCurrency = priceSettings.symbol + " " + formatedCurrency;
            else
                formatedCurrency = formatedCurrency + " " + priceSettings.symbol;

            // SMS rows show the time and the price; call rows also show level divided by 60 as
            // minutes, with the price in brackets.
            if (com.bravirio.de.utils.Helpers.isNotEmpty(item.subtitle) && item.subtitle.equalsIgnoreCase("sms")) {
                item.url = AppUtils.formatTimeFromIso(item.title) + "   " + formatedCurrency;
            } else {
                item.url = AppUtils.formatTimeFromIso(item.title) + "   " + item.level / 60 + " Min (" + formatedCurrency + ")";
            }

            item.hint = date;
            entryCount++;
            items.add(item);
            // Each call records the index of the header that is currently open.
            sectionPositions.add(sectionIndex - 1);
        }

        // Copied into an array because getSections returns Object[].
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    /**
     * Selecting all while some call rows are unselected marks every call row and sets
     * selectedCount to their number. Any other call, including select-all when everything is
     * already selected, clears every mark, so a repeated select-all toggles. For example, with
     * three calls all selected, setAllSelected(true) clears them and leaves selectedCount at 0.
     * Header rows are never marked.
     */
    public void setAllSelected(boolean select) {
        if (select && selectedCount != entryCount) {
            selectedCount = 0;
            for (ListItem listItem : this.items) {
                if (listItem != null && !listItem.isSection()) {
                    listItem.expanded = true;
                    selectedCount++;
                }
            }

        } else {
            for (ListItem listItem : this.items) {
                if (listItem != null && !listItem.isSection()) {
                    listItem.expanded = false;
                }
            }

            selectedCount = 0;
        }

        fragment.updateActionModeTitle();

        // Rebinding is needed so that visible checkboxes show the new flags.
        notifyDataSetChanged();
    }

    // Holder models

    public enum ItemType {
        /**
         * GROUP uses the call row layout and GROUP_SECTION the date header layout; their ordinals
         * are the view type values.
         */
        GROUP,
        GROUP_SECTION
    }

    /**
     * Caches the views of a call row so that a recycled row is not searched again.
     */
    public class GroupViewHolder {
        TextView number;
        TextView time;
        ImageView smsIcon;
        ImageView phoneIcon;
        ImageView flagIcon;
        CheckBox checkBox;
        View divider;

        public GroupViewHolder(View view) {
            this.number = (TextView) view.findViewById(R.id.number);
            this.time = (TextView) view.findViewById(R.id.tvTime);
            this.phoneIcon = (ImageView) view.findViewById(R.id.ivTypePhone);
            this.smsIcon = (ImageView) view.findViewById(R.id.ivTypeSms);
            this.flagIcon = (ImageView) view.findViewById(R.id.ivFlag);
            this.checkBox = (CheckBox) view.findViewById(R.id.cbDelete);
            this.divider = view.findViewById(R.id.vDivider);

            // Moves the ripple's hotspot to the touch point; the background is cast to
            // RippleDrawable. Returning false lets the touch go on to the click listeners.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((RippleDrawable) view.getBackground()).setHotspot(event.getX(), event.getY());
                    return false;
                }
            });
        }
    }

    public class SectionViewHolder {
        TextView title;

        public SectionViewHolder(View view) {
            this.title = (TextView) view.findViewById(R.id.tvGroupName);
        }
    }

    /**
     * Holds the views of the child row; both buttons are tinted white once, when the holder is
     * created, not on every bind.
     */
    public class ChildViewHolder {
        ImageButton smsButton;
        ImageButton callButton;
        View divider;

        public ChildViewHolder(View view) {
            this.smsButton = (ImageButton) view.findViewById(R.id.btnSms);
            this.smsButton.setColorFilter(Color.WHITE);

            this.callButton = (ImageButton) view.findViewById(R.id.btnCall);
            this.callButton.setColorFilter(Color.WHITE);

            this.divider = view.findViewById(R.id.vDivider);
        }
    }
}
