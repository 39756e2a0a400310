package com.quavelia.everybody.background;

import android.content.pm.PackageInfo;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.quavelia.everybody.R;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.dialog.DeleteAccountDialog;
import com.quavelia.everybody.dialog.PopupDialog;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.data.EncodedValue;
import com.quavelia.everybody.api.auth.ServerRequest;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.settings.BackupPreferences;
import com.quavelia.everybody.sync.callback.ApplyListener;
import com.quavelia.everybody.sync.callback.BackgroundExecutor;
import com.quavelia.everybody.logging.Logger;
import com.quavelia.everybody.network.ApiClient;

import java.util.Locale;

// Controller for the "About" page
class AboutController extends BaseController
{
	// Views used by the controller
	private View rootView;
	private TextView versionText;
	private TextView debugIdText;
	private View.OnClickListener termsClickListener = this::openTerms;
	private View.OnClickListener websiteClickListener = this::openWebsite;
	private View.OnClickListener privacyClickListener = this::openPrivacy;
	private ApplyListener deleteAccountAction = this::deleteAccount;
	private ApplyListener signOutAction = this::resetAccount;
	private View.OnClickListener deleteClickListener = this::showDeleteDialog;
	private View.OnClickListener signOutClickListener = this::confirmSignOut;
	private View.OnClickListener backClickListener = this::onBackClicked;

	AboutController(MainActivity activity, ApplyListener listener)
	{
		super(activity, listener);
		initialize();
	}

	private void initialize()
	{
		Logger.logInfo("AboutController - initialize");

		// Add About layout and set it as top view
		rootView = activity.inflateView(R.layout.about_layout);
		// The tag lets MainActivity.onBackPressed close this page instead of the activity.
		rootView.setTag((BackPressListener) this::closeAbout);

		// Initialize views on About page
		versionText = rootView.findViewById(R.id.appVersionText);
		debugIdText = rootView.findViewById(R.id.debugIdText);
		rootView.findViewById(R.id.backButton).setOnClickListener(backClickListener);
		rootView.findViewById(R.id.websiteButton).setOnClickListener(websiteClickListener);
		rootView.findViewById(R.id.termsButton).setOnClickListener(termsClickListener);
		rootView.findViewById(R.id.privacyButton).setOnClickListener(privacyClickListener);
		rootView.findViewById(R.id.deleteButton).setOnClickListener(deleteClickListener);
		rootView.findViewById(R.id.signOutButton).setOnClickListener(signOutClickListener);

		// Show version number
		try
		{
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			versionText.setText(pInfo.versionName);
		}
		catch (Exception ex)
		{
			// A lookup failure leaves a placeholder label instead of a blank field.
			versionText.setText("App version");
		}

		// Show debug id
		String deviceId = BackupPreferences.getToken();
		// Shows the first 8 characters of the backup token; the token must be non-null and at
		// least 8 long, or this throws.
		debugIdText.setText(deviceId.substring(0, 8));
	}

	private void onDeleteFailed(Message msg)
	{
		// Second handler passed to sendRequest; it only clears the wait screen, leaving data
		// untouched.
		activity.hideWaitScreen();
	}

	private void onBackClicked(View button)
	{
		closeAbout();
	}

	private void sendDeleteRequest(ServerRequest request)
	{
		ApiClient.sendRequest
				(
						activity.handler,
						ApiEndpoints.getDlaUrl(),
						new EncodedValue(request),
						this::finishDelete,
						this::onDeleteFailed
				);
	}

	private void closeAbout()
	{
		activity.removeView(rootView);
	}

	/**
	 * Success path of the server call: both preference stores and the local database are wiped,
	 * then the app restarts.
	 */
	private void finishDelete(Message msg)
	{
		Logger.logInfo("DELETE preferences");
		activity.hideWaitScreen();

		AppPreferences.clear();
		BackupPreferences.clear();
		activity.database.clearAll();

		activity.restartApp();
	}

	/**
	 * Confirming runs onSignOutConfirmed, and therefore resetAccount; cancelling does nothing.
	 */
	private void confirmSignOut(View button)
	{
		new PopupDialog(activity,
				activity.getString(R.string.profile18),
				null,
				activity.getString(R.string.profile19),
				activity.getString(R.string.profile20),
				this::onSignOutConfirmed,
				null);
	}

	private void onSignOutConfirmed()
	{
		signOutAction.apply();
	}

	private void showDeleteDialog(View button)
	{
		// signOutAction to resetAccount, deleteAccountAction to deleteAccount
		new DeleteAccountDialog(activity, signOutAction, deleteAccountAction);
	}

	/**
	 * Clears AppPreferences and the database but not BackupPreferences, so the backup country and
	 * token survive the restart.
	 */
	private void resetAccount()
	{
		AppPreferences.clear();
		activity.database.clearAll();
		activity.restartApp();
	}

	private void openPrivacy(View button)
	{
		// The page language comes from the locale of ContactRegistration, and the country from
		// backup preferences.
		Locale locale = ContactRegistration.getLocale(activity);
		ContactActions.openUrl(activity, ApiEndpoints.getPrivacyUrl(BackupPreferences.getCountry(), locale.getLanguage()));
	}


	private void deleteAccount()
	{
		ServerRequest request = new ServerRequest();

		// The overlay blocks input until finishDelete or onDeleteFailed hides it.
		activity.showWaitScreen(false);

		// The request is sent off the main thread; replies come back through activity.handler.
		BackgroundExecutor.executeParallel(() -> sendDeleteRequest(request));
	}

	private void openWebsite(View button)
	{
		// Call system intent to open website page
		ContactActions.openUrl(activity, ApiEndpoints.webHost);
	}

	private void openTerms(View button)
	{
		Locale locale = ContactRegistration.getLocale(activity);
		ContactActions.openUrl(activity, ApiEndpoints.getTermsUrl(BackupPreferences.getCountry(), locale.getLanguage()));
	}
}
