/*
 * Runs the main screen. It loads recent contacts from the activity's database and shows one card
 * per contact. After the first load, it asks the server about the first contact without a name.
 * The reply is saved and then either refreshes each card in place or, when a card is expanded,
 * rebuilds the list after a short delay. The startup callback fires once, through finishStartup,
 * from whichever path ends first. pendingCount counts lookups the cards report through their
 * listeners, and pull-to-refresh uses it to choose between collapsing and reloading.
 */
package com.quavelia.everybody.background;

import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.dialog.PopupDialog;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.data.EncodedValue;
import com.quavelia.everybody.data.ServerResponse;
import com.quavelia.everybody.api.requests.ContactRequest;
import com.quavelia.everybody.api.requests.ContactsResult;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.sync.callback.ApplyListener;
import com.quavelia.everybody.sync.callback.BackgroundExecutor;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.network.ApiClient;

import java.util.ArrayList;
import java.util.Iterator;

class MainController extends BaseController {
    private TextView emptyInfoText;
    private LinearLayout contentLayout;
    private SwipeRefreshLayout refreshLayout;
    private ArrayList<ContactCardController> contactViews;
    private ArrayList<Contact> contacts;
    /**
     * These listeners are field initializers, so they exist before the constructor runs initViews
     * and hands them to the cards and the search menu.
     */
    private ApplyListener onLookupStarted = () -> this.incrementPending();
    private ApplyListener onLookupFinished = () -> this.decrementPending();
    private ApplyListener collapseAll = () -> this.collapseCards();
    private ApplyListener onDataChanged = () -> this.reloadContacts();
    /**
     * Counts the lookups that cards report as in progress. It is reset to zero on each reload and
     * read by finishRefresh.
     */
    private int pendingCount;

    MainController(MainActivity activity, ApplyListener callback) {
        super(activity, callback);
        this.initViews();
    }

    private void initViews() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View root = activity.inflateView(R.layout.main_layout);
        View menuButton = root.findViewById(R.id.menuButton);
        new MainPopupMenu(this.activity, menuButton);
        this.refreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        this.emptyInfoText = root.findViewById(R.id.emptyInfoText);
        this.contentLayout = root.findViewById(R.id.contentLayout);
        FloatingActionButton searchButton = root.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(this::openSearch);
        this.refreshLayout.setOnRefreshListener(this::showRefreshTask);
        // Posting defers the first load to the UI thread's queue, so it runs after the constructor
        // has returned.
        root.post(this::reloadContacts);
    }

    private void openSearch(View view) {
        new SearchMenu(this.activity, this.collapseAll);
    }

    private void sendContactRequest(ContactRequest contactRequest) {
        ApiClient.sendRequest(this.activity.handler, ApiEndpoints.getCidUrl(), new EncodedValue(contactRequest),
                this::onContactResult, this::onNoInternet);
    }

    private void reloadContacts() {
        // A reload clears the cards' shared attempts counter and the pending count before the new
        // cards are built.
        ContactCardController.attempts = 0;
        this.pendingCount = 0;
        this.fetchContacts();
        this.populateContacts();
        // The flag is set only after populateContacts. So a load that starts while the stored
        // value is anything other than 2 makes no remote request, and the loads after it do.
        if (AppPreferences.getFirstOpen() != 2) {
            AppPreferences.setFirstOpen(2);
        }
    }

    /**
     * A failed request shows the no-internet popup, stops the lookup on every card and still ends
     * startup, so the callback does not keep waiting.
     */
    private void onNoInternet(Message msg) {
        new PopupDialog(this.activity, this.activity.getString(R.string.internet1));
        Iterator<ContactCardController> iterator = MainController.this.contactViews.iterator();

        while (iterator.hasNext()) {
            ContactCardController view = iterator.next();
            view.cancelLookup();
        }

        this.finishStartup();
    }

    private void populateContacts() {
        this.contentLayout.removeAllViews();
        this.contactViews = new ArrayList<>();
        int firstOpen = AppPreferences.getFirstOpen();
        // contacts is null or empty when nothing was loaded. A failed database read leaves the
        // previous list in place.
        if (this.contacts != null && this.contacts.size() != 0) {
            this.emptyInfoText.setVisibility(View.GONE);
            boolean remote = false;

            for (Contact contact : this.contacts) {
                contact.parseDetails();
                // The layout is inflated with attachToRoot set to false so it takes the
                // container's layout parameters. It is added to the container below, once the card
                // is set up.
                View contactLayout = LayoutInflater.from(this.contentLayout.getContext()).inflate(R.layout.contact_layout, this.contentLayout, false);
                ContactCardController contactView = new ContactCardController(this.activity, this.onLookupStarted, this.onLookupFinished, this.collapseAll, contact, contactLayout, this.onDataChanged);
                contactView.show();
                // Only the first unnamed contact is looked up remotely
                if (firstOpen == 2 && !remote && (contact.bigName == null || contact.bigName.isEmpty())) {
                    contactView.startLookup();
                    final ContactRequest contactRequest = new ContactRequest();
                    contactRequest.msisdn = contact.mobile;
                    contactRequest.action = "3";
                    // The request is sent through BackgroundExecutor. Its result comes back
                    // through the activity's handler to onContactResult or onNoInternet.
                    BackgroundExecutor.executeParallel(() -> {
                        MainController.this.sendContactRequest(contactRequest);
                    });
                    remote = true;
                }

                this.contactViews.add(contactView);
                this.contentLayout.addView(contactLayout);
            }

            // Exactly five contacts add one extra empty layout after the last card.
            if (this.contacts.size() == 5) {
                LayoutInflater.from(this.contentLayout.getContext()).inflate(R.layout.empty_layout, this.contentLayout, true);
            }

            // While a lookup is under way, startup ends in the result or failure handler instead
            // of here.
            if (remote) {
                return;
            }
        } else {
            this.emptyInfoText.setVisibility(View.VISIBLE);
        }

        this.finishStartup();
    }

    private void onRefreshed(Message msg) {
        this.populateContacts();
        this.activity.hideWaitScreen();
    }

    private void fetchContacts() {
        Logger.logInfo("Main controller getContacts");

        try {
            this.contacts = this.activity.database.getRecentContacts();
        } catch (Exception e) {
            Logger.logError(e);
        }

    }

    private void onContactResult(Message msg) {
        ServerResponse response = (ServerResponse) msg.obj;
        // The response is parsed only when the activity accepts it. Of the returned contacts, only
        // the first is saved.
        if (this.activity.handleResponse(response)) {
            ContactsResult result = GsonHelper.fromJson(response.response, ContactsResult.class);
            if (result != null) {
                result.saveTst();
                if (result.content != null && result.content.contacts != null && result.content.contacts.size() >= 1) {
                    this.activity.database.saveContact(result.content.contacts.get(0), true);
                }

                this.updateContactStates(msg);
                return;
            }
        }

        // A refused or unreadable reply ends the cards' lookups and the startup like a failed one.
        for (ContactCardController view : this.contactViews) {
            view.cancelLookup();
        }

        this.finishStartup();
    }

    /**
     * If any card is expanded, the list is rebuilt behind a wait screen after a background delay.
     * When every card is collapsed, each card reloads its own contact in place. Startup ends in
     * both cases.
     */
    private void updateContactStates(Message msg) {
        boolean noneExpanded = true;
        Iterator<ContactCardController> iterator = MainController.this.contactViews.iterator();

        ContactCardController view;
        while (iterator.hasNext()) {
            view = iterator.next();
            if (view.isExpanded()) {
                noneExpanded = false;
                break;
            }
        }

        if (!noneExpanded) {
            this.activity.showWaitScreen(false);
            BackgroundExecutor.executeParallel(this::delayedReload);
        } else {
            for (final ContactCardController contactCardController : this.contactViews) {
                contactCardController.reloadContact();
            }
        }

        this.finishStartup();
    }

    private void finishStartup() {
        if (this.callback != null) {
            this.callback.apply();
            // Clearing the callback makes this block, including the creation of the
            // ChangeNotifier, run only once per controller.
            this.callback = null;
            new ChangeNotifier(this.activity);
        }
    }

    private void decrementPending() {
        --this.pendingCount;
    }

    private void incrementPending() {
        ++this.pendingCount;
    }

    private void collapseCards() {
        if (this.contactViews != null) {
            for (final ContactCardController contactCardController : this.contactViews) {
                contactCardController.collapse();
            }
        }
    }

    /**
     * Runs through BackgroundExecutor. It waits 300 ms, rereads the contacts, then posts
     * onRefreshed to the handler, which rebuilds the views and hides the wait screen.
     */
    private void delayedReload() {
        try {
            Thread.sleep(300L);
        } catch (Exception ignored) {
        }

        this.fetchContacts();
        this.activity.handler.postCallback(this::onRefreshed);
    }

    private void showRefreshTask() {
        // The call-log sync calls finishRefresh when it is done.
        new CallLogSyncController(activity, this::finishRefresh);
    }

    private void finishRefresh() {
        // While any card lookup is pending, the list is not rebuilt and the cards are only
        // collapsed. The refresh spinner stops in both cases.
        if (this.pendingCount > 0) {
            this.collapseAll.apply();
        } else {
            this.reloadContacts();
        }

        this.refreshLayout.setRefreshing(false);
    }
}
