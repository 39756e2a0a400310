package com.quavelia.everybody.background;

import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.adapter.ContactAdapter;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.sync.callback.ApplyListener;
import com.quavelia.everybody.views.ContactImage;

import java.util.ArrayList;

/**
 * One contact card (contact_layout) on the main screen or in the search results. Collapsed it shows
 * the image, the name and one line of info; a tap collapses every card through collapseAll and
 * expands this one into the contact's detail rows. On the main screen a card can also be in a
 * looking-up state while MainController asks the server for a contact that has no name yet.
 */
public class ContactCardController {
    /**
     * Number of lookups started; MainController resets it to 0 before it rebuilds its cards.
     */
    public static int attempts;

    private MainActivity activity;
    /**
     * Applied when this card enters and leaves the looking-up state; search passes null for both
     * and never starts a lookup.
     */
    private ApplyListener lookupStarted;
    private ApplyListener lookupFinished;
    private ApplyListener collapseAll;
    /**
     * Applied after an option changed the stored contact (delete, wrong name, refresh), so the
     * owner reads its list again.
     */
    private ApplyListener dataChanged;
    private Contact contact;

    private ContactImage contactImage;
    private TextView nameText;
    private TextView infoText;
    private ProgressBar progressBar;
    private LinearLayout moreInfoLayout;

    /**
     * Builds the expanded card as a history row is built.
     */
    private ContactViewHolder details;

    private boolean expanded;
    private boolean lookingUp;
    /**
     * Set by showDetails: the info keeps its full, several-line form even while collapsed.
     */
    private boolean fullInfo;

    public ContactCardController(MainActivity activity, ApplyListener lookupStarted, ApplyListener lookupFinished, ApplyListener collapseAll, Contact contact, View view, ApplyListener dataChanged) {
        this.activity = activity;
        this.lookupStarted = lookupStarted;
        this.lookupFinished = lookupFinished;
        this.collapseAll = collapseAll;
        this.contact = contact;
        this.dataChanged = dataChanged;

        contactImage = view.findViewById(R.id.contactImage);
        nameText = view.findViewById(R.id.nameText);
        infoText = view.findViewById(R.id.infoText);
        progressBar = view.findViewById(R.id.progressBar);
        moreInfoLayout = view.findViewById(R.id.moreInfoLayout);

        // The holder takes the card's views; the card's own click handling is set after it.
        details = new ContactViewHolder(activity, view, new ContactAdapter(activity, null, dataChanged), dataChanged);
        view.setOnClickListener(this::onCardClick);
    }

    private static String displayName(Contact contact) {
        if (!TextUtils.isEmpty(contact.bigName)) {
            return contact.bigName;
        }
        if (!TextUtils.isEmpty(contact.smallName)) {
            return contact.smallName;
        }
        return contact.mobile;
    }

    /**
     * How and when the last contact was, for example "Outgoing call, 5 minutes ago"; null when the
     * contact has no history.
     */
    private static String lastContactText(MainActivity activity, Contact contact) {
        if (contact.history == null) {
            return null;
        }
        String how;
        if (contact.eventType == 1) {
            how = activity.getString(R.string.cardEventSms);
        } else if (contact.eventType == 2) {
            how = activity.getString(R.string.cardEventOutgoing);
        } else {
            how = activity.getString(R.string.cardEventCall);
        }
        CharSequence when = DateUtils.getRelativeTimeSpanString(contact.history.getTime(),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        return activity.getString(R.string.cardLastContact, how, when);
    }

    /**
     * Name is bigName, else smallName, else the number. Info is one line: the number (left out when
     * it is already the name) and the last contact.
     */
    static void bindNameAndInfo(MainActivity activity, TextView nameText, TextView infoText, Contact contact) {
        String name = displayName(contact);
        nameText.setText(name);

        ArrayList<String> parts = new ArrayList<>();
        if (!name.equals(contact.mobile)) {
            parts.add(contact.mobile);
        }
        String last = lastContactText(activity, contact);
        if (last != null) {
            parts.add(last);
        }
        infoText.setText(TextUtils.join(" · ", parts));
    }

    /**
     * The full info, one fact a line: the number, the address book name when the shown name is
     * another one, and the last contact.
     */
    static void bindInfo(MainActivity activity, TextView infoText, Contact contact) {
        String name = displayName(contact);

        ArrayList<String> lines = new ArrayList<>();
        if (!name.equals(contact.mobile)) {
            lines.add(contact.mobile);
        }
        if (!TextUtils.isEmpty(contact.smallName) && !name.equals(contact.smallName)) {
            lines.add(activity.getString(R.string.cardInContacts, contact.smallName));
        }
        String last = lastContactText(activity, contact);
        if (last != null) {
            lines.add(last);
        }
        infoText.setText(TextUtils.join("\n", lines));
    }

    /**
     * Shows the card collapsed: image, name and one line of info.
     */
    public void show() {
        expanded = false;
        moreInfoLayout.removeAllViews();
        moreInfoLayout.setVisibility(View.GONE);
        bindImage();
        bindText();
    }

    /**
     * Shows the card as search lists it: collapsed, but with the full info.
     */
    public void showDetails() {
        fullInfo = true;
        show();
    }

    public void startLookup() {
        attempts++;
        lookingUp = true;
        lookupStarted.apply();
        bindText();
    }

    /**
     * Leaves the looking-up state with the contact as it was; cards that are not looking up stay
     * as they are.
     */
    public void cancelLookup() {
        if (lookingUp) {
            lookingUp = false;
            lookupFinished.apply();
            bindText();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Reads the contact again from the database, ends a running lookup and shows the new data.
     */
    public void reloadContact() {
        Contact stored = activity.database.findContactByMobile(contact.mobile);
        // A contact removed from the database meanwhile keeps its old data on the card.
        if (stored != null) {
            stored.parseDetails();
            contact = stored;
        }

        if (lookingUp) {
            lookingUp = false;
            lookupFinished.apply();
        }

        bindImage();
        bindText();
        if (expanded) {
            showContactInfo();
        }
    }

    public void collapse() {
        if (expanded) {
            expanded = false;
            moreInfoLayout.removeAllViews();
            moreInfoLayout.setVisibility(View.GONE);
            bindText();
        }
    }

    private void onCardClick(View v) {
        // collapseAll also collapses this card, so the state is read first: tapping an expanded
        // card only collapses it.
        boolean wasExpanded = expanded;
        collapseAll.apply();
        if (!wasExpanded) {
            expand();
        }
    }

    private void expand() {
        expanded = true;
        showContactInfo();
        moreInfoLayout.setVisibility(View.VISIBLE);
        bindText();
    }

    private void bindImage() {
        contactImage.setImageDrawable(null);
        // Glide must not start on a finishing or destroyed activity.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // Color.parseColor throws on a malformed colour string.
            contactImage.setImage(Color.parseColor(contact.color), contact.getInitial());
            String photoUrl = contact.getPhotoUrl();
            if (photoUrl != null) {
                Glide.with(activity).load(photoUrl).into(contactImage);
            }
        }
    }

    private void bindText() {
        bindNameAndInfo(activity, nameText, infoText, contact);
        if (lookingUp) {
            infoText.setMaxLines(1);
            infoText.setText(R.string.cardLookingUp);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            if (expanded || fullInfo) {
                infoText.setMaxLines(5);
                bindInfo(activity, infoText, contact);
            } else {
                infoText.setMaxLines(1);
            }
        }
    }

    /**
     * Fills moreInfoLayout with the buttons row, the options menu and the detail rows, through the
     * same code as a history row; options that change the contact apply dataChanged.
     */
    private void showContactInfo() {
        details.showContactInfo(contact);
    }
}
