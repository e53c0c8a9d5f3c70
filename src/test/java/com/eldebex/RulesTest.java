/*
 * Checks the rules the screens depend on, starting with the local DataBase: how events, full
 * events, users and tagged comments come back, and what cleanDB() drops. It then covers the login
 * session that UniversalConstants persists and clearApplicationData() wipes, and how fresh server
 * events merge with cached ones in MainActivity's list. Last come how the event summary renders
 * prices and how the event list heads each night. The last test fixes the Joda clock and always
 * restores it in a finally block.
 */
package com.eldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import com.eldebex.Event.EventListAdapter;
import com.eldebex.EventFull.EventFullFragmentActivity;
import com.eldebex.Holders.CommentsDataHolder;
import com.eldebex.Holders.EventFullDataHolder;
import com.eldebex.Holders.EventsDataHolder;
import com.eldebex.Holders.PriceHolder;
import com.eldebex.Holders.TagHolder;
import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Main.MainActivity;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.REST_API.DataBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** The rules the jobs rest on: the local cache and its string forms, the session, the merge. */
public class RulesTest extends AppTestCase {

    /**
     * Every event made here starts 2020-01-01T22:00:00+0000 and sits at 40.417, -3.702, so only
     * the end date decides whether cleanDB() keeps it.
     */
    private static EventsDataHolder event(int id, String name, String end) {
        return new EventsDataHolder(id, "event_" + id + ".png", name, "Venue", "Planner", 5, 10, false, 0,
                "2020-01-01T22:00:00+0000", end, 40.417, -3.702, false);
    }

    @Test
    public void theCacheKeepsEventsDetailsAndTaggedCommentsAndCleansTheEnded() throws Exception {
        UserDataHolder me = loggedIn("olga", "olga@mail.es");
        DataBase db = UniversalConstants.getInstance().DB;
        // Event 1 ends in 2099 and is marked live; event 2 ended in 2020, so cleanDB() below drops
        // only event 2.
        EventsDataHolder live = event(1, "Future", "2099-01-01T04:00:00+0000");
        live.live = true;
        db.addEvent(live);
        db.addEvent(event(2, "Past", "2020-01-02T04:00:00+0000"));
        // Marks event 1 as joined with a join count of 7, checked on the list read back at the
        // end.
        db.updateEventIJoin(true, 1, 7);

        EventFullDataHolder full = new EventFullDataHolder(event(1, "Future", "2099-01-01T04:00:00+0000"));
        full.description = "desc";
        // Price lists are stored with their dates and amounts and come back in the same order, and
        // an empty women list stays empty.
        full.menPrices = new ArrayList<>(List.of(new PriceHolder("2099-01-01T01:00:00+0000", 15), new PriceHolder("2099-01-01T04:00:00+0000", 20)));
        full.womenPrices = new ArrayList<>();
        full.services = new ArrayList<>(List.of(1, 3));
        db.addFullEvent(full);
        EventFullDataHolder back = db.getFullEvent(full.edh);
        assertEquals(2, back.menPrices.size());
        assertEquals(20, back.menPrices.get(1).price);
        assertEquals("2099-01-01T01:00:00+0000", back.menPrices.get(0).date);
        assertTrue(back.womenPrices.isEmpty());
        assertEquals(List.of(1, 3), back.services);
        // Saving the same full event with no services replaces the stored list rather than adding
        // to it.
        full.services = new ArrayList<>();
        db.addFullEvent(full);
        assertTrue(db.getFullEvent(full.edh).services.isEmpty());

        // User 50 is cached as the comment's author and second tag; cleanDB() removes this profile
        // but keeps the signed-in user's.
        db.addUser(new UserDataHolder(50, "Other", 0, "1990-01-01", null, false, false, "other", "o@mail.es"));
        CommentsDataHolder comment = new CommentsDataHolder();
        comment.id = 9;
        comment.eventId = 1;
        // Tags come back in order, with both username and id.
        comment.tags = new ArrayList<>(List.of(new TagHolder("olga", me.id), new TagHolder("other", 50)));
        comment.body = "hi @olga @other";
        comment.createdDate = "2026-01-01T00:00:00+0000";
        comment.profileId = 50;
        db.addEventComment(comment);
        CommentsDataHolder stored = db.getEventComments(1).get(0);
        assertEquals(2, stored.tags.size());
        assertEquals("other", stored.tags.get(1).username);
        assertEquals(50, stored.tags.get(1).id);

        ArrayList<EventsDataHolder> events = db.getEvents();
        assertEquals(2, events.size());
        assertTrue(events.stream().anyMatch(e -> e.id == 1 && e.iJoin && e.joinCount == 7 && e.live));
        // The coordinates are compared with == because they are stored and read back, not
        // computed.
        assertTrue(events.stream().allMatch(e -> e.latitude == 40.417 && e.longitude == -3.702));

        // After cleaning, only event 1 remains, its comments are gone even though it is still
        // running, and only the signed-in user's profile is left.
        db.cleanDB();
        assertEquals(List.of(1), db.getEvents().stream().map(e -> e.id).toList());
        assertTrue(db.getEventComments(1).isEmpty());
        assertNull(db.getProfile(50));
        assertEquals("olga", db.getProfile(me.id).username);
    }

    @Test
    public void theSessionLastsUntilLogOutAndClearingRemovesTheCachedData() throws Exception {
        // createInstance() on a fresh app is signed out, with user id -1 and kilometres as the
        // distance unit.
        UniversalConstants universalConstants = UniversalConstants.createInstance(app);
        assertFalse(universalConstants.isLogged());
        assertEquals(-1, universalConstants.getUserId());
        assertEquals(UniversalConstants.DISTANCE_KILOMETERS, universalConstants.getDistanceMetric());

        // The token change after logIn is persisted, since a second createInstance() reads token-2
        // and user 7.
        universalConstants.logIn("token-1", 7, "pw");
        universalConstants.changeToken("token-2");
        universalConstants = UniversalConstants.createInstance(app);
        assertTrue(universalConstants.isLogged());
        assertEquals(7, universalConstants.getUserId());
        assertEquals("token-2", universalConstants.getRestToken());

        universalConstants.DB.addEvent(event(1, "Cached", "2099-01-01T04:00:00+0000"));
        // A cached image file named with the com.eldebex prefix plus the event's image name is
        // created so clearApplicationData() can be seen removing it.
        File image = app.getFileStreamPath("com.eldebexevent_1.png");
        assertTrue(image.createNewFile());
        // logOut ends the session, and clearApplicationData empties the event cache and deletes
        // the image file.
        universalConstants.logOut();
        universalConstants.clearApplicationData();
        assertFalse(universalConstants.isLogged());
        assertTrue(universalConstants.DB.getEvents().isEmpty());
        assertFalse(image.exists());
    }

    @Test
    public void freshEventsReplaceTheirCachedCopyByIdAndTheRestStay() throws Exception {
        // Location permission and a last known position are given so MainActivity can search
        // events around that point.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        loggedIn("pablo", "pablo@mail.es");
        UniversalConstants.getInstance().setRegId("registered");
        // The first start follows the intent welcome() launches; the cached events are added
        // afterwards so the second start has both cached and server events to merge.
        MainActivity main = start(MainActivity.class, nextStarted(welcome().get()));
        UniversalConstants.getInstance().DB.addEvent(event(1, "Old name", "2099-01-01T04:00:00+0000"));
        UniversalConstants.getInstance().DB.addEvent(event(99, "Only cached", "2099-01-01T04:00:00+0000"));
        // Starting again reloads from the server: its event 1 replaces "Old name" by id, while
        // event 99, which the server does not return, is kept, four names in all.
        main = start(MainActivity.class, new Intent());
        MainActivity screen = main;
        waitFor(() -> names(screen).size() == 4);
        List<String> names = names(screen);
        assertTrue(names.containsAll(List.of("Opening Night", "Techno Friday", "Latin Saturday", "Only cached")));
        assertFalse(names.contains("Old name"));
    }

    /**
     * Reads the event names from the list's adapter by building each row; rows without a name view
     * are skipped, so only event rows count.
     */
    private static List<String> names(MainActivity main) {
        ListAdapter adapter = ((PullToRefreshListView) main.findViewById(R.id.ptr_lv_events)).getRefreshableView().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, new FrameLayout(main));
            if (row != null && row.findViewById(R.id.tv_name_item_event) != null) {
                names.add(text(row, R.id.tv_name_item_event));
            }
        }
        return names;
    }

    @Test
    public void theSummaryNamesPresaleAndGeneralPricesAndTheAges() throws Exception {
        loggedIn("quim", "quim@mail.es");
        UniversalConstants.getInstance().setRegId("registered");
        welcome();
        // The shown event comes from UniversalConstants, not the intent, so it is set before the
        // activity starts.
        UniversalConstants.getInstance().setEventFullDataHolder(new EventFullDataHolder(new EventsDataHolder(1, "event_1.png",
                "Opening Night", "Sala Sol", "Night Crew", 10, 20, false, 0, "2026-01-01T22:00:00+0000", "2099-01-02T04:00:00+0000",
                40.417, -3.702, true)));
        EventFullFragmentActivity event = start(EventFullFragmentActivity.class, new Intent());
        View screen = event.getWindow().getDecorView();
        // The prices arrive from the server, so the test waits until the men's text is filled.
        waitFor(() -> !text(screen, R.id.tv_event_full_summary_prices_men_text).isEmpty());
        String men = text(screen, R.id.tv_event_full_summary_prices_men_text);
        // The men's text begins with the presale and its deadline line and ends with the general
        // price, each entry closed by a blank line.
        assertTrue(men, men.startsWith("Presale: $15\nbefore "));
        assertTrue(men, men.endsWith("General $20\n\n"));
        assertTrue(text(screen, R.id.tv_event_full_summary_prices_women_text).startsWith("Presale: $10"));
        assertTrue(text(screen, R.id.tv_event_full_summary_ages_men).contains("21"));
        assertEquals(event.getString(R.string.events_summary_prices_men), text(screen, R.id.tv_event_full_summary_prices_men_title));

        // general first, then two presales, then two door prices (after the end), for each gender
        org.json.JSONArray prices = new org.json.JSONArray();
        for (int gender = 0; gender < 2; gender++) {
            prices.put(new org.json.JSONObject().put("amount", 20).put("gender", gender));
            prices.put(new org.json.JSONObject().put("amount", 12).put("gender", gender).put("untilInHours", 1));
            prices.put(new org.json.JSONObject().put("amount", 15).put("gender", gender).put("untilInHours", 2));
            prices.put(new org.json.JSONObject().put("amount", 30).put("gender", gender).put("untilInHours", 1000000));
            prices.put(new org.json.JSONObject().put("amount", 35).put("gender", gender).put("untilInHours", 1000001));
        }
        // Replaces event 1's prices on the backend and opens the event again to render the new
        // list.
        backend.events.get(1).put("prices", prices);
        View again = start(EventFullFragmentActivity.class, new Intent()).getWindow().getDecorView();
        // After stripping, the expected order is general first, then presales and door prices,
        // each kind numbered 1 and 2 in order of untilInHours.
        String all = "General $20\n\nPresale1: $12\n\nPresale2: $15\n\nAt the door1: $30\n\nAt the door2: $35\n\n";
        // replaceAll removes each "\nbefore ..." line, whose time depends on the clock, so
        // "Presale1: $12\nbefore X\n\n" compares as "Presale1: $12\n\n".
        waitFor(() -> all.equals(text(again, R.id.tv_event_full_summary_prices_men_text).replaceAll("\nbefore [^\n]*", "")));
        assertEquals(all, text(again, R.id.tv_event_full_summary_prices_women_text).replaceAll("\nbefore [^\n]*", ""));
    }

    @Test
    public void theListHeadsTonightTodayTheNextNightTomorrowAndLaterNightsByWeekday() throws Exception {
        loggedIn("rosa", "rosa@mail.es");
        UniversalConstants.getInstance().setRegId("registered");
        welcome();
        // The activity is only built, not set up, and serves as the context for the adapters.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        // 02:18 on Friday 15 March 2030 still belongs to Thursday's night.
        DateTimeUtils.setCurrentMillisFixed(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-03-15 02:18").getTime());
        try {
            // 03:18 on the 15th still belongs to the current night, so "Today"; 23:00 the same day
            // starts the next night, "Tomorrow"; Sunday the 17th is further off and shows its
            // weekday and date.
            String[][] cases = {{"2030-03-15 03:18", "Today"}, {"2030-03-15 23:00", "Tomorrow"}, {"2030-03-17 23:00", "Sunday 17 th"}};
            for (String[] c : cases) {
                EventsDataHolder e = event(1, "Night", "2030-03-20T04:00:00+0000");
                e.startDate = format.format(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(c[0]));
                // A new adapter per case holds just that event, so row 0 always carries a header.
                EventListAdapter adapter = new EventListAdapter(main);
                adapter.changeList(new ArrayList<>(List.of(e)));
                // The input time is the assertion message, naming the failing case.
                assertEquals(c[0], c[1], text(adapter.getView(0, null, new FrameLayout(main)), R.id.tv_item_event_header_text));
            }
            // 01:00 on Saturday is Friday's night: Saturday's 23:00 opens a section of its own
            EventsDataHolder friday = event(1, "Friday late", "2030-03-20T04:00:00+0000");
            friday.startDate = format.format(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-03-16 01:00"));
            EventsDataHolder saturday = event(2, "Saturday", "2030-03-20T04:00:00+0000");
            saturday.startDate = format.format(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-03-16 23:00"));
            EventListAdapter adapter = new EventListAdapter(main);
            adapter.changeList(new ArrayList<>(List.of(friday, saturday)));
            // The second row gets its own visible header, since 01:00 Saturday and 23:00 Saturday
            // belong to different nights.
            View second = adapter.getView(1, null, new FrameLayout(main));
            assertTrue(visible(second, R.id.ll_item_event_header));
            assertEquals("Saturday 16 th", text(second, R.id.tv_item_event_header_text));
        } finally {
            // Restoring the system clock keeps the fixed time from reaching later tests.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
