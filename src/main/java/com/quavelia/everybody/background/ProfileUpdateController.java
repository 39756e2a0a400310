/*
 * Shows a profile screen where the user edits a display name, can fill the name and picture from a
 * Facebook login, and saves the result to the server. initView inflates the layout and wires the
 * buttons, and a text watcher keeps the avatar's initial in step with the name field. Saving
 * builds a request from the field and stored Facebook values, sends it on a background executor,
 * and gets the reply back through the activity's handler in onSaveResponse or onSaveError. Cancel,
 * the back handler and a successful save all leave through finishProfile, which calls the callback
 * given to BaseController. In mode 0 cancel is hidden and no back handler is attached, so within
 * this class saving is the only way out.
 */
package com.quavelia.everybody.background;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.analytics.Analytics;
import com.quavelia.everybody.dialog.PopupDialog;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.data.EncodedValue;
import com.quavelia.everybody.data.ServerResponse;
import com.quavelia.everybody.api.auth.LookupResponse;
import com.quavelia.everybody.api.auth.VerificationRequest;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.sync.callback.ApplyListener;
import com.quavelia.everybody.sync.callback.BackgroundExecutor;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.network.ApiClient;
import com.quavelia.everybody.views.ContactImage;

import org.json.JSONException;
import org.json.JSONObject;

class ProfileUpdateController extends BaseController {

    private EditText nameEdit;
    private TextView mobileText;
    private int color;
    private ContactImage profileImage;
    private View layout;

    /**
     * Zero is the first-time setup: cancel is hidden and no back handler is attached; any other
     * value adds both and relabels the next button.
     */
    private int mode;

    /**
     * Java runs the listener field initialisers right after super(), before this body, so initView
     * can attach them without seeing null.
     */
    ProfileUpdateController(MainActivity activity, ApplyListener callback, int mode) {
        super(activity, callback);
        this.mode = mode;

        initView();
    }

    private void initView() {
        // Red fill used for the avatar while the name field holds text; a gray fill is used when
        // it is empty.
        color = Color.parseColor("#ea2134");
        layout = activity.inflateView(R.layout.update_profile_layout);

        TextView nextButton = layout.findViewById(R.id.nextButton);

        if (mode == 0) {
            layout.findViewById(R.id.cancelButton).setVisibility(View.GONE);
        } else {
            // The back handler is stored as the layout's tag, so back handling that reads the tag
            // finishes the screen the same way cancel does.
            layout.setTag((BackPressListener) this::finishProfile);
            nextButton.setText(activity.getString(R.string.profile14));
            layout.findViewById(R.id.cancelButton).setOnClickListener(cancelListener);
        }

        nextButton.setOnClickListener(nextListener);

        profileImage = layout.findViewById(R.id.profileImage);
        nameEdit = layout.findViewById(R.id.nameEdit);
        mobileText = layout.findViewById(R.id.mobileText);

        mobileText.setText(AppPreferences.getMobile());
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "Ana" draws "A" on the red avatar; clearing the field draws a
                // gray avatar with no letter.
                String name = s.toString();
                if (name.length() > 0) {
                    profileImage.setImage(color, name.substring(0, 1));
                } else {
                    profileImage.setImage(activity.getResources().getColor(R.color.gray), "");
                }
            }
        });
        layout.findViewById(R.id.useFbInfoButton).setOnClickListener(useFbListener);

        // Set after the watcher is added, so the stored name fires it and the avatar initial is
        // drawn at once.
        nameEdit.setText(AppPreferences.getName());
        nameEdit.clearFocus();
        // Posting defers hiding the keyboard until after this setup has returned on the UI thread.
        nameEdit.post(activity::hideKeyboard);

        // With a saved Facebook id, that profile picture is loaded into the same avatar view the
        // initial was drawn into.
        if (!TextUtils.isEmpty(AppPreferences.getFbId())) {
            loadProfilePicture(AppPreferences.getFbId());
        }
    }


    /**
     * Undoes the inflate done in initView by removing the layout from the activity.
     */
    void removeLayout() {
        activity.removeView(layout);
    }


    private void saveProfile() {
        activity.showWaitScreen(false);

        VerificationRequest request = new VerificationRequest();
        request.action = "profile_update";
        // The name is read from the field at send time; fbId and fbName come from preferences,
        // which fetchFacebookInfo fills.
        request.name = nameEdit.getText().toString();
        request.fbId = AppPreferences.getFbId();
        request.fbName = AppPreferences.getFbName();

        activity.showWaitScreen(false);

        // The network call runs off the UI thread; its result comes back through activity.handler
        // to onSaveResponse or onSaveError.
        BackgroundExecutor.executeParallel(() -> sendProfileUpdate(request));
    }

    private void sendProfileUpdate(VerificationRequest request) {
        ApiClient.sendRequest(activity.handler, ApiEndpoints.getUprUrl(), new EncodedValue(request), this::onSaveResponse, this::onSaveError);
    }

    private void onSaveResponse(Message msg) {
        activity.hideWaitScreen();

        ServerResponse response = (ServerResponse) msg.obj;

        // When handleResponse returns false nothing is stored and the screen stays open for
        // another try.
        if (activity.handleResponse(response)) {
            // Reads the field again rather than the name held in the request.
            AppPreferences.setName(nameEdit.getText().toString());
            LookupResponse lookupResponse = GsonHelper.fromJson(response.response, LookupResponse.class);

            // A body that does not parse into a LookupResponse still finishes the screen; only the
            // saveTst step is skipped.
            if (lookupResponse != null) {
                lookupResponse.saveTst();
            }

            finishProfile();
        }
    }

    private void onSaveError(Message msg) {
        activity.hideWaitScreen();

        // The screen stays open after the dialog, so the user can press next again.
        new PopupDialog(activity, activity.getString(R.string.internet1));
    }


    //region Listeners
    private final View.OnClickListener cancelListener = view -> onCancelClick(view);

    private final View.OnClickListener nextListener = view -> onNextClick(view);

    private final View.OnClickListener useFbListener = view -> fetchFacebookInfo(view);

    private void onCancelClick(View view) {
        finishProfile();
    }

    private void onNextClick(View view) {
        saveProfile();
    }
    //endregion

    //region Facebook
    private void fetchFacebookInfo(View view) {
        activity.keepRunning = true;
        activity.logInWithFacebook(new FacebookCallback<LoginResult>() {
            private void handleProfile(JSONObject object, GraphResponse response) {
                if (object != null) {
                    try {
                        // Both keys are required; if either is absent getString throws before any
                        // field or preference is changed, and the error is only logged.
                        String id = object.getString("id");
                        String name = object.getString("name");

                        // Setting the text fires the watcher, so the avatar letter changes before
                        // the picture load starts.
                        nameEdit.setText(name);
                        loadProfilePicture(id);

                        AppPreferences.setFbId(id);
                        AppPreferences.setFbName(name);

                        Analytics.logEvent("fb_signin");
                    } catch (JSONException e) {
                        Logger.logError(e);
                    }
                }
            }

            // A cancelled or failed login leaves the form unchanged.
            @Override
            public void onCancel() {

            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Graph "me" request asks only for id and name, the two keys handleProfile
                // reads, and runs asynchronously after login succeeds.
                GraphRequest req = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> handleProfile(object, response));
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name");
                req.setParameters(parameters);
                req.executeAsync();
            }

            @Override
            public void onError(FacebookException error) {

            }
        });
    }

    private void loadProfilePicture(String id) {
        // Glide rejects a load for a destroyed activity, so the picture is skipped once the
        // activity is finishing or gone.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // The id goes into the Graph picture path with a fixed 160 by 160 size.
            String picUrl = "https://graph.facebook.com/" + id + "/picture?height=160&type=normal&width=160";

            Glide.with(activity).load(picUrl).into(profileImage);
        }
    }
    //endregion

    private void finishProfile() {
        // Shared exit for cancel, back and a successful save; the keyboard is hidden before
        // control passes to the callback given at construction.
        activity.hideKeyboard();
        callback.apply();
    }

}
