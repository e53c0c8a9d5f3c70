/*
 * Drives the profile screen through Robolectric against the app's backend. It covers the signed-in
 * user's own profile, another user's profile loaded from the server, the edit form with its photo
 * capture and crop, and the settings form. Each test starts from the user signed in by the @Before
 * method and opens ProfileActivity through profile(), which picks own or other by the "type"
 * extra. Dialog texts are read and closed through dialog(), which must be called once per expected
 * dialog so the next read sees the new one. After each test the Facebook session is cleared,
 * because the last test signs a user in.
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
import android.view.Menu;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Login_Join.TermsAndConditionsActivity;
import com.eldebex.Other.ImageCrop.ImageCropperActivity;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.Profile.ProfileActivity;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Own and another user's profile, editing it with a photo, and the settings. */
public class ProfileJobsTest extends AppTestCase {

    private UserDataHolder me;

    /**
     * Every test starts signed in as kike with a registration id set; the returned holder supplies
     * the id that the backend and the local cache are looked up by.
     */
    @Before
    public void user() throws Exception {
        me = loggedIn("kike", "kike@mail.es");
        UniversalConstants.getInstance().setRegId("registered");
        welcome();
    }

    /**
     * signIn(null) clears the Facebook user that the share-and-invite test signs in, so that user
     * cannot leak into a later test.
     */
    @After
    public void signOutOfFacebook() {
        Session.signIn(null);
    }

    /**
     * setup() runs the activity through create, start and resume, so the returned controller's
     * activity already shows its views.
     */
    private ActivityController<ProfileActivity> profile(int type) {
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup();
    }

    /** The action bar's menu as the profile screen builds it. */
    private static Menu menu(ProfileActivity profile) {
        Menu menu = new RoboMenu(profile);
        profile.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Reads the title and subtitle of the latest error-style dialog, then dismisses it and resets
     * the shadow's dialog record so the next getLatestDialog() cannot return this one again.
     */
    private static String dialog() throws Exception {
        String text = dialogText(R.id.tv_dialog_error_message_title, R.id.tv_dialog_error_message_subtitle);
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        return text;
    }

    @Test
    public void ownProfileShowsTheStoredUserWithSettingsAndEdit() throws Exception {
        ProfileActivity profile = profile(ProfileActivity.PROFILE_TYPE_MINE).get();
        View screen = profile.getWindow().getDecorView();
        assertEquals("Name kike", text(screen, R.id.tv_profile_name));
        assertEquals("@kike", text(screen, R.id.tv_profile_username));
        assertEquals("Female", text(screen, R.id.tv_profile_sex_text));
        // Only checked for being non-empty, since an exact age would change with the date.
        assertFalse(text(screen, R.id.tv_profile_age).isEmpty());
        assertTrue(visible(screen, R.id.rl_profile_edit));
        assertTrue(menu(profile).findItem(R.id.settings).isVisible());
    }

    @Test
    public void anotherUsersProfileComesFromTheServerWithoutSettingsOrEdit() throws Exception {
        // Creates Lola through the join endpoint and keeps the id the server assigns; gender 0 is
        // expected to show as "Male" below.
        int lola = call("/api/join", new JSONObject().put("email", "lola@mail.es").put("username", "lola").put("name", "Lola")
                .put("gender", 0).put("birthDate", "01-06-1992").put("fbId", "").put("password", "x")).getJSONObject("data").getInt("id");
        // The other profile's id is passed through the shared UniversalConstants field, not the
        // intent, so it has to be set before the activity is built.
        UniversalConstants.getInstance().otherProfileId = lola;
        ProfileActivity profile = profile(ProfileActivity.PROFILE_TYPE_OTHER).get();
        View screen = profile.getWindow().getDecorView();
        // The profile arrives asynchronously from the server, so the test waits for the name
        // before checking the rest.
        waitFor(() -> "Lola".equals(text(screen, R.id.tv_profile_name)));
        assertEquals("Male", text(screen, R.id.tv_profile_sex_text));
        assertFalse(visible(screen, R.id.rl_profile_edit));
        assertFalse(menu(profile).findItem(R.id.settings).isVisible());
        // Loading another profile also writes it to the local cache, mail included.
        assertEquals("lola@mail.es", UniversalConstants.getInstance().DB.getProfile(lola).mail);
    }

    /**
     * The tvdpi qualifier fixes the screen density so the photo's width in pixels checked after
     * cropping is predictable.
     */
    @Test
    @Config(qualifiers = "tvdpi")
    public void editingSavesNameGenderBirthdayAndPhoto() throws Exception {
        ProfileActivity profile = profile(ProfileActivity.PROFILE_TYPE_MINE).get();
        View screen = profile.getWindow().getDecorView();
        click(screen, R.id.rl_profile_edit);
        idle();

        // An empty name is refused with a dialog, and the same form is then filled in properly.
        type(profile, R.id.et_edit_profile_name, "");
        click(screen, R.id.b_edit_profile_save);
        assertEquals("Oops! Tell us your name.", dialog());

        type(profile, R.id.et_edit_profile_name, "Enrique");
        click(screen, R.id.ll_edit_profile_sex_male);
        click(screen, R.id.ll_edit_profile_birthdate);
        DatePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.dp_dialog_date);
        // DatePicker months are zero-based, so 6 is July and the save below sends 1988-07-14.
        picker.updateDate(1988, 6, 14);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.b_dialog_date_ok);

        File picture = new File(app.getCacheDir(), "me.png");
        // A solid cyan bitmap makes the saved photo recognisable later, when the profile image is
        // checked for that color.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.CYAN);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(screen, R.id.ll_edit_profile_image);
        // Picking the first option starts ImageCropperActivity; Robolectric only records the
        // start, so the test builds the cropper itself from the recorded intent.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog_options)).performItemClick(0);
        Intent cropIntent = shadowOf(profile).getNextStartedActivity();
        assertEquals(789, cropIntent.getIntExtra("type", 0));
        ImageCropperActivity cropper = Robolectric.buildActivity(ImageCropperActivity.class, cropIntent).setup().get();
        // The cropper asks for a capture into the file given as MediaStore.EXTRA_OUTPUT; the test
        // writes the PNG to that path itself and then returns RESULT_OK as if a camera had done
        // so.
        Intent camera = shadowOf(cropper).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(cropper).receiveResult(camera, Activity.RESULT_OK, null);
        // idle() lets the cropper load the returned image before OK is pressed.
        idle();
        click(cropper.getWindow().getDecorView(), R.id.tv_crop_image_ok);
        // At tvdpi the density is 1.33125, so 73 density units become 73 × 1.33125 ≈ 97 px.
        assertEquals("73 px a density unit at tvdpi", 97, profile.findViewById(R.id.iv_edit_profile_image).getLayoutParams().width);

        click(screen, R.id.b_edit_profile_save);
        assertEquals("Done! Your profile was updated.", dialog());
        // backend.users holds the server's record; gender 0 matches the male option picked above.
        backend.BackendServer.User saved = backend.users.get(me.id);
        assertEquals("Enrique", saved.name);
        assertEquals(0, saved.gender);
        assertEquals("1988-07-14", saved.birthDate);
        assertNotNull(saved.file);
        UserDataHolder stored = UniversalConstants.getInstance().DB.getProfile(me.id);
        assertEquals("Enrique", stored.name);
        // The local birthday may carry more after the date, so only its prefix is compared.
        assertTrue(stored.birthDay.startsWith("1988-07-14"));
        assertEquals("Enrique", text(screen, R.id.tv_profile_name));
        // After saving, the action bar title is back to "Profile", showing the edit form was left.
        assertEquals("Profile", profile.getActionBar().getTitle().toString());
        // The new photo is drawn asynchronously, so the test waits until the image view shows the
        // cyan fill.
        waitFor(() -> shows(screen, R.id.iv_profile_image, Color.CYAN));

        // A second edit changes only the name; the birthday set before must survive on the server.
        click(screen, R.id.rl_profile_edit);
        idle();
        type(profile, R.id.et_edit_profile_name, "Kike");
        click(screen, R.id.b_edit_profile_save);
        assertEquals("Done! Your profile was updated.", dialog());
        assertEquals("Kike", saved.name);
        assertEquals("1988-07-14", saved.birthDate);

        // Clearing the cached birthday checks that a profile with no birthday can still be saved;
        // the gender change is then asserted both on the server and in the cache.
        UserDataHolder noBirthday = UniversalConstants.getInstance().DB.getProfile(me.id);
        noBirthday.birthDay = null;
        UniversalConstants.getInstance().DB.addUser(noBirthday);
        click(screen, R.id.rl_profile_edit);
        idle();
        click(screen, R.id.ll_edit_profile_sex_female);
        click(screen, R.id.b_edit_profile_save);
        assertEquals("Done! Your profile was updated.", dialog());
        assertEquals(1, saved.gender);
        assertEquals(1, UniversalConstants.getInstance().DB.getProfile(me.id).gender);
    }

    @Test
    public void settingsSaveTheUnitAndChangeMailOnlyWithThePassword() throws Exception {
        ProfileActivity profile = profile(ProfileActivity.PROFILE_TYPE_MINE).get();
        View screen = profile.getWindow().getDecorView();
        // setSettings() switches the profile screen to the settings form, and idle() lets it
        // finish.
        profile.setSettings();
        idle();

        // Picking miles and saving stores the unit in UniversalConstants, read back through
        // getDistanceMetric().
        click(screen, R.id.ll_settings_miles);
        click(screen, R.id.b_settings_save);
        assertEquals("Done! Your changes were saved.", dialog());
        assertEquals(UniversalConstants.DISTANCE_MILES, UniversalConstants.getInstance().getDistanceMetric());

        profile.setSettings();
        idle();
        // Empty and malformed mails are each refused by their own dialog before any password is
        // asked.
        type(profile, R.id.et_settings_mail, "");
        click(screen, R.id.b_settings_save);
        assertEquals("Oops! Tell us your mail.", dialog());
        type(profile, R.id.et_settings_mail, "kike@");
        click(screen, R.id.b_settings_save);
        assertEquals("Oops! This mail is not valid.", dialog());

        // A valid new mail opens a password confirmation instead of saving at once.
        type(profile, R.id.et_settings_mail, "enrique@mail.es");
        click(screen, R.id.b_settings_save);
        View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((android.widget.TextView) confirm.findViewById(R.id.et_dialog_confirm_password_password)).setText("wrong");
        // Enter submits the password like the OK button; the request then shows a loading dialog
        // next to the confirm dialog, two in all.
        pressEnter(confirm.findViewById(R.id.et_dialog_confirm_password_password));
        assertEquals("the confirm dialog and one request's loading", 2, ShadowDialog.getShownDialogs().size());
        assertEquals("Oops! The password is not right.", dialog());
        // The wrong password leaves the server's mail unchanged.
        assertEquals("kike@mail.es", backend.users.get(me.id).email);

        // The mail field still holds the new address, so saving again reopens the confirmation
        // without retyping.
        click(screen, R.id.b_settings_save);
        confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((android.widget.TextView) confirm.findViewById(R.id.et_dialog_confirm_password_password)).setText("secret");
        click(confirm, R.id.b_dialog_confirm_password_button_ok);
        assertEquals("Done! Your changes were saved.", dialog());
        assertEquals("enrique@mail.es", backend.users.get(me.id).email);
        // The server's password is checked to match the one typed, and the new mail reaches both
        // the server and the local cache.
        assertEquals("secret", backend.users.get(me.id).password);
        assertEquals("enrique@mail.es", UniversalConstants.getInstance().DB.getProfile(me.id).mail);
    }

    @Test
    public void settingsShareAndInviteOnFacebookAndOpenTheTerms() throws Exception {
        ProfileActivity profile = profile(ProfileActivity.PROFILE_TYPE_MINE).get();
        View screen = profile.getWindow().getDecorView();
        profile.setSettings();
        idle();
        // Signs a Facebook user in after the settings are shown, so share and invite find an open
        // session.
        Session.signIn(new GraphUser(new JSONObject().put("id", "40004").put("name", "Kike")));

        click(screen, R.id.b_settings_facebook_share);
        assertEquals("Done! Shared on Facebook.", dialog());
        click(screen, R.id.b_settings_facebook_invite);
        assertEquals("Done! Your friends were invited.", dialog());
        // Share and invite each publish through WebDialog, so two publications are recorded; the
        // first, the share, carries a post_id.
        assertEquals(2, WebDialog.published().size());
        assertNotNull(WebDialog.published().get(0).getString("post_id"));

        click(screen, R.id.tv_settings_terms_and_conditions);
        // The terms link starts TermsAndConditionsActivity, checked by the class name of the next
        // started intent.
        assertEquals(TermsAndConditionsActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
}
