/*
 * Drives a contact search screen. Each edit restarts a 200 ms delay on the activity handler.
 * searchRunnable then reads the text and runs a local database search on a background thread;
 * results are scored, sorted, and the first three are shown as cards. Pressing the keyboard search
 * key with fewer than three local matches asks the server, at most once per two seconds. The
 * server's contacts are saved to the database and reloaded through the same local search. query
 * and contacts are shared between threads and are read and replaced under the controller's lock.
 * The constructor must assign the activity and views before setupViews runs.
 */
package com.quavelia.everybody.background;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.dialog.PopupDialog;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.data.Coordinates;
import com.quavelia.everybody.data.EncodedValue;
import com.quavelia.everybody.data.ServerResponse;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.api.contacts.ContactList;
import com.quavelia.everybody.api.geo.GeoSearchRequest;
import com.quavelia.everybody.api.geo.GeoContactsRequest;
import com.quavelia.everybody.sync.Transliterator;
import com.quavelia.everybody.sync.MiscUtils;
import com.quavelia.everybody.sync.callback.ApplyListener;
import com.quavelia.everybody.sync.callback.BackgroundExecutor;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.location.LocationTracker;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.network.ApiClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class SearchController {
    private MainActivity activity;
    private View infoView;
    private EditText searchEdit;

    private LinearLayout resultsLayout;
    /**
     * Card controllers for the cards currently on screen. showResults replaces the list, and
     * collapseRows walks it.
     */
    private ArrayList<ContactCardController> rows;
    private ProgressBar progressBar;
    /**
     * Sorted results of the last local search. It is replaced, not edited, by loadContacts.
     */
    private ArrayList<Contact> contacts;
    /**
     * Highest stored relevance, capped at 1000 in sortByScore. It stays 0 if the database read
     * fails, which removes the recency bonus.
     */
    private double ratingValue;

    /**
     * Time of the last server request sent, used for the two-second limit in requestSearch.
     */
    private long lastSearchTime;
    /**
     * Becomes true after the first server reply, so the empty view then shows the "nothing found"
     * text.
     */
    private boolean hasSearched;
    /**
     * Current search text, rewritten by transliteration and digit joining before use.
     */
    private String query;
    private SwipeRefreshLayout refreshLayout;

// ------------------------------ FIELDS ------------------------------

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Removing both pending runnables before posting restarts the delay. Only the last
            // edit within 200 ms triggers a search, and a queued server search is cancelled.
            activity.handler.removeCallbacks(searchRunnable);
            activity.handler.removeCallbacks(serverSearch);
            activity.handler.postDelayed(searchRunnable, 200L);
        }
    };
    private Runnable searchRunnable = new Runnable() {
        private void runSearch() {
            // query and contacts are shared with the UI thread, so both are only touched under
            // the controller's lock; the query read here is the newest one typed.
            synchronized (SearchController.this) {
                query = Transliterator.instance.transliterate(query);
                // A query of digits and spaces is treated as a number: "12 34 5" becomes "12345".
                // Text with letters keeps its spaces.
                String withoutSpaces = query.replace(" ", "");
                if (withoutSpaces.matches("\\d+")) {
                    query = withoutSpaces;
                }
                loadContacts();
            }
            // Both callbacks are posted after the lock is released, so results are drawn on the
            // handler thread before the progress bar is hidden.
            activity.handler.postCallback(this::onLookupResults);
            activity.handler.postCallback(this::onLookupDone);
        }

        private void onEmptyQuery(Message msg) {
            showResults(msg);
        }

        private void onLookupDone(Message msg) {
            hideProgress();
        }

        private void onLookupResults(Message msg) {
            showResults(msg);
        }

        @Override
        public void run() {
            synchronized (SearchController.this) {
                // Reading the field here, on the handler thread, gives the newest text after the
                // delay.
                query = searchEdit.getText().toString();
                if (!query.isEmpty()) {
                    showProgress();
                    BackgroundExecutor.executeParallel(this::runSearch);
                } else {
                    hideProgress();
                    // An empty query clears results without a database call, and the empty view is
                    // then drawn.
                    contacts.clear();
                    activity.handler.postCallback(this::onEmptyQuery);
                }
            }
        }
    };
    /**
     * Kept as a field so afterTextChanged can remove a pending request by identity.
     */
    private Runnable serverSearch = this::requestSearch;
    private TextView.OnEditorActionListener editorActionListener = this::onEditorAction;

// -------------------------- OTHER METHODS --------------------------

    private static int compareByPriority(Contact o1, Contact o2) {
        try {
            if (o1.score > o2.score) {
                return -1;
            } else if (o1.score < o2.score) {
                return 1;
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    private synchronized void showResults(Message msg) {
        // The view is rebuilt from scratch on each call, and the old card controllers are dropped
        // with rows.
        resultsLayout.removeAllViews();
        rows = new ArrayList<>();
        if (contacts.size() == 0) {
            View view = LayoutInflater.from(resultsLayout.getContext()).inflate(R.layout.no_results_layout, resultsLayout, false);
            TextView textView = view.findViewById(R.id.emptyInfoText);
            // Before any server reply, the layout's default text is left in place.
            if (hasSearched) {
                textView.setText(R.string.search4);
            }
            resultsLayout.addView(view);
            // Permission prompts are added only on Android M and later, where runtime permissions
            // apply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    view = LayoutInflater.from(resultsLayout.getContext()).inflate(R.layout.permission_layout, resultsLayout, false);
                    textView = view.findViewById(R.id.infoText);
                    textView.setText(R.string.searchPermissionsInfo3);
                    resultsLayout.addView(view);
                }
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    view = LayoutInflater.from(resultsLayout.getContext()).inflate(R.layout.permission_layout, resultsLayout, false);
                    textView = view.findViewById(R.id.infoText);
                    textView.setText(R.string.searchPermissionsInfo2);
                    resultsLayout.addView(view);
                } else if (LocationTracker.getLastKnownLocation() == null) {
                    view = LayoutInflater.from(resultsLayout.getContext()).inflate(R.layout.permission_layout, resultsLayout, false);
                    textView = view.findViewById(R.id.titleText);
                    textView.setText(R.string.searchPermissionsInfo5);
                    textView = view.findViewById(R.id.infoText);
                    textView.setText(R.string.searchPermissionsInfo1);
                    resultsLayout.addView(view);
                }
            }
        } else {
            // Only the first three matches get a card
            for (int i = 0; i < 3; i++) {
                if (i < contacts.size()) {
                    final Contact contact = contacts.get(i);
                    // Details are parsed before the card controller reads the contact.
                    contact.parseDetails();
                    View view = LayoutInflater.from(resultsLayout.getContext()).inflate(R.layout.contact_layout, resultsLayout, false);
                    // dataChanged reruns the local search, and collapseAll collapses
                    // every card.
                    ContactCardController controller = new ContactCardController(activity, null, null, collapseAll, contact, view, dataChanged);
                    controller.showDetails();
                    rows.add(controller);
                    resultsLayout.addView(view);
                }
            }
        }
    }

    private synchronized boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // The server is asked only when the local search found fewer than three matches, which
            // is fewer than fill the card slots.
            if (contacts.size() < 3) {
                activity.handler.post(serverSearch);
            }
        }
        // Returning false leaves the action unconsumed, so the keyboard's default handling still
        // runs.
        return false;
    }

    private void setupViews() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        try {
            // A failure here is logged, and ratingValue keeps its current value.
            ratingValue = activity.database.getMaxRelevance();
        } catch (Exception ex) {
            Logger.logError(ex);
        }
        searchEdit = infoView.findViewById(R.id.searchEdit);
        searchEdit.setOnEditorActionListener(editorActionListener);
        searchEdit.addTextChangedListener(textWatcher);
        refreshLayout = infoView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this::pullToRefresh);
        resultsLayout = infoView.findViewById(R.id.contentLayout);
        searchEdit.requestFocus();
        activity.requestKeyboard(searchEdit);
        // contacts must exist before the posted showResults reads its size; this first call draws
        // the empty view.
        contacts = new ArrayList<>();
        activity.handler.postCallback(this::showResults);
    }

    private void onSearchResponse(Message msg) {
        hideProgress();
        // Set even when the reply is rejected, so later empty results show the "nothing found"
        // text.
        hasSearched = true;
        ServerResponse response = (ServerResponse) msg.obj;
        if (activity.handleResponse(response)) {
            GeoContactsRequest result = GsonHelper.fromJson(response.response, GeoContactsRequest.class);
            if (result != null) {
                // saveTst runs on every parsed reply, including one with no contacts.
                result.saveTst();
                ContactList payload = result.content;
                if (payload != null && payload.contacts != null) {
                    if (payload.contacts.size() > 0) {
                        try {
                            activity.database.saveSearchResults(payload.contacts);
                        } catch (Exception ex) {
                            Logger.logError(ex);
                        }
                    }
                }
                // Reloads after the save so the shown cards come from searchContacts and
                // sortByScore, not directly from the response.
                loadContacts();
                activity.handler.postCallback(this::showResults);
            }
        }
    }

    private void showProgress() {
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    private void onSearchError(Message msg) {
        hideProgress();
        new PopupDialog(activity, activity.getString(R.string.internet1));
    }

    private void hideProgress() {
        progressBar.setVisibility(ProgressBar.INVISIBLE);
    }

    private synchronized void loadContacts() {
        try {
            if (query != null && !query.isEmpty()) {
                contacts = activity.database.searchContacts(query);
                sortByScore();
            } else {
                contacts = new ArrayList<>();
            }
        } catch (Exception ex) {
            Logger.logError(ex);
        }
    }

    private synchronized void requestSearch() {
        // Whitespace-only queries are ignored, so nothing is sent.
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(query.trim())) {
            GeoSearchRequest request = new GeoSearchRequest();
            // The lowercased, transliterated text is stored back into query even if the rate limit
            // then blocks the send.
            query = Transliterator.instance.transliterate(query.toLowerCase());
            request.searchString = query.trim();
            Location location = LocationTracker.getLastKnownLocation();
            if (location != null) {
                request.lat = String.valueOf(location.getLatitude());
                request.lon = String.valueOf(location.getLongitude());
            }
            // At most one server search every two seconds
            if (System.currentTimeMillis() - lastSearchTime > 2000L) {
                // For example, presses at 0 ms, 1500 ms and 2100 ms send only the first and third.
                // The skipped press shows no progress and gives no feedback.
                lastSearchTime = System.currentTimeMillis();
                showProgress();
                BackgroundExecutor.executeParallel(() -> performSearch(request));
            }
        }
    }

    private void performSearch(GeoSearchRequest request) {
        ApiClient.sendRequest(activity.handler, ApiEndpoints.getSrcUrl(), new EncodedValue(request), this::onSearchResponse, this::onSearchError);
    }

    // Score combines the base score, recency of the last contact and distance, then sorts descending
    private void sortByScore() {
        for (Contact contact : contacts) {
            // The cap is checked on each pass but only lowers the value once; a stored relevance
            // of 1500 scores as 1000.
            if (ratingValue > 1000) {
                ratingValue = 1000;
            }
            double recencyBonus = 0;
            if (contact.history != null) {
                recencyBonus = Calendar.getInstance().getTimeInMillis() - contact.history.getTime();
                int daysAgo = (int) (recencyBonus / DateUtils.DAY_IN_MILLIS);
                // daysAgo is whole days since the last contact. With ratingValue 600, today gives
                // 600/2 = 300, and four days ago gives 600/6 = 100.
                recencyBonus = ratingValue / (daysAgo + 2);
            }
            double distance = 0;
            Location loc = LocationTracker.getLastKnownLocation();
            if (contact.positionJson != null) {
                // position and distance are written onto the contact as side effects of scoring.
                contact.position = GsonHelper.fromJson(contact.positionJson, Coordinates.class);
                if (loc != null) {
                    if (contact.position != null) {
                        contact.distance = MiscUtils.distance(contact.position.latitude, contact.position.longitude, loc.getLatitude(), loc.getLongitude(), 'K');
                        // A contact 5 units away gets -2005. Any contact whose position parses
                        // while a device location is known drops at least 2000 below contacts
                        // without one.
                        distance = -2000.0 - contact.distance;
                    }
                }
            }
            // Relevance plus recency minus distance. For example, 50 + 100 - 2005 = -1855.
            contact.score = contact.relevance + recencyBonus + distance;
        }
        // The list is sorted in place, which is why callers hold the lock through loadContacts.
        Collections.sort(contacts, SearchController::compareByPriority);
    }

    private void refreshContacts() {
        // The tracker is built only for the work its constructor does.
        new LocationTracker(activity);
        // The local search reruns through the same runnable, so the current text is read again.
        activity.handler.post(searchRunnable);
        // The spinner is stopped at once rather than when the search finishes; the progress bar
        // shows the search instead.
        refreshLayout.setRefreshing(false);
    }

    private ApplyListener dataChanged = new ApplyListener() {
        @Override
        public void apply() {
            refreshContacts();
        }
    };

    private void collapseRows() {
        // rows comes from the last showResults, so only cards currently shown are collapsed.
        for (ContactCardController row : rows) {
            row.collapse();
        }
    }

    private ApplyListener collapseAll = new ApplyListener() {
        @Override
        public void apply() {
            collapseRows();
        }
    };

    private void pullToRefresh() {
        // Same steps as refreshContacts, triggered by a swipe instead of a card's data change.
        new LocationTracker(activity);
        activity.handler.post(searchRunnable);
        refreshLayout.setRefreshing(false);
    }

// --------------------------- CONSTRUCTORS ---------------------------

    public SearchController(MainActivity activity, View parent, ProgressBar pb) {
        this.activity = activity;
        infoView = parent;
        progressBar = pb;
        // setupViews needs the activity, infoView and progressBar set above.
        setupViews();
    }

    public void focusSearch() {
        // Used when the screen is shown again, to bring back focus and the keyboard.
        searchEdit.requestFocus();
        activity.requestKeyboard(searchEdit);
    }
}
