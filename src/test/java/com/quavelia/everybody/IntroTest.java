package com.quavelia.everybody;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.quavelia.everybody.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IntroTest extends AppTestBase {
    @Test
    public void firstOpenShowsFourIntroPagesAndTermsWithLinks() {
        MainActivity activity = launch();
        ViewPager pager = topPage(activity).findViewById(R.id.help_viewpager);
        assertEquals(4, pager.getAdapter().getCount());

        topPage(activity).findViewById(R.id.getStartedButton).performClick();
        TextView terms = ShadowDialog.getLatestDialog().findViewById(R.id.termsAndPolicyText);
        assertTrue(terms.getText().toString().contains("Terms of use"));
    }
}
