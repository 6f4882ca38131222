/*
 * Turns a PricesGson reply into a flat list of dated prices in its first currency. The constructor
 * takes the first inner Dates list as the days and the second as their prices, and pairs them by
 * index. The second list must therefore be at least as long as the first.
 */
package com.elbelio.cheapflights.gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Prices {
    public PricesGson.Currency currency;
    public List<RealPrice> prices = new ArrayList<>();

    public Prices(PricesGson pricesGson) {
        currency = pricesGson.currencies.get(0);
        List<PricesGson.DatePrice> dates = pricesGson.dates.get(0);
        List<PricesGson.DatePrice> prices = pricesGson.dates.get(1);
        for (int i = 0; i < dates.size(); ++i) {
            // A null price entry, or one without MinPrice, becomes -1, marking a date with no known
            // price.
            this.prices.add(new RealPrice(dates.get(i).dateString, prices.get(i) != null && prices.get(i).minPrice != null ? prices.get(i).minPrice: -1 ));
        }
    }

    public static class RealPrice {
        public Date date;
        public int price;
        public RealPrice(String date, int price) {
            // Parses yyyy-MM-dd in the device's default time zone; a string that fails to parse
            // gets the current time instead.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                this.date = sdf.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
                this.date = new Date();
            }
            this.price = price;
        }
    }
}
