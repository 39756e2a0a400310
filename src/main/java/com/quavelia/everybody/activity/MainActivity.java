package com.quavelia.everybody.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quavelia.everybody.R;
import com.quavelia.everybody.background.BackPressListener;
import com.quavelia.everybody.background.StartupController;
import com.quavelia.everybody.dialog.PopupDialog;
import com.quavelia.everybody.data.ContactDatabase;
import com.quavelia.everybody.data.ServerResponse;
import com.quavelia.everybody.analytics.Analytics;
import com.quavelia.everybody.settings.AppPreferences;
import com.quavelia.everybody.settings.BackupPreferences;
import com.quavelia.everybody.sync.ActivityResultListener;
import com.quavelia.everybody.sync.Transliterator;
import com.quavelia.everybody.sync.PermissionResultListener;
import com.quavelia.everybody.sync.callback.BackgroundExecutor;
import com.quavelia.everybody.sync.callback.CallbackHandler;
import com.quavelia.everybody.json.GsonHelper;
import com.quavelia.everybody.logging.LogAdapter;
import com.quavelia.everybody.logging.Logger;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;

/**
 * Single activity that hosts every page as a child of one ViewFlipper; controllers inflate their
 * pages into it and reach shared state through the public fields below.
 */
public class MainActivity extends AppCompatActivity
{

	/**
	 * Opened in onCreate; controllers use it directly, for example to wipe all data before a
	 * restart.
	 */
	public ContactDatabase database;
	/**
	 * Created in onCreate before anything that posts to it, and used both for the idle shutdown
	 * task and for network reply delivery.
	 */
	public CallbackHandler handler;

	// Used for updating Facebook login data
	private CallbackManager callbackManager;
	private ActivityResultListener activityResultListener;
	private PermissionResultListener permissionListener;

	// View containing wait screen and all the other views
	private ViewFlipper viewFlipper;
	private View waitLayout;
	private View clearLogButton;
	private View tstLogButton;

	// App shutdown after N milliseconds of process being on background
	public boolean keepRunning;
	/**
	 * Delay in milliseconds before finishTask runs after onPause: 30 * 1000 = 30 s by default, 90
	 * s while extended.
	 */
	private int idleTimeout = 30 * 1000;

	/**
	 * Kept as one field so onResume can remove exactly the instance that onPause posted.
	 */
	private Runnable finishTask = this::finish;

	private static void dismissDialog(AlertDialog dialog, DialogInterface dialogInterface, int i)
	{
		dialog.dismiss();
	}

	private static void scrollToLast(RecyclerView recyclerView, LogAdapter logAdapter)
	{
		recyclerView.scrollToPosition(logAdapter.getItemCount() - 1);
	}

	/**
	 * The layout and recyclerView arguments are the same view when called from setupLogView; the
	 * clear and backup buttons are shown and hidden together with the list.
	 */
	private void toggleLog(RecyclerView layout, LogAdapter adapter, RecyclerView recyclerView, View button)
	{
		if (layout.getVisibility() == View.VISIBLE)
		{
			layout.setVisibility(View.GONE);
			clearLogButton.setVisibility(View.GONE);
			tstLogButton.setVisibility(View.GONE);
		}
		else
		{
			layout.setVisibility(View.VISIBLE);
			clearLogButton.setVisibility(View.VISIBLE);
			tstLogButton.setVisibility(View.VISIBLE);
			// The adapter is refilled from Logger only when the list opens, so entries logged
			// while it is open do not appear until it is reopened.
			adapter.setEntries(Logger.getLogEntries());
			adapter.notifyDataSetChanged();
			// Posted so that it runs after the refreshed list has been laid out, and therefore
			// sees the new item count.
			recyclerView.post(() -> scrollToLast(recyclerView, adapter));
		}
	}

	private void showBackupDialog(View button)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
		alertDialog.setTitle("Backup");
		alertDialog.setMessage("Country: \n" + BackupPreferences.getCountry()
				+ "\nToken: \n" + BackupPreferences.getToken()
				+ "\nTST: \n" + BackupPreferences.getTst());
		alertDialog.setIcon(R.mipmap.ic_launcher);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialogInterface, i) -> dismissDialog(alertDialog, dialogInterface, i));
		alertDialog.show();
	}

	private static void clearLog(View button)
	{
		Logger.clearLogs();
	}

	private void showKeyboard(EditText text)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Called through a post from requestKeyboard, so the field has been attached before input
		// is requested.
		imm.showSoftInput(text, InputMethodManager.SHOW_FORCED);
	}

	private void openUrl(ServerResponse response)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The target URL is carried in the response's kind field, not in detail or message.
		i.setData(Uri.parse(response.kind));
		startActivity(i);
	}

	private static void ignoreClick(View v)
	{
		// Need to ignore clicks on wait layout so that the user can't interact with the screen
	}

	private void setupLogView()
	{
		if (Logger.enabled)
		{
			View logButton = findViewById(R.id.logButton);
			logButton.setVisibility(View.VISIBLE);
			RecyclerView recyclerView = findViewById(R.id.logRecyclerView);
			recyclerView.setLayoutManager(new LinearLayoutManager(this));
			LogAdapter adapter = new LogAdapter();
			recyclerView.setAdapter(adapter);
			// These buttons exist only when Logger.enabled; toggleLog dereferences clearLogButton
			// and tstLogButton, which stay null otherwise.
			logButton.setOnClickListener(button -> toggleLog(recyclerView, adapter, recyclerView, button));
			clearLogButton = findViewById(R.id.clearLogButton);
			clearLogButton.setOnClickListener(MainActivity::clearLog);
			tstLogButton = findViewById(R.id.tstLogButton);
			tstLogButton.setOnClickListener(this::showBackupDialog);
		}
	}

	@SuppressLint("NewApi")
	private void applyStatusBarColor()
	{
		// Status and navigation bar colours can only be set from Lollipop on. From M the status
		// bar uses dark icons, so it can be white.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			int statusBarColor;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				statusBarColor = getResources().getColor(R.color.white);
			}
			else {
				statusBarColor = getResources().getColor(R.color.navigationBar);
			}

			window.setStatusBarColor(statusBarColor);
			window.setNavigationBarColor(getResources().getColor(R.color.navigationBar));
		}
	}

	private void startBackgroundWork()
	{
		// Runs off the main thread; any failure is only logged, so startup does not depend on it.
		BackgroundExecutor.executeParallel(this::refreshSession);
	}

	private static void doNothing()
	{

	}

	/**
	 * Stale search results from an earlier session are removed on every launch.
	 */
	private void refreshSession()
	{
		// Clear old search results
		try
		{
			database.deleteSearchResults();
		}
		catch (Exception ex)
		{
			Logger.logError(ex);
		}
	}

	// Used by other controllers to request Android system keyboard be displayed
	public void requestKeyboard(EditText text)
	{
		if (text != null)
		{
			text.post(() -> showKeyboard(text));
		}
	}

	// Starts Facebook login with the given callback
	public void logInWithFacebook(FacebookCallback<LoginResult> callback)
	{
		this.callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(this.callbackManager, callback);
		// Only the public_profile permission is requested; results come back through
		// onActivityResult into the new callbackManager.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
	}

	// Used by other controllers to receive onActivityResult
	public void setActivityResultListener(ActivityResultListener listener)
	{
		activityResultListener = listener;
	}

	// Used by other controllers to receive onRequestPermissionsResult
	public void setPermissionListener(PermissionResultListener listener)
	{
		permissionListener = listener;
	}

	/**
	 * Returns true when the caller may go on with the response: for null, 200, 426 and unlisted
	 * codes. Returns false for 404, 406, 400 and 403, which have been handled here with a popup or
	 * a restart.
	 */
	public boolean handleResponse(ServerResponse response)
	{
		if (response != null)
		{
			Logger.logInfo("Response code: " + response.code);

			switch (response.code)
			{
			case 200:
				break;
			case 404:
				return false;
			case 406:
				// Sent when there are too many token generations
				if (response.detail.equalsIgnoreCase("true"))
				{
					new PopupDialog(this, getString(R.string.mobileInput9), getString(R.string.mobileInput19));
				}
				else
				{
					new PopupDialog(this, getString(R.string.internet1));
				}
				return false;
			case 400:
				// Sent when a broken request reaches server
				new PopupDialog(this, getString(R.string.internet1));
				return false;
			case 403:
				// Sent when a request with incorrect or expired token is received
				// Delete preferences and restart the app

				// If message is not TRUE, don't clear and don't restart
				if (response.message.equalsIgnoreCase("true"))
				{
					AppPreferences.clear();
					BackupPreferences.clear();
					Analytics.logEvent("403_forbidden");
					restartApp();
					return false;
				}
				else
				{
					new PopupDialog(this, getString(R.string.internet1));
					return false;
				}
			case 426:
				// App is not up to date, the response provides the update url
				new PopupDialog(this,
						getString(R.string.updatePopup1),
						getString(R.string.updatePopup2),
						getString(R.string.updatePopup4),
						getString(R.string.updatePopup3),
						() -> openUrl(response),
						MainActivity::doNothing);
				// Returns true even though an update popup is shown, so the caller still processes
				// the response.
				break;
			default:
				break;
			}
		}

		return true;
	}

	// Inflates a layout and shows it on top of the view flipper
	public View inflateView(int layoutId)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// Inflated with the flipper as parent for layout params but not attached, then added
		// manually so it becomes the last child.
		View view = inflater.inflate(layoutId, viewFlipper, false);
		viewFlipper.addView(view);
		// The newest view is always displayed; onBackPressed reads its tag as the back handler.
		viewFlipper.setDisplayedChild(viewFlipper.getChildCount() - 1);

		return view;
	}

	public void showWaitScreen(boolean turnedOnByScreen)
	{
		waitLayout.setVisibility(View.VISIBLE);
		// The syncing text is shown only on request; hideWaitScreen resets it to INVISIBLE, so
		// each show starts from a hidden text.
		if (turnedOnByScreen)
			waitLayout.findViewById(R.id.syncingText).setVisibility(View.VISIBLE);
	}

	public void hideWaitScreen()
	{
		waitLayout.setVisibility(View.GONE);
		waitLayout.findViewById(R.id.syncingText).setVisibility(View.INVISIBLE);
	}


	public void hideKeyboard()
	{
		View focus = findViewById(R.id.mainViewFlipper);

		if (focus != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getApplicationWindowToken(), 0);
		}
	}

	public void extendIdleTimeout()
	{
		// Three times the default, 90 s, for flows that leave the app for longer.
		idleTimeout = 3 * 30 * 1000;
	}

	public void resetIdleTimeout()
	{
		idleTimeout = 30 * 1000;
	}

	public void restartApp()
	{
		Intent restartIntent = new Intent(this, MainActivity.class);
		// CLEAR_TASK only takes effect together with NEW_TASK; the pair discards the current task
		// and starts MainActivity from scratch.
		restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(restartIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// callbackManager is assigned in onCreate, so it is never null here; logInWithFacebook
		// replaces it with a fresh one.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);

		if (activityResultListener != null)
		{
			activityResultListener.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed()
	{
		// A page that sets a tag must set a BackPressListener; the cast fails for any other tag
		// type. Untagged pages fall through to default back handling.
		if (viewFlipper != null && viewFlipper.getCurrentView() != null && viewFlipper.getCurrentView().getTag() != null)
		{
			BackPressListener controller = (BackPressListener) viewFlipper.getCurrentView().getTag();
			controller.onBackPressed();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		applyStatusBarColor();

		// Must exist before startBackgroundWork and any controller that sends requests.
		handler = new CallbackHandler();

		// Initialize log and print debug information
		Logger.init(this, "EverybodyV4");
		Logger.logInfo("---- App started");

		// Initialize Fabric
		Fabric.with(this, new Crashlytics());
		Analytics.init(this);

		// Prepare AppPreferences class
		AppPreferences.init(this);
		// Preferences and Gson are initialized before the database, background work and
		// StartupController, which may read them.
		BackupPreferences.init(this);

		// Prepare GSON library
		GsonHelper.initGson();

		Transliterator.init();

		// Prepare app database
		database = new ContactDatabase(this);

		startBackgroundWork();

		// Initialize Facebook callback manager
		callbackManager = CallbackManager.Factory.create();

		// Display initial MainActivity layout
		setContentView(R.layout.activity_main);
		viewFlipper = findViewById(R.id.mainViewFlipper);
		waitLayout = findViewById(R.id.waitLayout);
		// Consumes taps so the views under the wait overlay cannot be used while it is visible.
		waitLayout.setOnClickListener(MainActivity::ignoreClick);

		// This will handle correct view loading and everything related to loading views
		new StartupController(this);

		// Debug log view
		setupLogView();
	}

	@Override protected void onPause()
	{
		super.onPause();

		// Hides the keyboard before shutdown is scheduled; the finish is skipped entirely when a
		// flow has set keepRunning.
		hideKeyboard();

		if (!keepRunning)
		{
			handler.postDelayed(finishTask, idleTimeout);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (permissionListener != null)
		{
			permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override protected void onResume()
	{
		super.onResume();

		// Delete any idle runnable left behind
		handler.removeCallbacks(finishTask);

		keepRunning = false;
	}

	public void removeView(View layout)
	{
		// Remove the given view from the flipper
		viewFlipper.removeView(layout);
	}
}
