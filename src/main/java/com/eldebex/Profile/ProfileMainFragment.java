/*
 * Builds the profile screen and picks whose profile to show from the host ProfileActivity's type.
 * It fills the views twice: at once from the local DataBase, and again when REST.getProfile
 * answers. showProfile sets the name, username, gender and age, then the picture, which comes from
 * a saved file when the DB marks it saved and otherwise from DownloadImagesAT, and is shown as a
 * circle. showProfile and showImage return early once the fragment is detached, since their input
 * can arrive after the user has left.
 */
package com.eldebex.Profile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.AsyncTasks.DownloadImagesAT;
import com.eldebex.REST_API.CallBacks.DownloadImagesCallback;
import com.eldebex.REST_API.CallBacks.GetProfileCallback;
import com.eldebex.REST_API.REST;

import java.text.SimpleDateFormat;

import org.joda.time.DateTime;
import org.joda.time.Years;

/**
 * A profile, as the DB holds it and then as getProfile brings it: the logged-in user's, with the
 * edit entry, or, for PROFILE_TYPE_OTHER, the user in UniversalConstants.otherProfileId, without it.
 */
public class ProfileMainFragment extends Fragment {

    private ProfileActivity context;
    private UniversalConstants universalConstants;
    private View view;

    @Override
    public void onAttach(Activity activity) {
        // Because of this cast, only ProfileActivity can host the fragment; any other host throws
        // ClassCastException on attach.
        context = (ProfileActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in a field because the asynchronous callbacks fill it later.
        view = LayoutInflater.from(context).inflate(R.layout.profile_main_screen, null);
        universalConstants = UniversalConstants.getInstance();

        TextView name = (TextView) view.findViewById(R.id.tv_profile_name);
        TextView username = (TextView) view.findViewById(R.id.tv_profile_username);
        TextView age = (TextView) view.findViewById(R.id.tv_profile_age);
        TextView ageText = (TextView) view.findViewById(R.id.tv_profile_age_text);
        TextView sexText = (TextView) view.findViewById(R.id.tv_profile_sex_text);
        TextView editText = (TextView) view.findViewById(R.id.tv_profile_edit_text);
        name.setTypeface(universalConstants.roboto_regular);
        username.setTypeface(universalConstants.roboto_light);
        age.setTypeface(universalConstants.roboto_light);
        ageText.setTypeface(universalConstants.roboto_light);
        sexText.setTypeface(universalConstants.roboto_light);
        editText.setTypeface(universalConstants.roboto_light);

        View edit = view.findViewById(R.id.rl_profile_edit);
        final int id;
        if (context.getType() == ProfileActivity.PROFILE_TYPE_OTHER) {
            edit.setVisibility(View.GONE);
            // This reads whatever id was last stored in otherProfileId.
            id = universalConstants.otherProfileId;
        } else {
            // Back from the edit or settings screen lands here: the title and menu come back too.
            context.setProfileMain();
            id = universalConstants.getUserId();
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.setEditProfile();
                }
            });
        }
        // The cached profile is shown first so the screen is not blank while the request runs;
        // showProfile ignores a null.
        showProfile(universalConstants.DB.getProfile(id));
        REST.getInstance().getProfile(id, new GetProfileCallback() {
            @Override
            public void done(UserDataHolder res) {
                // The server's copy overwrites the cached values in the same views. Errors are
                // only logged, which leaves the cached values on screen.
                showProfile(res);
            }

            @Override
            public void error(int error) {
                Log.wtf("ProfileMain", "Error al pedir el perfil: " + error);
            }

            @Override
            public void error(String text) {
                Log.wtf("ProfileMain", "Error al pedir el perfil: " + text);
            }
        });
        return view;
    }

    /**
     * Fills the views from udh; a null udh (not known yet) leaves them empty.
     */
    private void showProfile(final UserDataHolder udh) {
        if (udh == null || getActivity() == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.tv_profile_name)).setText(udh.name);
        ((TextView) view.findViewById(R.id.tv_profile_username)).setText(udh.username == null ? "" : "@" + udh.username);
        ((ImageView) view.findViewById(R.id.iv_profile_sex_icon)).setImageResource(
                udh.gender == UserDataHolder.GENDER_MALE ? R.drawable.profile_icon_sex_male : R.drawable.profile_icon_sex_female);
        ((TextView) view.findViewById(R.id.tv_profile_sex_text)).setText(
                udh.gender == UserDataHolder.GENDER_MALE ? R.string.join_male : R.string.join_female);
        try {
            // Stored birthdays start with yyyy-MM-dd, as the edit screen reads them.
            DateTime birthDate = new DateTime(new SimpleDateFormat("yyyy-MM-dd").parse(udh.birthDay));
            ((TextView) view.findViewById(R.id.tv_profile_age)).setText("" + Years.yearsBetween(birthDate, new DateTime()).getYears());
            ((TextView) view.findViewById(R.id.tv_profile_age_text)).setText(R.string.profile_age_text);
        } catch (Exception e) {
            ((TextView) view.findViewById(R.id.tv_profile_age)).setText("");
        }

        final ImageView image = (ImageView) view.findViewById(R.id.iv_profile_image);
        // A null, empty or literal "null" URL means the user has no picture: the placeholder is
        // shown and nothing is downloaded.
        if (udh.imageUrl == null || udh.imageUrl.isEmpty() || udh.imageUrl.equals("null")) {
            image.setImageResource(R.drawable.profile_no_image);
            return;
        }
        // showImage looks for this name in the app's files directory, both here and after a
        // download finishes.
        final String file = getString(R.string.package_name) + "_big" + udh.imageUrl;
        // If the DB flag is set but the file is missing or cannot be decoded, showImage returns
        // false and the picture is downloaded again.
        if (udh.isBigImageSaved && showImage(image, file)) {
            return;
        }
        new DownloadImagesAT(udh.imageUrl, DownloadImagesAT.DOWNLOAD_FILE_TYPE_USER_BIG, new DownloadImagesCallback() {
            @Override
            public void done(String file_name) {
                // The saved flag is set first, so the next visit reads the file instead of
                // downloading it.
                universalConstants.DB.updateUserBigImageFile(true, udh.id);
                showImage(image, file);
            }

            @Override
            public void imageDoesNotExists() {
                image.setImageResource(R.drawable.profile_no_image);
            }

            @Override
            public void error(String text) {
                Log.wtf("ProfileMain", "Error al bajar la imagen: " + text);
            }
        }, context).execute();
    }

    private boolean showImage(ImageView image, String file) {
        // decodeFile returns null for a missing or unreadable file, and callers treat that as not
        // saved.
        Bitmap bitmap = BitmapFactory.decodeFile(context.getFileStreamPath(file).getPath());
        if (bitmap == null || getActivity() == null) {
            return false;
        }
        image.setImageBitmap(universalConstants.getCircularBitmap(bitmap));
        return true;
    }
}
