/*
 * Robolectric tests drive the comments tab of the event details screen against the in-process
 * backend server. They cover loading and paging comments, posting text and cropped photos, liking,
 * deleting, reporting, sharing and opening profiles. Before each test Julia joins through
 * /api/join and Ivan is logged in on this device. juliaPosts seeds the server with her posts
 * through an installation token, with backdated timestamps. comments() stores an event holder in
 * UniversalConstants before starting the screen, and the row helpers read comments through the
 * list's adapter, skipping the pull view's header and footer rows.
 */
package com.eldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eldebex.EventFull.EventFullFragmentActivity;
import com.eldebex.Holders.EventFullDataHolder;
import com.eldebex.Holders.EventsDataHolder;
import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Other.ImageCrop.ImageCropperActivity;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.Profile.ProfileActivity;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import backend.BackendServer;

/** Reading, posting (text and photo), liking, deleting, reporting and sharing comments. */
public class CommentJobsTest extends AppTestCase {

    /**
     * Ivan, the user logged in on this device; his id is checked in server likes, reports and the
     * authors of posts made through the screen.
     */
    private UserDataHolder me;
    /**
     * Julia's id as returned by the server's join call; used as the author of seeded posts and as
     * the expected tag target.
     */
    private int julia;

    /**
     * The sharing test signs a Facebook user in, so this clears it and the next test starts with
     * no session.
     */
    @After
    public void signOutOfFacebook() {
        Session.signIn(null);
    }

    /** Julia's posts on event 1, the oldest first, a minute apart and ending an hour ago. */
    private void juliaPosts(String... bodies) throws Exception {
        // An installation registered for Julia yields the token sent as restToken, so the
        // following posts are added as her.
        String token = call("/api/installation", new JSONObject().put("installationId", "j").put("deviceType", "android")
                .put("deviceToken", "j").put("userId", julia)).getJSONObject("data").getString("token");
        // The created timestamps are written in GMT with a numeric offset, the same form the event
        // dates use, e.g. "2026-01-01T22:00:00+0000".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (int i = 0; i < bodies.length; i++) {
            // The tests below assume the server ids count up from 1 in posting order, e.g.
            // posts.get(14) is the last of fourteen.
            int id = call("/api/post/add", new JSONObject().put("restToken", token).put("userId", julia).put("eventId", 1)
                    .put("body", bodies[i])).getJSONObject("data").getInt("id");
            // Each post is backdated by (length - i + 60) minutes. With 3 bodies, post 0 is 63
            // minutes old and post 2 is 61, so the last body is always the newest.
            backend.posts.get(id).created = format.format(new Date(System.currentTimeMillis() - (bodies.length - i + 60) * 60000L));
        }
    }

    /** Julia, and Ivan logged in on this device. */
    @org.junit.Before
    public void users() throws Exception {
        // An empty fbId means Julia is an email account; only her returned id is kept.
        julia = call("/api/join", new JSONObject().put("email", "julia@mail.es").put("username", "julia").put("name", "Julia")
                .put("gender", 1).put("birthDate", "01-01-1990").put("fbId", "").put("password", "secret")).getJSONObject("data").getInt("id");
        me = loggedIn("ivan", "ivan@mail.es");
        UniversalConstants.getInstance().setRegId("registered");
        welcome();
    }

    /** The details screen of an event as the list opens it; its comments tab is the second page. */
    private EventFullFragmentActivity comments(int eventId) throws Exception {
        // The screen takes its event from this holder, not from the Intent, so it must be set
        // before every start; comments(2) and comments(1) differ only here.
        UniversalConstants.getInstance().setEventFullDataHolder(new EventFullDataHolder(new EventsDataHolder(eventId, "event_1.png",
                "Opening Night", "Sala Sol", "Night Crew", 10, 20, false, 0, "2026-01-01T22:00:00+0000", "2026-01-02T04:00:00+0000",
                40.417, -3.702, true)));
        return start(EventFullFragmentActivity.class, new Intent());
    }

    private static ListView list(Activity event) {
        // PullToRefreshListView wraps the real ListView, whose adapter includes the pull view's
        // header row.
        return ((PullToRefreshListView) event.findViewById(R.id.ptr_lv_events_full_comments_list)).getRefreshableView();
    }

    /** Comment row i as the list's adapter draws it (the pull view's header row left out). */
    private static View row(Activity event, int i) {
        ListView list = list(event);
        // Passing no convertView makes the adapter build a fresh row each time. The index is
        // shifted past the headers, so with one header, comment row 0 is adapter position 1.
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, new FrameLayout(event));
    }

    private static int count(Activity event) {
        ListView list = list(event);
        // Only comment rows are counted; e.g. an adapter count of 14 with one header and one
        // footer gives 12.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static void chooseOption(int position) {
        // Always acts on the most recently shown dialog, so a second chooseOption picks from the
        // dialog opened by the first.
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_options);
        shadowOf(options).performItemClick(position);
    }

    private static String comment(View row) {
        TextView text = row.findViewById(R.id.tv_item_event_full_comments_comment);
        // Text rows and photo rows hold the body in different views; the photo row's view is used
        // when the text row's is missing.
        return (text != null ? text : (TextView) row.findViewById(R.id.tv_item_event_full_comments_image_comment)).getText().toString();
    }

    @Test
    public void newestCommentsLoadThenOlderOnesAndTheEmptyStateShows() throws Exception {
        // Event 2 never gets posts, so its tab shows the no-comments view.
        EventFullFragmentActivity empty = comments(2);
        waitFor(() -> visible(empty.getWindow().getDecorView(), R.id.rl_event_full_comments_no_comments));

        String[] bodies = new String[14];
        for (int i = 0; i < bodies.length; i++) {
            bodies[i] = "post " + i;
        }
        // The last body is the newest post (id 14) and it tags Ivan.
        bodies[13] = "see you there @ivan";
        juliaPosts(bodies);
        // Both users like the newest post, which should read "2 likes".
        backend.posts.get(14).likes.add(me.id);
        backend.posts.get(14).likes.add(julia);
        EventFullFragmentActivity event = comments(1);
        // Of 14 posts only 12 show at first, the newest page.
        waitFor(() -> count(event) == 12);
        View newest = row(event, 0);
        assertEquals("see you there @ivan ", comment(newest) + " ");
        assertEquals("Julia", text(newest, R.id.tv_item_event_full_comments_profile_name));
        assertEquals("2 likes", text(newest, R.id.tv_item_event_full_comments_likes));
        Spanned tagged = (Spanned) ((TextView) newest.findViewById(R.id.tv_item_event_full_comments_comment)).getText();
        // The "@ivan" tag is drawn as exactly one clickable span.
        assertEquals(1, tagged.getSpans(0, tagged.length(), ClickableSpan.class).length);

        // Drawing row 4, eight rows before the end of the 12 loaded, makes the list fetch the
        // older page. The remaining 2 arrive, with "post 0" last.
        row(event, 12 - 8);
        waitFor(() -> count(event) == 14);
        assertEquals("post 0", comment(row(event, 13)));
        // Every loaded comment is also stored in the local database under event 1.
        assertEquals(14, UniversalConstants.getInstance().DB.getEventComments(1).size());

        // pulling the list brings the comments posted since
        juliaPosts("just now");
        // Left as backdated, the new post would carry the same minute as post 14. Stamping it now
        // makes it newer than everything shown, so the pull brings it in.
        backend.posts.get(15).created = UniversalConstants.getInstance().getCurrentGMTString();
        pull(event.findViewById(R.id.ptr_lv_events_full_comments_list));
        waitFor(() -> count(event) == 15);
        assertEquals("just now", comment(row(event, 0)));
    }

    @Test
    public void aTextPostWithATagShowsAndReachesTheServer() throws Exception {
        EventFullFragmentActivity event = comments(1);
        View screen = event.getWindow().getDecorView();
        waitFor(() -> visible(screen, R.id.rl_event_full_comments_no_comments));

        click(screen, R.id.iv_event_full_comments_post_post);
        // Sending an empty box shows an error dialog and creates nothing on the server.
        assertEquals("Oops! Write something first.", dialogText(R.id.tv_dialog_error_message_title, R.id.tv_dialog_error_message_subtitle));
        assertTrue(backend.posts.isEmpty());

        // The "@julia" tag is resolved by username into Julia's id in the server post's tags.
        type(event, R.id.et_event_full_comments_post_text, "dancing with @julia");
        click(screen, R.id.iv_event_full_comments_post_post);
        waitFor(() -> count(event) == 1);
        assertEquals("dancing with @julia ", comment(row(event, 0)));
        BackendServer.Post post = backend.posts.get(1);
        assertEquals(me.id, post.userId);
        assertEquals(julia, (int) post.tags.get(0));
        // After a successful send the post box is cleared.
        assertEquals("", text(screen, R.id.et_event_full_comments_post_text));
    }

    /** A gallery picture chosen from the post box's camera button and cropped. */
    private ImageCropperActivity cropFromGallery(EventFullFragmentActivity event, File picture) {
        // Option 1 of the camera button's dialog is the gallery; the cropper it starts then asks a
        // picker for a result.
        click(event.getWindow().getDecorView(), R.id.iv_event_full_comments_post_camera);
        chooseOption(1);
        ImageCropperActivity cropper = start(ImageCropperActivity.class, shadowOf(event).getNextStartedActivity());
        Intent pick = shadowOf(cropper).getNextStartedActivityForResult().intent;
        // The picker's answer carries the picture's file Uri, and idle() lets the cropper load it
        // before OK is pressed.
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        click(cropper.getWindow().getDecorView(), R.id.tv_crop_image_ok);
        return cropper;
    }

    @Test
    public void photosAreCroppedAndPostedEachKeepingItsPictureAndCancellingPostsNothing() throws Exception {
        EventFullFragmentActivity event = comments(1);
        View screen = event.getWindow().getDecorView();
        File picture = new File(app.getCacheDir(), "party.png");
        // Each photo gets a distinct solid colour so later checks can tell which picture a row
        // shows; this one is magenta.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        click(screen, R.id.iv_event_full_comments_post_camera);
        chooseOption(1);
        Intent cropIntent = shadowOf(event).getNextStartedActivity();
        assertEquals(790, cropIntent.getIntExtra("type", 0));
        ImageCropperActivity cropper = start(ImageCropperActivity.class, cropIntent);
        Intent pick = shadowOf(cropper).getNextStartedActivityForResult().intent;
        // Cancelling the pick finishes the cropper without producing a preview.
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(cropper.isFinishing());

        cropper = cropFromGallery(event, picture);
        assertTrue(cropper.isFinishing());
        // Pressing OK leaves a cropped preview in UniversalConstants, which the post button then
        // sends.
        assertNotNull(UniversalConstants.getInstance().getCroppedImagePreview());

        click(screen, R.id.iv_event_full_comments_post_post);
        // The post and its uploaded file land separately, so the wait covers both the row and the
        // server post's file.
        waitFor(() -> count(event) == 1 && backend.posts.get(1).file != null);
        assertNotNull(row(event, 0).findViewById(R.id.iv_item_event_full_comments_image_image));
        assertEquals(1, backend.posts.size());

        click(screen, R.id.iv_event_full_comments_post_camera);
        // Option 0 is the camera. Its intent names an EXTRA_OUTPUT file, and the green picture is
        // written there as a camera would, so the result needs no data.
        chooseOption(0);
        cropper = start(ImageCropperActivity.class, shadowOf(event).getNextStartedActivity());
        Intent camera = shadowOf(cropper).getNextStartedActivityForResult().intent;
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(cropper).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        click(cropper.getWindow().getDecorView(), R.id.tv_crop_image_ok);
        click(screen, R.id.iv_event_full_comments_post_post);
        waitFor(() -> count(event) == 2 && backend.posts.get(2).file != null);
        // Newest first: the camera photo shows in row 0 and the gallery photo in row 1, each
        // keeping its own picture.
        assertTrue(shows(row(event, 0), R.id.iv_item_event_full_comments_image_image, Color.GREEN));
        assertTrue(shows(row(event, 1), R.id.iv_item_event_full_comments_image_image, Color.MAGENTA));

        // A freshly opened screen must show the same pairing of rows and pictures.
        EventFullFragmentActivity again = comments(1);
        waitFor(() -> count(again) == 2 && shows(row(again, 0), R.id.iv_item_event_full_comments_image_image, Color.GREEN)
                && shows(row(again, 1), R.id.iv_item_event_full_comments_image_image, Color.MAGENTA));

        // a photo whose file is gone when it is sent: the upload's failure clears the post box
        cropFromGallery(event, picture);
        // Deleting the cropped_ files in the app's files dir removes the picture the pending post
        // would upload.
        for (File file : app.getFilesDir().listFiles((dir, name) -> name.startsWith("cropped_"))) {
            assertTrue(file.delete());
        }
        type(event, R.id.et_event_full_comments_post_text, "lost photo");
        click(screen, R.id.iv_event_full_comments_post_post);
        // The post still reaches the server as the third, but the failed upload clears the box,
        // adds no row and returns the camera button to its default icon.
        waitFor(() -> backend.posts.size() == 3 && text(screen, R.id.et_event_full_comments_post_text).isEmpty());
        assertEquals(2, count(event));
        android.widget.ImageView cameraButton = event.findViewById(R.id.iv_event_full_comments_post_camera);
        waitFor(() -> shadowOf(cameraButton.getDrawable()).getCreatedFromResId() == R.drawable.events_comments_button_camara);
    }

    @Test
    public void aPostWhosePictureIsGoneKeepsItsPostersPicture() throws Exception {
        juliaPosts("my photo");
        // The post names a picture the backend has no bytes for, while Julia's profile picture is
        // served as a 50×50 blue PNG.
        backend.posts.get(1).file = "gone.png";
        backend.users.get(julia).file = "julia.png";
        Bitmap blue = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        blue.compress(Bitmap.CompressFormat.PNG, 100, png);
        backend.files.put("user/julia.png", png.toByteArray());

        EventFullFragmentActivity event = comments(1);
        // Julia's profile gets stored locally with its picture marked saved before the row is
        // checked.
        waitFor(() -> count(event) == 1 && UniversalConstants.getInstance().DB.getProfile(julia).isImageSaved);
        assertEquals("julia.png", UniversalConstants.getInstance().DB.getProfile(julia).imageUrl);
        // The poster's picture still shows in the row even though the post's own picture cannot
        // load.
        assertTrue(shows(row(event, 0), R.id.iv_item_event_full_comments_image_profile_image, Color.BLUE));
    }

    @Test
    public void likingAndUnlikingFollowOnScreenLocallyAndOnTheServer() throws Exception {
        juliaPosts("first");
        EventFullFragmentActivity screen = comments(1);
        waitFor(() -> count(screen) == 1);
        View row = row(screen, 0);

        // The like count updates on screen at once; the server and the local iLike flag follow
        // later.
        click(row, R.id.iv_item_event_full_comments_button_like);
        assertEquals("1 like", text(row, R.id.tv_item_event_full_comments_likes));
        waitFor(() -> backend.posts.get(1).likes.contains(me.id));
        assertTrue(UniversalConstants.getInstance().DB.getEventComments(1).get(0).iLike);

        click(row, R.id.iv_item_event_full_comments_button_like);
        waitFor(() -> backend.posts.get(1).likes.isEmpty());
        assertFalse(UniversalConstants.getInstance().DB.getEventComments(1).get(0).iLike);
        // Unliking clears both the server set and the local flag and count.
        assertEquals(0, UniversalConstants.getInstance().DB.getEventComments(1).get(0).likesCount);
    }

    @Test
    public void ownPostsAreDeletedOthersReportedOnceAndSharedOnFacebook() throws Exception {
        juliaPosts("julia's post");
        EventFullFragmentActivity event = comments(1);
        // The text is typed before the list loads and sent once Julia's post shows, so Ivan's post
        // becomes row 0.
        type(event, R.id.et_event_full_comments_post_text, "mine");
        waitFor(() -> count(event) == 1);
        click(event.getWindow().getDecorView(), R.id.iv_event_full_comments_post_post);
        waitFor(() -> count(event) == 2);

        click(row(event, 0), R.id.ll_item_event_full_comments_options);
        // On one's own post, option 1 deletes it: the row goes and post 2 leaves the server.
        chooseOption(1);
        waitFor(() -> count(event) == 1 && !backend.posts.containsKey(2));

        String[] answers = {"Done! Thanks, the post was reported.", "Done! You already reported this post."};
        for (String answer : answers) {
            // On Julia's post, option 1 opens a second dialog whose option 2 reports. The loop
            // runs twice, and the second report gets the already-reported answer.
            click(row(event, 0), R.id.ll_item_event_full_comments_options);
            chooseOption(1);
            chooseOption(2);
            waitFor(() -> answer.equals(dialogText(R.id.tv_dialog_error_message_title, R.id.tv_dialog_error_message_subtitle)));
        }
        assertTrue(backend.posts.get(1).reports.contains(me.id));

        // A signed-in Facebook user lets option 0 then option 0 share the post;
        // WebDialog.published records what was sent, with the post body as its description.
        Session.signIn(new GraphUser(new JSONObject().put("id", "30003").put("name", "Ivan")));
        click(row(event, 0), R.id.ll_item_event_full_comments_options);
        chooseOption(0);
        chooseOption(0);
        waitFor(() -> WebDialog.published().stream().anyMatch(p -> "julia's post".equals(p.getString("description"))));
    }

    @Test
    public void aCommenterOrATagOpensThatUsersProfile() throws Exception {
        juliaPosts("hi @ivan");
        EventFullFragmentActivity screen = comments(1);
        waitFor(() -> count(screen) == 1);

        // Tapping the publisher area opens the other-user profile and records Julia as the profile
        // to show.
        click(row(screen, 0), R.id.ll_item_event_full_comments_publisher_profile);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ProfileActivity.PROFILE_TYPE_OTHER, profile.getIntExtra("type", 0));
        assertEquals(julia, UniversalConstants.getInstance().otherProfileId);

        TextView body = row(screen, 0).findViewById(R.id.tv_item_event_full_comments_comment);
        ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class)[0].onClick(body);
        assertEquals(ProfileActivity.PROFILE_TYPE_MINE, shadowOf(screen).getNextStartedActivity().getIntExtra("type", 0));
    }
}
