package com.quavelia.everybody;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quavelia.everybody.activity.MainActivity;
import com.quavelia.everybody.api.contacts.Contact;
import com.quavelia.everybody.api.contacts.PhoneEntry;
import com.quavelia.everybody.data.Coordinates;
import com.quavelia.everybody.location.LocationTracker;

import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestBase {
    @Before
    public void forgetLocation() throws Exception {
        setStatic(LocationTracker.class, "lastLocation", null);
        setStatic(LocationTracker.class, "locationManager", null);
    }

    @Test
    public void searchFindsLocalContactsThenAsksTheServerWithTheLocation() {
        MainActivity activity = signedIn();
        store(activity, "Ivan Kovač", "+385913851234", 10, -1, null);
        fix(activity, 43.50, 16.43);
        View page = openSearch(activity);

        assertEquals(List.of("Ivan Kovač"), search(page, "kova"));
        assertEquals(List.of(), search(page, "bistro"));
        ((EditText) page.findViewById(R.id.searchEdit)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(() -> !names(page).isEmpty());

        assertEquals(List.of("Bistro Jadran", "Bistro Sava"), names(page));
        assertNotNull(activity.database.findContactByMobile("+385915550102"));
    }

    @Test
    public void rankingWeighsRelevanceAndRecencyAndPutsLocatedContactsBelowNearestFirst() throws Exception {
        MainActivity activity = signedIn();
        store(activity, "Marko Anić", "+385911110001", 100, -1, null);
        store(activity, "Marko Babić", "+385911110002", 60, 0, null);
        store(activity, "Marko Cvitan", "+385911110003", 90, 10, null);
        store(activity, "Marko Erceg Luka", "+385911110005", 99, -1, new double[]{45.80, 15.96});
        store(activity, "Marko Dolac Luka", "+385911110004", 99, -1, new double[]{43.51, 16.44});
        fix(activity, 43.50, 16.43);
        View page = openSearch(activity);

        // 60 + 100 / (0 + 2) = 110, then 100, then 90 + 100 / (10 + 2) = 98.3; the located 99 sinks.
        assertEquals(List.of("Marko Babić", "Marko Anić", "Marko Cvitan"), search(page, "marko"));
        assertEquals(List.of("Marko Dolac Luka", "Marko Erceg Luka"), search(page, "luka"));

        // A contact right at the fix is the nearest one, at a distance of 0.
        store(activity, "Ante Bilić", "+385911110006", 0, -1, new double[]{23.48, 10.0});
        store(activity, "Ante Anić", "+385911110007", 0, -1, new double[]{23.47, 10.0});
        setStatic(LocationTracker.class, "lastLocation", null);
        fix(activity, 23.47, 10.0);
        assertEquals(List.of("Ante Anić", "Ante Bilić"), search(page, "ante"));
    }

    @Test
    public void searchKeyMatchesWordStartsOfTransliteratedNamesAndBothNumberForms() {
        MainActivity activity = signedIn();
        store(activity, "Ivan Kovač", "+385913851234", 10, -1, null);
        View page = openSearch(activity);

        for (String query : new String[]{"kovač", "КОВАЧ", "kovac iv", "ivan kovac", "0913851234", "091 385 12", "385913851234"})
            assertEquals(query, List.of("Ivan Kovač"), search(page, query));
        for (String query : new String[]{"van", "ovac", "iva ", "913851234", "ivan x"})
            assertEquals(query, List.of(), search(page, query));
    }

    @Test
    public void emptyResultsHintAtMissingPermissionsAndLocation() {
        MainActivity activity = signedIn();
        View page = openSearch(activity);
        assertEquals(List.of("Type a name or a number", "Location unknown", "Turn on location to see results near you."), texts(page));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION);
        search(page, "zzqx");
        ((EditText) page.findViewById(R.id.searchEdit)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle(() -> texts(page).contains("No matches found"));
        assertEquals(List.of("No matches found", "Permission", "Allow contacts access to search your contacts.",
                "Permission", "Allow location access to see results near you."), texts(page));
    }

    private static MainActivity signedIn() {
        return mainScreen(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Stores a contact through the app's own DB methods, last seen daysAgo days ago (-1: never). */
    private static void store(MainActivity activity, String name, String mobile, double relevance, int daysAgo, double[] at) {
        Contact contact = new Contact();
        contact.bigName = name;
        contact.mobile = mobile;
        contact.relevance = relevance;
        contact.status = 1;
        contact.type = 1;
        contact.details.add(new PhoneEntry("mobile", mobile, ""));
        if (at != null) {
            contact.position = new Coordinates();
            contact.position.latitude = at[0];
            contact.position.longitude = at[1];
        }
        activity.database.insertContact(contact, false);
        if (daysAgo >= 0)
            activity.database.setHistory(mobile, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)));
    }

    private static void fix(MainActivity activity, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(LocationTracker.getLastKnownLocation());
    }

    private static View openSearch(MainActivity activity) {
        topPage(activity).findViewById(R.id.searchButton).performClick();
        settle(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return topPage(activity).findViewById(R.id.searchEdit) != null;
        });
        return topPage(activity);
    }

    /** Types the query, waits out the typing delay and the local search, and returns the names shown. */
    private static List<String> search(View page, String query) {
        ((EditText) page.findViewById(R.id.searchEdit)).setText(query);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle(() -> page.findViewById(R.id.searchProgressBar).getVisibility() != View.VISIBLE);
        return names(page);
    }

    /** The texts of the result list, in order. */
    private static List<String> texts(View page) {
        List<String> texts = new ArrayList<>();
        collect(page.findViewById(R.id.contentLayout), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private static List<String> names(View page) {
        ViewGroup results = page.findViewById(R.id.contentLayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < results.getChildCount(); i++) {
            TextView name = results.getChildAt(i).findViewById(R.id.nameText);
            if (name != null)
                names.add(name.getText().toString());
        }
        return names;
    }
}
