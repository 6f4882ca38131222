/*
 * Robolectric tests of the result screen against the SkyScannerStub server. search goes through
 * MainActivity with currency position 1 (EUR) selected, clicks search, and builds ResultActivity
 * from the intent that MainActivity recorded. loaded also waits until the loading bar is gone,
 * which marks the end of the month downloads. The tests check the loading state, the six-month
 * calendar and its price bands, the dialog for an unknown place, a route without prices, taps that
 * open the booking page, sharing, and the home arrow.
 */
package com.elbelio.cheapflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    /**
     * Month titles and grids are in display order, so index 0 is the current month and index 5 is
     * five months on.
     */
    private static final int[] MONTH_TEXTS = {R.id.firstMonthText, R.id.secondMonthText, R.id.thirdMonthText,
            R.id.fourthMonthText, R.id.fifthMonthText, R.id.sixthMonthText};
    private static final int[] GRIDS = {R.id.firstGrid, R.id.secondGrid, R.id.thirdGrid, R.id.fourthGrid,
            R.id.fifthGrid, R.id.sixthGrid};

    @BeforeClass
    public static void startStub() throws Exception {
        TestSupport.startStub();
    }

    /** Searches in euros on the search screen and starts the result screen with its intent. */
    private static ActivityController<ResultActivity> search(String origin, String destination) throws Exception {
        // Position 1 is EUR in the served order. The booking URL test below expects EUR in the
        // link.
        MainActivity main = MainActivityTest.launch();
        ((Spinner) main.findViewById(R.id.currencySpinner)).setSelection(1);
        ((AutoCompleteTextView) main.findViewById(R.id.originText)).setText(origin);
        ((AutoCompleteTextView) main.findViewById(R.id.destinationText)).setText(destination);
        // Idling lets the spinner's selection callback store EUR before the search button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.searchButton).performClick();
        // The result screen is built from the recorded intent, so it gets exactly the extras that
        // MainActivity put in.
        return Robolectric.buildActivity(ResultActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static ActivityController<ResultActivity> loaded(String origin, String destination) throws Exception {
        ActivityController<ResultActivity> controller = search(origin, destination);
        TestSupport.waitFor(() -> controller.get().findViewById(R.id.loadingBar).getVisibility() == View.GONE);
        return controller;
    }

    @Test
    public void showsLoadingWhileSearching() throws Exception {
        // A server that never answers keeps the search running.
        String host = System.getProperty("skyscanner.host");
        // Port 0 makes the system pick a free port. This socket never accepts or answers, so
        // Downloader blocks while waiting for a response code and the loading bar stays visible.
        ServerSocket silent = new ServerSocket(0);
        // Downloader reads the property on every call, so only requests made from now on go to the
        // silent socket.
        System.setProperty("skyscanner.host", "http://127.0.0.1:" + silent.getLocalPort());
        Intent intent = new Intent().putExtra(ResultActivity.ORIGIN, "LUX").putExtra(ResultActivity.DESTINATION, "ES");
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        try {
            assertEquals("Searching for LUX - ES", activity.getSupportActionBar().getSubtitle());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingBar).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.resultContent).getVisibility());
        } finally {
            // host is not null here because startStub set it in @BeforeClass. System.setProperty
            // would throw on a null value. Restoring it sends the later month requests back to
            // SkyScannerStub.
            System.setProperty("skyscanner.host", host);
            silent.close();
        }
        // The other months then load from the stand-in; waiting for them keeps the search from
        // running on into the next test.
        TestSupport.waitFor(() -> activity.findViewById(R.id.loadingBar).getVisibility() == View.GONE);
    }

    @Test
    public void calendarShowsSixMonthsInPriceBands() throws Exception {
        ResultActivity activity = loaded("Luxembourg Findel (LUX)", "Spain (ES)").get();
        assertEquals("Results for LUX - ES", activity.getSupportActionBar().getSubtitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.resultContent).getVisibility());

        // Resources give colour ints, which are what the grid adapter's items hold. Index 0 is the
        // band for days without a price, 1 the cheapest and 5 the dearest.
        List<Integer> bands = Arrays.asList(color(activity, R.color.price0Color), color(activity, R.color.price1Color),
                color(activity, R.color.price2Color), color(activity, R.color.price3Color),
                color(activity, R.color.price4Color), color(activity, R.color.price5Color));
        Set<Integer> seen = new HashSet<>();
        Calendar month = Calendar.getInstance();
        // The calendar starts at the first day of the current month, the first month the screen
        // shows.
        month.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 6; i++) {
            // "LLLL" is the full stand-alone month name in the default locale.
            assertEquals(new SimpleDateFormat("LLLL").format(month.getTime()),
                    ((TextView) activity.findViewById(MONTH_TEXTS[i])).getText().toString());
            ListAdapter days = ((GridView) activity.findViewById(GRIDS[i])).getAdapter();
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and (d + 5) % 7 makes the week
            // start on Monday. A month starting on Monday (2) gives 0 blank cells; one starting on
            // Sunday (1) gives 6.
            int offset = (month.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // Each grid has the blank cells before the first day plus one cell per day of the
            // month.
            assertEquals(offset + month.getActualMaximum(Calendar.DAY_OF_MONTH), days.getCount());
            // Items are indexed by day from 0, with no blanks, so the first count minus offset
            // items are exactly the month's days.
            for (int day = 0; day < days.getCount() - offset; day++) {
                seen.add((Integer) days.getItem(day));
            }
            // Calendar.add rolls over into the next year after December.
            month.add(Calendar.MONTH, 1);
        }
        // Every day in a band or without price; the cheapest day in the first, the dearest in the last.
        assertTrue(bands.containsAll(seen));
        // The cheapest day must fall in band 1 and the dearest in band 5.
        assertTrue(seen.contains(bands.get(1)) && seen.contains(bands.get(5)));

        // The lowest price line reads as a two-digit day, a month name, a four-digit year, then
        // the euro amount, captured as group 1.
        Matcher lowest = Pattern.compile("\\d\\d \\w+ \\d{4} for € (\\d+)")
                .matcher(((TextView) activity.findViewById(R.id.lowestPriceText)).getText());
        assertTrue(lowest.matches());
        String legend = ((TextView) activity.findViewById(R.id.legendaPrices)).getText().toString();
        // The legend's range starts at the same lowest price and is written with two spaces on
        // each side of the dash.
        assertTrue(legend, legend.matches("Price range\n€ " + lowest.group(1) + "  -  € \\d+"));
        // There is one swatch per priced band, five in all.
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.legendaColorsHolder)).getChildCount());
    }

    private static Integer color(ResultActivity activity, int id) {
        return activity.getResources().getColor(id);
    }

    @Test
    public void noDataShowsOopsAndDismissingCloses() throws Exception {
        // XXX is not in the stub's tables, so browsegrid answers 400 and Downloader returns null.
        ResultActivity activity = search("Nowhere (XXX)", "Spain (ES)").get();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_data_dialog), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // Idling runs the dialog's dismiss handling, which must close the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noPricedDayShowsNoPricesAndHidesGrids() throws Exception {
        // Iceland has no airport in the stub's tables, so every day comes back without a price.
        ResultActivity activity = loaded("Luxembourg Findel (LUX)", "Iceland (IS)").get();
        assertEquals(activity.getString(R.string.no_prices),
                ((TextView) activity.findViewById(R.id.lowestPriceText)).getText().toString());
        // With no priced day the calendar card is hidden completely.
        assertEquals(View.GONE, activity.findViewById(R.id.gridCard).getVisibility());
    }

    @Test
    public void tapOnDayShowsAdAndOpensThatMonthsBookingPageOnce() throws Exception {
        ActivityController<ResultActivity> controller = loaded("Luxembourg Findel (LUX)", "Spain (ES)");
        ResultActivity activity = controller.get();
        // The second grid holds next month, so its booking link must carry next month's year and
        // month.
        GridView secondMonth = activity.findViewById(R.id.secondGrid);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        String date = new SimpleDateFormat("yyyy-MM").format(next.getTime());
        // Expected link: the device's country, EUR, en-GB, LUX, ES, then the month as both the out
        // and the back date, then the key.
        String url = "https://partners.api.skyscanner.net/apiservices/referral/v1.0/"
                + activity.getResources().getConfiguration().locale.getCountry() + "/EUR/en-GB/LUX/ES/"
                + date + "/" + date + "?apiKey=" + SkyScanner.API_KEY;

        // Position 10 of the second grid. A tap must first show the ad layout, with the browser
        // coming afterwards.
        secondMonth.performItemClick(null, 10, 10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_layout).getVisibility());
        // Advancing the looper clock by 100 ms lets the delayed browser launch run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());

        // A second tap, even on another day, must not open the page again on this screen.
        secondMonth.performItemClick(null, 12, 12);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After a pause and resume, a tap opens the booking page once more.
        controller.pause().resume();
        secondMonth.performItemClick(null, 12, 12);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareSendsTheCheapestDay() throws Exception {
        ResultActivity activity = loaded("Luxembourg Findel (LUX)", "Spain (ES)").get();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.share_cost), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text embeds the lowest price line exactly as the screen shows it.
        assertEquals("'Cheapest Time to Fly' from LUX to ES is on "
                        + ((TextView) activity.findViewById(R.id.lowestPriceText)).getText(),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void homeArrowClosesTheScreen() throws Exception {
        ResultActivity activity = loaded("Luxembourg Findel (LUX)", "Spain (ES)").get();
        // android.R.id.home is the action bar's up arrow, and it must finish the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
