/*
 * Shows six months of daily fares between two places passed in the launching intent, as
 * colour-coded calendars. onCreate binds six grids and month labels, then a worker thread fetches
 * one month per loop pass through SkyScanner.getPrice, starting with the current month. The
 * results go to the UI thread, where the overall lowest and highest fares set five colour bands
 * that setupGrid applies to each month. Tapping a day reveals the ad layout and opens a booking
 * referral page for that grid's month, with isShowingAd blocking repeats until onResume. The share
 * menu item sends the lowest fare as text.
 */
package com.elbelio.cheapflights;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elbelio.cheapflights.adapters.CalendarAdapter;
import com.elbelio.cheapflights.gson.Prices;
import com.elbelio.cheapflights.gson.Prices.RealPrice;
import com.elbelio.cheapflights.gson.PricesGson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ResultActivity extends AppCompatActivity {

    /**
     * Intent extra keys for the place codes that go, unchecked, into the price request URL, the
     * referral URL and the toolbar text.
     */
    public static final String ORIGIN = "origin";
    public static final String DESTINATION = "destination";

    private static final long WEBPAGE_INTERVAL = 30;
    /**
     * Number of consecutive months fetched and shown, counting from the current one; onCreate
     * fills exactly six grid and label slots, so changing it needs matching layout views and
     * lookups.
     */
    private static final int MONTHS = 6;

    private GridView[] mGridViews;
    private TextView[] mMonthTexts;
    private String mOrigin;
    private String mDestination;
    private TextView mLowestPriceText;
    private ProgressBar mLoadingView;
    private ScrollView mResultView;
    private TextView mLegendaTextView;
    private String mCurrencySymbol;
    /**
     * Stays null until prices load, which the share action checks; when no day has a fare, both
     * are set to placeholder entries with price -1.
     */
    private RealPrice mLowestPrice = null;
    private RealPrice mHighestPrice = null;
    /**
     * Set by the first day tap so that later taps are ignored until onResume clears it on
     * returning to this screen.
     */
    private boolean isShowingAd = false;
    private Toolbar mToolbar;
    /**
     * When true on resume, the booking page opens for the current month; sendToSkyscannerWebpage
     * does nothing while it is true, so onResume clears it before calling.
     */
    private boolean isAdClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        mGridViews = new GridView[MONTHS];
        mGridViews[0] = (GridView) findViewById(R.id.firstGrid);
        mGridViews[1] = (GridView) findViewById(R.id.secondGrid);
        mGridViews[2] = (GridView) findViewById(R.id.thirdGrid);
        mGridViews[3] = (GridView) findViewById(R.id.fourthGrid);
        mGridViews[4] = (GridView) findViewById(R.id.fifthGrid);
        mGridViews[5] = (GridView) findViewById(R.id.sixthGrid);

        mMonthTexts = new TextView[MONTHS];
        mMonthTexts[0] = (TextView) findViewById(R.id.firstMonthText);
        mMonthTexts[1] = (TextView) findViewById(R.id.secondMonthText);
        mMonthTexts[2] = (TextView) findViewById(R.id.thirdMonthText);
        mMonthTexts[3] = (TextView) findViewById(R.id.fourthMonthText);
        mMonthTexts[4] = (TextView) findViewById(R.id.fifthMonthText);
        mMonthTexts[5] = (TextView) findViewById(R.id.sixthMonthText);

        mLowestPriceText = (TextView) findViewById(R.id.lowestPriceText);
        mLegendaTextView = (TextView) findViewById(R.id.legendaPrices);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setSubtitleTextColor(Color.WHITE);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        mOrigin = intent.getStringExtra(ORIGIN);
        mDestination = intent.getStringExtra(DESTINATION);

        // The "searching" subtitle stays until the UI step below replaces it with the results
        // subtitle.
        mToolbar.setSubtitle(getString(R.string.searching_for) + " " + mOrigin + " - " + mDestination);

        mLoadingView = (ProgressBar) findViewById(R.id.loadingBar);
        mResultView = (ScrollView) findViewById(R.id.resultContent);
        // Results stay hidden behind the progress bar until show() swaps the two and fades the
        // results in.
        mResultView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);

        // Shrink the lowest price text until it fits on a single line
        mLowestPriceText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Each one-pixel shrink triggers another layout pass, so this repeats until the
                // text fits on one line.
                if (mLowestPriceText.getLineCount() > 1) {
                    mLowestPriceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLowestPriceText.getTextSize() - 1);
                }
            }
        });

        addLegend();

        // Downloads run off the main thread; every view change goes through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                Calendar calendar = Calendar.getInstance();
                final Prices[] prices = new Prices[MONTHS];
                // "LLLL" gives the standalone full month name in the default locale, such as
                // "March".
                SimpleDateFormat sdf = new SimpleDateFormat("LLLL");
                // Stays null unless at least one month downloads; the UI step treats null as no
                // data at all.
                mCurrencySymbol = null;

                SharedPreferences prefs = getSharedPreferences("currency", MODE_PRIVATE);
                // Same preference lookup as sendToSkyscannerWebpage, so prices and the booking
                // page use one currency, USD if none was saved.
                String usedCurrency = prefs.getString("used_currency", "USD");

                for (int i = 0; i < MONTHS; i++) {
                    // Labels are set on the UI thread, as views may only be touched there.
                    final int month = i;
                    // month and monthName are final copies because the posted runnable runs later,
                    // after i and calendar have moved on.
                    final String monthName = sdf.format(calendar.getTime());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMonthTexts[month].setText(monthName);
                        }
                    });
                    // Calendar.MONTH is zero-based, so +1 gives the 1 to 12 month that getPrice
                    // zero-pads into the URL.
                    PricesGson pricesGson = SkyScanner.getPrice(getResources(), mOrigin, mDestination, usedCurrency, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
                    if (pricesGson != null) {
                        prices[i] = new Prices(pricesGson);
                        // Every month uses the same currency request, so the last successful
                        // month's symbol serves for all.
                        mCurrencySymbol = prices[i].currency.symbol;
                    } else {
                        // A null entry marks a failed month; its grid is left without an adapter
                        // and stays empty.
                        prices[i] = null;
                    }
                    // Calendar.add rolls the year, so December plus one month gives January of the
                    // next year.
                    calendar.add(Calendar.MONTH, 1);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Every one of the six downloads failed.
                        if (mCurrencySymbol == null) {
                            // No dialog is shown on an activity that is already finishing;
                            // otherwise any dismissal, via OK or back, closes the screen.
                            if (!isFinishing()) {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ResultActivity.this);
                                dialogBuilder.setTitle(R.string.oops);
                                dialogBuilder.setMessage(R.string.no_data_dialog);
                                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                                AlertDialog alertDialog = dialogBuilder.show();
                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        finish();
                                    }
                                });
                            }
                            return;
                        }

                        mToolbar.setSubtitle(getString(R.string.results_for) + " " + mOrigin + " - " + mDestination);

                        RealPrice[] currentLowestAndHighest = new RealPrice[2];
                        currentLowestAndHighest[0] = null;
                        currentLowestAndHighest[1] = null;
                        // Running minimum and maximum across all months: the pair from one month
                        // seeds the call for the next.
                        for (int i = 0; i < MONTHS; i++) {
                            if (prices[i] != null) {
                                currentLowestAndHighest = getLowestAndHighest(prices[i], currentLowestAndHighest[0], currentLowestAndHighest[1]);
                            }
                        }
                        mLowestPrice = currentLowestAndHighest[0];
                        mHighestPrice = currentLowestAndHighest[1];
                        // Downloads succeeded but every day was -1, meaning no fare; the
                        // placeholders make both fields non-null and the grid card is hidden.
                        if (mLowestPrice == null) {
                            mLowestPrice = new RealPrice("", -1);
                            mHighestPrice = new RealPrice("", -1);
                            mLowestPriceText.setText(R.string.no_prices);
                            findViewById(R.id.gridCard).setVisibility(View.GONE);
                            show();
                            return;
                        }

                        // Band bounds split the range into five with integer division. For
                        // example, lowest 100 and highest 223 give maxDiff 123, a step of 24, and
                        // levels 124, 148, 172 and 196. If all fares are equal, every level equals
                        // the lowest, so every day lands in the top band.
                        final int maxDiff = mHighestPrice.price - mLowestPrice.price;
                        final int level1 = mLowestPrice.price + maxDiff / 5;
                        final int level2 = mLowestPrice.price + maxDiff / 5 * 2;
                        final int level3 = mLowestPrice.price + maxDiff / 5 * 3;
                        final int level4 = mLowestPrice.price + maxDiff / 5 * 4;

                        for (int i = 0; i < MONTHS; i++) {
                            if (prices[i] != null) {
                                setupGrid(mGridViews[i], prices[i], level1, level2, level3, level4);
                            }
                        }

                        SimpleDateFormat sdf = new SimpleDateFormat("dd LLLL yyyy");
                        // Shows the cheapest day in the default locale, such as "05 March 2025 for
                        // € 87".
                        mLowestPriceText.setText(sdf.format(mLowestPrice.date) + " " + getString(R.string.for_) + " " + mCurrencySymbol + " " + mLowestPrice.price);
                        mLegendaTextView.setText(getString(R.string.price_range) + "\n" + mCurrencySymbol + " " + mLowestPrice.price + "  -  " + mCurrencySymbol + " " + mHighestPrice.price);
                        show();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning to this screen re-enables day taps.
        isShowingAd = false;

        // Look if we're returning from a click on an ad
        if (isAdClicked) {
            isAdClicked = false;
            // Opens the page for the current month, not the month that was tapped.
            sendToSkyscannerWebpage(Calendar.getInstance());
        }
    }

    private void show() {
        mResultView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);

        // setFillAfter keeps the view fully opaque after the 300 ms fade ends.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(300);
        anim.setFillAfter(true);
        mResultView.startAnimation(anim);
    }

    /**
     * Builds five colour squares, one per price band from cheapest to dearest, in the same order
     * that setupGrid assigns colours.
     */
    private void addLegend() {
        LinearLayout legendaColorsHolder = (LinearLayout) findViewById(R.id.legendaColorsHolder);

        int[] priceColors = new int[] {R.color.price1Color, R.color.price2Color, R.color.price3Color, R.color.price4Color, R.color.price5Color};
        int legendSquaresSize = (int) CalendarAdapter.dpToPx(this, 20);
        int padding = (int) CalendarAdapter.dpToPx(this, 2);

        for (int i = 0; i < priceColors.length; i++) {
            int priceColor = priceColors[i];
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(legendSquaresSize, legendSquaresSize));
            imageView.setPadding(padding, padding, padding, padding);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(CalendarAdapter.dpToPx(this, CalendarAdapter.CORNER_RADIUS));
            gradientDrawable.setColor(getResources().getColor(priceColor));

            imageView.setImageDrawable(gradientDrawable);
            legendaColorsHolder.addView(imageView);
        }
    }

    /**
     * Maps each day of one month to a colour and hands the list to a CalendarAdapter. level1 to
     * level4 are exclusive upper bounds: below level1 gives band 1, and at or above level4 gives
     * band 5. A price of -1 means no fare and gets price0Color. The first entry's date sets the
     * weekday offset, so an empty price list throws.
     */
    private void setupGrid(GridView gridView, Prices price, final int level1, final int level2, final int level3, final int level4) {
        final List<Integer> colors = new ArrayList<>();
        for (RealPrice realprice : price.prices) {
            if (realprice.price == -1) {
                colors.add(getResources().getColor(R.color.price0Color));
                continue;
            }
            if (realprice.price < level1) {
                colors.add(getResources().getColor(R.color.price1Color));
            } else if (realprice.price < level2) {
                colors.add(getResources().getColor(R.color.price2Color));
            } else if (realprice.price < level3) {
                colors.add(getResources().getColor(R.color.price3Color));
            } else if (realprice.price < level4) {
                colors.add(getResources().getColor(R.color.price4Color));
            } else {
                colors.add(getResources().getColor(R.color.price5Color));
            }
        }

        // Final and captured by the click listener, so any tap in this grid opens the referral for
        // this grid's month, whatever day was tapped.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(price.prices.get(0).date);

        // Offset of the first day of the month in a week starting on Monday
        int offset = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7 and MONDAY is 2, so Monday gives 0,
        // Saturday 5 and Sunday -1, which becomes 6.
        if (offset == -1) {
            offset = 6;
        }

        CalendarAdapter adapter = new CalendarAdapter(this, android.R.layout.simple_list_item_1, colors, offset);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // Without this guard, a second tap before onResume would open another page.
                if (isShowingAd) {
                    return;
                }
                isShowingAd = true;

                // If the ad layout is still hidden, showAd below reveals it first and the page
                // opens WEBPAGE_INTERVAL ms later; the isFinishing check avoids starting an
                // activity from a closing one.
                if (findViewById(R.id.ad_layout).getVisibility() == View.GONE) {
                    mResultView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                sendToSkyscannerWebpage(calendar);
                            }
                        }
                    }, WEBPAGE_INTERVAL);
                } else {
                    sendToSkyscannerWebpage(calendar);
                }

                showAd();
            }
        });
    }

    /**
     * Opens a referral page in a browser, with outbound and return both set to the month of
     * calendar, using the same market and currency as the price request. Does nothing while
     * isAdClicked is set or when any URL part is null.
     */
    private void sendToSkyscannerWebpage(Calendar calendar) {
        if (!isAdClicked) {
            String country = SkyScanner.getCountry(getResources());
            SharedPreferences prefs = getSharedPreferences("currency", MODE_PRIVATE);
            String usedCurrency = prefs.getString("used_currency", "USD");
            String date = calendar.get(Calendar.YEAR) + "-"
                    + String.format("%02d", calendar.get(Calendar.MONTH) + 1);
            if (country != null && usedCurrency != null && mOrigin != null && mDestination != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://partners.api.skyscanner.net/apiservices/referral/v1.0/" + country + "/"
                        + usedCurrency + "/en-GB/" + mOrigin + "/" + mDestination
                        + "/" + date + "/" + date + "?apiKey=" + SkyScanner.API_KEY));
                startActivity(intent);
            }
        }
    }

    private void showAd() {
        findViewById(R.id.ad_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Scans one month, skipping -1 entries, and widens the given lowest and highest, either of
     * which may be null, into a new pair. Strict comparisons mean ties keep the earlier entry.
     */
    private RealPrice[] getLowestAndHighest(Prices dates, RealPrice lowest, RealPrice highest) {
        RealPrice[] lowestAndHighest = new RealPrice[] {lowest, highest};
        for (RealPrice date : dates.prices) {
            if (date.price == -1) {
                continue;
            }
            if (lowestAndHighest[0] == null || date.price < lowestAndHighest[0].price) {
                lowestAndHighest[0] = date;
            }

            if (lowestAndHighest[1] == null || date.price > lowestAndHighest[1].price) {
                lowestAndHighest[1] = date;
            }
        }

        return lowestAndHighest;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_share:
                // Only acts once prices have loaded with a real date.
                if (mLowestPrice != null && mLowestPrice.date != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd LLLL yyyy");
                    String shareText = "'Cheapest Time to Fly' from " + mOrigin + " to " + mDestination + " is on "
                            + sdf.format(mLowestPrice.date) + " for " + mCurrencySymbol + " " + mLowestPrice.price;
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_cost));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(sendIntent);
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
