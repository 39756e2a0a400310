/*
 * Plain holder for one display row: title, subtitle, icon resource and click handler.
 */
package com.quavelia.everybody.api.contacts;

import android.view.View;

public class ContactRow {
    public String title;
    public String subtitle;
    public int iconResId;

    public View.OnClickListener clickListener;
}
