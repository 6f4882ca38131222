/*
 * Gson model of one country read from the "Code" and "Name" keys.
 */
package com.elbelio.cheapflights.gson;

import com.google.gson.annotations.SerializedName;

public class Country{
    @SerializedName("Code")
    public String code;
    @SerializedName("Name")
    public String name;
}
