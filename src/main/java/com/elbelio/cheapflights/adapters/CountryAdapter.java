/*
 * Backs an autocomplete list of countries, each shown as "name (code)". itemsAll is a copy taken
 * at construction, so the filter always searches the full set, even after publishResults has
 * cleared the adapter and refilled it with matches. getView builds that same "name (code)" text
 * for each row, and convertResultToString builds it for the text put in the field when a row is
 * picked.
 */
package com.elbelio.cheapflights.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.elbelio.cheapflights.gson.Country;

import java.util.ArrayList;

public class CountryAdapter extends ArrayAdapter<Country> {

    private ArrayList<Country> items;
    private ArrayList<Country> itemsAll;
    private ArrayList<Country> suggestions;
    private int viewResourceId;

    public CountryAdapter(Context context, int viewResourceId,
                          ArrayList<Country> items) {
        super(context, viewResourceId, items);
        this.items = items;
        this.itemsAll = (ArrayList<Country>) items.clone();
        this.suggestions = new ArrayList<Country>();
        this.viewResourceId = viewResourceId;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates the resource passed to the constructor; the row needs a TextView with id
            // text1, otherwise no text is set.
            v = vi.inflate(viewResourceId, null);
        }
        Country country = items.get(position);
        if (country != null) {
            TextView textView = (TextView) v.findViewById(android.R.id.text1);
            if (textView != null) textView.setText(country.name + " (" +
                    country.code + ")");
        }
        return v;
    }

    Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            Country country = (Country) resultValue;
            return country.name + " (" + country.code + ")";
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // Each filter run fills a new list, so the one being published is left alone.
                suggestions = new ArrayList<Country>();
                for (Country c: itemsAll) {
                    if (c.name.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        suggestions.add(c);
                    } else if (c.code.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        suggestions.add(c);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint gives empty results, and their count of 0 leaves the list
                // unchanged.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<Country> filteredList = (ArrayList<Country>) results.values;
            // Only a non-empty match replaces the shown items, so text that matches nothing keeps
            // the previous list on screen.
            if (results.count > 0) {
                clear();
                for (Country c : filteredList) {
                    add(c);
                }
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public Filter getFilter() {
        return nameFilter;
    }
}
