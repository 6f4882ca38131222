package com.elbelio.cheapflights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.elbelio.cheapflights.gson.Prices;
import com.elbelio.cheapflights.gson.PricesGson;
import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

/** The rules that the calendar rests on: null prices, price bands and the Monday-first offset. */
@RunWith(RobolectricTestRunner.class)
public class ResultRulesTest {

    @BeforeClass
    public static void startStub() throws Exception {
        TestSupport.startStub();
    }

    /** A month's answer as the price API gives it: days from the first date, null for no price. */
    private static Prices prices(String yearMonth, Integer... minPrices) {
        StringBuilder dates = new StringBuilder();
        StringBuilder prices = new StringBuilder();
        for (int i = 0; i < minPrices.length; i++) {
            String sep = i == 0 ? "" : ",";
            dates.append(sep).append(String.format("{\"DateString\":\"%s-%02d\"}", yearMonth, i + 1));
            prices.append(sep).append(minPrices[i] == null ? "null" : "{\"MinPrice\":" + minPrices[i] + "}");
        }
        String json = "{\"Dates\":[[" + dates + "],[" + prices + "]],\"Currencies\":[{\"Code\":\"EUR\",\"Symbol\":\"€\"}]}";
        return new Prices(new Gson().fromJson(json, PricesGson.class));
    }

    /** Lays one month out in a grid as the result screen does, with levels 150, 200, 250 and 300. */
    private static ListAdapter grid(ResultActivity activity, Prices prices) throws Exception {
        GridView grid = new GridView(activity);
        Method setupGrid = ResultActivity.class.getDeclaredMethod("setupGrid", GridView.class, Prices.class,
                int.class, int.class, int.class, int.class);
        setupGrid.setAccessible(true);
        setupGrid.invoke(activity, grid, prices, 150, 200, 250, 300);
        return grid.getAdapter();
    }

    private static ResultActivity activity() throws InterruptedException {
        Intent intent = new Intent().putExtra(ResultActivity.ORIGIN, "").putExtra(ResultActivity.DESTINATION, "");
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).create().get();
        // Its own search for no place ends in the oops dialog; waiting for it keeps that search
        // from running on into the next test.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    @Test
    public void dayColoursFollowPriceBands() throws Exception {
        ResultActivity activity = activity();
        Prices prices = prices("2024-07", 100, null, 149, 150, 200, 299, 300, 350);
        assertEquals(-1, prices.prices.get(1).price);
        // An entry without MinPrice is a day without price too.
        assertEquals(-1, new Prices(new Gson().fromJson("{\"Dates\":[[{\"DateString\":\"2024-07-01\"}],[{}]],"
                + "\"Currencies\":[{}]}", PricesGson.class)).prices.get(0).price);
        ListAdapter days = grid(activity, prices);
        int[] expected = {R.color.price1Color, R.color.price0Color, R.color.price1Color, R.color.price2Color,
                R.color.price3Color, R.color.price4Color, R.color.price5Color, R.color.price5Color};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("day " + (i + 1), activity.getResources().getColor(expected[i]), days.getItem(i));
        }
    }

    @Test
    public void firstDaySitsAtMondayFirstOffset() throws Exception {
        ResultActivity activity = activity();
        // 1 July 2024 is a Monday, 1 September 2024 a Sunday.
        assertEquals(3, grid(activity, prices("2024-07", 100, 200, 300)).getCount());
        ListAdapter september = grid(activity, prices("2024-09", 100, 200, 300));
        assertEquals(6 + 3, september.getCount());
        GridView parent = new GridView(activity);
        assertNull(((ImageView) september.getView(5, null, parent)).getDrawable());
        assertNotNull(((ImageView) september.getView(6, null, parent)).getDrawable());
    }
}
