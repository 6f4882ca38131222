/*
 * Gson holder for a "Currencies" JSON array read into PricesGson.Currency objects; empty when
 * absent.
 */
package com.elbelio.cheapflights.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Currencies {
    @SerializedName("Currencies")
    public List<PricesGson.Currency> currencies = new ArrayList<>();
}
