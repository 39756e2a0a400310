/*
 * Plain holder for one display row: kind, title, subtitle, icon resource and click handler.
 */
package com.quavelia.everybody.api.contacts;

import android.view.View;

public class ContactRow {
    // Row kind: 0 hidden, 1 clickable entry, 2 phone number
    public int type;
    public String title;
    public String subtitle;
    public int iconResId;

    public View.OnClickListener clickListener;
}
