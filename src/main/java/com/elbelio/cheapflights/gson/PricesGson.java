/*
 * Gson model of a price reply. Dates is a list of lists of DatePrice entries, and Currencies is a
 * list of currency formats. Prices reads the first Dates list as days, the second as their prices,
 * and uses the first currency.
 */
package com.elbelio.cheapflights.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PricesGson {

    @Expose
    @SerializedName("Dates")
    public List<List<DatePrice>> dates = new ArrayList<>();
    @Expose
    @SerializedName("Currencies")
    public List<Currency> currencies = new ArrayList<>();

    public class Currency {

        @Expose
        @SerializedName("Code")
        public String code;
        @Expose
        @SerializedName("Symbol")
        public String symbol;
        @Expose
        @SerializedName("ThousandsSeparator")
        public String thousandsSeparator;
        @Expose
        @SerializedName("DecimalSeparator")
        public String decimalSeparator;
        @Expose
        @SerializedName("SymbolOnLeft")
        public Boolean symbolOnLeft;
        @Expose
        @SerializedName("SpaceBetweenAmountAndSymbol")
        public Boolean spaceBetweenAmountAndSymbol;
        @Expose
        @SerializedName("RoundingCoefficient")
        public Integer roundingCoefficient;
        @Expose
        @SerializedName("DecimalDigits")
        public Integer decimalDigits;

    }

    public class DatePrice {

        @Expose
        @SerializedName("DateString")
        public String dateString;
        /**
         * Boxed, so a missing MinPrice reads as null, which Prices maps to -1.
         */
        @Expose
        @SerializedName("MinPrice")
        public Integer minPrice;

    }

}
