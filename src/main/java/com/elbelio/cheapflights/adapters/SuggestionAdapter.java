/*
 * Backs an autocomplete list of places fetched by SkyScanner.getSuggestion for the typed text.
 * Each place is shown as "name (code)", where the code is placeId with "-sky" removed. getFilter
 * builds a new Filter on each call. Its background step fetches and trims the places, its
 * UI-thread step replaces the adapter's items, and getView renders rows from mItems.
 */
package com.elbelio.cheapflights.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.elbelio.cheapflights.SkyScanner;
import com.elbelio.cheapflights.gson.Place;
import com.elbelio.cheapflights.gson.Suggestion;

import java.util.ArrayList;
import java.util.Iterator;

public class SuggestionAdapter extends ArrayAdapter<Place> {

    private ArrayList<Place> mItems;
    private ArrayList<Place> mItemsAll;
    private ArrayList<Place> mSuggestions;
    private int mViewResourceId;

    public SuggestionAdapter(Context context, int viewResourceId,
                             ArrayList<Place> items) {
        super(context, viewResourceId, items);
        mItems = items;
        mItemsAll = (ArrayList<Place>) items.clone();
        mSuggestions = new ArrayList<>();
        mViewResourceId = viewResourceId;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(mViewResourceId, null);
        }
        Place place = mItems.get(position);
        if (place != null) {
            TextView textView = (TextView) v.findViewById(android.R.id.text1);
            if (textView != null) textView.setText(place.placeName + " (" +
                    removeSky(place.placeId) + ")");
        }
        return v;
    }

    /**
     * Strips every "-sky" occurrence, so an id made of three letters followed by "-sky" shows as
     * just the three letters.
     */
    private String removeSky(String input) {
        return input.replace("-sky", "");
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                Place place = (Place) resultValue;
                return place.placeName + " (" + removeSky(place.placeId) + ")";
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's background thread, so the lookup happens off the UI thread.
                if (constraint != null) {
                    mSuggestions.clear();
                    Suggestion suggestion = SkyScanner.getSuggestion(constraint.toString());
                    // keep only places with a three-letter code
                    Iterator<Place> iterator = suggestion.places.iterator();
                    // Removes through the iterator, because removing from the list inside a
                    // for-each loop would throw ConcurrentModificationException. A placeId that is
                    // three characters once "-sky" is removed is kept, and ids of any other length
                    // are dropped.
                    while (iterator.hasNext()) {
                        Place place = iterator.next();
                        if (removeSky(place.placeId).length() != 3) iterator.remove();
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = suggestion.places;
                    filterResults.count = suggestion.places.size();
                    return filterResults;
                } else {
                    return new FilterResults();
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                ArrayList<Place> filteredList = (ArrayList<Place>) results.values;
                // If no places are left after trimming, the count is 0 and the list shown before
                // stays in place.
                if (results.count > 0) {
                    clear();
                    for (Place s : filteredList) {
                        add(s);
                    }
                    notifyDataSetChanged();
                }
            }
        };
    }
}
