/*
 * Shows each string as a checkbox row whose checked state comes from the states list at the same
 * position, with the label set on the checkbox itself at Settings.TextSize. A new row is inflated
 * on every call, and nothing here writes a user's tick back into states.
 */
package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import cz.telsaza.dotwalker.R;

import java.util.ArrayList;

public class ListArrayCheckable extends ArrayAdapter<String> {
    private Context context;
    private ArrayList<String> values;
    private ArrayList<Boolean> states;

    public ListArrayCheckable(Context ctx, ArrayList<String> values, ArrayList<Boolean> state) {
        super(ctx, R.layout.row, values);
        this.context = ctx;
        this.values = values;
        this.states = state;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.row_checklist, parent, false);
        View v = rowView.findViewById(R.id.CheckBox01);

        CheckBox cb = (CheckBox) v;
        // Positions run over values, so states needs an entry for every index of values.
        cb.setChecked(states.get(position));
        cb.setTextSize(Settings.TextSize);
        cb.setText(values.get(position));
        return rowView;
    }
}
