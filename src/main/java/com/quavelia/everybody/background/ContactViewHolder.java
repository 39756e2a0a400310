/*
 * Shows one contact in a RecyclerView row and, for the selected contact, expands the row with
 * call, SMS and options buttons plus one row per phone detail. Selection is shared by all holders
 * through the static selectedContact: a tap toggles it and refreshes the adapter, and bind expands
 * whichever holder's contact has the same mobile. Menu actions that reach the server run on the
 * background executor. Results come back through activity.handler to callbacks that hide the wait
 * screen, store data and reload the list. Local database changes notify the dataChanged listener.
 */
package com.quavelia.everybody.background;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavelia.everybody.R;
import com.quavelia.everybody.adapter.ContactAdapter;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.data.ServerResponse;
import com.quavelia.everybody.api.requests.ContactRequest;
import com.quavelia.everybody.api.requests.ContactsResult;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.api.contacts.ContactRow;
import com.quavelia.everybody.api.contacts.PhoneEntry;
import com.quavelia.everybody.data.EncodedValue;
import com.quavelia.everybody.data.TimestampRecord;
import com.quavelia.everybody.dialog.PopupDialog;
import com.quavelia.everybody.dialog.ReportWrongNameDialog;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.model.report.MsisdnListRequest;
import com.quavelia.everybody.network.ApiClient;
import com.quavelia.everybody.sync.callback.ApplyListener;
import com.quavelia.everybody.sync.callback.BackgroundExecutor;
import com.quavelia.everybody.views.HistoryContactImage;

import java.util.ArrayList;

public class ContactViewHolder extends RecyclerView.ViewHolder {
    /**
     * Static, so one selection is shared by every holder; toggleSelection compares by reference,
     * while bind compares by mobile number.
     */
    public static Contact selectedContact;

    private TextView nameText;
    private TextView infoText;
    private HistoryContactImage contactImage;

    private ContactAdapter adapter;
    private LinearLayout moreInfoLayout;
    private ApplyListener dataChanged;
    private MainActivity activity;

    private View.OnClickListener clickListener = view -> toggleSelection(view);

    public ContactViewHolder(MainActivity activity, View itemView, ContactAdapter adapter, ApplyListener dataChanged) {
        super(itemView);
        this.activity = activity;

        nameText = itemView.findViewById(R.id.nameText);
        infoText = itemView.findViewById(R.id.infoText);
        contactImage = itemView.findViewById(R.id.contactImage);
        moreInfoLayout = itemView.findViewById(R.id.moreInfoLayout);

        this.adapter = adapter;
        this.dataChanged = dataChanged;

        // toggleSelection reads the contact from the view tag that bind sets, so bind must run
        // before a tap is handled.
        itemView.setOnClickListener(clickListener);
    }

    /**
     * Failure path of the spam report started in reportSpam; it hides the wait screen shown there.
     */
    private void onSpamReportError(Message message) {
        activity.hideWaitScreen();

        new PopupDialog(activity, activity.getString(R.string.internet1));
    }

    private void sendSms(String value, View view) {
        ContactActions.sendSms(activity, value);
    }

    private void dialNumber(String number, View view) {
        ContactActions.dial(activity, number);
    }

    /**
     * The options button is created in showContactInfo together with optionsMenu, so the menu
     * exists whenever this listener can fire.
     */
    private void showOptionsMenu(View view) {
        optionsMenu.show();
    }

    /**
     * Rebuilt on each showContactInfo call, so it always belongs to the most recently expanded
     * contact.
     */
    private PopupMenu optionsMenu;

    /**
     * Dispatches on the menu item id and returns false for every item.
     */
    private boolean onOptionSelected(Contact contact, String mobile, MenuItem item) {
        if (item.getItemId() == R.id.saveToContactsMenu) {
            ContactActions.saveContact(activity, contact.bigName, mobile);
        } else if (item.getItemId() == R.id.deleteMenu) {
            try {
                activity.database.deleteContact(contact);
                // The list is refreshed only after a successful delete; if deleteContact throws,
                // the error is logged and the list is left as it was.
                dataChanged.apply();
            } catch (Exception e) {
                Logger.logError(e);
            }
        } else if (item.getItemId() == R.id.refreshMenu) {
            ContactRequest request = new ContactRequest();
            request.msisdn = contact.mobile;
            // Action "3" asks the server for this number's profile; the reply is handled in
            // onProfileLoaded or onInternetError.
            request.action = "3";

            // The wait screen shown here is hidden by whichever of those two callbacks runs.
            activity.showWaitScreen(false);
            BackgroundExecutor.executeParallel(() -> sendContactRequest(request));
        } else if (item.getItemId() == R.id.reportWrongNameMenu) {
            new ReportWrongNameDialog(activity, contact.mobile, () -> applyChanges());
        } else if (item.getItemId() == R.id.reportSpamMenu) {
            // A confirmation popup is shown, and reportSpam is passed to it as the action to run.
            new PopupDialog(activity, activity.getString(R.string.profile18), null, activity.getString(R.string.profile19), activity.getString(R.string.profile20), () -> reportSpam(contact), null);
        } else if (item.getItemId() == R.id.shareMenu) {
            ContactActions.shareContact(activity, contact.bigName, mobile);
        }
        return false;
    }

    private void applyChanges() {
        dataChanged.apply();
    }

    private void sendContactRequest(ContactRequest request) {
        // Both callbacks are delivered through activity.handler, so they can touch views.
        ApiClient.sendRequest(activity.handler,
                ApiEndpoints.getCidUrl(), new EncodedValue(request),
                message -> onProfileLoaded(message),
                message -> onInternetError(message)
        );
    }

    private void onInternetError(Message message) {
        activity.hideWaitScreen();

        new PopupDialog(activity, activity.getString(R.string.internet1));
    }

    private void onProfileLoaded(Message message) {
        ServerResponse response = (ServerResponse) message.obj;
        if (activity.handleResponse(response)) {
            ContactsResult result = GsonHelper.fromJson(response.response, ContactsResult.class);
            if (result != null) {
                // saveTst runs for any parsed result, even one without contacts.
                result.saveTst();
                if (result.content != null && result.content.contacts != null && result.content.contacts.size() >= 1) {
                    // Only the first returned contact is stored. Its eventType is reset to 0 before
                    // the update.
                    result.content.contacts.get(0).eventType = 0;
                    activity.database.saveContact(result.content.contacts.get(0), false);
                }
            }
        }
        // These run whether or not the response was accepted or parsed, so this path always clears
        // the wait screen.
        adapter.reload();
        activity.hideWaitScreen();
    }

    private void reportSpam(Contact contact) {
        MsisdnListRequest request = new MsisdnListRequest();
        request.msisdnList.add(contact.mobile);

        activity.showWaitScreen(false);
        BackgroundExecutor.executeParallel(() -> sendMsisdnListRequest(request));
    }

    private void sendMsisdnListRequest(MsisdnListRequest request) {
        ApiClient.sendRequest(activity.handler,
                ApiEndpoints.getSpmUrl(), new EncodedValue(request),
                message -> onSpamReported(message),
                message -> onSpamReportError(message)
        );
    }

    private void onSpamReported(Message message) {
        // The wait screen is hidden first, regardless of whether the response is accepted.
        activity.hideWaitScreen();

        ServerResponse response = (ServerResponse) message.obj;
        if (activity.handleResponse(response)) {
            TimestampRecord result = GsonHelper.fromJson(response.response, TimestampRecord.class);
            if (result != null) {
                result.saveTst();
            }
        }
    }

    private void toggleSelection(View view) {
        Contact contact = (Contact) view.getTag();
        // Tapping the selected contact again clears the selection. A refresh redraws every row, so
        // the previously expanded row collapses.
        selectedContact = contact == selectedContact ? null : contact;

        adapter.refresh();
    }

    private void expandDetails() {
        moreInfoLayout.setVisibility(View.VISIBLE);
        // bind resets infoText to one line on every bind, so this expansion lasts only while the
        // row stays selected.
        nameText.setMaxLines(5);
        infoText.setMaxLines(5);
    }

    private void loadContactPhoto(Contact contact) {
        // The image is cleared first so that a recycled row does not keep the previous contact's
        // picture.
        contactImage.setImageDrawable(null);
        // Glide is not started for an activity that is finishing or destroyed.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            String photoUrl = contact.getPhotoUrl();
            int color = Color.parseColor(contact.color);
            contactImage.setColorAndBadge(color, contact.getInitial());
            if (photoUrl != null) {
                Glide.with(activity).load(photoUrl).into(contactImage);
            }
        }
    }

    public void bind(Contact contact) {
        // Details are parsed before anything below reads them.
        contact.parseDetails();
        infoText.setMaxLines(1);

        ContactCardController.bindNameAndInfo(activity, nameText, infoText, contact);
        loadContactPhoto(contact);
        itemView.setTag(contact);

        // Rows start collapsed, because a recycled holder may have been expanded for another
        // contact.
        moreInfoLayout.setVisibility(View.GONE);

        // Matching by mobile ignoring case keeps a contact expanded after the list reloads and its
        // object is replaced.
        if (selectedContact != null && selectedContact.mobile.equalsIgnoreCase(contact.mobile)) {
            showContactInfo(contact);
            expandDetails();

            ContactCardController.bindInfo(activity, infoText, contact);
        }
    }

    void showContactInfo(Contact contact) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Old views are removed first so that repeated binds do not stack duplicate rows.
        moreInfoLayout.removeAllViews();

        ArrayList<PhoneEntry> phoneEntries = contact.getSortedDetails();

        String mobile = contact.mobile;
        View buttonsRow = layoutInflater.inflate(R.layout.contact_mobile_row_layout, moreInfoLayout, false);
        buttonsRow.findViewById(R.id.smsButton).setOnClickListener(view -> sendSms(mobile, view));
        buttonsRow.findViewById(R.id.callButton).setOnClickListener(view -> dialNumber(mobile, view));
        buttonsRow.findViewById(R.id.optionsButton).setOnClickListener(view -> showOptionsMenu(view));

        optionsMenu = new PopupMenu(activity, buttonsRow.findViewById(R.id.optionsButton), Gravity.RIGHT);
        optionsMenu.getMenuInflater().inflate(R.menu.contact_popup_menu, optionsMenu.getMenu());
        optionsMenu.setOnMenuItemClickListener(item -> onOptionSelected(contact, mobile, item));

        // Since && binds tighter than ||, saving is disabled for status 0 with type 0, and for any
        // status-8 call-log entry.
        if (contact.status == 0 && contact.type == 0 || contact.status == 8) {
            optionsMenu.getMenu().findItem(R.id.saveToContactsMenu).setEnabled(false);
        }

        // Spam reporting is disabled only for status 0 with type 0.
        if (contact.status == 0 && contact.type == 0) {
            optionsMenu.getMenu().findItem(R.id.reportSpamMenu).setEnabled(false);
        }

        moreInfoLayout.addView(buttonsRow);

        // The check mark only makes sense when there is a choice. It is shown only if more than
        // one phone or mobile entry exists, and it marks the entry whose value equals
        // contact.mobile.
        int mobileCount = 0;
        for (PhoneEntry phoneEntry : phoneEntries) {
            if (phoneEntry.type.equalsIgnoreCase("phone") || phoneEntry.type.equalsIgnoreCase("mobile")) {
                mobileCount++;
            }
        }

        for (PhoneEntry phoneEntry : phoneEntries) {
            ContactRow row = ContactActions.createContactRow(activity, contact, phoneEntry);

            // kind 0: hidden row, 1: clickable row, 2: plain info row
            if (row.type == 0) {
                continue;
            }

            View rowView = null;

            if (row.type == 1) {
                rowView = layoutInflater.inflate(R.layout.contact_info_row_layout, moreInfoLayout, false);
                // The listener is also set on the content text, so taps on the text act like taps
                // on the row.
                rowView.setOnClickListener(row.clickListener);
                rowView.findViewById(R.id.contentText).setOnClickListener(row.clickListener);
            } else if (row.type == 2) {
                rowView = layoutInflater.inflate(R.layout.contact_info_row_layout, moreInfoLayout, false);
                // Only plain info rows can show the check. For example, with one phone and one
                // mobile entry, mobileCount is 2 and the entry equal to mobile is marked.
                if (mobileCount > 1 && phoneEntry.value.equalsIgnoreCase(mobile)) {
                    rowView.findViewById(R.id.checkImage).setVisibility(View.VISIBLE);
                }
            }

            TextView descriptionText = rowView.findViewById(R.id.descText);
            TextView contentText = rowView.findViewById(R.id.contentText);

            descriptionText.setText(row.title);
            contentText.setText(row.subtitle);

            moreInfoLayout.addView(rowView);
        }

        moreInfoLayout.invalidate();
    }
}
