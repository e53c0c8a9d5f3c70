/*
 * Lists the cities the user can pick when no events can be shown. The constructor takes the city
 * list already held in UniversalConstants and asks the server only when that list is empty,
 * reporting progress and failure through the fragment that created it. Each row shows a city name,
 * and a tap stores that city and hands control to the activity.
 */
package com.eldebex.Event;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldebex.Dialogs.ErrorDialog;
import com.eldebex.Holders.CityDataHolder;
import com.eldebex.Main.MainActivity;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.CallBacks.GetCitiesCallback;
import com.eldebex.REST_API.REST;

import java.util.ArrayList;

public class EventSelectCityAdapter extends BaseAdapter{

	private MainActivity context;
	private ArrayList<CityDataHolder> list_cities;
	private UniversalConstants universalConstants;
	private EventListFragment eventListFragment;
	
	public EventSelectCityAdapter(MainActivity context, final EventListFragment eventListFragment) {
		this.context=context;
		this.list_cities=new ArrayList<CityDataHolder>();
		universalConstants = UniversalConstants.getInstance();
		final REST rest = REST.getInstance();
		this.eventListFragment = eventListFragment;
		
		// The shared list replaces the empty one made just above, so a server call happens only
		// when no cities are held yet.
		list_cities = universalConstants.getLocationList();
		
		if(list_cities.size() == 0 ){
			eventListFragment.showLoadingCities(true);
			rest.getCities(new GetCitiesCallback() {
				
				// notifyDataSetChanged makes the list view call getCount and getView again, now
				// against the fetched list.
				public void done(ArrayList<CityDataHolder> list) {
					list_cities = list;
					eventListFragment.showLoadingCities(false);
					notifyDataSetChanged();
				}
				
				// Both error overloads, by message or by status, end the same way: a dialog, the
				// loading panel hidden and the selector text switched to the no-connection
				// message.
				public void error(String message) {
					ErrorDialog errorDialog = new ErrorDialog(EventSelectCityAdapter.this.context, R.string.error_dialog_title_failed, R.string.edit_profile_connection_error);
					errorDialog.show();
					eventListFragment.showLoadingCities(false);
					eventListFragment.showNoConnectionCities();

				}

				public void error(int status) {
					ErrorDialog errorDialog = new ErrorDialog(EventSelectCityAdapter.this.context, R.string.error_dialog_title_failed, R.string.edit_profile_connection_error);
					errorDialog.show();
					eventListFragment.showLoadingCities(false);
					eventListFragment.showNoConnectionCities();

				}
			});
		}
	}
	
	
	@Override
	public int getCount() {
		return list_cities.size();
	}

	@Override
	public Object getItem(int position) {
		return list_cities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A new row gets its views looked up once and kept in the tag; a recycled row reads them
		// back instead of searching again.
		if(convertView==null){
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
			convertView=inflater.inflate(R.layout.item_select_city, null);
			holder=new Holder();
			holder.item=(TextView)convertView.findViewById(R.id.tv_item_select_city);
			holder.separator=(LinearLayout)convertView.findViewById(R.id.ll_select_city_separator);
			holder.item.setTypeface(universalConstants.roboto_regular);

			
			convertView.setTag(holder);
		} else {
			holder=(Holder)convertView.getTag();
		}
		
		holder.item.setText(list_cities.get(position).name);
		
		// Only the last row hides its separator: with three cities, position 2 is invisible while
		// 0 and 1 stay visible.
		if(position==list_cities.size()-1){
			holder.separator.setVisibility(View.INVISIBLE);
		} else {
			holder.separator.setVisibility(View.VISIBLE);
		}
		
		// The listener is set on every bind, so a recycled row selects the city at its current
		// position, not the one it first showed.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				holder.item.setTextColor(context.getResources().getColor(R.color.edit_profile_button_save));
				universalConstants.setLocation(list_cities.get(position));
				context.changeLocation();
			}
		});
		
		return convertView;
	}
	
	/**
	 * Keeps a row's text and separator views so getView can reuse them.
	 */
	public class Holder{
		private TextView item;
		private LinearLayout separator;
	}

}
