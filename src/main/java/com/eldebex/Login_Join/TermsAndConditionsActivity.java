/*
 * Displays the terms screen with the shared fonts and closes when the agree button is pressed, so
 * control goes back to whatever activity started it. Nothing about the agreement is recorded.
 */
package com.eldebex.Login_Join;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;

/**
 * Shows the terms of use; the agree button returns to the screen that opened it.
 */
public class TermsAndConditionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar must be dropped before setContentView, because the framework rejects
        // window features requested after content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.terms_and_conditions);

        UniversalConstants universalConstants = UniversalConstants.getInstance();
        TextView title = (TextView) findViewById(R.id.tv_terms_title);
        TextView text = (TextView) findViewById(R.id.tv_terms_text);
        Button agree = (Button) findViewById(R.id.b_terms_agree);
        title.setTypeface(universalConstants.roboto_regular);
        text.setTypeface(universalConstants.roboto_light);
        agree.setTypeface(universalConstants.roboto_regular);

        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing pops this screen off the back stack without setting any result for the
                // opener.
                finish();
            }
        });
    }
}
