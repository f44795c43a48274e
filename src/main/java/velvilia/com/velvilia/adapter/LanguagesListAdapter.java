/*
 * List adapter that shows each language name with a checkbox and records every tick in a boolean
 * array shared with the caller. The array is stored by reference, so the caller sees changes
 * directly or through isChecked. The array must have at least one slot per language, or indexing
 * it throws.
 */
package velvilia.com.velvilia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import velvilia.com.velvilia.model.LanguageModel;

import com.velvilia.driver.R;

import java.util.ArrayList;

public class LanguagesListAdapter extends ArrayAdapter<LanguageModel> {

    private boolean[] mChecked;

    public LanguagesListAdapter(Context context, int resource, ArrayList<LanguageModel> languages, boolean[] checked) {
        super(context, resource, languages);
        mChecked = checked;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        String language = getItem(position).name;
        ViewHolder viewHolder;

        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.language_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.languageTextView = (TextView) view.findViewById(R.id.tvLanguage);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.cbLanguage);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.languageTextView.setText(language);
        // The listener and tag are set before setChecked. On a recycled checkbox, setChecked may
        // fire the listener, and because the new tag is already in place it writes this row's own
        // value back to this row's slot rather than overwriting the previous row's slot.
        viewHolder.checkBox.setOnCheckedChangeListener(mListener);
        viewHolder.checkBox.setTag(position);
        viewHolder.checkBox.setChecked(mChecked[position]);

        return view;
    }

    public boolean isChecked(int position) {
        return mChecked[position];
    }

    CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // The tag holds the row position set in getView, which selects the array slot to
            // update.
            mChecked[(Integer) compoundButton.getTag()] = isChecked;
        }

    };

    private static class ViewHolder {
        TextView languageTextView;
        CheckBox checkBox;
    }
}
