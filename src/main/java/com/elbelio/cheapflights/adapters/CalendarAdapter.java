/*
 * Draws a grid of rounded colour squares from a list of colour ints, with blank cells at the
 * front. getCount adds mDaysOffset to the item count. getView leaves positions below the offset
 * empty and reads the colour at position minus offset for the rest.
 */
package com.elbelio.cheapflights.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.elbelio.cheapflights.R;

import java.util.List;

public class CalendarAdapter extends ArrayAdapter<Integer> {
    private float mGridWidth = 150;
    /**
     * Number of leading blank cells; with 3 blanks and 30 colours there are 33 positions, and
     * position 3 shows item 0.
     */
    private int mDaysOffset = 0;
    private static final float GRID_HEIGHT = 128;
    public static final int CORNER_RADIUS = 5;

    public CalendarAdapter(Context context, int layoutResourceId, List<Integer> data, int daysOffset) {
        super(context, layoutResourceId, data);
        mDaysOffset = daysOffset;
        mGridWidth = context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView day = new ImageView(getContext());
        // Width is grid_width pixels split into 7 columns; height is 128/6 dp, about 21.3 dp,
        // which is 42 px at density 2 after the cast.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                (int) (mGridWidth/7), (int) dpToPx(getContext(), GRID_HEIGHT / 6));
        day.setLayoutParams(params);

        // cells before the offset stay blank
        if (position >= mDaysOffset) {
            GradientDrawable gd = new GradientDrawable();
            float radius = dpToPx(getContext(), CORNER_RADIUS);
            gd.setCornerRadius(radius);

            int color = getItem(position - mDaysOffset);     //TODO: make it safe from crashes
            gd.setColor(color);

            day.setImageDrawable(gd);
        }

        int padding = (int) dpToPx(getContext(), 1);
        day.setPadding(padding, padding, padding, padding);

        return day;
    }

    @Override
    public int getCount() {
        return super.getCount() + mDaysOffset;
    }

    /**
     * Scales dp by screen density; 5 dp at density 3 gives 15 px.
     */
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return dp * displayMetrics.density;
    }
}
