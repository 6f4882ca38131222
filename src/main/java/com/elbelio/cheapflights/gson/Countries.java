/*
 * Gson holder for the "Countries" JSON array; empty when that key is absent.
 */
package com.elbelio.cheapflights.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Countries {
    @SerializedName("Countries")
    public ArrayList<Country> countries = new ArrayList<>();
}
