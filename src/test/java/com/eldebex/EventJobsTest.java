/*
 * Robolectric tests cover the main event list, the city chooser, the map and the event details
 * screen against the in-process backend. main() grants location permissions, optionally seeds a
 * last-known GPS fix, logs Hugo in and starts MainActivity with the intent the welcome screen
 * started. The rows and names helpers turn the pull list's adapter into event rows, keeping only
 * rows with an event name view so headers and city rows drop out. The tests then drive menu items,
 * dialogs, map markers and taps. They check what the screen shows, the local database and the
 * backend's events and joins.
 */
package com.eldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.eldebex.EventFull.EventFullFragmentActivity;
import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Main.MainActivity;
import com.eldebex.Map.MapActivity;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.Profile.ProfileActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The event list, cities, map, event details and attending, as a user goes. */
public class EventJobsTest extends AppTestCase {

    /**
     * Hugo, the logged-in user; his id is looked for in the backend's join set.
     */
    private UserDataHolder user;

    /** Main, for a logged-in user, with the host reporting the given position (none for null). */
    private MainActivity main(double[] position) throws Exception {
        // Permissions are granted even with no position, so a null position means a permitted
        // device that knows no fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (position != null) {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(position[0]);
            here.setLongitude(position[1]);
            here.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        }
        user = loggedIn("hugo", "hugo@mail.es");
        UniversalConstants.getInstance().setRegId("registered");
        // The main screen starts from exactly the intent the welcome screen launched.
        return start(MainActivity.class, nextStarted(welcome().get()));
    }

    /**
     * A position in Madrid; the map checks the camera against these coordinates.
     */
    private static final double[] MADRID = {40.4168, -3.7038};

    private static ListView list(MainActivity main) {
        return ((PullToRefreshListView) main.findViewById(R.id.ptr_lv_events)).getRefreshableView();
    }

    /** The rows the list shows, made by its adapter (header rows of the pull view left out). */
    private static List<View> rows(MainActivity main) {
        ListAdapter adapter = list(main).getAdapter();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows that come back null or lack the event name view are skipped, so only event rows
            // are returned.
            View row = adapter.getView(i, null, new FrameLayout(main));
            if (row != null && row.findViewById(R.id.tv_name_item_event) != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<String>();
        for (View row : rows(main)) {
            names.add(text(row, R.id.tv_name_item_event));
        }
        return names;
    }

    @Test
    public void listShowsTheEventsNearTheDeviceWithDistancesAndPictures() throws Exception {
        MainActivity main = main(MADRID);
        waitFor(() -> names(main).size() == 3);
        assertTrue(names(main).containsAll(List.of("Opening Night", "Techno Friday", "Latin Saturday")));
        assertFalse(visible(main.getWindow().getDecorView(), R.id.ll_events_loading));
        assertEquals(3, UniversalConstants.getInstance().DB.getEvents().size());
        View first = rows(main).get(names(main).indexOf("Techno Friday"));
        // Distance is measured from MADRID; the price row joins the minimum and maximum.
        assertEquals("1.9 km", text(first, R.id.tv_distance_item_event));
        assertEquals("$15 - $25", text(first, R.id.tv_price_item_event));

        // the pictures download and are marked as saved
        waitFor(() -> UniversalConstants.getInstance().DB.getEvents().stream().allMatch(e -> e.isFileSave));

        // After this call the same distance reads in miles: 1.9 km is about 1.2 mi.
        UniversalConstants.getInstance().changeDistanceMetric(13);
        assertEquals("1.2 mi", text(rows(main).get(names(main).indexOf("Techno Friday")), R.id.tv_distance_item_event));
        // pulling the list reloads it from the server
        backend.events.put(7, new org.json.JSONObject(backend.events.get(2).toString()).put("id", 7).put("name", "Late Addition"));
        pull(main.findViewById(R.id.ptr_lv_events));
        waitFor(() -> names(main).contains("Late Addition"));
    }

    @Test
    public void withoutAPositionTheCitySelectorLoadsAChosenCity() throws Exception {
        MainActivity main = main(null);
        View screen = main.getWindow().getDecorView();
        // With no position the city selector shows the no-location text, and the list holds city
        // rows instead of events.
        waitFor(() -> visible(screen, R.id.rl_event_list_selector_city) && list(main).getAdapter().getCount() >= 3);
        assertEquals(main.getString(R.string.event_select_city_text1_no_location), text(screen, R.id.tv_event_list_city_selector_text1));

        View barcelona = null;
        ListAdapter cities = list(main).getAdapter();
        for (int i = 0; i < cities.getCount(); i++) {
            View row = cities.getView(i, null, new FrameLayout(main));
            if (row.findViewById(R.id.tv_item_select_city) != null && "Barcelona".equals(text(row, R.id.tv_item_select_city))) {
                barcelona = row;
            }
        }
        // Choosing Barcelona loads only its one event and hides the selector.
        assertTrue(barcelona.performClick());
        waitFor(() -> names(main).equals(List.of("Beach Sunset")));
        assertFalse(visible(screen, R.id.rl_event_list_selector_city));
    }

    @Test
    public void theLocationItemChoosesAnotherCity() throws Exception {
        MainActivity main = main(MADRID);
        waitFor(() -> names(main).size() == 3 && !UniversalConstants.getInstance().getLocationList().isEmpty()
                && UniversalConstants.getInstance().DB.getEvents().stream().allMatch(e -> e.isFileSave));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.location));
        ListView cities = ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_location);
        // The location dialog lists three cities; item 1 is Barcelona, as the later check of
        // getLocation shows.
        assertEquals(3, cities.getAdapter().getCount());
        shadowOf(cities).performItemClick(1);
        // one main-thread task at a time, so the list's picture download is still running after
        long end = System.currentTimeMillis() + 15000;
        while (!names(main).equals(List.of("Beach Sunset")) && System.currentTimeMillis() < end) {
            if (shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            }
        }
        assertEquals(List.of("Beach Sunset"), names(main));
        assertEquals("Barcelona", UniversalConstants.getInstance().getLocation().name);

        // back to Madrid while Barcelona's picture is still downloading: it stays out of the list
        main.onOptionsItemSelected(new RoboMenuItem(R.id.location));
        // Item 0 switches back to Madrid before Barcelona's picture work has finished.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_location)).performItemClick(0);
        // The wait covers Madrid's three rows and a written file for event 4. The sleep and idle()
        // then let any late callback run, and Beach Sunset must still be absent.
        waitFor(() -> names(main).size() == 3 && app.getFileStreamPath("com.eldebexevent_4.png").exists());
        Thread.sleep(200);
        idle();
        assertFalse(names(main).contains("Beach Sunset"));
    }

    @Test
    public void theProfileItemOpensTheOwnProfile() throws Exception {
        MainActivity main = main(MADRID);
        // The profile menu item opens ProfileActivity as the user's own profile.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.profile));
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ProfileActivity.PROFILE_TYPE_MINE, profile.getIntExtra("type", 0));
    }

    @Test
    public void theMapShowsAPinPerEventAndItsCardOnTap() throws Exception {
        MainActivity main = main(MADRID);
        // The map is opened only after a position is known, so its camera starts on Madrid.
        waitFor(() -> UniversalConstants.getInstance().getGeoLocation() != null);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.map));
        MapActivity mapScreen = start(MapActivity.class, shadowOf(main).getNextStartedActivity());
        GoogleMap map = ((SupportMapFragment) mapScreen.getSupportFragmentManager().findFragmentById(R.id.fr_map)).getMap();
        waitFor(() -> map.getMarkers().size() == 5);
        assertEquals(40.4168, map.getCameraTarget().latitude, 1e-6);

        Marker second = map.getMarkers().get(1);
        // Tapping a marker swaps its icon for a drawn bitmap; tapping elsewhere on the map
        // restores the pin resource.
        map.performMarkerClick(second);
        assertNotNull(second.getIcon().getBitmap());
        map.performMapClick(new LatLng(0, 0));
        assertEquals(R.drawable.map_icon_pin, second.getIcon().getResourceId());

        // After the camera is moved far away, the location button brings it back to Madrid's
        // longitude.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(1, 1), 3));
        click(mapScreen.getWindow().getDecorView(), R.id.iv_map_location);
        assertEquals(-3.7038, map.getCameraTarget().longitude, 1e-6);
    }

    @Test
    public void detailsShowAndAttendingCountsOnBothSides() throws Exception {
        MainActivity main = main(MADRID);
        waitFor(() -> names(main).size() == 3);
        View row = rows(main).get(names(main).indexOf("Opening Night"));
        // Tapping the row's info area starts the details screen for that event.
        click(row, R.id.ll_info_item_event);
        EventFullFragmentActivity event = start(EventFullFragmentActivity.class, shadowOf(main).getNextStartedActivity());
        View screen = event.getWindow().getDecorView();
        waitFor(() -> "The season opens with three rooms of music.".equals(text(screen, R.id.tv_event_full_summary_description)));
        assertEquals("DJ Alba, Marco V", text(screen, R.id.tv_event_full_summary_djs));
        assertEquals("Calle de los Jardines 3, Madrid", text(screen, R.id.tv_event_full_summary_place_adress));

        click(screen, R.id.rl_event_full_summary_asist);
        // getOrDefault covers an event with no join set yet; one tap must add Hugo and show a
        // count of 1 locally and on screen.
        waitFor(() -> backend.joins.getOrDefault(1, java.util.Set.of()).contains(user.id));
        assertEquals("1", text(screen, R.id.tv_event_full_summary_asisting_people_count));
        assertTrue(UniversalConstants.getInstance().DB.getEvents().stream().anyMatch(e -> e.id == 1 && e.iJoin && e.joinCount == 1));

        // A second tap undoes the attendance: the server set empties and the local event returns
        // to not joined with a count of 0.
        click(screen, R.id.rl_event_full_summary_asist);
        waitFor(() -> backend.joins.get(1).isEmpty());
        assertTrue(UniversalConstants.getInstance().DB.getEvents().stream().anyMatch(e -> e.id == 1 && !e.iJoin && e.joinCount == 0));
    }
}
