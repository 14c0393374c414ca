/*
 * Turns a list of RateItem into board rows. Each row is inflated from borsa_item_layout and shows
 * the item's Arabic name, its last buy and sell prices, and an arrow for the change in buy price.
 * Prices are looked up by the keys last and previous, and a missing key reads as 0.
 */
package com.galviria.rates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

// this class provides the rows of the borsa board, laid out like its header row

public class RatesAdapter extends BaseAdapter {

    // --- Holder pattern ---
    public class ViewHolder {
        AutoResizeTextView nameView;
        AutoResizeTextView askView;
        AutoResizeTextView bidView;
        ImageView trendView;
    }

    /**
     * Static, so all instances share it. It is set only by a constructor whose fragment has an
     * activity, and getView uses it to inflate rows.
     */
    private static LayoutInflater inflater = null;

    /**
     * Held by reference, not copied, so the count and the rows follow whatever the list holds when
     * the view asks.
     */
    ArrayList<RateItem> items;
    Context context;

    public RatesAdapter(BorsaFragment borsaFragment, ArrayList<RateItem> items) {

        this.items = items;
        if (borsaFragment.getActivity() != null) {
            context = borsaFragment.getActivity();
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RateItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.borsa_item_layout, parent, false);
        }

        holder.nameView = (AutoResizeTextView) convertView.findViewById(R.id.nameTv);
        holder.askView = (AutoResizeTextView) convertView.findViewById(R.id.askTv);
        holder.bidView = (AutoResizeTextView) convertView.findViewById(R.id.bidTv);
        holder.trendView = (ImageView) convertView.findViewById(R.id.image);

        RateItem item = items.get(position);

        // The pattern 0.### prints up to three fraction digits and drops trailing zeros. US
        // symbols make the separator a dot in any locale, so 1465.0 shows as 1465 and 0.9512 as
        // 0.951.
        DecimalFormat df = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));

        // name, then the last buy price under "wanted" and the last sell price under "offered"
        holder.nameView.setText(item.arabicName);
        holder.askView.setText(df.format(price(item.buyPrices, "last")));
        holder.bidView.setText(df.format(price(item.sellPrices, "last")));

        // the arrow compares the last buy price with the previous one
        double change = price(item.buyPrices, "last") - price(item.buyPrices, "previous");
        // Example: last 14650 and previous 14600 give 50, the increase arrow. With no previous
        // price that price reads 0, so any positive last price shows increase.
        if (change > 0) {
            holder.trendView.setImageResource(R.drawable.increase);
        } else if (change < 0) {
            holder.trendView.setImageResource(R.drawable.decrease);
        } else {
            holder.trendView.setImageResource(R.drawable.unchanged);
        }

        return convertView;
    }

    private static double price(HashMap<String, Double> prices, String key) {
        Double value = prices.get(key);
        return value == null ? 0 : value;
    }
}
