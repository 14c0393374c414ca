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

// this class  provide the file to fill the  list of currencies

public class CurrencyAdapter extends BaseAdapter {

    // the symbol map is built once on class load; the result is not kept
    static {
        createCurrencySymbols();
    }

    // --- currency symbols ---
    private static HashMap<String, String> createCurrencySymbols() {
        HashMap<String, String> symbolMap = new HashMap<>();

        symbolMap.put("usd", "$");
        symbolMap.put("eur", "\u20ac");
        symbolMap.put("gbp", "\u00a3");
        symbolMap.put("USD", "$");
        symbolMap.put("EUR", "\u20ac");
        symbolMap.put("GBP", "\u00a3");
        return symbolMap;
    }


    // --- Holder pattern ---
    public class ViewHolder {
        AutoResizeTextView nameView;
        AutoResizeTextView valueView;
        ImageView flagView;
    }

    private static LayoutInflater inflater = null;

    ArrayList<CurrencyItem> items;
    Context context;

    public CurrencyAdapter(CurrenciesFragment currenciesFragment, ArrayList<CurrencyItem> items) {

        this.items = items;
        if (currenciesFragment.getActivity() != null) {
            context = currenciesFragment.getActivity();
            // Static, so the inflater from the most recent adapter is shared by all instances;
            // without a host neither it nor context is set and getView fails.
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CurrencyItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new holder each call, with views looked up every time; the holder is never attached to
        // the row.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.currency_item_layout, parent, false);
        }

        // get the textviews and imageview
        holder.nameView = (AutoResizeTextView) convertView.findViewById(R.id.to_name_tv);
        holder.valueView = (AutoResizeTextView) convertView.findViewById(R.id.to_value_tv);
        holder.flagView = (ImageView) convertView.findViewById(R.id.to_image);

        // get the item as per position
        CurrencyItem item = items.get(position);

        // create a format that uses englishlocale
        DecimalFormat df = new DecimalFormat("0.######", new DecimalFormatSymbols(Locale.US));

        holder.nameView.setText(item.getToName()); // set name

        String valueStr = df.format(item.getToValue());
        holder.valueView.setText(valueStr);

        // get first 2 chars of the code and convert them to lowercase
        String flagStr = item.getToCode().length()>=2 ? item.getToCode().substring(0, 2) : "";
        flagStr = flagStr.toLowerCase();


        // fetch the  image resouce with name equal to the lowercase value
        final int resourceId = context.getResources().getIdentifier(flagStr, "drawable", context.getPackageName());

        // An id of 0 from a missing drawable clears the image.
        holder.flagView.setImageResource(resourceId);

        // no reaction on click
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        return convertView;
    }
}
