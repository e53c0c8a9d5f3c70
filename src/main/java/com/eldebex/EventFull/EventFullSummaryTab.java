/*
 * Shows one event's summary inside a support Fragment and lets the user mark or unmark attendance.
 * onAttach keeps the host activity. onCreate fetches the UniversalConstants and REST singletons.
 * onCreateView inflates the layout, reads the current event holder and a profile for the stored
 * user id through UniversalConstants, then calls assignLayouts. assignLayouts finds every view,
 * sets fonts, installs the attendance click handler and writes each section, using the two date
 * helpers for formatting and the show helpers for optional rows. changeEFDH swaps in another event
 * holder and repeats that binding on the already inflated view, so onCreateView must have run
 * first.
 */
package com.eldebex.EventFull;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldebex.Holders.EventFullDataHolder;
import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.REST;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.joda.time.DateTime;

public class EventFullSummaryTab extends Fragment {

    /**
     * Set in onAttach by casting the host activity, so hosting this fragment in any other activity
     * type throws ClassCastException. It is used for inflation, file paths and string lookups.
     */
    private EventFullFragmentActivity context;
    /**
     * Root of the inflated summary layout. assignLayouts searches it for every view, so it must be
     * set before assignLayouts runs.
     */
    private View view;
    /**
     * REST singleton, used by the click handler to add or delete this user's join on the server.
     */
    private REST rest;
    //Universal constants object
    private UniversalConstants universalConstants;

    //DataHolder user object
    private UserDataHolder udh;

    //Event data holder
    private EventFullDataHolder efdh;

    //Variables
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Height to width ratio of the event image, 1024/1280 = 0.8. On a screen 1080 px wide the
     * image is sized 1080 by 864 px.
     */
    private float imageDim = (1024f/1280f);


    //Views
    private ImageView v_image;
    /**
     * These view fields are filled by assignLayouts from the inflated layout and reassigned on
     * each call, including calls made through changeEFDH.
     */
    private RelativeLayout v_asistButton;
    private TextView v_asistButtonText;
    private TextView v_asistingCount;
    private TextView v_asistingCountText;
    private TextView v_eventName;
    private TextView v_publisherName;
    private TextView v_description;
    private TextView v_placeName;
    private TextView v_placeAdress;
    private TextView tv_event_full_summary_start_title;
    private TextView v_startDate;
    private TextView tv_event_full_summary_finish_title;
    private TextView v_finishDate;
    private TextView tv_event_full_summary_prices_title;
    private TextView tv_event_full_summary_prices_women_title;
    private TextView v_priceWomenText;
    private TextView tv_event_full_summary_prices_men_title;
    private TextView v_priceMenText;
    private TextView tv_event_full_summary_dj_title;
    private TextView v_djsNames;
    private TextView tv_event_full_summary_music_title;
    private TextView v_musicStyles;
    private TextView tv_event_full_summary_ages_title;
    private TextView v_agesWomen;
    private TextView v_agesMen;
    private TextView tv_event_full_summary_promotion_title;
    private TextView v_promotion;
    private LinearLayout ll_event_full_summary_promotion_item;
    private FrameLayout fl_event_full_summary_promotion_separator_line;
    private TextView tv_event_full_summary_dress_title;
    private TextView v_dress;
    private LinearLayout ll_event_full_summary_dress_item;
    private FrameLayout fl_event_full_summary_dress_separator_line;
    private TextView tv_event_full_summary_services_title;
    private TextView v_services;
    private LinearLayout ll_event_full_summary_services_item;
    private FrameLayout fl_event_full_summary_services_separator_line;

    /**
     * Maps each music genre id from 1 to 30 to its display string resource, filled by an instance
     * initializer in an anonymous subclass. SparseIntArray.get returns 0 for an id not in the map,
     * and getString(0) then throws, which the genre block catches.
     */
    SparseIntArray musicStyles = new SparseIntArray() {{
        put(1, R.string.music_style1);put(2, R.string.music_style2);put(3, R.string.music_style3);put(4, R.string.music_style4);put(5, R.string.music_style5);
        put(6, R.string.music_style6);put(7, R.string.music_style7);put(8, R.string.music_style8);put(9, R.string.music_style9);put(10, R.string.music_style10);
        put(11, R.string.music_style11);put(12, R.string.music_style12);put(13, R.string.music_style13);put(14, R.string.music_style14);put(15, R.string.music_style15);
        put(16, R.string.music_style16);put(17, R.string.music_style17);put(18, R.string.music_style18);put(19, R.string.music_style19);put(20, R.string.music_style20);
        put(21, R.string.music_style21);put(22, R.string.music_style22);put(23, R.string.music_style23);put(24, R.string.music_style24);put(25, R.string.music_style25);
        put(26, R.string.music_style26);put(27, R.string.music_style27);put(28, R.string.music_style28);put(29, R.string.music_style29);put(30, R.string.music_style30);
    }};


    /**
     * Stores the host activity before the base class runs its own attach handling. Every later use
     * of context relies on this cast.
     */
    public void onAttach(Activity activity){
        context = (EventFullFragmentActivity)activity;
        super.onAttach(activity);
    }

    /**
     * Fetches the shared singletons once per fragment instance. onCreateView and assignLayouts
     * depend on universalConstants being set here.
     */
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        universalConstants = UniversalConstants.getInstance();
        rest = REST.getInstance();
    }

    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Inflated from the stored activity with a null parent, so layout_ attributes on the
        // layout's root are not applied against a container.
        view = LayoutInflater.from(context).inflate(R.layout.event_full_summary_screen, null);

        //Get essential data on the global space
        efdh = universalConstants.getEventFullDataHolder();
        // Loads a profile from the local database by the stored user id. Event data above is read
        // from the shared holder on each view creation, so a recreated view reflects whatever
        // holder UniversalConstants has at that moment.
        udh = universalConstants.DB.getProfile(universalConstants.getUserId());

        // Must come after both lookups above, since assignLayouts reads efdh at once.
        assignLayouts();

        return view;
    }

    /**
     * Only forwards to the base class; no extra setup happens at this stage.
     */
    public void onActivityCreated (Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Binds the whole screen from efdh in a fixed order: find views, set fonts, install the click
     * handler, then write each section. Most sections sit in their own try block, so a malformed
     * field affects only its section and the rest still fill. When this runs again through
     * changeEFDH, a section whose block throws before setting its view keeps the text from the
     * earlier event.
     */
    private void assignLayouts(){
        //Assign views
        v_image = (ImageView)view.findViewById(R.id.iv_event_full_summary_image);
        v_asistButton = (RelativeLayout)view.findViewById(R.id.rl_event_full_summary_asist);
        v_asistButtonText = (TextView)view.findViewById(R.id.tv_event_full_summary_asist_text);
        v_asistingCount = (TextView)view.findViewById(R.id.tv_event_full_summary_asisting_people_count);
        v_asistingCountText = (TextView)view.findViewById(R.id.tv_event_full_summary_asisting_people_count_text);
        v_eventName = (TextView)view.findViewById(R.id.tv_event_full_summary_event_name);
        v_publisherName = (TextView)view.findViewById(R.id.tv_event_full_summary_publisher_name);
        v_description = (TextView)view.findViewById(R.id.tv_event_full_summary_description);
        v_placeName = (TextView)view.findViewById(R.id.tv_event_full_summary_place_name);
        v_placeAdress = (TextView)view.findViewById(R.id.tv_event_full_summary_place_adress);
        tv_event_full_summary_start_title = (TextView)view.findViewById(R.id.tv_event_full_summary_start_title);
        v_startDate = (TextView)view.findViewById(R.id.tv_event_full_summary_start_date);
        tv_event_full_summary_finish_title = (TextView)view.findViewById(R.id.tv_event_full_summary_finish_title);
        v_finishDate = (TextView)view.findViewById(R.id.tv_event_full_summary_finish_date);
        tv_event_full_summary_prices_title = (TextView)view.findViewById(R.id.tv_event_full_summary_prices_title);
        tv_event_full_summary_prices_women_title = (TextView)view.findViewById(R.id.tv_event_full_summary_prices_women_title);
        v_priceWomenText = (TextView)view.findViewById(R.id.tv_event_full_summary_prices_women_text);
        tv_event_full_summary_prices_men_title = (TextView)view.findViewById(R.id.tv_event_full_summary_prices_men_title);
        v_priceMenText = (TextView)view.findViewById(R.id.tv_event_full_summary_prices_men_text);
        tv_event_full_summary_dj_title = (TextView)view.findViewById(R.id.tv_event_full_summary_dj_title);
        v_djsNames = (TextView)view.findViewById(R.id.tv_event_full_summary_djs);
        tv_event_full_summary_music_title = (TextView)view.findViewById(R.id.tv_event_full_summary_music_title);
        v_musicStyles = (TextView)view.findViewById(R.id.tv_event_full_summary_music_styles);
        tv_event_full_summary_ages_title = (TextView)view.findViewById(R.id.tv_event_full_summary_ages_title);
        v_agesWomen = (TextView)view.findViewById(R.id.tv_event_full_summary_ages_women);
        v_agesMen = (TextView)view.findViewById(R.id.tv_event_full_summary_ages_men);
        tv_event_full_summary_promotion_title = (TextView)view.findViewById(R.id.tv_event_full_summary_promotion_title);
        v_promotion = (TextView)view.findViewById(R.id.tv_event_full_summary_promotion);
        ll_event_full_summary_promotion_item = (LinearLayout)view.findViewById(R.id.ll_event_full_summary_promotion_item);
        fl_event_full_summary_promotion_separator_line = (FrameLayout)view.findViewById(R.id.fl_event_full_summary_promotion_separator_line);
        tv_event_full_summary_dress_title = (TextView)view.findViewById(R.id.tv_event_full_summary_dress_title);
        v_dress = (TextView)view.findViewById(R.id.tv_event_full_summary_dress);
        ll_event_full_summary_dress_item = (LinearLayout)view.findViewById(R.id.ll_event_full_summary_dress_item);
        fl_event_full_summary_dress_separator_line = (FrameLayout)view.findViewById(R.id.fl_event_full_summary_dress_separator_line);
        tv_event_full_summary_services_title = (TextView)view.findViewById(R.id.tv_event_full_summary_services_title);
        v_services = (TextView)view.findViewById(R.id.tv_event_full_summary_services);
        ll_event_full_summary_services_item = (LinearLayout)view.findViewById(R.id.ll_event_full_summary_services_item);
        fl_event_full_summary_services_separator_line = (FrameLayout)view.findViewById(R.id.fl_event_full_summary_services_separator_line);

        //Assing fonts
        v_asistButtonText.setTypeface(universalConstants.roboto_medium);
        v_asistingCount.setTypeface(universalConstants.roboto_light);
        v_asistingCountText.setTypeface(universalConstants.roboto_regular);
        v_eventName.setTypeface(universalConstants.roboto_regular);
        v_publisherName.setTypeface(universalConstants.roboto_regular);
        v_description.setTypeface(universalConstants.roboto_light);
        v_placeName.setTypeface(universalConstants.roboto_regular);
        v_placeAdress.setTypeface(universalConstants.roboto_light);
        tv_event_full_summary_start_title.setTypeface(universalConstants.roboto_regular);
        v_startDate.setTypeface(universalConstants.roboto_light);
        tv_event_full_summary_finish_title.setTypeface(universalConstants.roboto_regular);
        v_finishDate.setTypeface(universalConstants.roboto_light);
        tv_event_full_summary_prices_title.setTypeface(universalConstants.roboto_regular);
        tv_event_full_summary_prices_women_title.setTypeface(universalConstants.roboto_regular);
        v_priceWomenText.setTypeface(universalConstants.roboto_light);
        tv_event_full_summary_prices_men_title.setTypeface(universalConstants.roboto_regular);
        v_priceMenText.setTypeface(universalConstants.roboto_light);
        tv_event_full_summary_dj_title.setTypeface(universalConstants.roboto_regular);
        v_djsNames.setTypeface(universalConstants.roboto_light);
        tv_event_full_summary_music_title.setTypeface(universalConstants.roboto_regular);
        v_musicStyles.setTypeface(universalConstants.roboto_light);
        tv_event_full_summary_ages_title.setTypeface(universalConstants.roboto_regular);
        v_agesWomen.setTypeface(universalConstants.roboto_regular);
        v_agesMen.setTypeface(universalConstants.roboto_regular);
        tv_event_full_summary_promotion_title.setTypeface(universalConstants.roboto_regular);
        v_promotion.setTypeface(universalConstants.roboto_light);
        tv_event_full_summary_dress_title.setTypeface(universalConstants.roboto_regular);
        v_dress.setTypeface(universalConstants.roboto_light);
        tv_event_full_summary_services_title.setTypeface(universalConstants.roboto_regular);
        v_services.setTypeface(universalConstants.roboto_light);

        // The handler reads the efdh field at click time, so after changeEFDH it acts on the new
        // event. setOnClickListener replaces any earlier listener, so repeated binding does not
        // stack handlers.
        v_asistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles attendance. A joined user leaves, with the count down by one and the
                // flag off, and a user not joined joins, with the count up and the flag on. Button
                // look, count text, the local database row and the server are all updated on the
                // same click; nothing here reads a result back from the REST call.
                if (efdh.edh.iJoin){
                    //Asisto a este evento
                    v_asistButton.setBackgroundResource(R.drawable.event_button_asist_off);
                    efdh.edh.joinCount--;
                    efdh.edh.iJoin = false;
                    v_asistButtonText.setText(R.string.asist_text_off);
                    v_asistButtonText.setTextColor(getResources().getColor(R.color.event_asist_button_text));
                    // The count is turned into a String first because setText with an int would be
                    // taken as a string resource id.
                    v_asistingCount.setText("" + efdh.edh.joinCount);
                    // Stores the new flag and count locally before the server request below.
                    universalConstants.DB.updateEventIJoin(false, efdh.edh.id, efdh.edh.joinCount);
                    rest.deleteJoin(universalConstants.getUserId(), efdh.edh.id, universalConstants.getRestToken());
                } else {
                    v_asistButton.setBackgroundResource(R.drawable.event_button_asist_on);
                    efdh.edh.joinCount++;
                    efdh.edh.iJoin = true;
                    v_asistButtonText.setText(R.string.events_summary_asist_on);
                    v_asistButtonText.setTextColor(getResources().getColor(R.color.white));
                    v_asistingCount.setText("" + efdh.edh.joinCount);
                    universalConstants.DB.updateEventIJoin(true, efdh.edh.id, efdh.edh.joinCount);
                    rest.addJoin(universalConstants.getUserId(), efdh.edh.id, universalConstants.getRestToken());
                }
                // A count of zero replaces the number with the "be the first" text at its own size
                // and hides the label beside it. INVISIBLE keeps the label's space, so the layout
                // doesn't shift. Example: joined with count 1, one click leaves the count at 0 and
                // shows the prompt.
                if(efdh.edh.joinCount == 0){
                    v_asistingCount.setText(R.string.events_summary_be_the_first);
                    // getDimension returns a value already converted to pixels, hence the PX unit;
                    // passing it as SP would scale it twice.
                    v_asistingCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.event_full_sumnmary_be_the_first_text_size));
                    v_asistingCountText.setVisibility(View.INVISIBLE);
                } else {
                    v_asistingCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.event_full_sumnmary_join_count_text_size));
                    v_asistingCountText.setVisibility(View.VISIBLE);
                }
            }
        });
        //Asist Buttom
        if (!efdh.edh.iJoin){
            // Sets the initial button look from the stored join flag only. Unlike the click
            // handler, it changes neither the count, the database nor the server.
            v_asistButton.setBackgroundResource(R.drawable.event_button_asist_off);
            v_asistButtonText.setText(R.string.asist_text_off);
            v_asistButtonText.setTextColor(getResources().getColor(R.color.event_asist_button_text));
            try {
                v_asistingCount.setText("" + efdh.edh.joinCount);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            v_asistButton.setBackgroundResource(R.drawable.event_button_asist_on);
            v_asistButtonText.setText(R.string.events_summary_asist_on);
            v_asistButtonText.setTextColor(getResources().getColor(R.color.white));
            try {
                v_asistingCount.setText("" + efdh.edh.joinCount);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        // Same zero rule as the click handler, applied at bind time. For a count of 0 it
        // overwrites the number written just above.
        if(efdh.edh.joinCount == 0){
            v_asistingCount.setText(R.string.events_summary_be_the_first);
            v_asistingCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.event_full_sumnmary_be_the_first_text_size));
            v_asistingCountText.setVisibility(View.INVISIBLE);
        } else {
            v_asistingCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.event_full_sumnmary_join_count_text_size));
            v_asistingCountText.setVisibility(View.VISIBLE);
        }
        //Event name
        v_eventName.setText(efdh.edh.name);
        //Events image
        if (efdh.edh.isFileSave){
            // The cached image is read from the app's private files directory, under the
            // package_name string followed by imageUrl.
            File file = context.getFileStreamPath(context.getString(R.string.package_name)+efdh.edh.imageUrl);
            Uri uri = Uri.fromFile(file);
            v_image.setImageURI(uri);
        } else {
            // Clears the image when nothing is cached, so a rebind for another event doesn't keep
            // the previous picture.
            v_image.setImageBitmap(null);
        }

        // The image fills the screen width and keeps the imageDim ratio. The sizes are changed in
        // place on the view's existing LayoutParams object.
        v_image.getLayoutParams().width = universalConstants.screenWidth;
        v_image.getLayoutParams().height = (int)(universalConstants.screenWidth*imageDim);
        //Name
        v_publisherName.setText(efdh.edh.planner);
        //Place
        v_placeName.setText(efdh.edh.venue);
        //Start date
        v_startDate.setText(getDateInFormatToShow(efdh.edh.startDate));
        //End date
        v_finishDate.setText(getDateInFormatToShow(efdh.edh.endDate));
        //Promotion
        if (efdh.promotion == null){
            // The promotion row and its separator are set GONE only when promotion is null; an
            // empty string still shows the row.
            showPromotion(false);
        } else {
            showPromotion(true);
        }
        //Dress
        if(efdh.dressCode == null){
            //Ocultar dress code
            showDress(false);
        } else {
            //mostrar dress
            showDress(true);
        }
        //Services
        try {
            // The services row shows only for a non-empty email. A null email throws here, and the
            // catch below hides the row instead.
            if (efdh.serviceEmail.equals("")){
                //ocultar services
                showServices(false);
            } else{
                //mostrar services
                showServices(true);
            }
        } catch (Exception e){
            showServices(false);
        }
        //Prices of men
        try {
            // Men's prices are built into one text. An entry whose date string exactly equals the
            // event end date is the general price. An entry parsed as earlier than the end is a
            // presale, and any other entry is a door price. A single presale is shown unnumbered.
            // When a second one arrives, the earlier entry is relabelled "1" in place and the
            // current one is added as "2", and later ones continue from 3. Example with three presales a,
            // b, c: after a the text is "Presale: $a". At b it becomes "Presale1: $a" and
            // "Presale2: $b", and presales goes 1 → 2 → 3. Then c is listed as "Presale3: $c".
            // Door prices follow the same numbering with their own counter.
            int presales = 0, doors = 0;
            // Each entry appends its text followed by "\n\n", so entries are separated by an empty
            // line.
            String pricesString = "";
            // Entries are handled in list order, so the numbering follows that order, not the
            // dates.
            for (int i = 0; i<efdh.menPrices.size(); i++){
                // Per-entry try: an entry whose date fails to parse is logged and skipped, and the
                // counters are left untouched, so the next entry takes its number.
                try {
                    // The date is parsed before the equality test, so even an entry whose string
                    // equals endDate is dropped if it can't be parsed.
                    DateTime dt = new DateTime(dateFormat.parse(efdh.menPrices.get(i).date));
                    // An exact string match with endDate marks the general price. The same instant
                    // written with a different offset does not match; isBefore is then false, so
                    // that entry lands among the door prices.
                    if(efdh.menPrices.get(i).date.equals(efdh.edh.endDate)){
                        pricesString = pricesString + context.getString(R.string.events_summary_prices_general) + " $" + efdh.menPrices.get(i).price+"\n\n";
                    } else {
                        // Any entry strictly before the end instant counts as a presale. endDate
                        // is parsed again for every entry, and if it can't be parsed, each entry
                        // that is not the general price is skipped.
                        if(dt.isBefore(new DateTime(dateFormat.parse(efdh.edh.endDate)))){
                            //Preventa
                            if(presales == 0){
                                // First presale, unnumbered. For price 150 with a date at 22:30
                                // local time it appends the presale label, ": $150", a new line,
                                // then the "before" label followed by " 22:30".
                                pricesString = pricesString + context.getString(R.string.events_summary_prices_presale) +": $"+ efdh.menPrices.get(i).price + "\n" + context.getString(R.string.events_summary_prices_before) + getPriceDateToShow(efdh.menPrices.get(i).date) + "\n\n";
                            } else {
                                if(presales == 1){
                                    presales++;
                                    // The first presale, the only unnumbered one, is relabelled
                                    // in place; the lines around it stay.
                                    pricesString = pricesString.replace(context.getString(R.string.events_summary_prices_presale) + ": $", context.getString(R.string.events_summary_prices_presale) + "1: $");
                                    // presales is already 2 here, so this second presale is
                                    // labelled 2.
                                    pricesString = pricesString + context.getString(R.string.events_summary_prices_presale) + presales + ": $" + efdh.menPrices.get(i).price + "\n" + context.getString(R.string.events_summary_prices_before) + getPriceDateToShow(efdh.menPrices.get(i).date) + "\n\n";
                                } else {
                                    pricesString = pricesString + context.getString(R.string.events_summary_prices_presale) + presales +": $"+ efdh.menPrices.get(i).price + "\n" + context.getString(R.string.events_summary_prices_before) + getPriceDateToShow(efdh.menPrices.get(i).date) + "\n\n";
                                }
                            }
                            // Counts the presale just written. Together with the increment in the
                            // relabel branch, this takes the counter from 1 to 3 there.
                            presales ++;
                        } else {
                            //Puerta
                            Log.wtf("EventSummary", "El precio es door");
                            if(doors == 0){
                                // First door price, written like an unnumbered presale but with
                                // the door label.
                                pricesString = pricesString + context.getString(R.string.events_summary_prices_door) +": $"+ efdh.menPrices.get(i).price + "\n" + context.getString(R.string.events_summary_prices_before) + getPriceDateToShow(efdh.menPrices.get(i).date) + "\n\n";
                            } else {
                                if(doors == 1){
                                    doors++;
                                    // Same relabel as for presales, applied to the first door
                                    // entry's label.
                                    pricesString = pricesString.replace(context.getString(R.string.events_summary_prices_door) + ": $", context.getString(R.string.events_summary_prices_door) + "1: $");
                                    pricesString = pricesString + context.getString(R.string.events_summary_prices_door) + doors + ": $" + efdh.menPrices.get(i).price + "\n" + context.getString(R.string.events_summary_prices_before) + getPriceDateToShow(efdh.menPrices.get(i).date) + "\n\n";
                                } else {
                                    pricesString = pricesString + context.getString(R.string.events_summary_prices_door) + doors +": $"+ efdh.menPrices.get(i).price + "\n" + context.getString(R.string.events_summary_prices_before) + getPriceDateToShow(efdh.menPrices.get(i).date) + "\n\n";
                                }
                            }
                            doors ++;
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            // An empty list yields an empty string here, which clears the men's price text.
            v_priceMenText.setText(pricesString);
        } catch (Exception e){
            // Reached when menPrices is null; the men's price text then keeps whatever it held.
            e.printStackTrace();
        }
        //Prices of women
        try {
            // Builds the women's price text with the same classification and numbering as the
            // men's block, using its own counters and string, so relabelling never touches the
            // men's text.
            int presales = 0, doors = 0;
            String pricesString = "";
            for (int i = 0; i<efdh.womenPrices.size(); i++){
                try {
                    DateTime dt = new DateTime(dateFormat.parse(efdh.womenPrices.get(i).date));
                    if(efdh.womenPrices.get(i).date.equals(efdh.edh.endDate)){
                        pricesString = pricesString + context.getString(R.string.events_summary_prices_general) + " $" + efdh.womenPrices.get(i).price+"\n\n";
                    } else {
                        if(dt.isBefore(new DateTime(dateFormat.parse(efdh.edh.endDate)))){
                            //Preventa
                            if(presales == 0){
                                pricesString = pricesString + context.getString(R.string.events_summary_prices_presale) +": $"+ efdh.womenPrices.get(i).price + "\n" + context.getString(R.string.events_summary_prices_before) + getPriceDateToShow(efdh.womenPrices.get(i).date) + "\n\n";
                            } else {
                                if(presales == 1){
                                    presales++;
                                    pricesString = pricesString.replace(context.getString(R.string.events_summary_prices_presale) + ": $", context.getString(R.string.events_summary_prices_presale) + "1: $");
                                    pricesString = pricesString + context.getString(R.string.events_summary_prices_presale) + presales + ": $" + efdh.womenPrices.get(i).price + "\n" + context.getString(R.string.events_summary_prices_before) + getPriceDateToShow(efdh.womenPrices.get(i).date) + "\n\n";
                                } else {
                                    pricesString = pricesString + context.getString(R.string.events_summary_prices_presale) + presales +": $"+ efdh.womenPrices.get(i).price + "\n" + context.getString(R.string.events_summary_prices_before) + getPriceDateToShow(efdh.womenPrices.get(i).date) + "\n\n";
                                }
                            }
                            presales ++;
                        } else {
                            //Puerta
                            if(doors == 0){
                                pricesString = pricesString + context.getString(R.string.events_summary_prices_door) +": $"+ efdh.womenPrices.get(i).price + "\n" + context.getString(R.string.events_summary_prices_before) + getPriceDateToShow(efdh.womenPrices.get(i).date) + "\n\n";
                            } else {
                                if(doors == 1){
                                    doors++;
                                    pricesString = pricesString.replace(context.getString(R.string.events_summary_prices_door) + ": $", context.getString(R.string.events_summary_prices_door) + "1: $");
                                    pricesString = pricesString + context.getString(R.string.events_summary_prices_door) + doors + ": $" + efdh.womenPrices.get(i).price + "\n" + context.getString(R.string.events_summary_prices_before) + getPriceDateToShow(efdh.womenPrices.get(i).date) + "\n\n";
                                } else {
                                    pricesString = pricesString + context.getString(R.string.events_summary_prices_door) + doors +": $"+ efdh.womenPrices.get(i).price + "\n" + context.getString(R.string.events_summary_prices_before) + getPriceDateToShow(efdh.womenPrices.get(i).date) + "\n\n";
                                }
                            }
                            doors ++;
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            // As with the men's prices, an empty list clears this text and a null list leaves it
            // as it was.
            v_priceWomenText.setText(pricesString);
        } catch (Exception e){
            e.printStackTrace();
        }
        //DJ's
        try {
            v_djsNames.setText(efdh.djs);
        } catch (Exception e){
            e.printStackTrace();
        }
        //Music styles
        try {
            // This local name shadows the genre map field, so the map is reached through
            // this.musicStyles below.
            String musicStyles = "";
            // Genres are a comma-separated list of numeric ids, trimmed one by one. For example
            // "3, 12" becomes the names for 3 and 12 joined by ", ". A non-numeric item, or an id
            // the map doesn't hold, makes the whole block fail into the catch, and the music text
            // is cleared.
            String[] items = efdh.genres.split(",");
            for (int i = 0; i< items.length; i++){
                if(i==0){
                    // The first name is written without a separator; later ones are prefixed with
                    // ", ".
                    musicStyles = getString(this.musicStyles.get(Integer.parseInt(items[i].trim())));
                } else {
                    musicStyles = musicStyles + ", " + getString(this.musicStyles.get(Integer.parseInt(items[i].trim())));
                }
            }
            v_musicStyles.setText(musicStyles);
        } catch (Exception e) {
            v_musicStyles.setText("");
            e.printStackTrace();
        }
        //Age mals
        try {
            // An age limit of 0 shows "-". Any other value, e.g. 18, shows "+18", then a space and
            // the years string.
            if (efdh.malesAges == 0){
                v_agesMen.setText("-");
            } else {
                v_agesMen.setText("+" + efdh.malesAges + " " + getString(R.string.events_summary_ages_years));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        //Age females
        try {
            if (efdh.femalesAges == 0){
                v_agesWomen.setText("-");
            } else {
                v_agesWomen.setText("+" + efdh.femalesAges + " " + getString(R.string.events_summary_ages_years));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        //Promotion
        try {
            // Written whether or not the row is visible; visibility was already decided from the
            // null check above.
            v_promotion.setText(efdh.promotion);
        } catch (Exception e){
            e.printStackTrace();
        }
        //Dress code
        try{
            v_dress.setText(efdh.dressCode);
        } catch (Exception e){
            e.printStackTrace();
        }
        //Services
        try {
            String services = "";
            // Service ids 1, 2 and 3 are looked up one by one and listed in that fixed order,
            // joined by ", ", whatever order the collection holds. For services holding 3 and 1
            // the text is the bottle name, then the VIP name. Other ids are ignored.
            if (efdh.services.contains(1)){
                services = getString(R.string.events_summary_bottle_service);
            }
            if(efdh.services.contains(2)){
                if(!services.equals("")){
                    services = services + ", " + getString(R.string.events_summary_table_service);
                } else {
                    services = getString(R.string.events_summary_table_service);
                }
            }
            if(efdh.services.contains(3)){
                if(!services.equals("")){
                    services = services + ", " + getString(R.string.events_summary_vip_service);
                } else {
                    services = getString(R.string.events_summary_vip_service);
                }
            }
            // The joined service names go into the section's title view and the email into its
            // body text. If services is null the block throws first and neither view changes.
            tv_event_full_summary_services_title.setText(services);
            v_services.setText(efdh.serviceEmail);
        } catch (Exception e){
            e.printStackTrace();
        }
        //Description
        try{
            v_description.setText(efdh.description);
        } catch (Exception e){
            e.printStackTrace();
        }
        //Place address
        try{
            v_placeAdress.setText(efdh.address);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Replaces the displayed event and rebinds every view in place. It is callable only after
     * onCreateView, because assignLayouts needs view and universalConstants. The holder is not
     * stored back into UniversalConstants, so a later onCreateView reads the shared holder again.
     */
    public void changeEFDH(EventFullDataHolder efdh){
        this.efdh = efdh;
        assignLayouts();
    }

    /**
     * Turns a timestamp string in the dateFormat pattern, yyyy-MM-dd'T'HH:mm:ssZ (Z takes an RFC
     * 822 offset such as -0600), into "day month year · HH:mm". A Joda DateTime built from a Date
     * uses the device's default time zone, so the shown hour follows the device rather than the
     * string's offset. A string that fails to parse returns "".
     */
    private String getDateInFormatToShow(String date){
        //Write the format to show
        String finalDate = "";
        try {
            DateTime partyDate = new DateTime(dateFormat.parse(date));
            finalDate = partyDate.getDayOfMonth() +" ";
            Resources resources = context.getResources();
            // Joda months run from 1 to 12, so exactly one case matches and appends the localised
            // month name after the unpadded day, e.g. "7 " then the March string.
            switch (partyDate.getMonthOfYear()){
                case 1:
                    finalDate = finalDate.concat(resources.getString(R.string.event_month_january));
                    break;
                case 2:
                    finalDate = finalDate.concat(resources.getString(R.string.event_month_february));
                    break;
                case 3:
                    finalDate = finalDate.concat(resources.getString(R.string.event_month_march));
                    break;
                case 4:
                    finalDate = finalDate.concat(resources.getString(R.string.event_month_april));
                    break;
                case 5:
                    finalDate = finalDate.concat(resources.getString(R.string.event_month_may));
                    break;
                case 6:
                    finalDate = finalDate.concat(resources.getString(R.string.event_month_june));
                    break;
                case 7:
                    finalDate = finalDate.concat(resources.getString(R.string.event_month_july));
                    break;
                case 8:
                    finalDate = finalDate.concat(resources.getString(R.string.event_month_august));
                    break;
                case 9:
                    finalDate = finalDate.concat(resources.getString(R.string.event_month_september));
                    break;
                case 10:
                    finalDate = finalDate.concat(resources.getString(R.string.event_month_october));
                    break;
                case 11:
                    finalDate = finalDate.concat(resources.getString(R.string.event_month_november));
                    break;
                case 12:
                    finalDate = finalDate.concat(resources.getString(R.string.event_month_december));
                    break;
            }
            // Adds the year and a middle-dot separator before the time.
            finalDate = finalDate + " " + partyDate.getYear() + " \u00b7 ";
            // Hours and minutes are zero-padded to two digits, so 9:05 becomes "09:05".
            if(partyDate.getHourOfDay()<10)
                finalDate = finalDate + "0"+partyDate.getHourOfDay();
            else
                finalDate = finalDate + partyDate.getHourOfDay();
            finalDate = finalDate + ":";
            if(partyDate.getMinuteOfHour() < 10)
                finalDate = finalDate + "0" + partyDate.getMinuteOfHour();
            else
                finalDate = finalDate + partyDate.getMinuteOfHour();
        } catch (ParseException e){
            e.printStackTrace();
        }
        return finalDate;
    }

    /**
     * Returns only the time of a price date as " HH:mm" with a leading space, e.g. " 22:30", so it
     * reads directly after the "before" label. On a parse failure the space is never added and ""
     * is returned.
     */
    private String getPriceDateToShow(String date){
        String finalDate = "";
        try {
            DateTime partyDate = new DateTime(dateFormat.parse(date));
            finalDate = " ";
            if(partyDate.getHourOfDay()<10)
                finalDate = finalDate + "0"+partyDate.getHourOfDay();
            else
                finalDate = finalDate + partyDate.getHourOfDay();
            finalDate = finalDate + ":";
            if(partyDate.getMinuteOfHour() < 10)
                finalDate = finalDate + "0" + partyDate.getMinuteOfHour();
            else
                finalDate = finalDate + partyDate.getMinuteOfHour();
        } catch (ParseException e){
            e.printStackTrace();
        }
        return finalDate;
    }

    /**
     * Shows or removes the promotion row with its separator line; GONE frees their space in the
     * layout.
     */
    private void showPromotion(boolean show){
        if(show) {
            ll_event_full_summary_promotion_item.setVisibility(View.VISIBLE);
            fl_event_full_summary_promotion_separator_line.setVisibility(View.VISIBLE);
        } else {
            ll_event_full_summary_promotion_item.setVisibility(View.GONE);
            fl_event_full_summary_promotion_separator_line.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or removes the dress code row with its separator; GONE frees their space in the
     * layout.
     */
    private void showDress(boolean show){
        if(show){
            ll_event_full_summary_dress_item.setVisibility(View.VISIBLE);
            fl_event_full_summary_dress_separator_line.setVisibility(View.VISIBLE);
        } else {
            ll_event_full_summary_dress_item.setVisibility(View.GONE);
            fl_event_full_summary_dress_separator_line.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the services row with its separator. Unlike the promotion and dress rows,
     * hiding uses INVISIBLE, so the empty row still takes its space.
     */
    private void showServices(boolean show){
        if (show){
            ll_event_full_summary_services_item.setVisibility(View.VISIBLE);
            fl_event_full_summary_services_separator_line.setVisibility(View.VISIBLE);
        } else {
            ll_event_full_summary_services_item.setVisibility(View.INVISIBLE);
            fl_event_full_summary_services_separator_line.setVisibility(View.INVISIBLE);
        }
    }
}
