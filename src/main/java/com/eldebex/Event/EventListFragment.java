package com.eldebex.Event;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.eldebex.Holders.CityDataHolder;
import com.eldebex.Holders.EventsDataHolder;
import com.eldebex.Main.MainActivity;
import com.eldebex.Other.Location.GetLocationAT;
import com.eldebex.Other.Location.GetLocationCallback;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.AsyncTasks.DownloadImagesAT;
import com.eldebex.REST_API.AsyncTasks.GetEventsAT;
import com.eldebex.REST_API.CallBacks.DownloadImagesCallback;
import com.eldebex.REST_API.CallBacks.GetEventsCallback;
import com.eldebex.REST_API.REST;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Shows nearby events for the next seven days, falling back to a city picker when there is no
 * location or nothing to show.
 */
public class EventListFragment extends Fragment{
	
	//Variables globales
	private EventListAdapter adapter;
	private EventSelectCityAdapter adapterCity;
	private ArrayList<EventsDataHolder> list_edh;
	private int locationChanges = 0;
	private Location location;
	private MainActivity context;
	REST rest;
	UniversalConstants universalConstants;
	
	//UI Vars
	private View view;
	private PullToRefreshListView ptr_lv_events;
	private RelativeLayout selectCity;
	private TextView selectCityFace;
	private TextView selectCityText1;
	private TextView selectCityText2;
	private TextView citiesLoadingText;
	private RelativeLayout citiesLoading;
	
	@Override
	public void onAttach(Activity activity) {
		// The host must be a MainActivity; any other activity fails here with a
		// ClassCastException.
		context=(MainActivity)activity;
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//Asignacion de variables
		view=LayoutInflater.from(context).inflate(R.layout.event_list_screen, null);
		universalConstants=UniversalConstants.getInstance();
		// Registers this instance in the shared constants so other screens can reach it.
		universalConstants.setEventListFragment(this);
		rest=REST.getInstance();
		list_edh=new ArrayList<EventsDataHolder>();
		
		//Asignacion de variables de UI
		ptr_lv_events=(PullToRefreshListView)view.findViewById(R.id.ptr_lv_events);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//Asignacion de variables de layout
		selectCity=(RelativeLayout)view.findViewById(R.id.rl_event_list_selector_city);
		selectCityFace=(TextView)view.findViewById(R.id.tv_event_list_city_selector_face);
		selectCityText1=(TextView)view.findViewById(R.id.tv_event_list_city_selector_text1);
		selectCityText2=(TextView)view.findViewById(R.id.tv_event_list_city_selector_text2);
		citiesLoadingText=(TextView)view.findViewById(R.id.tv_event_list_selector_city_loading_text);
		citiesLoading=(RelativeLayout)view.findViewById(R.id.rl_event_list_selector_city_loading);
		
		//Seteo de fuentes
		selectCityFace.setTypeface(universalConstants.roboto_light);
		selectCityText1.setTypeface(universalConstants.roboto_light);
		selectCityText2.setTypeface(universalConstants.roboto_light);
		citiesLoadingText.setTypeface(universalConstants.roboto_light);
		
		//Seteo del listener para cuando se haga un refresh
		ptr_lv_events.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

	        @Override
	        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	            new Thread(new Runnable() {
					public void run() {
						//Solo actualizo si tengo localizacion
						if(location != null){
							// Runs on a worker thread and only when a location is known. Refreshed
							// results are not saved to the database.
							updateEvents(location.getLatitude()+"",location.getLongitude()+"",GetEventsAT.OPTION_FULL, 50, false);
						}
					}
	            }).start();
	        }
	    });
		ptr_lv_events.setShowIndicator(false);
		
		adapter=new EventListAdapter(context);
		// The picker stays hidden and pull-to-refresh disabled until a location or an error
		// arrives.
		showCitySelector(false, false);
		new GetLocationAT(new GetLocationCallback() {

			public void done(Location loc) {
				Log.wtf("List","Llego la loc Done()");
				location=loc;
				universalConstants.setGeoLocation(location);
				new Thread(new Runnable() {
					public void run() {
						// Cached events from the database are shown first. The server request then
						// merges fresh results over them and saves them.
						context.showLoading(true);
						updateList(universalConstants.DB.getEvents(), true);
						showCitySelector(false, false);
						updateEvents(location.getLatitude()+"",location.getLongitude()+"",GetEventsAT.OPTION_FULL, 50, true);
					}
				}).start();
			}
			
			public void error(String message) {
				Log.wtf("List","Llego la loc error: "+message);
				// Falls back to the last location kept in the shared constants. The picker appears
				// only when there is none.
				location = universalConstants.getGeoLocation();
				if(location == null){
					selectCityText1.setText(R.string.event_select_city_text1_no_location);
					selectCityText2.setText(R.string.event_select_city_text2_no_location);
					adapterCity = new EventSelectCityAdapter(context, EventListFragment.this);
					showCitySelector(true, false);
					context.showLoading(false);
				} else {
					new Thread(new Runnable() {
						public void run() {
							context.showLoading(true);
							updateList(universalConstants.DB.getEvents(), true);
							showCitySelector(false, false);
							updateEvents(location.getLatitude()+"",location.getLongitude()+"",GetEventsAT.OPTION_FULL, 50, true);
						}
					}).start();
				}
			}
		}, context);
	}
	
	/**
	 * Metodo que busca y carga en la lista local una nueva lista de eventos dada una localizacion
	 * @param lat latitud a buscar
	 * @param lng longitud a buscar
	 * @param option opcion de busqueda
	 * @param radius distancia al origen
	 * @param saveInDB si los eventos se guardan en la base de datos
	 */
	private void updateEvents(String lat, String lng, int option, int radius, final boolean saveInDB){
		// 'Z' writes the zone as an offset such as +0100. The query window runs from now to seven
		// days ahead.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		rest.getEvents(lat, lng, "", simpleDateFormat.format(new DateTime(new Date()).toDate()), simpleDateFormat.format(new DateTime(new Date()).plusDays(7).toDate()) ,option, radius, saveInDB, new GetEventsCallback() {
			
			public void done(ArrayList<EventsDataHolder> newList) {
				updateList(newList, saveInDB);
				// Both lists are checked because updateList assigns list_edh on the UI thread, so
				// here it may still hold the previous list.
				if(list_edh.size()==0 && newList.size()==0){	//Si la lista esta vacia muestro el selector de ciudad
					adapterCity=new EventSelectCityAdapter(context, EventListFragment.this);
					showCitySelector(true, false);
				} else {
					showCitySelector(false, true);
				}
				// These calls touch views, so they are posted to the UI thread.
				context.runOnUiThread(new Runnable() {
					public void run() {
						context.showLoading(false);
						ptr_lv_events.onRefreshComplete();
					}
				});
			}
			
			public void error(String message) {
				Log.wtf("EventList","error al cargar eventos: "+message);
				// On failure, events already on screen are kept. The city picker replaces them
				// only when the list is empty.
				if(list_edh.size()!=0){
					showCitySelector(false, true);
				} else{
					adapterCity=new EventSelectCityAdapter(context, EventListFragment.this);
					showCitySelector(true, false);
				}
				context.runOnUiThread(new Runnable() {
					public void run() {
						context.showLoading(false);
						ptr_lv_events.onRefreshComplete();
					}
				});
			}
			
			public void error(int message) {
				Log.wtf("EventList","error al cargar eventos: "+message);
				if(list_edh.size()!=0){
					showCitySelector(false, true);
				} else{
					adapterCity=new EventSelectCityAdapter(context, EventListFragment.this);
					showCitySelector(true, false);
				}
				context.runOnUiThread(new Runnable() {
					public void run() {
						context.showLoading(false);
						ptr_lv_events.onRefreshComplete();
					}
				});
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Can be called from any thread because the work is posted to the UI thread. With show true,
	 * adapterCity must already be built; every caller creates it first.
	 */
	private void showCitySelector(final boolean show, final boolean enabledPullToRefresh){
		context.runOnUiThread(new Runnable() {
			public void run() {
				if(show){
					selectCity.setVisibility(View.VISIBLE);
					ptr_lv_events.setAdapter(adapterCity);
				} else {
					context.showCityItem(false);
					selectCity.setVisibility(View.GONE);
					ptr_lv_events.setAdapter(adapter);
				}
				if(enabledPullToRefresh){
					ptr_lv_events.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					context.showCityItem(true);
				} else {
					ptr_lv_events.setMode(PullToRefreshBase.Mode.DISABLED);
					context.showCityItem(false);
				}
			}
		});
	}
	
	/**
	 * Metodo encargado de cambiar la actual locacion a una de la lista, renderizando los eventos con la misma.
	 */
	public void changeLocation() {
		// Cleared so the chosen city's events replace the old ones instead of merging with them.
		list_edh=new ArrayList<EventsDataHolder>();
		locationChanges++;
		final CityDataHolder city=universalConstants.getLocation();
		Location loc=new Location("newLoc");
		loc.setLatitude(city.latitude);
		loc.setLongitude(city.longitude);
		location=loc;
		new Thread(new Runnable() {
			public void run() {
				try {
					// Uses the city's own radius and does not save results to the database.
					updateEvents(city.latitude+"", city.longitude+"",GetEventsAT.OPTION_FULL, city.radius, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public void showLoadingCities(boolean show){
		if(show){
			citiesLoading.setVisibility(View.VISIBLE);
		} else{
			citiesLoading.setVisibility(View.GONE);
		}
	}
	
	public void showNoConnectionCities() {
		selectCityText1.setVisibility(View.INVISIBLE);
		selectCityText2.setText(R.string.event_select_city_text_no_connection);
	}
	
	/**
	 * Actualiza la interfaz grafica con los eventos de la nueva lista. Si se agrego un nuevo evento lo agrega al final de la lista, si ya existe, reemplaza el viejo(como info) por el nuevo.
	 * Para los eventos cuya imagen no esta guardada, la descarga y marca el evento como guardado.
	 * @param newList eventos a agregar o reemplazar
	 * @param saveInDB si se marca la imagen como guardada en la base de datos
	 */
	private void updateList(ArrayList<EventsDataHolder> newList, final boolean saveInDB){
		// Merges into a copy so the list the adapter shows is not changed mid-loop. The copy is
		// handed over on the UI thread.
		final ArrayList<EventsDataHolder> mergedList = new ArrayList<EventsDataHolder>(list_edh);
		final int listLocation = locationChanges;
		int lastOldIndex=0;	//Indice del ultimo edh encontrado con la misma id
		
		//Actualizo varaible local de la lista y renderizo la interfaz
		for(EventsDataHolder newEdh : newList){
			boolean existingEdh=false;
			for(int j = 0; j < mergedList.size(); j++){
				EventsDataHolder oldEdh=mergedList.get(j);
				// A match is removed and the new entry appended, so updated events move to the
				// end. For example, [A,B,C] with B' becomes [A,C,B'].
				if(oldEdh.id==newEdh.id){
					lastOldIndex=j;
					existingEdh=true;
					break;
				}
			}
			if(existingEdh){
				mergedList.remove(lastOldIndex);
				mergedList.add(newEdh);
			} else {
				mergedList.add(newEdh);
			}
		}
		context.runOnUiThread(new Runnable() {
			public void run() {
				list_edh=mergedList;
				adapter.changeList(list_edh);
			}
		});
		
		//Actualizo las imagenes que tengo que descargar
		for (int i = 0; i < mergedList.size(); i++) { 
			final int finalIndex=i;
			if(!mergedList.get(i).isFileSave){
				new DownloadImagesAT(mergedList.get(i).imageUrl, DownloadImagesAT.DOWNLOAD_FILE_TYPE_EVENT, new DownloadImagesCallback() {
							public void done(String path) {
								try {
									// A copy flagged as saved is merged back through updateList.
									// It replaces the entry by id and starts no new download.
									// finalIndex points into this call's snapshot. After a change
									// of city the copy is not merged into the new city's list.
									EventsDataHolder edh = new EventsDataHolder(mergedList.get(finalIndex));
									ArrayList<EventsDataHolder> addEvent =new ArrayList<EventsDataHolder>();
									edh.isFileSave=true;
									addEvent.add(edh);
									if (listLocation == locationChanges) {
										updateList(addEvent, saveInDB);
									}
									if(saveInDB){
										// The image flag is written to the database only for
										// events that are stored there.
										universalConstants.DB.updateEventImageFile(true,mergedList.get(finalIndex).id);
									}
								} catch (Exception e) {}
							}
							
							public void error(String message) {
								Log.wtf("List","Error: "+message);
							}
							
							public void imageDoesNotExists() {
								Log.wtf("List","Error: la imagen no existe");
							}
						}, context).execute();
			}
		}
	}

}
