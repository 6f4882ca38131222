/*
 * Gson model of one suggested place; SuggestionAdapter labels it by placeName and placeId minus
 * "-sky", keeping only three-character ids.
 */
package com.elbelio.cheapflights.gson;

import com.google.gson.annotations.SerializedName;

public class Place {
    @SerializedName("CityId")
    public String cityId;
    @SerializedName("CountryId")
    public String countryId;
    @SerializedName("CountryName")
    public String countryName;
    @SerializedName("PlaceId")
    public String placeId;
    @SerializedName("PlaceName")
    public String placeName;
    @SerializedName("RegionId")
    public String regionId;
}
