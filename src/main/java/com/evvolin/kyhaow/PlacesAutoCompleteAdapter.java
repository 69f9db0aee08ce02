/*
 * Supplies autocomplete suggestions for a text field. The filter passes the typed text to the
 * parent dialog's autocomplete method, and the returned list replaces the adapter's own list.
 * getCount, getItem and getView read that list instead of the ArrayAdapter's built-in storage.
 * setParent must be called before the first filtering, because performFiltering calls the dialog
 * with no null check.
 */
package com.evvolin.kyhaow;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.evvolin.kyhaow.models.DestinationDialog;

import java.util.ArrayList;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
    DestinationDialog m_Dialog;
    Context m_Context;
    /**
     * setStringArray replaces this list as a whole instead of changing it; it starts empty, so the
     * count is 0 before the first result.
     */
    private ArrayList<String> m_ResultList;
    Typeface m_CustomFont;

    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        m_Context = context;
        m_ResultList = new ArrayList<String>();
        // The font is loaded once here, and every row reuses the same Typeface.
        m_CustomFont = Typeface.createFromAsset(m_Context.getAssets(), "Neou-Bold.ttf");
    }

    public void setParent(DestinationDialog _dialog){
        m_Dialog=_dialog;
    }

    @Override
    public int getCount() {
        return m_ResultList!=null?m_ResultList.size():0;
    }

    @Override
    public String getItem(int index) {
        return m_ResultList!=null?m_ResultList.get(index):"";
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null and count 0, so publishResults keeps the
                // old list but invalidates the view.
                if (constraint != null){
                    // Filter runs this on a background thread, so autocomplete may block; the list
                    // is swapped in publishResults, on the UI thread that reads it.
                    ArrayList<String> resultList = m_Dialog.autocomplete(constraint.toString());

                    filterResults.values = resultList;
                    filterResults.count = resultList.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null) {
                    setStringArray((ArrayList<String>) results.values);
                }
                // A count of 0 invalidates the data; otherwise observers are told the list changed
                // and the rows are redrawn.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    public void setStringArray(ArrayList<String> _arrayList){
        m_ResultList=_arrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused; the layout is inflated only for a new row.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.custom_place_selector, null);
        }
        String i = m_ResultList.get(position);
        if (i != null) {
            TextView tt = (TextView) v.findViewById(R.id.list_item_textview_place);
            if (tt != null) {
                tt.setText(i);
                tt.setTypeface(m_CustomFont);
            }
        }
        return v;
    }

}
