/*
 * Shows contacts that match a filter string in a RecyclerView, each row with a circular photo or
 * coloured placeholder, a name, the first number and a country flag. The list starts empty.
 * setFilter replaces it with ContactRegistry search results, or empties it for an empty filter,
 * and then refreshes. onBindViewHolder builds a contacts-provider photo URI from contact.type and
 * loads it through the ImageLoader singleton with circle display options built in the constructor;
 * flags load through the same loader with a ContactFlagListener. A row click passes the contact
 * and its position to the ItemSelectionListener.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravirio.de.utils.Helpers;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.bravirio.billing.ContactRegistry;
import com.bravirio.de.callbacks.ItemSelectionListener;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.model.Contact;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AvatarBitmaps;
import com.bravirio.de.utils.MaterialColors;
import com.bravirio.de.widgets.CircleBitmapDisplayer;

import java.util.ArrayList;

public class DialpadContactsAdapter extends RecyclerView.Adapter {

    Context context;
    /**
     * Starts empty and is filled only by setFilter, which swaps in a new list each time rather
     * than changing the old one.
     */
    private ArrayList<Contact> contacts;
    int photoPadding;
    private int photoSize;
    /**
     * Twenty entries, each filled from the same getBlueColor(200) call. Rows index it by position
     * modulo its size, so position 23 uses entry 3.
     */
    ArrayList<Integer> placeholderColors;
    private ItemSelectionListener selectionListener;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    public DialpadContactsAdapter(Context context, ArrayList<Contact> contactList, ItemSelectionListener listener) {
        this.context = context;
        this.selectionListener = listener;
        contacts = new ArrayList<>();
        contactList.size();
        // The preview size comes from a dimension resource, truncated to whole pixels, and is used
        // as both width and height of the placeholder bitmap.
        photoSize = (int) context.getResources().getDimension(R.dimen.previewImageSize);
        // 16dp converted to pixels, used as the padding inside the generated placeholder bitmap.
        photoPadding = (int) Helpers.dpToPx(16.0F, context.getApplicationContext());
        placeholderColors = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            placeholderColors.add(MaterialColors.getBlueColor(200));
        }

        // Photos and flags share these options: a circle displayer, no load delay, a memory cache
        // only, images stretched to the exact view size, and RGB_565 bitmaps, which use two bytes
        // per pixel and have no alpha.
        DisplayImageOptions.Builder configBuilder = new DisplayImageOptions.Builder();
        configBuilder.displayer(new CircleBitmapDisplayer());
        configBuilder.delayBeforeLoading(0);
        configBuilder.cacheInMemory(true);
        configBuilder.cacheOnDisk(false);
        configBuilder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        configBuilder.bitmapConfig(Bitmap.Config.RGB_565);

        displayOptions = configBuilder.build();

    }

    public void setFilter(String filter) {
        contacts = new ArrayList<>();
        // An empty filter keeps the fresh empty list, so clearing the search shows no rows rather
        // than all contacts. A null filter throws here.
        if (!filter.isEmpty()) {
            contacts = ContactRegistry.getInstance().searchContacts(filter, false, false);
        }
        notifyDataSetChanged();
    }

    public int getPlaceholderColor(int position) {
        // Uses the same modulo rule as onBindViewHolder, so it gives the colour that the
        // placeholder at that position was drawn with.
        return placeholderColors.get(position % placeholderColors.size());
    }

    @Override
    public int getItemCount() {
        return (contacts != null) ? contacts.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the contact's hashCode, so two contacts with equal hash codes get the same id.
        return (contacts != null) ? contacts.get(position).hashCode() : 0;
    }

    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView photoView;
        TextView nameView;
        ImageView flagView;
        TextView numberView;

        public ContactViewHolder(View itemView) {
            super(itemView);

            photoView = (ImageView) itemView.findViewById(R.id.ivContact);
            nameView = (TextView) itemView.findViewById(R.id.tvName);
            flagView = (ImageView) itemView.findViewById(R.id.ivFlag);
            numberView = (TextView) itemView.findViewById(R.id.tvNumber);
            // Made visible once for each new holder; binding sets its text but never hides it.
            numberView.setVisibility(View.VISIBLE);


            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reads the holder's adapter position at click time and uses it both to find the
            // contact and as the position reported to the listener.
            selectionListener.onItemSelected(contacts.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ContactViewHolder customHolder = (ContactViewHolder) holder;

        Contact contact = contacts.get(position);

        // Used below to hide the flag for numbers in the user's own country. With own code "DEU",
        // a phone country code of "r_deu" matches "r_DEU" ignoring case, so the flag stays hidden.
        String own_country = AppPreferences.getCountry3LetterCode();

        // Each contact must have at least one phone; an empty phones list throws
        // IndexOutOfBoundsException here.
        if (Helpers.isNotEmpty(contact.phones.get(0).number)) {
            customHolder.numberView.setText(contact.phones.get(0).number);
        } else {
            customHolder.numberView.setText("");
        }

        if (Helpers.isNotEmpty(contact.nickname)) {
            customHolder.nameView.setText(contact.nickname);
        } else {
            customHolder.nameView.setText("");
        }

        String imageUrl = null;

        if (contact.type >= 0) {
            final Uri uriForContact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.type);
            if (null != uriForContact && Helpers.isNotEmpty(uriForContact.toString())) {
                Uri photoUri = Uri.withAppendedPath(uriForContact, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                imageUrl = (null != photoUri) ? photoUri.toString() : null;
            }
        }

        // Fetched on the first bind that needs it and kept for later binds.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        // When there is no photo URI, the placeholder is drawn at photoSize right away. When there
        // is one, the loader fetches it, and ContactPhotoListener falls back to the same
        // placeholder on failure.
        if (Helpers.isEmpty(imageUrl)) {
            // If creating the bitmap throws, the error is only printed and the photo view keeps
            // whatever image it showed before.
            try {
                customHolder.photoView.setImageBitmap(AvatarBitmaps.createImageBitmap(context, photoSize, photoSize, placeholderColors.get(position % placeholderColors.size()), photoPadding));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // A new ContactPhotoListener is made for each bind and given this row's position,
                // so any fallback placeholder uses the same colour as the branch above.
                imageLoader.displayImage(imageUrl, customHolder.photoView, displayOptions, new ContactPhotoListener(this, customHolder, position));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String countryCode = contact.getFirstPhoneCountryCode();
        if (countryCode != null && !countryCode.equalsIgnoreCase("r_" + own_country)) {
            String flagImageUrl = "drawable://" + context.getResources().getIdentifier(countryCode.toLowerCase(), "drawable", context.getPackageName());
            if (imageLoader == null) {
                imageLoader = ImageLoader.getInstance();
            }
            try {
                // Flags use the same circle options as photos, so they are also drawn as circles.
                imageLoader.displayImage(flagImageUrl, customHolder.flagView, displayOptions, new ContactFlagListener(this, customHolder));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // A contact with no phone country code, or one in the user's own country, gets no
            // flag.
            customHolder.flagView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent without attaching it, so it takes the parent's
        // layout params and RecyclerView adds it itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_user_divider, parent, false);
        return new ContactViewHolder(itemView);
    }
}
