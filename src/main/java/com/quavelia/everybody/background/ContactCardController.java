package com.quavelia.everybody.background;

import android.graphics.Color;
import android.os.Message;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.api.contacts.ContactRow;
import com.quavelia.everybody.api.contacts.PhoneEntry;
import com.quavelia.everybody.api.requests.ContactRequest;
import com.quavelia.everybody.api.requests.ContactsResult;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.data.EncodedValue;
import com.quavelia.everybody.data.ServerResponse;
import com.quavelia.everybody.data.TimestampRecord;
import com.quavelia.everybody.dialog.PopupDialog;
import com.quavelia.everybody.dialog.ReportWrongNameDialog;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.model.report.MsisdnListRequest;
import com.quavelia.everybody.network.ApiClient;
import com.quavelia.everybody.sync.callback.ApplyListener;
import com.quavelia.everybody.sync.callback.BackgroundExecutor;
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
     * Rebuilt each time the card expands, so it always acts on the contact shown.
     */
    private PopupMenu optionsMenu;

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
        Contact stored = activity.sessionManager.findContactByMobile(contact.mobile);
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
     * Fills moreInfoLayout the way ContactViewHolder.showContactInfo does: the buttons row with its
     * options menu, then one row per shown detail.
     */
    private void showContactInfo() {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        moreInfoLayout.removeAllViews();

        ArrayList<PhoneEntry> phoneEntries = contact.getSortedDetails();

        String sms = contact.mobile;
        View buttonsRow = layoutInflater.inflate(R.layout.contact_mobile_row_layout, moreInfoLayout, false);
        buttonsRow.findViewById(R.id.smsButton).setOnClickListener(v -> ContactActions.sendEmail(activity, sms));
        buttonsRow.findViewById(R.id.callButton).setOnClickListener(v -> ContactActions.dial(activity, sms));
        buttonsRow.findViewById(R.id.optionsButton).setOnClickListener(v -> optionsMenu.show());

        optionsMenu = new PopupMenu(activity, buttonsRow.findViewById(R.id.optionsButton), Gravity.RIGHT);
        optionsMenu.getMenuInflater().inflate(R.menu.contact_popup_menu, optionsMenu.getMenu());
        Contact shown = contact;
        optionsMenu.setOnMenuItemClickListener(menu -> onOptionSelected(shown, sms, menu));

        // Same rules as the history list: no saving for personal contacts and call-log entries, no
        // spam report for personal contacts.
        if (contact.status == 0 && contact.type == 0 || contact.status == 8) {
            optionsMenu.getMenu().findItem(R.id.saveToContactsMenu).setEnabled(false);
        }
        if (contact.status == 0 && contact.type == 0) {
            optionsMenu.getMenu().findItem(R.id.reportSpamMenu).setEnabled(false);
        }

        moreInfoLayout.addView(buttonsRow);

        // The check mark is shown only when there is more than one number to choose from.
        int mobileCount = 0;
        for (PhoneEntry phoneEntry : phoneEntries) {
            if (phoneEntry.type.equalsIgnoreCase("phone") || phoneEntry.type.equalsIgnoreCase("mobile")) {
                mobileCount++;
            }
        }

        for (PhoneEntry phoneEntry : phoneEntries) {
            ContactRow row = ContactActions.createContactRow(activity, contact, phoneEntry);

            // kind 0: hidden row, 1: clickable row, 2: phone number
            if (row.type == 0) {
                continue;
            }

            View rowView = layoutInflater.inflate(R.layout.contact_info_row_layout, moreInfoLayout, false);
            if (row.type == 1) {
                rowView.setOnClickListener(row.clickListener);
                rowView.findViewById(R.id.contentText).setOnClickListener(row.clickListener);
            } else if (mobileCount > 1 && phoneEntry.value.equalsIgnoreCase(sms)) {
                rowView.findViewById(R.id.checkImage).setVisibility(View.VISIBLE);
            }

            TextView descriptionText = rowView.findViewById(R.id.descText);
            TextView contentText = rowView.findViewById(R.id.contentText);
            descriptionText.setText(row.title);
            contentText.setText(row.subtitle);

            moreInfoLayout.addView(rowView);
        }
    }

    private boolean onOptionSelected(Contact contact, String sms, MenuItem menu) {
        if (menu.getItemId() == R.id.saveToContactsMenu) {
            ContactActions.saveContact(activity, contact.bigName, sms);
        } else if (menu.getItemId() == R.id.deleteMenu) {
            try {
                activity.sessionManager.deleteContact(contact);
                dataChanged.apply();
            } catch (Exception e) {
                Logger.logError(e);
            }
        } else if (menu.getItemId() == R.id.refreshMenu) {
            ContactRequest request = new ContactRequest();
            request.msisdn = contact.mobile;
            request.action = "3";

            activity.showWaitScreen(false);
            BackgroundExecutor.executeParallel(() -> sendContactRequest(request));
        } else if (menu.getItemId() == R.id.reportWrongNameMenu) {
            new ReportWrongNameDialog(activity, contact.mobile, dataChanged);
        } else if (menu.getItemId() == R.id.reportSpamMenu) {
            new PopupDialog(activity, activity.getString(R.string.profile18), null, activity.getString(R.string.profile19), activity.getString(R.string.profile20), () -> reportSpam(contact), null);
        } else if (menu.getItemId() == R.id.shareMenu) {
            ContactActions.sendSms(activity, contact.bigName, sms);
        }
        return false;
    }

    private void sendContactRequest(ContactRequest request) {
        ApiClient.sendRequest(activity.handler, ApiEndpoints.getCidUrl(), new EncodedValue(request),
                this::onContactResult, this::onInternetError);
    }

    /**
     * Saves the first returned contact over the stored one; the wait screen is hidden and the owner
     * reloads whatever the reply was.
     */
    private void onContactResult(Message message) {
        ServerResponse response = (ServerResponse) message.obj;
        if (activity.handleResponse(response)) {
            ContactsResult result = GsonHelper.fromJson(response.response, ContactsResult.class);
            if (result != null) {
                result.submit();
                if (result.content != null && result.content.contacts != null && result.content.contacts.size() >= 1) {
                    activity.sessionManager.saveContact(result.content.contacts.get(0), false);
                }
            }
        }
        activity.hideWaitScreen();
        dataChanged.apply();
    }

    private void onInternetError(Message message) {
        activity.hideWaitScreen();
        new PopupDialog(activity, activity.getString(R.string.internet1));
    }

    private void reportSpam(Contact contact) {
        MsisdnListRequest request = new MsisdnListRequest();
        request.msisdnList.add(contact.mobile);

        activity.showWaitScreen(false);
        BackgroundExecutor.executeParallel(() -> sendMsisdnListRequest(request));
    }

    private void sendMsisdnListRequest(MsisdnListRequest request) {
        ApiClient.sendRequest(activity.handler, ApiEndpoints.getSpmUrl(), new EncodedValue(request),
                this::onSpamReported, this::onInternetError);
    }

    private void onSpamReported(Message message) {
        activity.hideWaitScreen();

        ServerResponse response = (ServerResponse) message.obj;
        if (activity.handleResponse(response)) {
            TimestampRecord result = GsonHelper.fromJson(response.response, TimestampRecord.class);
            if (result != null) {
                result.submit();
            }
        }
    }
}
