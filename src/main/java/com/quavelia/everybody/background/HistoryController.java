/*
 * Drives the call history list: it wires a swipe-to-refresh layout and a vertical RecyclerView.
 * Each refresh runs a call-log sync. When the sync's listener fires, the controller reloads
 * history contacts from the database and installs a new adapter. The adapter's own change callback
 * reloads contacts into the existing adapter instead of replacing it.
 */
package com.quavelia.everybody.background;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quavelia.everybody.R;
import com.quavelia.everybody.adapter.ContactAdapter;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.logging.Logger;

import java.util.ArrayList;

public class HistoryController {
    private ArrayList<Contact> contacts;
    private SwipeRefreshLayout refreshLayout;
    private ContactAdapter adapter;
    private MainActivity activity;
    private RecyclerView recyclerView;
    private View rootView;

    public HistoryController(MainActivity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;

        // Clears the shared selection so that no row opens already expanded.
        ContactViewHolder.selectedContact = null;
        initViews();
    }

    private void startHistorySync() {
        // loadAndSetup runs through the activity's handler after the sync attempt, whether or not
        // the sync succeeded.
        new CallLogSyncController(activity, () -> loadAndSetup());
    }

    private void loadContacts() {
        try {
            // On failure contacts keeps its previous value, which is null before the first
            // successful load.
            contacts = activity.database.getHistoryContacts();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    private void setupAdapter() {
        // A new adapter is created after every sync; edits made through it call reloadAdapter.
        adapter = new ContactAdapter(activity, contacts, () -> reloadAdapter());
        recyclerView.setAdapter(adapter);
    }

    private void reloadAdapter() {
        loadContacts();
        adapter.setContacts(contacts);
        adapter.refresh();
    }

    private void loadAndSetup() {
        loadContacts();
        setupAdapter();
    }

    private void onRefresh() {
        // The spinner is stopped at once, so the sync runs without a visible indicator.
        refreshLayout.setRefreshing(false);
        startHistorySync();
    }

    public void initViews() {
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(() -> onRefresh());

        recyclerView = rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager manager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    public void refresh() {
        activity.hideKeyboard();
        startHistorySync();
    }
}
