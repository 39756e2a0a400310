package com.quavelia.everybody.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.background.ContactViewHolder;
import com.quavelia.everybody.sync.callback.ApplyListener;

import java.util.ArrayList;

/**
 * Rows of the history list, one ContactViewHolder per contact.
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactViewHolder> {
    private MainActivity activity;
    private ArrayList<Contact> contacts;
    /**
     * Reads the list again from the database; the holders apply it after they changed a contact.
     */
    private ApplyListener dataChanged;

    public ContactAdapter(MainActivity activity, ArrayList<Contact> contacts, ApplyListener dataChanged) {
        this.activity = activity;
        this.contacts = contacts;
        this.dataChanged = dataChanged;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_row_layout, parent, false);
        return new ContactViewHolder(activity, itemView, this, dataChanged);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        holder.bind(contacts.get(position));
    }

    /**
     * The list is null when HistoryController could not read it; it then shows no rows.
     */
    @Override
    public int getItemCount() {
        return contacts == null ? 0 : contacts.size();
    }

    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    /**
     * Binds every row again, so the expanded row follows ContactViewHolder.selectedContact.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void reload() {
        dataChanged.apply();
    }
}
