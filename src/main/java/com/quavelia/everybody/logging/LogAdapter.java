package com.quavelia.everybody.logging;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Logger entries, one text row each, for the debug log view.
 */
public class LogAdapter extends RecyclerView.Adapter<LogAdapter.EntryHolder> {
    private List<String> entries = new ArrayList<>();

    public void setEntries(List<String> entries) {
        this.entries = entries;
    }

    @Override
    public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EntryHolder(new TextView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(EntryHolder holder, int position) {
        ((TextView) holder.itemView).setText(entries.get(position));
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    static class EntryHolder extends RecyclerView.ViewHolder {
        EntryHolder(TextView view) {
            super(view);
        }
    }
}
