/*
 * Gson holder for the "Places" array that SuggestionAdapter trims in place.
 */
package com.elbelio.cheapflights.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Suggestion {
    @SerializedName("Places")
    public ArrayList<Place> places = new ArrayList<>();
}
