/*
 * Shows a titleless date picker for a birth date that cannot be later than the day 18 years before
 * now. The constructor chosen sets the type: the two-argument one keeps TYPE_JOIN and delivers the
 * date to the context as a JoinActivity, while the three-argument one sets TYPE_EDIT_PROFILE and
 * delivers it to the given ProfileEditFragment. Pressing OK builds a midnight Joda DateTime from
 * the picker, hands it over, then closes the dialog.
 */
package com.eldebex.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import com.eldebex.Login_Join.JoinActivity;
import com.eldebex.Other.UniversalConstants;
import com.eldebex.Profile.ProfileEditFragment;
import com.eldebex.R;

import org.joda.time.DateTime;

public class DateDialog extends Dialog{
    /**
     * These values only select the target in the OK handler's switch.
     */
    public static final int TYPE_JOIN = 121,
            TYPE_EDIT_PROFILE = 122;

    private Context context;
    private int type = TYPE_JOIN;
    private DateTime date;

    private DatePicker dp_dialog_date;

    UniversalConstants universalConstants;
    private ProfileEditFragment editFragment;

    public DateDialog(Context context, DateTime startDate) {
        super(context);

        this.context = context;
        // startDate must not be null; assignLayouts reads its fields to preset the picker.
        date = startDate;
    }

    public DateDialog(Context context, ProfileEditFragment editFragment, DateTime startDate) {
        super(context);

        this.type = TYPE_EDIT_PROFILE;
        this.context = context;
        this.editFragment = editFragment;
        date = startDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_date);

        universalConstants = UniversalConstants.getInstance();
        assignLayouts();
    }

    private void assignLayouts() {
        dp_dialog_date = (DatePicker) findViewById(R.id.dp_dialog_date);
        Button b_dialog_date_ok = (Button) findViewById(R.id.b_dialog_date_ok);

        // The picker's upper limit is now minus 18 years, so it cannot select a younger age.
        dp_dialog_date.setMaxDate(new DateTime().minusYears(18).getMillis());
        // Joda months run 1 to 12 and DatePicker months 0 to 11, so March (3) becomes 2 here; the
        // OK handler adds 1 back.
        dp_dialog_date.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());

        b_dialog_date_ok.setTypeface(universalConstants.roboto_regular);

        b_dialog_date_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    switch (type) {
                        case TYPE_JOIN:
                            ((JoinActivity)context).setNewDate(new DateTime(dp_dialog_date.getYear(), dp_dialog_date.getMonth() + 1, dp_dialog_date.getDayOfMonth(), 0, 0));
                            break;
                        case TYPE_EDIT_PROFILE:
                            editFragment.setNewDate(new DateTime(dp_dialog_date.getYear(), dp_dialog_date.getMonth() + 1, dp_dialog_date.getDayOfMonth(), 0, 0));
                            break;
                    }

                    // Dismissal happens only after delivery; if the cast or the callee throws, the
                    // trace is printed and the dialog stays open.
                    dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
}
