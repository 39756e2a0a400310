/*
 * Shows an account-deletion confirmation dialog that asks the user to type back a randomly
 * generated number before confirming. The constructor builds the dialog, picks the code, writes it
 * into the description and wires a text watcher and two buttons. The confirm click compares the
 * typed text with the stored code and calls exactly one of the two listeners, and every close path
 * hides the keyboard.
 */
package com.quavelia.everybody.dialog;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.sync.callback.ApplyListener;

import java.util.Random;

/**
 * Class for a delete account dialog
 */
public class DeleteAccountDialog
{
    private MainActivity activity;
    private AppCompatDialog dialog;

    /**
     * Code the user must type; it is set once in the constructor and read by both the text watcher
     * and the confirm handler.
     */
    private int randomCode;

    public DeleteAccountDialog(MainActivity activity, ApplyListener onFail, ApplyListener onSuccess)
    {
        this.activity = activity;

        // Nothing is built or shown for a missing, finishing or destroyed activity, so the dialog
        // field stays null in that case.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
        {
            try
            {
                dialog = new AppCompatDialog(activity);

                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                dialog.setContentView(R.layout.delete_popup_dialog_layout);

                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Covers closes that bypass the buttons, such as back press or outside touch, so
                // the keyboard is hidden on every path.
                dialog.setOnDismissListener(dialogInterface -> onDismissed(activity, dialogInterface));

                Button confirmButton = dialog.findViewById(R.id.confirmButton);
                Button cancelButton = dialog.findViewById(R.id.cancelButton);
                EditText numberEdit = dialog.findViewById(R.id.numberEdit);

                Random random = new Random();
                // The range is 0 to 999998, and the number is shown without padding, so a code of
                // 42 is displayed and must be typed as "42".
                randomCode = random.nextInt(999999);

                TextView descText = dialog.findViewById(R.id.descText);
                // The description reads as the first string, a space, the code, a space, then the
                // second string.
                descText.setText(activity.getString(R.string.deleteAccountPopup2) + " " + String.valueOf(randomCode) + " " + activity.getString(R.string.deleteAccountPopup3));

                numberEdit.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void afterTextChanged(Editable editable)
                    {
                        // The button text changes once the shown code has been typed in
                        if (editable.toString().equalsIgnoreCase(String.valueOf(randomCode)))
                            confirmButton.setText(R.string.profile16);
                        else
                            confirmButton.setText(R.string.profile15);
                    }
                });

                // The edit field and both listeners are captured here so the click handler can
                // compare the typed text at click time.
                confirmButton.setOnClickListener(view -> onConfirmClicked(numberEdit, onSuccess, onFail, view));
                cancelButton.setOnClickListener(this::onCancelClicked);

                dialog.show();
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
            if (activity != null && !activity.isFinishing())
            {
                // The keyboard is hidden before the dialog closes, and nothing happens once the
                // activity is finishing.
                activity.hideKeyboard();
                dialog.dismiss();
            }
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    /**
     * Only an exact text match counts, so with code 4213 an input of "04213" or " 4213" calls
     * onFail. The chosen listener runs before the dialog is dismissed, and the dialog closes
     * whichever outcome.
     */
    private void onConfirmClicked(EditText numberEdit, ApplyListener onSuccess, ApplyListener onFail, View view)
    {
        if (numberEdit.getText().toString().equalsIgnoreCase(String.valueOf(randomCode)))
            onSuccess.apply();
        else
            onFail.apply();

        dismiss();
    }

    private void onCancelClicked(View view)
    {
        dismiss();
    }

    private static void onDismissed(MainActivity activity, DialogInterface dialog)
    {
        activity.hideKeyboard();
    }
}
