/*
 * Lets the current user edit their profile name, gender, birthday and picture, then saves the
 * changes to the server and the local database. onAttach keeps the host ProfileActivity,
 * onCreateView loads the stored profile, and assignLayouts fills the form and wires its controls.
 * Edits are held in pending fields (newGender, newBirthDate, birthDate, newImagePath) until Save.
 * Save sends the profile data first, writes it locally once the server accepts it, and only then
 * uploads any new picture. setNewDate feeds a picked date back into those fields, and
 * setImageParams sizes the picture view for the screen density.
 */
package com.eldebex.Profile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldebex.Dialogs.DateDialog;
import com.eldebex.Dialogs.ErrorDialog;
import com.eldebex.Dialogs.LoadingDialog;
import com.eldebex.Dialogs.OptionsDialog;
import com.eldebex.Holders.UserDataHolder;
import com.eldebex.Other.ImageCrop.ImagePostCallback;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;
import com.eldebex.REST_API.AsyncTasks.UploadImageAT;
import com.eldebex.REST_API.CallBacks.ChangeProfileDataCallback;
import com.eldebex.REST_API.CallBacks.UploadImageCallback;
import com.eldebex.REST_API.REST;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.DateTime;

public class ProfileEditFragment extends Fragment {

    /**
     * Host activity cast in onAttach; dialogs, file lookups and back navigation below all go
     * through it.
     */
    private ProfileActivity context;
    private View view;
    /**
     * Profile of the current user read in onCreateView. It is the baseline the Save handler
     * compares edits against, and it is updated in place after the server accepts them.
     */
    private UserDataHolder udh;
    UniversalConstants universalConstants;
    REST rest;
    private TextView birthdateText;
    /**
     * Kept as a field so the asynchronous save and upload callbacks can dismiss the dialog opened
     * by the Save tap.
     */
    LoadingDialog loading;

    /**
     * Pending birthday in the dd-MM-yyyy form sent to the server; assignLayouts seeds it with the
     * stored value and setNewDate replaces it.
     */
    private String newBirthDate = null;
    /**
     * Path from the image picker callback; while it is null no upload follows the profile save.
     */
    private String newImagePath = null;
    /**
     * Gender to save, seeded from the profile and changed only by the two gender rows.
     */
    private int newGender;
    /**
     * Date shown in the form and handed to DateDialog as its starting value; after a successful
     * save its text becomes the profile birthday.
     */
    DateTime birthDate = new DateTime();

    @Override
    public void onAttach(Activity activity) {
        // Throws ClassCastException if the fragment is attached to any other kind of activity.
        context = (ProfileActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = LayoutInflater.from(context).inflate(R.layout.profile_edit_screen, null);
        universalConstants = UniversalConstants.getInstance();
        rest = REST.getInstance();
        udh = universalConstants.DB.getProfile(universalConstants.getUserId());

        // Runs last because it reads view, universalConstants and udh, all set just above.
        assignLayouts();

        return view;
    }

    private void assignLayouts(){
        final LinearLayout changeImage = (LinearLayout) view.findViewById(R.id.ll_edit_profile_image);
        final ImageView image = (ImageView) view.findViewById(R.id.iv_edit_profile_image);
        final TextView imageText = (TextView) view.findViewById(R.id.tv_edit_profile_image_text);
        final EditText name = (EditText) view.findViewById(R.id.et_edit_profile_name);
        LinearLayout changeBirthdate = (LinearLayout) view.findViewById(R.id.ll_edit_profile_birthdate);
        birthdateText = (TextView) view.findViewById(R.id.tv_edit_profile_birthdate);
        LinearLayout changeSexMale = (LinearLayout) view.findViewById(R.id.ll_edit_profile_sex_male);
        LinearLayout changeSexFemale = (LinearLayout) view.findViewById(R.id.ll_edit_profile_sex_female);
        final ImageView maleIcon = (ImageView) view.findViewById(R.id.iv_edit_profile_sex_male_icon);
        final ImageView femaleIcon = (ImageView) view.findViewById(R.id.iv_edit_profile_sex_female_icon);
        TextView maleText = (TextView) view.findViewById(R.id.tv_edit_profile_sex_male_text);
        TextView femaleText = (TextView) view.findViewById(R.id.tv_edit_profile_sex_female_text);
        Button cancelButton = (Button) view.findViewById(R.id.b_edit_profile_cancel);
        Button saveButton = (Button) view.findViewById(R.id.b_edit_profile_save);

        imageText.setTypeface(universalConstants.roboto_light);
        name.setTypeface(universalConstants.roboto_light);
        birthdateText.setTypeface(universalConstants.roboto_light);
        maleText.setTypeface(universalConstants.roboto_light);
        femaleText.setTypeface(universalConstants.roboto_light);
        cancelButton.setTypeface(universalConstants.roboto_light);
        saveButton.setTypeface(universalConstants.roboto_light);

        // Pending values start from the stored profile, so an untouched form saves the same gender
        // and birthday.
        newGender = udh.gender;
        newBirthDate = udh.birthDay;

        name.setText(udh.name);
        // SimpleDateFormat.parse(String) reads from the start of the text and may stop before its
        // end. A stored ISO date-time such as 1990-03-05T00:00:00.000+01:00 therefore still yields
        // 5 March 1990 in the default time zone.
        SimpleDateFormat storedDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            birthDate = new DateTime(storedDateFormat.parse(udh.birthDay));
        } catch (Exception e) {
            birthDate = new DateTime().minusYears(24);
            e.printStackTrace();
        }

        int day = birthDate.getDayOfMonth();
        int month = birthDate.getMonthOfYear();
        String birthDay, birthMonth;

        // Day and month are zero-padded to two digits; for example, day 5 and month 3 become "05"
        // and "03".
        if (day < 10) {
            birthDay = "0" + day;
        } else {
            birthDay = day + "";
        }

        if (month < 10) {
            birthMonth = "0" + month;
        } else {
            birthMonth = month + "";
        }

        // Spanish locales show day - month - year, as in 05 - 03 - 1990; all others show month -
        // day - year, as in 03 - 05 - 1990.
        if (Locale.getDefault().getLanguage().substring(0, 2).equals("es")) {
            birthdateText.setText(birthDay + " - " + birthMonth + " - " + birthDate.getYear());
        } else {
            birthdateText.setText(birthMonth + " - " + birthDay + " - " + birthDate.getYear());
        }

        // Any gender other than male is shown as female.
        if (udh.gender == UserDataHolder.GENDER_MALE) {
            maleIcon.setImageResource(R.drawable.edit_profile_icon_check_on);
            femaleIcon.setImageResource(R.drawable.edit_profile_icon_check_off);
        } else {
            maleIcon.setImageResource(R.drawable.edit_profile_icon_check_off);
            femaleIcon.setImageResource(R.drawable.edit_profile_icon_check_on);
        }

        // A null imageUrl means there is no picture yet, so the label offers to add one. Otherwise
        // the saved small file is tried first, then the "_big" copy.
        if (udh.imageUrl != null) {
            if (udh.isImageSaved) {
                // The file name is the package_name string followed by the image URL, inside the
                // app's private files directory.
                File imageFile = context.getFileStreamPath(getString(R.string.package_name) + udh.imageUrl);
                Uri uri = Uri.fromFile(imageFile);
                try {
                    Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);

                    setImageParams(image);
                    image.setImageBitmap(universalConstants.getCircularBitmap(bitmap));
                    imageText.setText(R.string.edit_profile_change_image);
                } catch (Exception e) {
                    imageText.setText(R.string.edit_profile_change_image);
                }
            } else if (udh.isBigImageSaved) {
                // Same lookup, with "_big" inserted between the package name and the URL.
                File imageFile = context.getFileStreamPath(getString(R.string.package_name) + "_big" + udh.imageUrl);
                Uri uri = Uri.fromFile(imageFile);
                try {
                    Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);

                    setImageParams(image);
                    image.setImageBitmap(universalConstants.getCircularBitmap(bitmap));
                    imageText.setText(R.string.edit_profile_change_image);
                } catch (Exception e) {
                    imageText.setText(R.string.edit_profile_change_image);
                }

            } else {
                imageText.setText(R.string.edit_profile_change_image);
            }
        } else {
            imageText.setText(R.string.edit_profile_add_image);
        }

        // Gender taps only update the pending value and the check icons; nothing is saved until
        // Save.
        changeSexMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newGender = UserDataHolder.GENDER_MALE;
                maleIcon.setImageResource(R.drawable.edit_profile_icon_check_on);
                femaleIcon.setImageResource(R.drawable.edit_profile_icon_check_off);
            }
        });

        changeSexFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newGender = UserDataHolder.GENDER_FEMALE;
                maleIcon.setImageResource(R.drawable.edit_profile_icon_check_off);
                femaleIcon.setImageResource(R.drawable.edit_profile_icon_check_on);
            }
        });

        // Returns false so the key still reaches the EditText; Enter additionally hides the
        // keyboard.
        name.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        changeBirthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the current birthDate, which setNewDate updates, so
                // reopening it shows the last picked date.
                DateDialog dialog = new DateDialog(context, ProfileEditFragment.this, birthDate);
                dialog.show();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves through the activity's back handling without sending any pending edit.
                context.onBackPressed();
            }
        });

        changeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionsDialog dialog = new OptionsDialog(context,
                        OptionsDialog.TYPE_GET_IMAGE,
                        1235,
                        new ImagePostCallback() {
                            @Override
                            public void done(String path) {
                                // The preview comes from
                                // universalConstants.getCroppedImagePreview() rather than from
                                // path; path is kept only for the upload after Save.
                                setImageParams(image);
                                image.setImageBitmap(universalConstants.getCircularBitmap(universalConstants.getCroppedImagePreview()));
                                newImagePath = path;
                                imageText.setText(R.string.edit_profile_change_image);
                            }

                            @Override
                            public void error(String message) {
                                // A failed pick is only logged; the shown picture and newImagePath
                                // stay as they were.
                                Log.wtf("ProfileEditFragment", "Llego el callback de la imagen, con error: " + message);
                            }
                        }
                );
                dialog.show();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shown before the name check; the empty-name branch and each server callback
                // dismiss it.
                loading = new LoadingDialog(context);
                loading.show();

                // Only an empty name is rejected; whitespace-only text passes this check.
                if (name.getText().toString().isEmpty()) {
                    loading.dismiss();
                    ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed,
                            R.string.join_no_name);
                    errorDialog.show();
                } else if (!name.getText().toString().equals(udh.name) ||
                        newGender != udh.gender ||
                        newBirthDate != null ||
                        newImagePath != null) {
                    // Sent when something differs from the stored profile or a birthday or picture
                    // is pending. The email comes from a fresh database read of the current user.
                    rest.changeProfileDatas(universalConstants.DB.getProfile(universalConstants.getUserId()).mail,
                            universalConstants.getRestToken(),
                            name.getText().toString(),
                            newGender,
                            newBirthDate,
                            new ChangeProfileDataCallback() {
                                @Override
                                public void done() {
                                    // The local profile is updated and stored only after the
                                    // server accepts the change. A null newBirthDate keeps the
                                    // stored birthday; the new one is stored in the ISO form the
                                    // profile screens read, not the dd-MM-yyyy sent to the server.
                                    udh.name = name.getText().toString();
                                    if (newBirthDate != null)
                                        udh.birthDay = birthDate.toString();

                                    udh.gender = newGender;
                                    // Written to the database before any picture upload starts, so
                                    // a later upload failure still leaves the new name, gender and
                                    // birthday saved on the server and locally.
                                    universalConstants.DB.addUser(udh);

                                    if (newImagePath != null) {
                                        // The picture is uploaded only after the profile change
                                        // succeeds, with the same REST token.
                                        rest.uploadImage(udh.id,
                                                -1,
                                                UploadImageAT.TYPE_USER_IMAGE,
                                                newImagePath,
                                                new UploadImageCallback() {
                                                    @Override
                                                    public void done() {
                                                        ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_ok,
                                                                R.string.edit_profile_succesfully_updated);
                                                        errorDialog.show();
                                                        context.onBackPressed();
                                                        loading.dismiss();
                                                    }

                                                    @Override
                                                    public void error(String message) {
                                                        // After an upload failure the screen stays open with
                                                        // newImagePath still set, so another Save resends
                                                        // the profile data and then retries the upload.
                                                        loading.dismiss();
                                                        ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed,
                                                                R.string.edit_profile_connection_error);
                                                        errorDialog.show();
                                                        Log.wtf("ProfileEdit", "Error al subir la imagen, error: " + message);
                                                    }

                                                    @Override
                                                    public void error(int message) {
                                                        loading.dismiss();
                                                        ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed,
                                                                R.string.edit_profile_connection_error);
                                                        errorDialog.show();
                                                        Log.wtf("ProfileEdit", "Error al subir la imagen, error: " + message);
                                                    }
                                                },
                                                universalConstants.getRestToken());
                                    } else {
                                        // With no picture pending, the profile save alone
                                        // completes the edit.
                                        ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_ok,
                                                R.string.edit_profile_succesfully_updated);
                                        errorDialog.show();
                                        context.onBackPressed();
                                        loading.dismiss();
                                    }
                                }

                                @Override
                                public void error(int message) {
                                    // Both error overloads handle a failed profile change the same
                                    // way: udh and the database are left untouched and the screen
                                    // stays open for another try.
                                    loading.dismiss();
                                    ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed,
                                            R.string.edit_profile_connection_error);
                                    errorDialog.show();
                                    Log.wtf("ProfileEdit", "Error al subir la imagen, error: " + message);
                                }

                                @Override
                                public void error(String message) {
                                    loading.dismiss();
                                    ErrorDialog errorDialog = new ErrorDialog(context, R.string.error_dialog_title_failed,
                                            R.string.edit_profile_connection_error);
                                    errorDialog.show();
                                    Log.wtf("ProfileEdit", "Error al subir la imagen, error: " + message);
                                }
                            });
                } else {
                    // All checks matched the stored profile, so the screen closes without a server
                    // call.
                    context.onBackPressed();
                }

            }
        });
    }


    private void setImageParams(ImageView image){
        // For example, density 1.5 gives 150 and 110 px. Density 2.625 gives 262, which matches no
        // case, so 2.625 * 73 = 191.6 is truncated to 191 px.
        int imageDim = 0;
        // Density is scaled by 100 and truncated to match the cases. Densities outside these
        // buckets get 73 px per density unit, truncated.
        switch ((int)(context.getResources().getDisplayMetrics().density * 100)){
            case 100:imageDim = 73; break;
            case 150:imageDim = 110; break;
            case 200:imageDim = 146; break;
            case 300:imageDim = 219; break;
            case 400:imageDim = 292; break;
            default:imageDim = (int)(context.getResources().getDisplayMetrics().density * 73); break;
        }
        // getLayoutParams() returns null for a view without params, which throws here; the size is
        // then left as it was.
        try {
            image.getLayoutParams().width = imageDim;
            image.getLayoutParams().height = imageDim;
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideKeyboard(View v){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Takes a picked date and shows it in the same locale order as assignLayouts. It then updates
     * both pending birthday values.
     */
    public void setNewDate(DateTime date){
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();

        Log.wtf("setNewDate", "Month = " + date.getMonthOfYear() + ", day = " + date.getDayOfMonth() + ", year = " + date.getYear());

        String sday = "" + day;
        String smonth = "" + month;

        if(day < 10){
            sday = "0" + day;
        }
        if(month < 10){
            smonth = "0" + month;
        }

        if (Locale.getDefault().getLanguage().substring(0, 2).equals("es")) {
            birthdateText.setText(sday + " - " + smonth + " - " + date.getYear());
        } else {
            birthdateText.setText(smonth + " - " + sday + " - " + date.getYear());
        }
        // Sent as dd-MM-yyyy, for example 5 March 1990 becomes "05-03-1990". The local profile
        // keeps birthDate in the ISO form read back with yyyy-MM-dd.
        newBirthDate = sday + "-" + smonth + "-" + date.getYear();
        // birthDate keeps the full DateTime, so the next dialog starts from it and a successful
        // save stores its ISO text.
        birthDate = date;
    }
}
