/*
 * Calls REST's methods directly against the backend and checks what the callbacks receive. It
 * covers event searches by place, date range and excluded ids, comment paging around a given time,
 * rejections for deleting or reporting with the wrong user or token, and image downloads of each
 * type. Every call is asynchronous, so each test records callback results in an AtomicReference or
 * a list and waits with waitFor() until they arrive. The @Before method signs nico in and keeps
 * the REST singleton that all tests use.
 */
package com.eldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldebex.Holders.CommentsDataHolder;
import com.eldebex.Holders.EventsDataHolder;
import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.REST_API.AsyncTasks.DownloadImagesAT;
import com.eldebex.REST_API.CallBacks.DeletePostCallback;
import com.eldebex.REST_API.CallBacks.DownloadImagesCallback;
import com.eldebex.REST_API.CallBacks.GetEventCommentsCallback;
import com.eldebex.REST_API.CallBacks.GetEventsCallback;
import com.eldebex.REST_API.CallBacks.ReportPostCallback;
import com.eldebex.REST_API.REST;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

/** REST.java's calls against the backend stand-in: the filters and codes the screens rely on. */
public class RestCallsTest extends AppTestCase {

    private UserDataHolder me;
    private REST rest;

    @Before
    public void user() throws Exception {
        me = loggedIn("nico", "nico@mail.es");
        UniversalConstants.getInstance().setRegId("registered");
        welcome();
        rest = REST.getInstance();
    }

    /**
     * Runs one getEvents call and returns the ids found as a sorted set, so assertions ignore the
     * order the server returns; the error callbacks record nothing, so only done() ends the wait.
     */
    private TreeSet<Integer> events(String lat, String lng, String exclude, String from, String to, int option, int radius) throws Exception {
        AtomicReference<ArrayList<EventsDataHolder>> found = new AtomicReference<>();
        rest.getEvents(lat, lng, exclude, from, to, option, radius, false, new GetEventsCallback() {
            public void done(ArrayList<EventsDataHolder> res) { found.set(res); }
            public void error(int error) { }
            public void error(String text) { }
        });
        waitFor(() -> found.get() != null);
        TreeSet<Integer> ids = new TreeSet<>();
        found.get().forEach(e -> ids.add(e.id));
        return ids;
    }

    @Test
    public void eventsAreFilteredByDistanceDatesAndExcludedIdsInBothForms() throws Exception {
        // The first three searches send dates as yyyy-MM-dd'T'HH:mm:ssZ with option 523, and the
        // last one as dd-MM-yyyy with option 524; both forms must filter the same way.
        SimpleDateFormat list = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        // 7 * 86400000L is one week in milliseconds, so the window runs from now to a week ahead.
        String now = list.format(new Date()), week = list.format(new Date(System.currentTimeMillis() + 7 * 86400000L));
        // At this point with radius 50 the search finds ids 1, 2 and 3; the exclude string "1,2"
        // is comma-separated and leaves only 3, and a different point with radius 25 finds only 4.
        assertEquals(new TreeSet<>(List.of(1, 2, 3)), events("40.4168", "-3.7038", "", now, week, 523, 50));
        assertEquals(new TreeSet<>(List.of(3)), events("40.4168", "-3.7038", "1,2", now, week, 523, 50));
        assertEquals(new TreeSet<>(List.of(4)), events("41.3874", "2.1686", "", now, week, 523, 25));

        SimpleDateFormat map = new SimpleDateFormat("dd-MM-yyyy");
        // The from date lies four hours back (4 * 3600000L ms); the long suffix keeps 100 *
        // 86400000L, which is 8,640,000,000 ms, from overflowing int on the next line.
        String from = map.format(new Date(System.currentTimeMillis() - 4 * 3600000L));
        String to = map.format(new Date(System.currentTimeMillis() + 100 * 86400000L));
        // Centre 0,0 with radius 22000 reaches every event, so all five ids come back.
        assertEquals(new TreeSet<>(List.of(1, 2, 3, 4, 5)), events("0", "0", "", from, to, 524, 22000));
    }

    @Test
    public void commentsPageOlderWithALimitAndNewerWithout() throws Exception {
        String token = UniversalConstants.getInstance().getRestToken();
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        long hourAgo = System.currentTimeMillis() - 3600000L;
        // Adds posts p1 to p5 to event 1, then sets their created times directly on the backend in
        // GMT, one minute apart starting an hour ago; post ids 1 to 5 are taken to follow the add
        // order.
        for (int i = 1; i <= 5; i++) {
            call("/api/post/add", new JSONObject().put("restToken", token).put("userId", me.id).put("eventId", 1).put("body", "p" + i));
            backend.posts.get(i).created = gmt.format(new Date(hourAgo + i * 60000L));
        }
        // p3's time is the pivot: with 674 and limit 1 only the nearest older post, p2, comes
        // back; with 675 and -1 both newer posts come back newest first, and p3 itself is in
        // neither.
        String middle = backend.posts.get(3).created;
        AtomicReference<ArrayList<CommentsDataHolder>> older = new AtomicReference<>(), newer = new AtomicReference<>();
        rest.getEventComments(1, middle, 674, 1, callback(older));
        rest.getEventComments(1, middle, 675, -1, callback(newer));
        waitFor(() -> older.get() != null && newer.get() != null);
        assertEquals(1, older.get().size());
        assertEquals("p2", older.get().get(0).body);
        assertEquals(List.of("p5", "p4"), List.of(newer.get().get(0).body, newer.get().get(1).body));
        assertEquals(2, newer.get().size());
    }

    /**
     * Builds a callback that stores the comment list, while errors store nothing.
     */
    private static GetEventCommentsCallback callback(AtomicReference<ArrayList<CommentsDataHolder>> into) {
        return new GetEventCommentsCallback() {
            public void done(ArrayList<CommentsDataHolder> res) { into.set(res); }
            public void error(int error) { }
            public void error(String text) { }
        };
    }

    @Test
    public void postsAreRemovedOnlyByTheirAuthorAndATokenMustBeTheUsers() throws Exception {
        // A second user joins and registers an installation, which returns its own REST token;
        // that user's post then gets id 1.
        int other = call("/api/join", new JSONObject().put("email", "o@mail.es").put("username", "o").put("name", "O")
                .put("gender", 0).put("birthDate", "01-01-1990").put("fbId", "").put("password", "x")).getJSONObject("data").getInt("id");
        String otherToken = call("/api/installation", new JSONObject().put("installationId", "o").put("deviceType", "android")
                .put("deviceToken", "o").put("userId", other)).getJSONObject("data").getString("token");
        call("/api/post/add", new JSONObject().put("restToken", otherToken).put("userId", other).put("eventId", 1).put("body", "theirs"));

        AtomicReference<Object> deleted = new AtomicReference<>(), reported = new AtomicReference<>();
        // nico tries to delete the other user's post with nico's own token; the error code is
        // stored so the test can tell it apart from done.
        rest.deletePost(me.id, 1, new DeletePostCallback() {
            public void done() { deleted.set("done"); }
            public void cancel() { }
            public void error(int error) { deleted.set(error); }
            public void error(String text) { deleted.set(text); }
        }, UniversalConstants.getInstance().getRestToken());
        // reportPost is sent for nico's id but with the other user's token, so the user and the
        // token do not match.
        rest.reportPost(me.id, 1, 2, new ReportPostCallback() {
            public void done() { reported.set("done"); }
            public void error(int error) { reported.set(error); }
            public void error(String text) { reported.set(text); }
        }, otherToken);
        waitFor(() -> deleted.get() != null && reported.get() != null);
        // Deleting fails with 4 and reporting with 42, and the post stays on the backend with no
        // reports.
        assertEquals(4, deleted.get());
        assertEquals(42, reported.get());
        assertTrue(backend.posts.containsKey(1) && backend.posts.get(1).reports.isEmpty());
    }

    @Test
    public void eachDownloadTypeFetchesItsImageAndAMissingOneIsReported() throws Exception {
        // Images the backend serves are keyed by a folder prefix; event_1.png is expected to be
        // there already, while event_99.png is not.
        backend.files.put("post/p.png", png());
        backend.files.put("user/u.png", png());
        backend.files.put("user_big/u.png", png());
        // Each pair is a file name and the download type passed to DownloadImagesAT.
        String[][] downloads = {{"event_1.png", "234"}, {"p.png", "235"}, {"u.png", "236"}, {"u.png", "237"}, {"event_99.png", "234"}};
        List<String> results = new ArrayList<>();
        android.app.Activity screen = welcome().get();
        for (String[] d : downloads) {
            new DownloadImagesAT(d[0], Integer.parseInt(d[1]), recorder(results, d[0] + "/" + d[1]), screen).execute();
        }
        // This constructor takes two extra ints, 50 and 60, which end up in the saved file's name
        // com.eldebex5555060.png after "555".
        new DownloadImagesAT("555", 238, 50, 60, recorder(results, "fb"), screen).execute();
        // done() follows every download, even one reported missing
        waitFor(() -> results.size() == 7);
        assertEquals(new TreeSet<>(List.of("event_1.png/234 done", "p.png/235 done", "u.png/236 done", "u.png/237 done",
                "event_99.png/234 missing", "event_99.png/234 done", "fb done")), new TreeSet<>(results));
        // One u.png download is saved with _big before its name, so the two u.png types do not
        // overwrite each other in the app's files.
        assertTrue(app.getFileStreamPath("com.eldebex_bigu.png").exists());
        assertTrue(app.getFileStreamPath("com.eldebex5555060.png").exists());
    }

    /**
     * Records each outcome as the download's label followed by done, missing or error.
     */
    private static DownloadImagesCallback recorder(List<String> results, String name) {
        return new DownloadImagesCallback() {
            public void done(String file) { results.add(name + " done"); }
            public void imageDoesNotExists() { results.add(name + " missing"); }
            public void error(String text) { results.add(name + " error"); }
        };
    }

    /**
     * Encodes a 4 by 4 bitmap as PNG bytes so the backend has a valid image to serve.
     */
    private static byte[] png() throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
