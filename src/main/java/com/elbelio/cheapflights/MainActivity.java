/*
 * Builds the search screen. A background thread loads countries and currencies through SkyScanner
 * and hands them to the main thread, which installs the destination adapter and the currency
 * spinner. The origin field gets its SuggestionAdapter at once. The search button turns both
 * fields into codes with getCode and starts ResultActivity with them as extras. The currency is
 * not put in that intent: the spinner only stores the chosen code in the "currency" shared
 * preferences and reads it back the next time the spinner is built.
 */
package com.elbelio.cheapflights;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.elbelio.cheapflights.adapters.CountryAdapter;
import com.elbelio.cheapflights.adapters.SuggestionAdapter;
import com.elbelio.cheapflights.gson.Countries;
import com.elbelio.cheapflights.gson.Currencies;
import com.elbelio.cheapflights.gson.Place;
import com.elbelio.cheapflights.gson.PricesGson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The search screen: an origin airport, a destination country and a currency, then the search
 * that opens ResultActivity.
 */
public class MainActivity extends AppCompatActivity {

    private AutoCompleteTextView mOriginText;
    private AutoCompleteTextView mDestinationText;
    private Spinner mCurrencySpinner;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(Color.WHITE);
        // The toolbar becomes the action bar only here, after its title colour is set, so menu
        // items and the action bar title appear on it.
        setSupportActionBar(mToolbar);

        mOriginText = (AutoCompleteTextView) findViewById(R.id.originText);
        // The adapter starts with an empty list of Place rows.
        mOriginText.setAdapter(new SuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<Place>()));
        mDestinationText = (AutoCompleteTextView) findViewById(R.id.destinationText);
        mCurrencySpinner = (Spinner) findViewById(R.id.currencySpinner);

        // Both fields are read when the button is tapped, not when the screen is built. A search
        // made before the background loads finish still passes the typed text through getCode.
        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ResultActivity.class);
                intent.putExtra(ResultActivity.ORIGIN, getCode(mOriginText.getText().toString()));
                intent.putExtra(ResultActivity.DESTINATION, getCode(mDestinationText.getText().toString()));
                startActivity(intent);
            }
        });

        // The downloads run off the main thread because Android refuses network calls on it. Views
        // are only touched inside runOnUiThread, once both results are in.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Countries countries = SkyScanner.getCountries();
                // getCurrencies gives raw JSON, while getCountries gives a parsed object. Gson's
                // fromJson returns null for a null string, so a failed download reaches the null
                // check below instead of throwing here.
                final Currencies currencies = new GsonBuilder().create().fromJson(SkyScanner.getCurrencies(), Currencies.class);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Null when a download failed: that field then offers nothing.
                        if (countries != null) {
                            mDestinationText.setAdapter(new CountryAdapter(MainActivity.this, android.R.layout.simple_dropdown_item_1line, countries.countries));
                        }
                        if (currencies != null) {
                            setupCurrencies(currencies.currencies);
                        }
                    }
                });
            }
        }).start();
    }

    private void setupCurrencies(List<PricesGson.Currency> currencies) {
        // With nothing saved yet, the default code is "USD".
        final SharedPreferences prefs = getSharedPreferences("currency", MODE_PRIVATE);
        String usedCurrency = prefs.getString("used_currency", "USD");

        final List<String> codes = new ArrayList<>();
        for (PricesGson.Currency currency : currencies) {
            codes.add(currency.code);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, codes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCurrencySpinner.setAdapter(adapter);
        // indexOf gives -1 when the saved code is not in the served list, for example "XYZ".
        // Math.max turns that into 0, so the first currency is shown instead of an invalid
        // position.
        mCurrencySpinner.setSelection(Math.max(0, codes.indexOf(usedCurrency)));
        mCurrencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                // Position i indexes codes directly because the adapter was built from that same
                // list in the same order.
                prefs.edit().putString("used_currency", codes.get(i)).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * The code inside the last parentheses, e.g. "Amsterdam Schiphol (AMS)" gives "AMS"; the text
     * itself where there are none.
     */
    private static String getCode(String text) {
        // The last pair of parentheses wins. With no '(', as in "AMS", open is -1 and the text
        // comes back unchanged. In "a) b(", open is 4 and close is 1, so close is not after open
        // and the text also comes back as it was.
        int open = text.lastIndexOf('(');
        int close = text.lastIndexOf(')');
        return open >= 0 && close > open ? text.substring(open + 1, close) : text;
    }
}
