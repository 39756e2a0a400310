/*
 * Shows the intro pager and, when the user taps the start button, a terms dialog whose confirm
 * button completes the step. The constructor passes the activity and callback to the superclass,
 * builds the pager, logs each page as it is viewed and wires the start button. Confirming calls
 * the callback and closes the dialog. Cancelling only closes the dialog and leaves the intro on
 * screen.
 */
package com.quavelia.everybody.background;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quavelia.everybody.R;
import com.quavelia.everybody.adapter.IntroPagerAdapter;
import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.analytics.EventTracker;
import com.quavelia.everybody.config.ApiEndpoints;
import com.quavelia.everybody.settings.BackupPreferences;
import com.quavelia.everybody.sync.callback.ApplyListener;
import com.quavelia.everybody.logging.Logger;

import java.util.Locale;

class IntroController extends BaseController {
    private View.OnClickListener clickListener;

    IntroController(MainActivity activity, ApplyListener callback) {
        super(activity, callback);
        // This is assigned before setupPager because setupPager attaches it to the start button.
        // Swapping the two lines would attach null.
        this.clickListener = this::onStartClick;
        setupPager();
    }

    private void setupPager() {
        Logger.logInfo("IntroController - initialize");
        View root = activity.inflateView(R.layout.intro_layout);
        ViewPager helpViewPager = root.findViewById(R.id.help_viewpager);
        helpViewPager.setAdapter(new IntroPagerAdapter(activity));
        // The first page is logged directly here; the listener below logs each page selected after
        // that.
        EventTracker.logIntroScreen(activity, 0);
        helpViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                EventTracker.logIntroScreen(IntroController.this.activity, position);
            }
        });
        TabLayout tabLayout = root.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(helpViewPager, true);
        TextView getStartedButton = root.findViewById(R.id.getStartedButton);
        getStartedButton.setOnClickListener(this.clickListener);
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void onStartClick(View view) {
        Logger.logInfo("IntroController - ok click");

        try {
            // A dialog cannot be shown on an activity that is finishing or destroyed, so the tap
            // is ignored in that case.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            final Dialog acceptDialog = new AppCompatDialog(activity);
            acceptDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            acceptDialog.setContentView(R.layout.silent_popup);
            acceptDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The dialog is not cancelable, so back presses and taps outside it do nothing; only
            // its two buttons close it.
            acceptDialog.setCancelable(false);
            acceptDialog.show();
            Button okButton = acceptDialog.findViewById(R.id.confirmButton);
            Button cancelButton = acceptDialog.findViewById(R.id.cancelButton);
            TextView termsAndPolicyText = acceptDialog.findViewById(R.id.termsAndPolicyText);
            Locale locale = ContactRegistration.getLocale(activity);
            // The text marks the terms link with "!*" and "*!" and the privacy link with "!+" and
            // "+!". Each pair becomes an HTML link, so "!*Terms*!" turns into a link on "Terms"
            // pointing at the terms URL. Both URLs depend on the stored country and the locale's
            // language.
            termsAndPolicyText.setText(Html.fromHtml(activity.getString(R.string.introPopup3)
                    .replace("!*", "<a href=\"" + ApiEndpoints.getTermsUrl(BackupPreferences
                            .getCountry(), locale.getLanguage()) + "\">")
                    .replace("*!", "</a>")
                    .replace("!+", "<a href=\"" + ApiEndpoints.getPrivacyUrl(BackupPreferences
                            .getCountry(), locale.getLanguage()) + "\">")
                    .replace("+!", "</a>")));
            // Without LinkMovementMethod the links would be drawn but would not respond to taps.
            termsAndPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
            okButton.setOnClickListener((view2) -> {
                this.acceptTerms(acceptDialog, view2);
            });
            cancelButton.setOnClickListener((view2) -> {
                dismissDialog(acceptDialog, view2);
            });
        } catch (Exception e) {
            Logger.logError(e);
        }

    }

    private void acceptTerms(Dialog acceptDialog, View view) {
        callback.apply();
        acceptDialog.dismiss();
    }
}
