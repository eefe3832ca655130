/*
 * Builds list rows whose look is chosen per position by a parallel list of style codes. Codes
 * below 10 give a checkbox row, 10 and 11 a radio row, 20 a button, 30 a text row with a
 * right-arrow menu button, and STYLE_HEADER a header. Any other code gives a plain text row. The
 * values and style lists are read at the same index, so they must match in length and order. Each
 * call inflates a new row without reusing convertView and applies Settings.TextSize at that
 * moment.
 */
package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.telsaza.dotwalker.R;

import java.util.ArrayList;

public class ListArrayAdapterOptions extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> values;
    /**
     * Style code per row, read at the same position as values.
     */
    private final ArrayList<Integer> style;

    /**
     * Marks a header row, which gets a slightly smaller text size than the other rows.
     */
    public static final int STYLE_HEADER = 40;


    public ListArrayAdapterOptions(Context context, ArrayList<String> values, ArrayList<Integer> rstyle) {
        super(context, R.layout.row, values);
        this.context = context;
        this.values = values;
        this.style = rstyle;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Negative codes also land here: -1 hides the checkbox, 1 shows it checked, and any other
        // value below 10 shows it unchecked.
        if (style.get(position) < 10) {
            View rowView = inflater.inflate(R.layout.row_command_check, parent, false);
            TextView textView = rowView.findViewById(R.id.rowtext);
            textView.setText(values.get(position));
            textView.setTextSize(Settings.TextSize);

            View v = rowView.findViewById(R.id.CheckBox01);
            CheckBox cb = (CheckBox) v;
            if (style.get(position) == -1) {
                cb.setVisibility(View.INVISIBLE);
            } else {
                // Placing the text left of the checkbox makes a long label end before the box
                // instead of running under it.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        textView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.CheckBox01);
                textView.setLayoutParams(layoutParams);
                if (style.get(position) == 1) {
                    cb.setChecked(true);
                }

            }
            return rowView;
        } else if (style.get(position) == 10 || style.get(position) == 11) {
            View rowView = inflater.inflate(R.layout.row_command_radio, parent, false);
            TextView textView = rowView.findViewById(R.id.rowtext);
            textView.setText(values.get(position));
            textView.setTextSize(Settings.TextSize);

            View v = rowView.findViewById(R.id.RadioButton01);
            RadioButton cb = (RadioButton) v;

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    textView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.RadioButton01);
            textView.setLayoutParams(layoutParams);
            if (style.get(position) == 11) cb.setChecked(true);
            return rowView;
        } else if (style.get(position) == 20) {
            // Button rows have no separate text view; the label is the button's own text.
            View rowView = inflater.inflate(R.layout.row_command_button, parent, false);
            View v = rowView.findViewById(R.id.button_Action);
            Button cb = (Button) v;

            cb.setText(values.get(position));
            cb.setTextSize(Settings.TextSize);
            return rowView;
        } else if (style.get(position) == 30) {
            View rowView = inflater.inflate(R.layout.row_command_menu, parent, false);
            TextView textView = rowView.findViewById(R.id.rowtext);
            textView.setText(values.get(position));
            textView.setTextSize(Settings.TextSize);

            Button button = rowView.findViewById(R.id.MenuButton);
            // Context.getDrawable needs API 21 and View.setForeground needs API 23.
            Drawable drawable = context.getDrawable(R.drawable.arrow_right);
            button.setForeground(drawable);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    textView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.MenuButton);
            textView.setLayoutParams(layoutParams);

            return rowView;
        } else if (style.get(position) == STYLE_HEADER) {
            View rowView = inflater.inflate(R.layout.row_header, parent, false);
            TextView textView = rowView.findViewById(R.id.headertext);
            textView.setText(values.get(position));
            int f = Settings.TextSize / 10;
            textView.setTextSize(Settings.TextSize - f);
            return rowView;
        } else {
            // Codes 12 to 19, 21 to 29, 31 to 39 and anything above 40 fall through to this plain
            // text row.
            View rowView = inflater.inflate(R.layout.row_command, parent, false);
            TextView textView = rowView.findViewById(R.id.rowtext);
            textView.setText(values.get(position));
            textView.setTextSize(Settings.TextSize);
            return rowView;
        }
    }
}
