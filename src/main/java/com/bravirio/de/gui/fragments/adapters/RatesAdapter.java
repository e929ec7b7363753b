/*
 * Backs a ListView of call rates by country that is split into letter sections and supports fast
 * scrolling. Nothing shows until loadRates runs. It rebuilds the rows, the parallel
 * sectionPositions list and sectionTitles from a RatesCatalog search, and works out a "from" price
 * for countries that have payment packages. getView inflates one of two layouts, chosen by
 * getItemViewType, keeps holders under the tag_id_view_holder key, and loads circular flag
 * drawables through the ImageLoader singleton with a RateFlagListener. The SectionIndexer methods
 * map between rows and letters through sectionPositions, and header rows cannot be clicked.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.RippleDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bravirio.de.utils.Helpers;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.bravirio.billing.PaymentCatalog;
import com.bravirio.billing.RatesCatalog;
import com.bravirio.de.core.CurrencyFormatter;
import com.bravirio.de.json.entities.PaymentPackagesEntry;
import com.bravirio.de.json.entities.RatesEntry;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.SectionScrollListener;
import com.bravirio.de.widgets.CircleBitmapDisplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

public class RatesAdapter extends BaseAdapter implements SectionIndexer{

    private enum RowType {
        SECTION, USER
    }

    private final LayoutInflater inflater;
    private final ArrayList<RatesEntry> rates;
    /**
     * Always the same length as rates, holding the section index of each row.
     * getPositionForSection finds a section's first row by searching this list.
     */
    private final ArrayList<Integer> sectionPositions;
    /**
     * Null until the first loadRates, so getSections returns null before then.
     */
    private String[] sectionTitles;
    private final SectionScrollListener progressController;
    private Activity activity;
    private ImageLoader imageLoader;
    private final DisplayImageOptions displayOptions;
    /**
     * Read once at construction from the "CURRENCY" preference, defaulting to empty. While it is
     * empty, getView binds no data, so rows are inflated but stay blank.
     */
    private final String currency;

    public RatesAdapter(Activity activity, ListView listView, SectionScrollListener progressController) {
        Objects.requireNonNull(activity, "Cannot create AContacts with an Activity that is NULL!");

        this.activity = activity;
        this.progressController = progressController;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rates = new ArrayList<>();
        sectionPositions = new ArrayList<>();

        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

        imageLoader = ImageLoader.getInstance();

        DisplayImageOptions.Builder configBuilder = new DisplayImageOptions.Builder();
        configBuilder.displayer(new CircleBitmapDisplayer());
        configBuilder.delayBeforeLoading(0);
        configBuilder.cacheInMemory(true);
        configBuilder.cacheOnDisk(false);
        configBuilder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        configBuilder.bitmapConfig(Bitmap.Config.RGB_565);

        displayOptions = configBuilder.build();

        currency = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("CURRENCY", "");
    }

    @Override
    public RatesEntry getItem(int position) {
        // An out-of-range position gives null rather than throwing, and getView checks for that.
        if (position >= 0 && rates.size() > position) {
            return rates.get(position);
        }
        return null;
    }

    /**
     * Rebuilds all rows from the catalog search. rates receives a header row before each new first
     * letter. sectionPositions receives one value per row. For example, Austria, Albania, Belgium
     * become the rows [A header, Austria, Albania, B header, Belgium] with sectionPositions [0, 0,
     * 0, 1, 1].
     */
    public void loadRates(String filter) {
        sectionPositions.clear();
        rates.clear();
        sectionTitles = null;

        // A header is added each time the first letter changes from the previous entry, so the
        // search order decides the sections. For example, Austria, Belgium, Albania produce the
        // headers A, B, A, and sectionTitles holds A, B, A.
        ArrayList<RatesEntry> tmp = RatesCatalog.getInstance().searchRates(filter);
        LinkedHashMap<String, ArrayList<PaymentPackagesEntry>> packages = PaymentCatalog.getInstance().getPackagesByCountry();

        progressController.setSectionVisible(true);

        String lastSectionText = null;
        ArrayList<String> sections = new ArrayList<>();
        int section = 0;

        for (RatesEntry entry : tmp) {

            // Null entries are skipped and add neither a row nor a sectionPositions value.
            if (entry != null) {

                // The section letter is the uppercased first character. An empty countryName
                // throws StringIndexOutOfBoundsException and a null one throws
                // NullPointerException.
                String nextSection = entry.countryName.substring(0, 1).toUpperCase();

                if (!Helpers.equal(nextSection, lastSectionText)) {
                    sections.add(nextSection);
                    // section++ stores the old value, so the header row gets the new section's
                    // index and section then counts the sections so far. For the first header, 0
                    // is stored and section becomes 1.
                    sectionPositions.add(section++);
                    rates.add(new RatesEntry().getSection(nextSection));
                }
                lastSectionText = nextSection;
                // section - 1 is the index of the current section, so the entry shares its
                // header's value. In the first section that is 0.
                sectionPositions.add(section - 1);

                entry.sectionText = nextSection;

                // Only countries whose three-letter code is a key in the packages map get a deal
                // price; the others keep the two separate rates.
                if (packages.containsKey(entry.getCca3())) {
                    ArrayList<PaymentPackagesEntry> entries = packages.get(entry.getCca3());

                    // cheapest price among landline, mobile and the country's packages
                    float tmpPrice = entry.getLandline() * 100.0F;
                    if (tmpPrice > entry.getMobile() * 100.0F) {
                        tmpPrice = entry.getMobile() * 100.0F;
                    }

                    for (PaymentPackagesEntry e : entries) {
                        // Turns each package into a figure on the same scale as the rates above. A
                        // price of 5 with 3000 allowance seconds gives 6000 × 5 / 3000 = 10, which
                        // ties with a landline rate of 0.10 scaled by 100.
                        float toCompare = 6000.0F * (e.getPrice() / e.getAllowanceSeconds());
                        if (tmpPrice > toCompare) {
                            tmpPrice = toCompare;
                        }
                    }
                    // The rates_from format string wraps the formatted cheapest price, giving the
                    // text shown in the package layout.
                    String compareFormat = activity.getResources().getString(R.string.rates_from);
                    // A non-empty isDealPrice is what makes getView show the package layout
                    // instead of the two separate rates. formatMinorUnits scales to minor units
                    // itself, so the price goes back to the rates' own scale first.
                    entry.isDealPrice = String.format(compareFormat, CurrencyFormatter.formatMinorUnits(currency, tmpPrice / 100.0F));
                }
                rates.add(entry);
            }
        }

        // The titles are stored in the order they were found, so index n here matches section n in
        // sectionPositions.
        sectionTitles = new String[sections.size()];
        sections.toArray(sectionTitles);
    }

    @Override
    public int getCount() {
        return rates.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal is the view type: header rows are SECTION (0) and all other rows are
        // USER (1). getViewTypeCount returns 2 to match.
        final int result_ = (getItem(position).isSection()) ? RowType.SECTION.ordinal() : RowType.USER.ordinal();
        return result_;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {

        // indexOf returns the first row with that section index, which is its header. In the
        // loadRates example, section 1 maps to row 3. An index at or beyond the row count returns
        // 0.
        if (sectionPositions.size() > sectionIndex) {
            return sectionPositions.indexOf(sectionIndex);
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // A position past the end of sectionPositions reports section 0.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        final SectionViewHolder sectionHolder;
        final RateViewHolder holder;
        final RatesEntry item = getItem(position);
        // Looks one row ahead. When the next row is a header, this row's delimiter is hidden, so
        // the last country in a section draws no divider line above the next letter's header.
        final RatesEntry nextItem = (rates.size() > position + 1) ? rates.get(position + 1) : null;

        final boolean isPrevSection = nextItem != null && nextItem.isSection();

        if (convertView == null) {

            // Turns the ordinal from getItemViewType back into the enum to choose which layout to
            // inflate.
            final RowType type = RowType.values()[getItemViewType(position)];

            switch (type) {
                case SECTION:
                    // The header is inflated without a parent, so the layout_* attributes on its
                    // root are not applied.
                    view = inflater.inflate(R.layout.adapter_rates_section, null);
                    sectionHolder = new SectionViewHolder(view);
                    // Holders are stored under a keyed tag. A keyed setTag needs an id from the
                    // app's resources, and a string resource id meets that.
                    view.setTag(R.string.tag_id_view_holder, sectionHolder);
                    holder = null;
                    break;

                case USER:

                    view = inflater.inflate(R.layout.adapter_rates, parent, false);
                    holder = new RateViewHolder(view);
                    view.setTag(R.string.tag_id_view_holder, holder);
                    sectionHolder = null;

                    break;

                default:
                    holder = null;
                    sectionHolder = null;
                    break;
            }
        } else {
            view = convertView;
            // ListView hands back a recycled view of the same type, so only one of these two
            // checks finds a holder and the other stays null.
            sectionHolder = (convertView.getTag(R.string.tag_id_view_holder) instanceof SectionViewHolder) ? (SectionViewHolder) view.getTag(R.string.tag_id_view_holder) : null;
            holder = (convertView.getTag(R.string.tag_id_view_holder) instanceof RateViewHolder) ? (RateViewHolder) view.getTag(R.string.tag_id_view_holder) : null;
        }

        // Binding is skipped entirely when the position is out of range or no currency is stored;
        // the view is returned as it was inflated or recycled.
        if (item != null && Helpers.isNotEmpty(currency)) {
            if (holder != null) {

                if (Helpers.isNotEmpty(item.countryName)) {
                    holder.countryView.setText(item.countryName);
                }

                if (Helpers.isNotEmpty(item.getCca3())) {
                    // The flag drawable is named "r_" plus the lowercased three-letter code, so
                    // "DEU" looks up r_deu in this package.
                    String imageUrl = "drawable://" + activity.getResources().getIdentifier("r_" + item.getCca3().toLowerCase(), "drawable", activity.getPackageName());
                    if (imageLoader == null) {
                        imageLoader = ImageLoader.getInstance();
                    }
                    try {
                        imageLoader.displayImage(imageUrl, holder.flagView, displayOptions, new RateFlagListener(this, holder));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // A row without a three-letter code hides its flag rather than keeping one
                    // from a recycled row.
                    holder.flagView.setVisibility(View.INVISIBLE);
                }

                if (Helpers.isNotEmpty(item.isDealPrice)) {
                    holder.packageLayout.setVisibility(View.VISIBLE);
                    holder.normalRateLayout.setVisibility(View.GONE);
                    holder.rateView.setText(item.isDealPrice);
                } else {
                    holder.packageLayout.setVisibility(View.GONE);
                    holder.normalRateLayout.setVisibility(View.VISIBLE);

                    if (Helpers.isPresent(item.getLandline())) {
                        holder.landlineView.setText(CurrencyFormatter.formatMinorUnits(currency, item.getLandline()));
                    }

                    if (Helpers.isPresent(item.getMobile())) {
                        holder.mobileView.setText(CurrencyFormatter.formatMinorUnits(currency, item.getMobile()));
                    }
                }

                if (isPrevSection) {
                    holder.delimiter.setVisibility(View.INVISIBLE);
                } else {
                    holder.delimiter.setVisibility(View.VISIBLE);
                }

            } else if (sectionHolder != null) {
                sectionHolder.groupName.setText(item.sectionText);
                // The header's second line fills the rates_in format with the currency's symbol
                // and code. With CURRENCY set to EUR, for example, it receives the symbol found
                // for EUR and then "EUR".
                sectionHolder.sectionInfo.setText( String.format(activity.getResources().getString(R.string.rates_in) ,CurrencyFormatter.findCurrency(currency).symbol, currency));
            }
            // Every bound view, header or country, carries its section letter under
            // tag_id_section_text.
            view.setTag(R.string.tag_id_section_text, item.sectionText);
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only country rows can be clicked. ListView checks isEnabled for each row only because
        // areAllItemsEnabled returns false.
        return (getItemViewType(position) == RowType.USER.ordinal());
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class SectionViewHolder {

        TextView groupName;
        TextView sectionInfo;

        public SectionViewHolder(View layout) {
            groupName = (TextView) layout.findViewById(R.id.tvGroupName);
            sectionInfo = (TextView) layout.findViewById(R.id.tvSectionTextInfo);
        }
    }

    class RateViewHolder {

        LinearLayout packageLayout;
        LinearLayout normalRateLayout;

        TextView countryView;
        ImageView flagView;
        TextView landlineView;
        TextView mobileView;
        TextView rateView;
        View delimiter;

        public RateViewHolder(final View itemView) {
            packageLayout = (LinearLayout) itemView.findViewById(R.id.llPackage);
            normalRateLayout = (LinearLayout) itemView.findViewById(R.id.llNormalRate);
            countryView = (TextView) itemView.findViewById(R.id.tvCountry);
            flagView = (ImageView) itemView.findViewById(R.id.ivFlag);
            landlineView = (TextView) itemView.findViewById(R.id.tvLandline);
            mobileView = (TextView) itemView.findViewById(R.id.tvMobile);
            rateView = (TextView) itemView.findViewById(R.id.tvRate);
            delimiter = itemView.findViewById(R.id.vDelimiter);


            // Moves the ripple's hotspot to the touch point and returns false, so the touch still
            // goes on to normal click handling. The cast requires the row background to be a
            // RippleDrawable.
            itemView.setOnTouchListener(new View.OnTouchListener() {

                @TargetApi(21)
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((RippleDrawable)itemView.getBackground()).setHotspot(event.getX(), event.getY());
                    return false;
                }
            });
        }
    }
}
