/*
 * Robolectric tests of the search screen, run against the SkyScannerStub server that TestSupport
 * starts once and points skyscanner.host at. launch builds the activity from the launcher intent
 * and idles the main looper until the background loads have installed the destination and currency
 * adapters. typeAndPick drives an autocomplete field the way a user does, so the tests see the
 * text the adapters produce. The tests cover the launcher entry and toolbar, origin and
 * destination filtering, the saved currency, and the codes passed to ResultActivity.
 */
package com.elbelio.cheapflights;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.elbelio.cheapflights.gson.Country;
import com.elbelio.cheapflights.gson.Place;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void startStub() throws Exception {
        // This must run before any launch, because Downloader only redirects requests while
        // skyscanner.host is set. startStub does nothing when the property is already set, so one
        // server serves every test class.
        TestSupport.startStub();
    }

    /** Starts the screen as the launcher does and waits for its countries and currencies. */
    static MainActivity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.elbelio.cheapflights");
        // setup() runs the lifecycle up to resume, but the thread started in onCreate may still be
        // downloading, hence the wait below.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Both adapters being non-null means the Runnable posted by runOnUiThread has run. waitFor
        // idles the main looper so that it can run. If either download fails, its adapter stays
        // null and the test fails after ten seconds.
        TestSupport.waitFor(() -> ((AutoCompleteTextView) activity.findViewById(R.id.destinationText)).getAdapter() != null
                && ((Spinner) activity.findViewById(R.id.currencySpinner)).getAdapter() != null);
        return activity;
    }

    /** Types the text, waits for that many suggestions and picks the first. */
    private static String typeAndPick(AutoCompleteTextView field, String text, int count) throws Exception {
        field.setText(text);
        // Filtering runs asynchronously, so the count is polled until the adapter holds exactly
        // the expected rows for this text.
        TestSupport.waitFor(() -> field.getAdapter().getCount() == count);
        // A tap on the first row of the drop-down
        field.showDropDown();
        // onCommitCompletion clicks the row at the given position only while the popup is showing,
        // which is why showDropDown comes first. Position 0 selects the first row and puts its
        // text in the field.
        field.onCommitCompletion(new CompletionInfo(0, 0, null));
        return field.getText().toString();
    }

    @Test
    public void opensAsLauncherWithToolbarAsActionBar() throws Exception {
        MainActivity activity = launch();
        // The launcher intent must resolve to MainActivity, otherwise launch would be testing some
        // other entry point.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.elbelio.cheapflights").getComponent().getClassName());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Cheap Flights", toolbar.getTitle());
        // Equal titles show that setSupportActionBar took this toolbar as the action bar.
        assertEquals(toolbar.getTitle(), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void originSuggestsAirportsOnly() throws Exception {
        AutoCompleteTextView origin = launch().findViewById(R.id.originText);
        // The stand-in answers an airport, a city (LUXE) and a country (LU) for "lu".
        assertEquals("Luxembourg Findel (LUX)", typeAndPick(origin, "lu", 1));
        // A count of 1 confirms that the adapter dropped the city and the country rows.
        ListAdapter rows = origin.getAdapter();
        // The item keeps the "-sky" id from the answer, while its row shows the name and code, the
        // form that getCode later parses.
        assertEquals("LUX-sky", ((Place) rows.getItem(0)).placeId);
        assertEquals("Luxembourg Findel (LUX)", ((TextView) rows.getView(0, null, null)
                .findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void destinationMatchesCountriesByNameOrCode() throws Exception {
        AutoCompleteTextView destination = launch().findViewById(R.id.destinationText);
        // "UNI" matches by name, ignoring case: United Kingdom and United States give 2 rows.
        assertEquals("United Kingdom (GB)", typeAndPick(destination, "UNI", 2));
        // "de" matches Germany by its code DE, leaving 1 row.
        assertEquals("Germany (DE)", typeAndPick(destination, "de", 1));
        ListAdapter adapter = destination.getAdapter();
        // Nothing matches "zz": the last matches stay.
        final int[] found = {-1};
        ((Filterable) adapter).getFilter().filter("zz", count -> found[0] = count);
        // The listener gets the number of matches for "zz". It is 0 here, yet the assertions below
        // show the adapter still holding Germany.
        TestSupport.waitFor(() -> found[0] == 0);
        assertEquals(1, adapter.getCount());
        assertEquals("DE", ((Country) adapter.getItem(0)).code);

        // Typing on while the last matches are published: the next pass leaves them as they are.
        Filter filter = ((Filterable) adapter).getFilter();
        // performFiltering is protected, so reflection runs two filtering passes directly, without
        // publishing either. The first pass's result list then stands for matches that are still
        // being shown.
        Method performFiltering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        performFiltering.setAccessible(true);
        Object results = performFiltering.invoke(filter, "fr");
        // FilterResults.values is a public field of a nested class, so getField finds it.
        Field values = results.getClass().getField("values");
        values.setAccessible(true);
        List<Country> published = (List<Country>) values.get(results);
        // The "ge" pass must not touch the list returned for "fr". That list still holds only
        // France afterwards.
        performFiltering.invoke(filter, "ge");
        assertEquals(1, published.size());
        assertEquals("FR", published.get(0).code);
    }

    @Test
    public void chosenCurrencyIsSavedAndShownAgain() throws Exception {
        Spinner spinner = launch().findViewById(R.id.currencySpinner);
        // With no saved choice the spinner shows USD. 5 is the number of currencies SkyScannerStub
        // serves.
        assertEquals("USD", spinner.getSelectedItem());
        assertEquals(5, spinner.getCount());
        // Position 2 is GBP in the served order USD, EUR, GBP.
        spinner.setSelection(2);
        // The selection callback and the apply() write happen later, so the test waits until the
        // preference reads GBP.
        TestSupport.waitFor(() -> "GBP".equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences("currency", Context.MODE_PRIVATE).getString("used_currency", null)));
        // A fresh launch must read the saved code back and select it.
        assertEquals("GBP", ((Spinner) launch().findViewById(R.id.currencySpinner)).getSelectedItem());
    }

    @Test
    public void searchStartsResultWithTheCodes() throws Exception {
        MainActivity activity = launch();
        ((AutoCompleteTextView) activity.findViewById(R.id.originText)).setText("Luxembourg Findel (LUX)");
        ((AutoCompleteTextView) activity.findViewById(R.id.destinationText)).setText("AMS");
        activity.findViewById(R.id.searchButton).performClick();
        // Robolectric records started activities instead of starting them, so the intent can be
        // inspected here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("LUX", started.getStringExtra(ResultActivity.ORIGIN));
        assertEquals("AMS", started.getStringExtra(ResultActivity.DESTINATION));
    }
}
