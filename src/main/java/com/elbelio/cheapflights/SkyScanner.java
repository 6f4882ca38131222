/*
 * Static helpers that build partner API URLs, fetch them through Downloader and parse the JSON
 * with Gson into response types. getCountry supplies the market for both the price request and the
 * result screen's booking link. ResultActivity calls getPrice from its worker thread, once per
 * month.
 */
package com.elbelio.cheapflights;

import android.content.res.Resources;
import android.util.Log;

import com.elbelio.cheapflights.gson.Countries;
import com.elbelio.cheapflights.gson.PricesGson;
import com.elbelio.cheapflights.gson.Suggestion;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SkyScanner {

    public static final String API_KEY = "YOUR_SKYSCANNER_API_KEY";

    public static Countries getCountries() {
        String countries = Downloader.download("https://partners.api.skyscanner.net/apiservices/reference/v1.0/countries/en-GB?apiKey=" + API_KEY);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(countries, Countries.class);
    }

    public static String getCurrencies() {
        // Returns the raw JSON text without parsing it.
        String currencies = Downloader.download("https://partners.api.skyscanner.net/apiservices/reference/v1.0/currencies?apiKey=" + API_KEY);
        Log.d("TAG", "getCurrencies: " + currencies);
        return currencies;
    }

    /**
     * If encoding fails, suggestions stays null; Gson returns null for null input, so the caller
     * then gets null.
     */
    public static Suggestion getSuggestion(String text) {
        String suggestions = null;
        try {
            suggestions = Downloader.download("https://partners.api.skyscanner.net/apiservices/autosuggest/v1.0/NL/EUR/en-GB?query=" + URLEncoder.encode(text, "utf-8") + "&apiKey=" + API_KEY);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(suggestions, Suggestion.class);
    }

    /**
     * The device locale's country, the market of price requests and booking pages. A locale without
     * a region gives none; the market of getSuggestion stands in.
     */
    public static String getCountry(Resources resources) {
        String country = resources.getConfiguration().locale.getCountry();
        return country.isEmpty() ? "NL" : country;
    }

    /**
     * Fetches one month's browse-grid prices, with month as 1 to 12 and zero-padded into the URL.
     * A null download yields null, because Gson returns null for null input, and ResultActivity
     * treats that as a failed month.
     */
    public static PricesGson getPrice(Resources resources, String origin, String destination, String currency, int month, int year) {
        String country = getCountry(resources);

        //http://partners.api.skyscanner.net/apiservices/browsegrid/v1.0/{country}/{currency}/{locale}/{originPlace}/{destinationPlace}/{outboundPartialDate}?apiKey={apiKey}
        String url = "https://partners.api.skyscanner.net/apiservices/browsegrid/v1.0/" + country + "/" + currency + "/en-GB/" + origin + "/" + destination + "/" + year + "-" + String.format("%02d", month) + "?" + "&apiKey=" + API_KEY;
        // The key is masked before logging the request URL.
        Log.d("request", url.replace(API_KEY, "***"));
        Log.d("country", country);
        String jsonPrices = Downloader.download(url);
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(jsonPrices, PricesGson.class);
    }
}
