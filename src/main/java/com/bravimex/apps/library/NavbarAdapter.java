/*
 * Fills one navbar row per NavbarItem and reuses rows the ListView hands back. Every view in the
 * row gets set on every call, including hiding views and clearing the icon tint, because a reused
 * row still carries the last item's settings. The text color comes from the dark mode flag unless
 * one of the two forcing flags overrides it, and the dark one is checked first.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One navbar row per item: icon, text, divider line, meter and ad mark.
 */
public class NavbarAdapter extends ArrayAdapter<NavbarItem> {
    private boolean darkMode;
    private boolean forceDarkForeground;
    private boolean forceLightForeground;

    public NavbarAdapter(Context context, ArrayList<NavbarItem> items, boolean darkMode, boolean forceDarkForeground, boolean forceLightForeground) {
        super(context, R.layout.navbar_item, items);
        this.darkMode = darkMode;
        this.forceDarkForeground = forceDarkForeground;
        this.forceLightForeground = forceLightForeground;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.navbar_item, parent, false);
        }
        NavbarItem item = getItem(position);

        // Dark mode draws white text; a forced foreground wins over it.
        int foreground = darkMode ? Color.WHITE : Color.BLACK;
        // For example, darkMode true with forceDarkForeground true gives black text; if both
        // forcing flags are set, black wins.
        if (forceDarkForeground) {
            foreground = Color.BLACK;
        } else if (forceLightForeground) {
            foreground = Color.WHITE;
        }

        TextView text = row.findViewById(R.id.navbar_item_text);
        text.setText(item.getText());
        text.setTextColor(foreground);

        ImageView icon = row.findViewById(R.id.navbar_item_icon);
        // A resource id of 0 leaves the icon empty.
        icon.setImageResource(item.getDrawable());
        if (item.getColor() != null) {
            // Color.parseColor accepts strings like "#RRGGBB" and throws IllegalArgumentException
            // on text it does not recognise.
            icon.setColorFilter(Color.parseColor(item.getColor()));
        } else {
            // Without this, a reused row would keep the previous item's tint.
            icon.clearColorFilter();
        }

        row.findViewById(R.id.navbar_item_divider).setVisibility(item.getIsDivider() ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.navbar_item_ad).setVisibility(item.getIsAd() ? View.VISIBLE : View.GONE);

        ProgressBar meter = row.findViewById(R.id.navbar_item_meter);
        meter.setVisibility(item.getUsesMeter() ? View.VISIBLE : View.GONE);
        // The progress is set even when the meter is hidden; a ProgressBar's default maximum of
        // 100 lets the percent map straight onto it.
        meter.setProgress(item.getMeterPercent());
        return row;
    }
}
