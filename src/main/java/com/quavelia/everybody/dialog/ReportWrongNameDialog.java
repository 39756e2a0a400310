/*
 * Lets the user submit a name for a phone number and applies it locally at once. On confirm, the
 * typed name and number are packed into a one-entry contact list, serialized to JSON with an MD5
 * checksum, and sent on a background thread while a wait screen is shown. The server reply arrives
 * through the activity's handler, where either outcome hides the wait screen and a handled success
 * saves the returned timestamp record. The local database is updated and the caller notified
 * without waiting for the reply.
 */
package com.quavelia.everybody.dialog;

import android.content.DialogInterface;
import android.os.Message;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.data.EncodedValue;
import com.quavelia.everybody.data.ServerResponse;
import com.quavelia.everybody.data.TimestampRecord;
import com.quavelia.everybody.api.people.ContactData;
import com.quavelia.everybody.api.people.SyncRequest;
import com.quavelia.everybody.api.contacts.PhoneEntry;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.network.ApiClient;
import com.quavelia.everybody.sync.MiscUtils;
import com.quavelia.everybody.sync.callback.ApplyListener;
import com.quavelia.everybody.sync.callback.BackgroundExecutor;

import java.util.ArrayList;

/**
 * Class for a dialog where people can report the correct name for a phone number
 */
public class ReportWrongNameDialog
{
    private MainActivity activity;
    private AppCompatDialog dialog;

    public ReportWrongNameDialog(MainActivity activity, String number, ApplyListener onUpdated)
    {
        this.activity = activity;

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed())
        {
            try
            {
                dialog = new AppCompatDialog(activity);

                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                dialog.setContentView(R.layout.report_wrong_name_popup_dialog_layout);

                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Hides the keyboard on every close, including back press and outside touch.
                dialog.setOnDismissListener(dialogInterface -> onDismissed(activity, dialogInterface));

                dialog.show();

                Button confirmButton = dialog.findViewById(R.id.confirmButton);

                Button cancelButton = dialog.findViewById(R.id.cancelButton);

                EditText nameEdit = dialog.findViewById(R.id.nameEdit);
                confirmButton.setOnClickListener(view -> onConfirmClicked(nameEdit, number, activity, onUpdated, view));
                cancelButton.setOnClickListener(this::onCancelClicked);

                // Opens the keyboard on the name field as soon as the dialog is shown.
                activity.requestKeyboard(nameEdit);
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
                activity.hideKeyboard();
                dialog.dismiss();
            }
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    private void onCancelClicked(View view)
    {
        dismiss();
    }

    /**
     * The typed name is not checked, so an empty field is sent and stored as an empty name.
     */
    private void onConfirmClicked(EditText nameEdit, String number, MainActivity activity, ApplyListener onUpdated, View view)
    {
        ContactData data = new ContactData();
        data.fullName = nameEdit.getText().toString();
        data.details = new ArrayList<>();
        // The number becomes the only detail, of type "phone", with an empty third field.
        PhoneEntry entry = new PhoneEntry("phone", number, "");
        data.details.add(entry);

        SyncRequest request = new SyncRequest();

        ArrayList<ContactData> dataArrayList = new ArrayList<>();
        dataArrayList.add(data);
        // The same JSON string is hashed for the checksum and sent as the payload, so both
        // describe the same content.
        String update = GsonHelper.toJson(dataArrayList);

        request.checksum = MiscUtils.md5(update);
        request.action = "add";

        // The wait screen shown here is hidden only by one of the two request callbacks.
        activity.showWaitScreen(false);
        BackgroundExecutor.executeParallel(() -> sendReport(activity, request, update));

        try
        {
            // This is written before the server answers, so a failed request leaves the local name
            // in place. A database exception is logged so that dismissal and onUpdated still run.
            activity.database.setBigName(number, data.fullName);
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }

        dismiss();
        onUpdated.apply();
    }

    private static void onDismissed(MainActivity activity, DialogInterface dialog)
    {
        activity.hideKeyboard();
    }

    /**
     * Failure only hides the wait screen; nothing stored locally is rolled back.
     */
    private static void onRequestFailed(MainActivity activity, Message m)
    {
        activity.hideWaitScreen();
    }

    private static void sendReport(MainActivity activity, SyncRequest request, String update)
    {
        // The request pairs the SyncRequest with its JSON payload, and both callbacks are
        // delivered through activity.handler.
        ApiClient.sendRequest(activity.handler, ApiEndpoints.getSctUrl(), new EncodedValue(request, update),
                m -> onRequestSucceeded(activity, m), m -> onRequestFailed(activity, m));
    }

    private static void onRequestSucceeded(MainActivity activity, Message m)
    {
        activity.hideWaitScreen();

        // The message object is expected to carry a ServerResponse.
        ServerResponse response = (ServerResponse) m.obj;
        // The timestamp record is parsed and saved only when the activity accepts the response; a
        // null parse result is ignored.
        if (activity.handleResponse(response))
        {
            TimestampRecord responseObj = GsonHelper.fromJson(response.response, TimestampRecord.class);

            if (responseObj != null)
                responseObj.saveTst();
        }
    }
}
