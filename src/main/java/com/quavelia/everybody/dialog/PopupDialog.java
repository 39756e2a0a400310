/*
 * Shows a general message dialog with an optional title and description and either one OK button
 * or a confirm/cancel pair. The two short constructors delegate to the full one with a default
 * button label and no listeners, which gives the single-button form. Each button handler dismisses
 * the dialog first and then runs its listener if one was given.
 */
package com.quavelia.everybody.dialog;

import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.sync.callback.ApplyListener;

/**
 * Class for a simple popup dialog
 */
public class PopupDialog
{
    private MainActivity activity;
    private AppCompatDialog dialog;

    public PopupDialog(MainActivity activity, String title, String desc)
    {
        // Passing no second button text selects the single OK-button layout below.
        this(activity, title, desc, activity.getString(R.string.internet2), null, null, null);
    }

    public PopupDialog(MainActivity activity, String desc)
    {
        this(activity, null, desc, activity.getString(R.string.internet2), null, null, null);
    }

    public PopupDialog(MainActivity activity, String title, String desc, String buttonText, String buttonText2, ApplyListener onSuccess, ApplyListener onCancel)
    {
        this.activity = activity;

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
        {
            try
            {
                dialog = new AppCompatDialog(activity);

                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                dialog.setContentView(R.layout.popup_dialog_layout);

                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Back press and outside touch do not close it, so only a button click ends the
                // dialog.
                dialog.setCancelable(false);
                dialog.show();

                TextView titleText = dialog.findViewById(R.id.titleText);
                TextView descText = dialog.findViewById(R.id.descText);

                // A null or empty title hides the view with GONE, so it takes no layout space; the
                // description is handled the same way.
                if (title == null || title.isEmpty())
                    titleText.setVisibility(View.GONE);
                else
                    titleText.setText(title);

                if (desc == null || desc.isEmpty())
                    descText.setVisibility(View.GONE);
                else
                    descText.setText(desc);

                Button confirmButton = dialog.findViewById(R.id.confirmButton);
                Button cancelButton = dialog.findViewById(R.id.cancelButton);
                Button okButton = dialog.findViewById(R.id.okButton);

                // A non-empty second label switches to two-button mode; for example, buttonText
                // "Yes" and buttonText2 "No" label confirm and cancel, while a null or empty
                // buttonText2 shows only the OK button labelled buttonText.
                if (buttonText2 != null && !buttonText2.isEmpty())
                {
                    // INVISIBLE rather than GONE keeps the OK button's layout space while it is
                    // hidden.
                    okButton.setVisibility(View.INVISIBLE);

                    confirmButton.setText(buttonText);
                    // onSuccess serves both the confirm button here and the OK button in the
                    // single-button form.
                    confirmButton.setOnClickListener(view -> onConfirmClicked(onSuccess, view));

                    cancelButton.setText(buttonText2);
                    cancelButton.setOnClickListener(view -> onCancelClicked(onCancel, view));
                }
                else
                {
                    okButton.setVisibility(View.VISIBLE);

                    okButton.setText(buttonText);
                    okButton.setOnClickListener(view -> onOkClicked(onSuccess, view));
                }
            }
            catch (Exception e)
            {
                Logger.logError(e);
            }
        }
    }

    private void dismiss()
    {
        try
        {
            // Skips dismissing once the activity is finishing; any exception from the dismiss is
            // logged instead of thrown.
            if (activity != null && !activity.isFinishing())
                dialog.dismiss();
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    /**
     * Dismissal happens before the listener runs, so a listener that opens another dialog does so
     * after this one is closed; null listeners are skipped.
     */
    private void onCancelClicked(ApplyListener onCancel, View view)
    {
        dismiss();
        if (onCancel != null)
            onCancel.apply();
    }

    private void onConfirmClicked(ApplyListener onConfirm, View view)
    {
        dismiss();
        if (onConfirm != null)
            onConfirm.apply();
    }

    private void onOkClicked(ApplyListener listener, View view)
    {
        dismiss();
        if (listener != null)
            listener.apply();
    }
}
