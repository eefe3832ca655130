/*
 * Turns a list of strings into list rows built from R.layout.row, with one value shown in each
 * row's text view.
 */
package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import java.util.ArrayList;

/**
 * Adapter showing each value as a one-text row at Settings.TextSize.
 */
public class ListArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> values;

    public ListArrayAdapter(Context context, ArrayList<String> values) {
        super(context, R.layout.row, values);
        this.context = context;
        // The same list object is handed to the superclass, so getView reads the values at the
        // positions the adapter counts.
        this.values = values;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row, parent, false);
        TextView textView = rowView.findViewById(R.id.rowTextView);
        textView.setText(values.get(position));
        // The size is read from Settings.TextSize on every call, so a changed setting shows as
        // soon as the list redraws its rows.
        textView.setTextSize(Settings.TextSize);
        return rowView;
    }
}
