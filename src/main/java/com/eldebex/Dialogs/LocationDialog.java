/*
 * Lists the cities held in UniversalConstants under a title and, on a tap, stores the chosen city
 * there and asks the owning MainActivity to reload through changeLocation. The list and its
 * adapter are set up in onCreate, and every tap dismisses the dialog, whether or not the city
 * changed.
 */
package com.eldebex.Dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eldebex.Holders.CityDataHolder;
import com.eldebex.Main.MainActivity;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;

import java.util.ArrayList;

/**
 * The action bar's city chooser: lists the cities MainActivity fetched and moves the event list to
 * the one tapped. While events are loading (canChangeCity false) a tap only closes the dialog.
 */
public class LocationDialog extends Dialog {

    /**
     * Typed as MainActivity, not a plain Context, so a tap can call changeLocation on it; it also
     * inflates the rows.
     */
    private MainActivity context;
    private UniversalConstants universalConstants;

    public LocationDialog(MainActivity context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_location);

        universalConstants = UniversalConstants.getInstance();
        assignLayouts();
    }

    private void assignLayouts() {
        TextView title = (TextView) findViewById(R.id.tv_dialog_location_title);
        ListView list = (ListView) findViewById(R.id.lv_dialog_location);
        title.setTypeface(universalConstants.roboto_regular);

        // Final so the adapter and the click listener can read it; positions in both index this
        // same list.
        final ArrayList<CityDataHolder> cities = universalConstants.getLocationList();
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return cities.size();
            }

            @Override
            public Object getItem(int position) {
                return cities.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled. The typeface is set only when a row is inflated, while text
                // and separator are reset on every call, since a reused row still holds another
                // city's values.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_select_city, parent, false);
                    ((TextView) convertView.findViewById(R.id.tv_item_select_city)).setTypeface(universalConstants.roboto_regular);
                }
                ((TextView) convertView.findViewById(R.id.tv_item_select_city)).setText(cities.get(position).name);
                // The separator is hidden only under the last row: with 3 cities, position 2 gets
                // INVISIBLE. INVISIBLE keeps the separator's space, so every row keeps the same
                // height.
                convertView.findViewById(R.id.ll_select_city_separator)
                        .setVisibility(position == cities.size() - 1 ? View.INVISIBLE : View.VISIBLE);
                return convertView;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When canChangeCity is false, the stored location is left alone and
                // changeLocation is not called; the dismiss below still runs.
                if (universalConstants.canChangeCity) {
                    universalConstants.setLocation(cities.get(position));
                    context.changeLocation();
                }
                dismiss();
            }
        });
    }
}
