/*
 * Shows events in an Android list, grouped into day sections that each begin with a header such as
 * today, tomorrow or a weekday. changeList takes a flat event list, and orderListPerSections sorts
 * it by start date. It then splits the list into sections by "night", where hours before
 * TIME_END_DAY count as the previous day, and sorts each section by join count. getView maps a
 * flat row position to a section and an index, binds that event into a recycled row and renders
 * the attend button through setAsist. Tapping the button calls setAsist again to toggle the join,
 * which updates the shared event object, the local DB and the REST service.
 */
package com.eldebex.Event;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldebex.Holders.EventFullDataHolder;
import com.eldebex.Holders.EventsDataHolder;
import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Main.MainActivity;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.REST;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public class EventListAdapter extends BaseAdapter {

	/**
	 * Hour that separates nights: an event starting before 05:00 is grouped with the previous day.
	 */
	private final int TIME_END_DAY = 5;

	/**
	 * Shared parser for every startDate string, used by the date comparator, the grouping and the
	 * header text; the Z pattern expects a numeric offset such as +0200.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * Events split into day sections, in display order; getView reads it and setAsist mutates the
	 * event objects inside it.
	 */
	private ArrayList<ArrayList<EventsDataHolder>> list_edh_per_section;
	/**
	 * The last list passed to changeList, after it was sorted in place; its size is the row count.
	 */
	ArrayList<EventsDataHolder> list_edh;
	private MainActivity context;
	/**
	 * Image height as a fraction of screen width, e.g. 1080 px wide gives (int)(1080 * 0.78125) =
	 * 843 px high.
	 */
	private float imageDim = 0.78125f;
	private UniversalConstants universalConstants;

	REST rest;


	UserDataHolder udh;

	/**
	 * Grabs the shared singletons and loads the current user's profile from the local DB once, at
	 * construction.
	 */
	public EventListAdapter (MainActivity context) {
		super();
		this.context = context;
		this.list_edh = new ArrayList<EventsDataHolder> ();
		this.list_edh_per_section = new ArrayList<ArrayList<EventsDataHolder>> ();
		universalConstants = UniversalConstants.getInstance ();
		rest = REST.getInstance ();
		udh = universalConstants.DB.getProfile (universalConstants.getUserId ());


	}

	/**
	 * Matches the total number of rows across all sections, because orderListPerSections puts
	 * every event into exactly one section.
	 */
	@Override
	public int getCount() {
		return list_edh.size ();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Pair of a section index and an index within that section.
	 */
	public class SectionPositionHolder {
		int section;
		int position;

		public SectionPositionHolder (int section, int position) {
			this.section = section;
			this.position = position;
		}
	}

	/**
	 * Walks the sections in order, counting rows until it reaches pos; e.g. with section sizes [2,
	 * 3], pos 3 resolves to section 1, index 1.
	 */
	private SectionPositionHolder getSectionAndPositionFromAbsolutPosition (int pos) {
		int counter = 0;
		for (int i = 0; i < list_edh_per_section.size(); i++) {
			for (int j = 0; j < list_edh_per_section.get(i).size(); j++) {
				if (counter == pos) {
					return new SectionPositionHolder (i, j);
				}
				counter++;
			}
		}
		// A position past the last row falls back to the first event rather than failing.
		return new SectionPositionHolder (0, 0);
	}

	/**
	 * Binds one row; section and position are final so the click listeners below can capture them.
	 */
	@Override
	public View getView(int absolutePosition, View convertView, ViewGroup parent) {


		final SectionPositionHolder sph = getSectionAndPositionFromAbsolutPosition (absolutePosition);
		final int section = sph.section;

		final int position = sph.position;


		final Holder holder;
		// Standard view-holder reuse: views are looked up once per inflated row, stored in the tag
		// and read back when Android recycles the row.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_event, null);

			holder = new Holder();

			holder.live = (Button)convertView.findViewById(R.id.b_live_item_event);
			holder.image = (ImageView)convertView.findViewById(R.id.iv_image_item_event);
			holder.name = (TextView)convertView.findViewById(R.id.tv_name_item_event);
			holder.place = (TextView)convertView.findViewById(R.id.tv_place_item_event);
			holder.price = (TextView)convertView.findViewById(R.id.tv_price_item_event);
			holder.distance = (TextView)convertView.findViewById(R.id.tv_distance_item_event);
			holder.distanceIcon = (ImageView)convertView.findViewById(R.id.iv_distance_item_event_icon);
			holder.publisher = (TextView)convertView.findViewById(R.id.tv_publisher_item_event);

			holder.asistText = (TextView)convertView.findViewById(R.id.tv_text_asist_item_event);

			holder.asistIcon = (ImageView)convertView.findViewById(R.id.iv_image_asist_item_event);
			holder.asistButton = (LinearLayout)convertView.findViewById(R.id.ll_button_asist_item_event);



			holder.rlConfirmed = (RelativeLayout)convertView.findViewById(R.id.rl_confirmed_people_item_event);
			holder.confirmed_people = (TextView)convertView.findViewById(R.id.tv_confirmed_people);
			holder.tv_text_confirmed_people = (TextView)convertView.findViewById(R.id.tv_text_confirmed_people);


			holder.header = (LinearLayout)convertView.findViewById(R.id.ll_item_event_header);
			holder.header_text = (TextView)convertView.findViewById(R.id.tv_item_event_header_text);

			holder.joinSeparator = (LinearLayout) convertView.findViewById(R.id.ll_separator_line_join_item_event);
			holder.eventInfo = (LinearLayout) convertView.findViewById(R.id.ll_info_item_event);

			convertView.setTag (holder);
		}
		else {
			holder = (Holder) convertView.getTag ();
		}


		// Only the first event of a section shows the day header, so a recycled row must hide it
		// again for every other index.
		if (position == 0) {
			holder.header.setVisibility(View.VISIBLE);

			holder.header_text.setText(getTextForHeader (list_edh_per_section.get(section).get(position).startDate));

		}
		else {
			holder.header.setVisibility(View.GONE);
		}

		// Saved images are read from app-private storage under the package-name prefix plus
		// imageUrl; other events use a placeholder.
		if (list_edh_per_section.get(section).get(position).isFileSave) {
			File file = context.getFileStreamPath(context.getString (R.string.package_name) + list_edh_per_section.get(section).get(position).imageUrl);
			Uri uri = Uri.fromFile(file);
			holder.image.setImageURI(uri);
		}
		else {
			holder.image.setImageResource(R.drawable.event_no_image);
		}


		// Resizes the image on every bind to full screen width with the fixed aspect ratio from
		// imageDim.
		holder.image.getLayoutParams().width = universalConstants.screenWidth;
		holder.image.getLayoutParams().height = (int)(universalConstants.screenWidth * imageDim);




		holder.name.setText(list_edh_per_section.get(section).get(position).name);
		holder.place.setText(list_edh_per_section.get(section).get(position).venue);


		//------------- JOINS ---------------------------------

		if(list_edh_per_section.get(section).get(position).joinCount == 0) {
			holder.rlConfirmed.setVisibility(View.INVISIBLE);
			holder.joinSeparator.setVisibility(View.VISIBLE);
		}
		else {
			holder.rlConfirmed.setVisibility(View.VISIBLE);
			holder.joinSeparator.setVisibility(View.GONE);
		}

		// Join count display: below 100 shows the plain number in the small size, and 100–999
		// shows the plain number in the larger size. 1000–9999 shows whole thousands in the small
		// size (1520 becomes "1K"), and 10000 or more shows whole thousands in the larger size
		// (23400 becomes "23K").
		int joins = list_edh_per_section.get(section).get(position).joinCount;

		if (joins >= 100) {
			if (joins >= 1000) {
				if (joins >= 10000) {
					holder.confirmed_people.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.event_join_count_text_3digit));
					holder.confirmed_people.setText(joins / 1000 + "K");
				} else {
					holder.confirmed_people.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.event_join_count_text_2digit));
					holder.confirmed_people.setText(joins / 1000 + "K");
				}
			} else {
				holder.confirmed_people.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.event_join_count_text_3digit));
				holder.confirmed_people.setText(joins + "");
			}
		} else {
			holder.confirmed_people.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.event_join_count_text_2digit));
			holder.confirmed_people.setText(joins + "");
		}


		//------------- MIN-MAX PRICE -------------------------

		if (list_edh_per_section.get(section).get(position).maxPrice != 0) {
			// A non-zero maxPrice shows a min–max range; otherwise only the minimum price is
			// shown.
			holder.price.setText("$" + list_edh_per_section.get(section).get(position).minPrice + " - $" + list_edh_per_section.get(section).get(position).maxPrice);
		}
		else {
			holder.price.setText("$" + list_edh_per_section.get(section).get(position).minPrice);
		}


		//----------- PUBLISHER ---------------

		holder.publisher.setText(list_edh_per_section.get(section).get(position).planner);


		holder.rlConfirmed.setBackgroundColor (context.getResources ().getColor (R.color.confirmed_people));


		//----------- DISTANCIA ---------------

		try {
			holder.distance.setVisibility(View.VISIBLE);
			holder.distanceIcon.setVisibility(View.VISIBLE);
			// A bare Location holding the event's coordinates, so the platform distanceTo can be
			// used.
			Location event_pos = new Location ("");
			event_pos.setLatitude(list_edh_per_section.get(section).get(position).latitude);
			event_pos.setLongitude(list_edh_per_section.get(section).get(position).longitude);


			// The kilometre metric shows the distance in kilometres; any other value shows miles.
			if (universalConstants.getDistanceMetric() == UniversalConstants.DISTANCE_KILOMETERS) {
				// distanceTo gives metres; rounding ×10 then ÷10 keeps one decimal, e.g. 12345 m →
				// 12.345 → 123 → 12.3 km. The miles branch multiplies the km value by 0.621371
				// first.
				double distance = universalConstants.getGeoLocation().distanceTo(event_pos) / 1000; // In KMs
				distance = Math.round(distance * 10);
				distance = distance / 10;
				holder.distance.setText(distance + " " + context.getString(R.string.km_unit));
			}
			else {
				double distance = (universalConstants.getGeoLocation().distanceTo(event_pos) / 1000) * 0.621371; // In Miles
				distance = Math.round(distance * 10);
				distance = distance / 10;
				holder.distance.setText(distance + " " + context.getString(R.string.mi_unit));
			}
		}
		catch (Exception e) {
			// Any exception while getting the location or computing the distance hides both
			// distance views instead of showing a stale value from a recycled row.
			holder.distance.setVisibility(View.INVISIBLE);
			holder.distanceIcon.setVisibility(View.INVISIBLE);
		}


		// change=false only paints the attend button and join labels from the stored iJoin and
		// joinCount, without altering anything.
		setAsist (holder, position, section, false);

		//-------------- FONTS --------------------------------

		holder.live.setTypeface(universalConstants.roboto_regular);
		holder.name.setTypeface(universalConstants.roboto_light);
		holder.place.setTypeface(universalConstants.roboto_light);
		holder.price.setTypeface(universalConstants.roboto_light);
		holder.distance.setTypeface(universalConstants.roboto_light);
		holder.publisher.setTypeface(universalConstants.roboto_light);


		holder.tv_text_confirmed_people.setTypeface (universalConstants.roboto_thin);
		holder.asistText.setTypeface (universalConstants.roboto_regular);
		holder.confirmed_people.setTypeface (universalConstants.roboto_thin);


		// Listeners are set again on every bind, so a recycled row always acts on the event it
		// currently shows.
		holder.asistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAsist (holder, position, section, true);
			}
		});


		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected event is stored before navigation, so the event screen can read it.
				universalConstants.setEventFullDataHolder (new EventFullDataHolder (list_edh_per_section.get(section).get(position)));
				context.goToEvent ();
			}
		});

		holder.eventInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				universalConstants.setEventFullDataHolder(new EventFullDataHolder(list_edh_per_section.get(section).get(position)));
				context.goToEvent();
			}
		});


		//----------------------- LIVE ------------------------

		if (list_edh_per_section.get (section).get (position).live) {
			holder.live.setVisibility (View.VISIBLE);
		}
		else {
			holder.live.setVisibility (View.INVISIBLE);
		}


		return convertView;
	}


	/**
	 * Renders the attend state and, when change is true, first toggles it. Toggling flips iJoin
	 * and moves joinCount by one on the shared event object, redraws the count with the same
	 * thresholds as getView, saves the new state to the local DB and sends addJoin or deleteJoin.
	 * The visibility and singular/plural labels at the end run in both modes.
	 */
	private void setAsist (Holder holder, int pos, int section, boolean change) {

		if (change) {

			// The current iJoin decides the direction: a user not yet joined becomes joined, with
			// a count one higher.
			if (!list_edh_per_section.get(section).get(pos).iJoin) {

				holder.asistButton.setBackgroundColor(context.getResources().getColor(R.color.event_publisher_name));
				holder.asistText.setTextColor(context.getResources().getColor(R.color.white));
				holder.asistText.setText(R.string.asist_text_on);
				holder.asistIcon.setImageResource(R.drawable.events_icon_asist_on);

				list_edh_per_section.get(section).get(pos).iJoin = true;
				list_edh_per_section.get(section).get(pos).joinCount++;


				int joins = list_edh_per_section.get(section).get(pos).joinCount;


				if (joins >= 100) {
					if (joins >= 1000) {
						if (joins >= 10000) {
							holder.confirmed_people.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.event_join_count_text_3digit));
							holder.confirmed_people.setText(joins / 1000 + "K");
						} else {
							holder.confirmed_people.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.event_join_count_text_2digit));
							holder.confirmed_people.setText(joins / 1000 + "K");
						}
					} else {
						holder.confirmed_people.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.event_join_count_text_3digit));
						holder.confirmed_people.setText(joins + "");
					}
				}
				else {
					holder.confirmed_people.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.event_join_count_text_2digit));
					holder.confirmed_people.setText(joins+"");
				}


				// The DB is updated before the REST call, so the local row reflects the new state
				// whatever the call does.
				universalConstants.DB.updateEventIJoin (true, list_edh_per_section.get(section).get(pos).id, list_edh_per_section.get(section).get(pos).joinCount);
				rest.addJoin (universalConstants.getUserId(), list_edh_per_section.get(section).get(pos).id, universalConstants.getRestToken());

			}
			else {

				holder.asistButton.setBackgroundColor(Color.TRANSPARENT);
				holder.asistText.setTextColor(context.getResources().getColor(R.color.event_asist));
				holder.asistText.setText(R.string.asist_text_off);
				holder.asistIcon.setImageResource(R.drawable.events_icon_asist_off);

				list_edh_per_section.get(section).get(pos).iJoin = false;
				list_edh_per_section.get(section).get(pos).joinCount--;

				int joins = list_edh_per_section.get(section).get(pos).joinCount;

				if (joins >= 100) {
					if (joins >= 1000) {
						if (joins >= 10000) {
							holder.confirmed_people.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.event_join_count_text_3digit));
							holder.confirmed_people.setText(joins / 1000 + "K");
						} else {
							holder.confirmed_people.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.event_join_count_text_2digit));
							holder.confirmed_people.setText(joins / 1000 + "K");
						}
					} else {
						holder.confirmed_people.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.event_join_count_text_3digit));
						holder.confirmed_people.setText(joins + "");
					}
				} else {
					holder.confirmed_people.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.event_join_count_text_2digit));
					holder.confirmed_people.setText(joins + "");
				}

				universalConstants.DB.updateEventIJoin (false, list_edh_per_section.get(section).get(pos).id, list_edh_per_section.get(section).get(pos).joinCount);
				rest.deleteJoin (universalConstants.getUserId(), list_edh_per_section.get(section).get(pos).id, universalConstants.getRestToken());

			}
		}
		else {

			// Paint-only path used by getView: joined events get the highlighted button, others a
			// transparent one.
			if (list_edh_per_section.get(section).get(pos).iJoin) {

				holder.asistButton.setBackgroundColor(context.getResources().getColor(R.color.event_publisher_name));
				holder.asistText.setTextColor(context.getResources().getColor(R.color.white));
				holder.asistText.setText(R.string.asist_text_on);
				holder.asistIcon.setImageResource(R.drawable.events_icon_asist_on);

			}
			else {

				holder.asistButton.setBackgroundColor(Color.TRANSPARENT);
				holder.asistText.setTextColor(context.getResources().getColor(R.color.event_asist));
				holder.asistText.setText(R.string.asist_text_off);
				holder.asistIcon.setImageResource(R.drawable.events_icon_asist_off);

			}
		}

		// Recomputed after a toggle, because joining can move the count from 0 to 1 and leaving
		// can move it back.
		if(list_edh_per_section.get(section).get(pos).joinCount == 0) {
			holder.rlConfirmed.setVisibility(View.INVISIBLE);
			holder.joinSeparator.setVisibility(View.VISIBLE);
		}
		else {
			holder.rlConfirmed.setVisibility(View.VISIBLE);
			holder.joinSeparator.setVisibility(View.GONE);
		}

		// Singular label only for exactly one goer; 0 and every larger count use the plural.
		if (list_edh_per_section.get(section).get(pos).joinCount == 1) {
			holder.tv_text_confirmed_people.setText (R.string.goer);
		}
		else {
			holder.tv_text_confirmed_people.setText (R.string.goers);
		}

	}


	/**
	 * Row view cache held in the row's tag; its fields are filled once when the row is inflated.
	 */
	public class Holder {

		private Button live;

		private ImageView image;

		private TextView name;
		private TextView place;

		private TextView price;
		private TextView distance;
		private ImageView distanceIcon;

		private TextView publisher;

		private TextView asistText;
		private ImageView asistIcon;
		private LinearLayout asistButton;

		private TextView tv_text_confirmed_people;
		private TextView confirmed_people;
		private RelativeLayout rlConfirmed;

		private LinearLayout header;
		private TextView header_text;

		private LinearLayout joinSeparator;

		private LinearLayout eventInfo;

	}


	/**
	 * Regroups and refreshes only when the new list differs from the current one; ArrayList.equals
	 * compares the elements in order.
	 */
	public void changeList (ArrayList<EventsDataHolder> list_edh) {

		// When the new list equals the current one element by element, nothing is regrouped and no
		// refresh is sent.
		if (!this.list_edh.equals (list_edh)) {
			orderListPerSections (list_edh);

			this.list_edh = list_edh;
			notifyDataSetChanged();
		}

	}

	// Times before TIME_END_DAY o'clock still belong to the previous night
	private DateTime getDayForUnightList (DateTime date) {
		// E.g. Saturday 02:30 becomes Friday 02:30, so late-night events sit in Friday's section;
		// 05:00 or later is unchanged.
		if(date.getHourOfDay() < TIME_END_DAY) {
			date = date.minusDays(1);
		}
		return date;
	}

	//------------------ CLASES PARA ORDER --------------------------

	public class CompareEventsDates implements Comparator<EventsDataHolder> {
		/**
		 * Orders events by parsed start date, earliest first.
		 */
		@Override
		public int compare(EventsDataHolder edh1, EventsDataHolder edh2) {


			// If either date fails to parse, the pair compares as equal and keeps its relative
			// order.
			int result = 0;

			try {
				DateTime date1 = new DateTime(dateFormat.parse(edh1.startDate));
				DateTime date2 = new DateTime(dateFormat.parse(edh2.startDate));

				result = date1.compareTo(date2);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;

		}
	}

	/**
	 * Rebuilds the sections from scratch: sort by date, then group, then sort inside each group by
	 * joins. The list passed in is sorted in place, and an empty list leaves no sections.
	 */
	private void orderListPerSections (ArrayList<EventsDataHolder> list_edh) {

		list_edh_per_section = new ArrayList<ArrayList<EventsDataHolder>> ();

		if (list_edh.size () != 0) {


			// Date order is needed before grouping, because each event is only compared with the
			// section opened last.
			Collections.sort(list_edh, new CompareEventsDates ());


			int lastSection = 0;
			// Holds the night of the section opened last; each new section resets it from its
			// first event.
			DateTime lastDate = new DateTime();

			for (int i = 0; i < list_edh.size(); i++) {
				// The first event always opens section 0.
				if (i == 0) {
					ArrayList<EventsDataHolder> eventsDataArray = new ArrayList<EventsDataHolder>();
					eventsDataArray.add(list_edh.get(0));
					list_edh_per_section.add(eventsDataArray);
					try {
						lastDate = getDayForUnightList (new DateTime(dateFormat.parse(list_edh.get(0).startDate)));
					} catch (Exception e) {
						e.printStackTrace();
					}
					lastSection = 0;
				} else {

					DateTime actualDate = new DateTime();

					try {
						actualDate = new DateTime(dateFormat.parse(list_edh.get(i).startDate));
						actualDate = getDayForUnightList (actualDate);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// An event whose night starts before the night one day from now is appended to
					// the current last section. Since the list is sorted, these come first and all
					// land in section 0. Later events open a new section whenever their calendar
					// day differs from lastDate.
					if (! actualDate.isBefore (getDayForUnightList(new DateTime (new Date ()).plusDays (1)))) {

						//-------------------- FUTURO: -------------

						if (lastDate.getYear() == actualDate.getYear()) {
							if (lastDate.getMonthOfYear() == actualDate.getMonthOfYear()) {
								if (lastDate.getDayOfMonth() == actualDate.getDayOfMonth()) {
									// Same year, month and day as the current section's night: the
									// event is added to that section.
									list_edh_per_section.get(lastSection).add(list_edh.get(i));
								} else {
									ArrayList<EventsDataHolder> eventsDataArray = new ArrayList<EventsDataHolder>();
									eventsDataArray.add(list_edh.get(i));
									list_edh_per_section.add(eventsDataArray);

									try {
										lastDate = getDayForUnightList (new DateTime(dateFormat.parse(list_edh.get(i).startDate)));
									} catch (ParseException e) {
										e.printStackTrace();
									}
									lastSection++;
								}
							} else {
								ArrayList<EventsDataHolder> eventsDataArray = new ArrayList<EventsDataHolder>();
								eventsDataArray.add(list_edh.get(i));
								list_edh_per_section.add(eventsDataArray);
								try {
									lastDate = getDayForUnightList (new DateTime(dateFormat.parse(list_edh.get(i).startDate)));
								} catch (ParseException e) {
									e.printStackTrace();
								}
								lastSection++;
							}
						} else {
							ArrayList<EventsDataHolder> eventsDataArray = new ArrayList<EventsDataHolder>();
							eventsDataArray.add(list_edh.get(i));
							list_edh_per_section.add(eventsDataArray);
							try {
								lastDate = getDayForUnightList (new DateTime(dateFormat.parse(list_edh.get(i).startDate)));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							lastSection++;
						}

					}
					else {

						//-------------------- HOY: ---------------
						list_edh_per_section.get(lastSection).add(list_edh.get(i));

					}
				}
			}
		}

		// Collections.sort is stable, so events with equal join counts keep their start-date order
		// within a day.
		for (int i = 0; i < list_edh_per_section.size(); i++) {
			Collections.sort (list_edh_per_section.get (i), new CompareEventsJoins());
		}
	}

	//-------------------- TEXTO HEADER ---------------------------

	private String getTextForHeader (String date) {

		// Returns an empty string if the date cannot be parsed. Both dates are shifted to their
		// night, and the nights are compared by their dates.
		String text = "";

		try {

			// Both "now" and the event are shifted to their night first, so at 01:00 the current
			// night is still yesterday's date.
			DateTime actualDate = getDayForUnightList (new DateTime());
			DateTime futureDate = getDayForUnightList (new DateTime (dateFormat.parse (date)));


			// Tonight, or a night already begun, reads as today; the next night reads as tomorrow;
			// any later night gets a weekday name.
			if (!futureDate.toLocalDate().isAfter (actualDate.toLocalDate())) {
				text = context.getString (R.string.list_day_today);
			}
			else if (futureDate.toLocalDate().equals (actualDate.toLocalDate().plusDays(1))) {
				text = context.getString (R.string.list_day_tomorrow);
			}
			//------------------ DIA DE LA SEMANA ---------------------
			else {
				// Later nights get a weekday name built from DateTimeConstants values.
				switch (futureDate.getDayOfWeek()) {
					case DateTimeConstants.SUNDAY:
						text = context.getString (R.string.list_day_sunday);
						break;
					case DateTimeConstants.MONDAY:
						text = context.getString (R.string.list_day_monday);
						break;
					case DateTimeConstants.TUESDAY:
						text = context.getString (R.string.list_day_tuesday);
						break;
					case DateTimeConstants.WEDNESDAY:
						text = context.getString (R.string.list_day_wednesday);
						break;
					case DateTimeConstants.THURSDAY:
						text = context.getString(R.string.list_day_thursday);
						break;
					case DateTimeConstants.FRIDAY:
						text = context.getString(R.string.list_day_friday);
						break;
					case DateTimeConstants.SATURDAY:
						text = context.getString (R.string.list_day_saturday);
						break;
				}

				boolean es;

				//----------------- DIA ------------


				es = Locale.getDefault ().getLanguage ().substring (0, 2).equals ("es");


				// Outside Spanish, the day of month and a suffix are appended, e.g. 21 gives
				// "Friday 21 st" and 12 gives "12 th".
				if (!es) {
					switch (futureDate.getDayOfMonth()) {
						case 1:case 21:case 31:
							text = text + " " + futureDate.getDayOfMonth() + " st";
							break;
						case 2:case 22:
							text = text + " " + futureDate.getDayOfMonth() + " nd";
							break;
						case 3:case 23:
							text = text + " " + futureDate.getDayOfMonth() + " rd";
							break;
						default:
							text = text + " " + futureDate.getDayOfMonth() + " th";
							break;
					}
				}


				// The month is appended only when the event is more than one month after the
				// current night, compared as full date-times; e.g. from June 10 20:00, an event on
				// July 15 adds ", July".
				if ((actualDate.plusMonths(1)).isBefore(futureDate)) {

					//------------------ MES ---------------------
					switch (futureDate.getMonthOfYear()) {
						case 1:
							text = text + ", " + context.getString(R.string.event_month_january);
							break;
						case 2:
							text = text + ", " + context.getString(R.string.event_month_february);
							break;
						case 3:
							text = text + ", " + context.getString(R.string.event_month_march);
							break;
						case 4:
							text = text + ", " + context.getString(R.string.event_month_april);
							break;
						case 5:
							text = text + ", " + context.getString(R.string.event_month_may);
							break;
						case 6:
							text = text + ", " + context.getString(R.string.event_month_june);
							break;
						case 7:
							text = text + ", " + context.getString(R.string.event_month_july);
							break;
						case 8:
							text = text + ", " + context.getString(R.string.event_month_august);
							break;
						case 9:
							text = text + ", " + context.getString(R.string.event_month_september);
							break;
						case 10:
							text = text + ", " + context.getString(R.string.event_month_october);
							break;
						case 11:
							text = text + ", " + context.getString(R.string.event_month_november);
							break;
						case 12:
							text = text + ", " + context.getString(R.string.event_month_december);
							break;
					}


					// The year is appended only when the event is more than one year after the
					// current night.
					if (((actualDate.plusYears(1)).isBefore(futureDate))) {
						text = text + " " + futureDate.getYear();
					}

				}

			}

		} catch (ParseException e) {
			e.printStackTrace();
		}


		// Stays empty when the date string fails to parse, leaving the header blank.
		return text;
	}

	//--------------------- JOINS -------------------------------------------
	public class CompareEventsJoins implements Comparator<EventsDataHolder> {
		/**
		 * Sorts by join count, highest first: with counts 30 and 12, compare returns 12 − 30 =
		 * −18, so the 30-join event goes first.
		 */
		@Override
		public int compare(EventsDataHolder edh1, EventsDataHolder edh2) {
			return edh2.joinCount - edh1.joinCount;
		}
	}
}
