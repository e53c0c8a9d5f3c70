/*
 * Drives the sign-up and sign-in screens as a user would and checks what they show, what the
 * backend holds afterwards and what the local database holds. Robolectric only records start
 * requests, so each step takes the intent an activity asked for with nextStarted and builds the
 * next screen from it with start. Checks that depend on a server reply go through waitFor or
 * nextStarted. Tests that stop the backend set the field to null, so the shared teardown does not
 * stop it again.
 */
package com.eldebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Login_Join.ForgotPasswordActivity;
import com.eldebex.Login_Join.JoinActivity;
import com.eldebex.Login_Join.JoinFacebookActivity;
import com.eldebex.Login_Join.LoginActivity;
import com.eldebex.Login_Join.TermsAndConditionsActivity;
import com.eldebex.Login_Join.WelcomeActivity;
import com.eldebex.Main.MainActivity;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.Profile.ProfileActivity;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** Welcome, join, Facebook join, login, forgot password, terms and log out, as a user goes. */
public class AccountJobsTest extends AppTestCase {

    /**
     * Clears the signed-in Facebook user that facebookJoinAsksOnlyUsernameAndPassword sets, so
     * later tests begin with none.
     */
    @After
    public void signOutOfFacebook() {
        Session.signIn(null);
    }

    /**
     * Opens the join form the way a user reaches it, through the welcome screen's join button.
     */
    private JoinActivity joinScreen() throws Exception {
        WelcomeActivity welcome = welcome().get();
        click(welcome.getWindow().getDecorView(), R.id.b_welcome_join);
        return start(JoinActivity.class, nextStarted(welcome));
    }

    /**
     * Sets each field's text directly. An empty string leaves that field blank, which the
     * validation rows rely on.
     */
    private void fillJoin(JoinActivity join, String name, String birthday, String mail, String username, String password) {
        type(join, R.id.et_join_name, name);
        type(join, R.id.et_join_birthday, birthday);
        type(join, R.id.et_join_mail, mail);
        type(join, R.id.et_join_username, username);
        type(join, R.id.et_join_password, password);
    }

    @Test
    public void welcomeForwardsALoggedInUserAfterRegisteringForPush() throws Exception {
        // loggedIn stores a token for this device; the welcome screen is then expected to register
        // for push and replace it.
        UserDataHolder ana = loggedIn("ana", "ana@mail.es");
        String oldToken = UniversalConstants.getInstance().getRestToken();

        WelcomeActivity welcome = welcome().get();

        assertEquals(MainActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
        UniversalConstants universalConstants = UniversalConstants.getInstance();
        assertFalse(universalConstants.getRegId().isEmpty());
        // The new token must differ from the one loggedIn stored and must map to the same user on
        // the backend. The backend's openings count for that user must be 1.
        assertNotEquals(oldToken, universalConstants.getRestToken());
        assertEquals(ana.id, (int) backend.installations.get(universalConstants.getRestToken()));
        assertEquals(1, (int) backend.openings.get(ana.id));
    }

    @Test
    public void joinCreatesTheAccountAndOpensMain() throws Exception {
        JoinActivity join = joinScreen();
        fillJoin(join, "Bea Ruiz", "", "bea@mail.studio", "bea.ruiz", "secret");
        // Clicking the birthday field opens the date dialog rather than taking typed text.
        click(join.getWindow().getDecorView(), R.id.et_join_birthday);
        ((android.widget.DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.dp_dialog_date)).updateDate(1990, 2, 5);
        // DatePicker months count from zero, so updateDate(1990, 2, 5) is 5 March 1990. The field
        // shows 05-03-1990, day first, and the backend stores 1990-03-05.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.b_dialog_date_ok);
        assertEquals("05-03-1990", text(join.getWindow().getDecorView(), R.id.et_join_birthday));
        // Choosing the female option is what makes the stored gender 1 and the local gender
        // GENDER_FEMALE.
        click(join.getWindow().getDecorView(), R.id.ll_join_sex_female);
        click(join.getWindow().getDecorView(), R.id.b_join_join);

        assertEquals(MainActivity.class.getName(), nextStarted(join).getComponent().getClassName());
        // The backend starts empty for each test, so the first user in its map is the one just
        // created.
        BackendServer.User user = backend.users.values().iterator().next();
        assertEquals("bea.ruiz", user.username);
        assertEquals(1, user.gender);
        assertEquals("1990-03-05", user.birthDate);
        UniversalConstants universalConstants = UniversalConstants.getInstance();
        assertTrue(universalConstants.isLogged());
        assertEquals(user.id, (int) backend.installations.get(universalConstants.getRestToken()));
        assertEquals("bea@mail.studio", universalConstants.DB.getProfile(user.id).mail);
        assertEquals(UserDataHolder.GENDER_FEMALE, universalConstants.DB.getProfile(user.id).gender);
    }

    @Test
    public void joinShowsTheFirstWrongFieldAndTheServersRefusals() throws Exception {
        JoinActivity join = joinScreen();
        View screen = join.getWindow().getDecorView();
        // Each row fills one more field than the row before, and its last column names the string
        // resource expected. The first wrong field decides the warning, so each row tests the next
        // check in order.
        String[][] steps = {
                {"", "", "", "", "", "join_no_name"},
                {"Bea", "", "", "", "", "join_no_birthday"},
                {"Bea", "05-03-1990", "", "", "", "join_no_email"},
                {"Bea", "05-03-1990", "bea@mail", "", "", "join_invalid_email"},
                {"Bea", "05-03-1990", "bea@mail.es", "", "", "join_no_username"},
                {"Bea", "05-03-1990", "bea@mail.es", "bea ruiz!", "", "join_invalid_username"},
                {"Bea", "05-03-1990", "bea@mail.es", "bea", "", "join_no_password"},
        };
        // Runs parallel to steps and gives the warning text view each row must fill. The mail and
        // username bars each appear twice, once for missing input and once for invalid input.
        int[] bars = {R.id.tv_join_name_warning_bar_text, R.id.tv_join_birthday_warning_bar_text, R.id.tv_join_mail_warning_bar_text,
                R.id.tv_join_mail_warning_bar_text, R.id.tv_join_username_warning_bar_text, R.id.tv_join_username_warning_bar_text,
                R.id.tv_join_password_warning_bar_text};
        for (int i = 0; i < steps.length; i++) {
            fillJoin(join, steps[i][0], steps[i][1], steps[i][2], steps[i][3], steps[i][4]);
            click(screen, R.id.b_join_join);
            // Looks up the expected text by its resource name, so a row can name any string.
            int textId = join.getResources().getIdentifier(steps[i][5], "string", join.getPackageName());
            assertEquals(join.getString(textId), text(screen, bars[i]));
            // The bar text sits inside a container whose visibility the screen toggles, so the
            // test checks the parent's id.
            assertTrue(visible(screen, (Integer) ((View) screen.findViewById(bars[i]).getParent()).getId()));
        }
        // No locally refused form may create an account on the backend.
        assertTrue(backend.users.isEmpty());

        // An existing account with username bea and a different mail makes the next two submits
        // collide with it: first on the username, then on the mail.
        loggedIn("bea", "other@mail.es");
        fillJoin(join, "Bea", "05-03-1990", "bea@mail.es", "bea", "secret");
        click(screen, R.id.b_join_join);
        waitFor(() -> join.getString(R.string.join_username_already_taken).equals(text(screen, R.id.tv_join_username_warning_bar_text)));

        fillJoin(join, "Bea", "05-03-1990", "other@mail.es", "bea2", "secret");
        click(screen, R.id.b_join_join);
        waitFor(() -> join.getString(R.string.join_email_already_taken).equals(text(screen, R.id.tv_join_mail_warning_bar_text)));

        // With the backend gone the request fails, and the app shows its connection error dialog.
        backend.stop();
        fillJoin(join, "Bea", "05-03-1990", "new@mail.es", "bea3", "secret");
        click(screen, R.id.b_join_join);
        assertEquals("Oops! Could not connect. Try again.", dialogText(R.id.tv_dialog_error_message_title, R.id.tv_dialog_error_message_subtitle));
        // Cleared so stopBackend does not stop the server a second time.
        backend = null;
    }

    @Test
    public void facebookJoinAsksOnlyUsernameAndPassword() throws Exception {
        WelcomeActivity welcome = welcome().get();
        // With no Facebook user signed in, the button starts nothing; idle lets any posted work
        // run before the check.
        click(welcome.getWindow().getDecorView(), R.id.b_welcome_fb);
        idle();
        assertNull("no Facebook account, no session", shadowOf(welcome).getNextStartedActivity());

        // The signed-in user's birthday comes month first, 07/21/1995, and the backend stores it
        // as 1995-07-21. Gender female becomes 1, and the id becomes fbId.
        Session.signIn(new GraphUser(new JSONObject().put("id", "10001").put("name", "Carla Gil").put("gender", "female")
                .put("birthday", "07/21/1995").put("email", "carla@mail.es")));
        click(welcome.getWindow().getDecorView(), R.id.b_welcome_fb);
        Intent facebookJoin = nextStarted(welcome);
        // The mail reaches the join screen through the intent, which is why that screen asks only
        // for a username and password.
        assertEquals("carla@mail.es", facebookJoin.getStringExtra("email"));

        JoinFacebookActivity join = start(JoinFacebookActivity.class, facebookJoin);
        type(join, R.id.et_join_facebook_username, "carla");
        type(join, R.id.et_join_facebook_password, "secret");
        click(join.getWindow().getDecorView(), R.id.b_join_facebook_join);

        assertEquals(MainActivity.class.getName(), nextStarted(join).getComponent().getClassName());
        BackendServer.User user = backend.users.values().iterator().next();
        assertEquals("10001", user.fbId);
        assertEquals("1995-07-21", user.birthDate);
        assertEquals(1, user.gender);
        assertEquals("carla", UniversalConstants.getInstance().DB.getProfile(user.id).username);
    }

    @Test
    public void loginOpensMainWithTheProfileStored() throws Exception {
        // The account is made directly through the API, so the test starts at the login form.
        call("/api/join", new JSONObject().put("email", "dani@mail.es").put("username", "dani").put("name", "Dani")
                .put("gender", 0).put("birthDate", "01-01-1991").put("fbId", "").put("password", "secret"));
        WelcomeActivity welcome = welcome().get();
        click(welcome.getWindow().getDecorView(), R.id.b_welcome_login);
        LoginActivity login = start(LoginActivity.class, nextStarted(welcome));
        View screen = login.getWindow().getDecorView();

        // Three refusals in order: an empty mail field, an unknown name, then a known name with a
        // wrong password. Each one has its own warning.
        click(screen, R.id.b_login_login);
        assertEquals(login.getString(R.string.login_no_mail), text(screen, R.id.tv_login_mail_warning_bar_text));
        type(login, R.id.et_login_mail, "nobody");
        type(login, R.id.et_login_password, "secret");
        click(screen, R.id.b_login_login);
        waitFor(() -> login.getString(R.string.login_username_doesnt_exists).equals(text(screen, R.id.tv_login_mail_warning_bar_text)));
        // The mail field accepts a username as well as a mail.
        type(login, R.id.et_login_mail, "dani");
        type(login, R.id.et_login_password, "wrong");
        click(screen, R.id.b_login_login);
        waitFor(() -> login.getString(R.string.login_incorrect_password).equals(text(screen, R.id.tv_login_password_warning_bar_text)));

        type(login, R.id.et_login_password, "secret");
        click(screen, R.id.b_login_login);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        UniversalConstants universalConstants = UniversalConstants.getInstance();
        // The user id is 1 because this is the only account on the fresh backend.
        assertEquals(1, universalConstants.getUserId());
        assertEquals("Dani", universalConstants.DB.getProfile(1).name);

        // The login screen's forgot-password link opens its own activity.
        click(screen, R.id.ll_login_forgot_password);
        assertEquals(ForgotPasswordActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void loginWithoutUsernameAsksForOne() throws Exception {
        // Creates an account with a Facebook id and an empty username, plus a second account that
        // already holds the username taken, so the first choice collides.
        call("/api/join", new JSONObject().put("email", "eva@mail.es").put("username", "").put("name", "Eva")
                .put("gender", 1).put("birthDate", "01-01-1991").put("fbId", "20002").put("password", "secret"));
        call("/api/join", new JSONObject().put("email", "taken@mail.es").put("username", "taken").put("name", "Taken")
                .put("gender", 0).put("birthDate", "01-01-1991").put("fbId", "").put("password", "secret"));
        WelcomeActivity welcome = welcome().get();
        click(welcome.getWindow().getDecorView(), R.id.b_welcome_login);
        LoginActivity login = start(LoginActivity.class, nextStarted(welcome));
        type(login, R.id.et_login_mail, "eva@mail.es");
        type(login, R.id.et_login_password, "secret");
        click(login.getWindow().getDecorView(), R.id.b_login_login);
        // After login the same activity swaps in a username form; its field appearing shows that
        // the switch happened.
        waitFor(() -> login.findViewById(R.id.et_login_username_username) != null);
        View screen = login.getWindow().getDecorView();

        type(login, R.id.et_login_username_username, "taken");
        click(screen, R.id.b_login_username_login);
        waitFor(() -> login.getString(R.string.login_username_username_already_exists).equals(text(screen, R.id.tv_login_username_username_warning_bar_text)));
        type(login, R.id.et_login_username_username, "eva");
        click(screen, R.id.b_login_username_login);

        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // The new username must reach both the backend and the local profile.
        assertEquals("eva", backend.users.get(1).username);
        assertEquals("eva", UniversalConstants.getInstance().DB.getProfile(1).username);
    }

    @Test
    public void forgotPasswordAnswersEachCase() throws Exception {
        loggedIn("fer", "fer@mail.es");
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, new Intent());
        // Each row pairs the typed mail with the expected dialog text, title and subtitle joined
        // by a space. The last mail is sent twice to check that a repeated request gets the same
        // answer.
        String[][] cases = {
                {"", "Oops! Tell us your mail."},
                {"fer@", "Oops! This mail is not valid."},
                {"nobody@mail.es", "Oops! There is no account with this mail."},
                {"fer@mail.es", "Done! Check your mail to reset your password."},
                {"fer@mail.es", "Done! Check your mail to reset your password."},
        };
        for (String[] c : cases) {
            type(forgot, R.id.et_forgot_password_mail, c[0]);
            // The button is made clickable again before each press, so a press cannot be ignored
            // because of the previous request.
            forgot.findViewById(R.id.rl_forgot_password_button).setClickable(true);
            click(forgot.getWindow().getDecorView(), R.id.rl_forgot_password_button);
            waitFor(() -> c[1].equals(dialogText(R.id.tv_dialog_error_message_title, R.id.tv_dialog_error_message_subtitle)));
            // Dismissing and resetting the recorded dialogs makes the next dialogText wait for a
            // new dialog instead of reading this one.
            ShadowDialog.getLatestDialog().dismiss();
            ShadowDialog.reset();
        }
        assertTrue(backend.users.get(1).passwordRequested);

        type(forgot, R.id.et_forgot_password_mail, "nobody@mail.es");
        // Enter sends a key down and a key up; the single dialog shows that only one of them sends
        // a request.
        pressEnter(forgot.findViewById(R.id.et_forgot_password_mail));
        assertEquals("one request for one press of Enter", 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Oops! There is no account with this mail.", dialogText(R.id.tv_dialog_error_message_title, R.id.tv_dialog_error_message_subtitle));
        assertEquals(forgot.getString(R.string.forgot_password_sent), text(forgot.getWindow().getDecorView(), R.id.tv_forgot_password_button_text));

        backend.stop();
        // Nulled before the click, so the teardown finds nothing to stop.
        backend = null;
        click(forgot.getWindow().getDecorView(), R.id.rl_forgot_password_button);
        assertEquals("Oops! Could not connect. Try again.", dialogText(R.id.tv_dialog_error_message_title, R.id.tv_dialog_error_message_subtitle));
    }

    @Test
    public void termsOpenFromJoinAndCloseOnAgree() throws Exception {
        JoinActivity join = joinScreen();
        click(join.getWindow().getDecorView(), R.id.ll_join_terms_of_use);
        TermsAndConditionsActivity terms = start(TermsAndConditionsActivity.class, nextStarted(join));
        assertEquals(terms.getString(R.string.terms_text), text(terms.getWindow().getDecorView(), R.id.tv_terms_text));
        click(terms.getWindow().getDecorView(), R.id.b_terms_agree);
        assertTrue(terms.isFinishing());
    }

    @Test
    public void logOutClearsTheSessionAndShowsWelcomeAgain() throws Exception {
        loggedIn("gala", "gala@mail.es");
        UniversalConstants.getInstance().setRegId("registered");
        WelcomeActivity welcome = welcome().get();
        MainActivity main = start(MainActivity.class, nextStarted(welcome));
        Intent profile = new Intent(main, ProfileActivity.class).putExtra("type", ProfileActivity.PROFILE_TYPE_MINE);
        ProfileActivity profileScreen = start(ProfileActivity.class, profile);
        // setSettings fills in the settings content; idle lets it finish so the logout button
        // exists.
        profileScreen.setSettings();
        idle();
        click(profileScreen.getWindow().getDecorView(), R.id.b_settings_logout);

        assertEquals(WelcomeActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing() && profileScreen.isFinishing());
        assertFalse(UniversalConstants.getInstance().isLogged());
        // Logging out removes the stored profile as well as the session.
        assertNull(UniversalConstants.getInstance().DB.getProfile(1));
        WelcomeActivity again = welcome().get();
        idle();
        // A fresh welcome screen forwards nowhere and offers login, as it does for a new user.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(visible(again.getWindow().getDecorView(), R.id.b_welcome_login));
    }
}
