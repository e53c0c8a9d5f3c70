/*
 * Shows a titleless message with a title, a subtitle and one OK button that closes it. Texts come
 * either as strings or as resource ids turned into strings at construction; onCreate loads the
 * layout, applies typefaces and sets the texts.
 */
package com.eldebex.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.eldebex.Other.UniversalConstants;
import com.eldebex.R;

public class ErrorDialog extends Dialog {
    private Context context;
    /**
     * Both texts are final strings by the time onCreate runs, whichever constructor was used.
     */
    private String titleText, subTitleText;

    private UniversalConstants universalConstants;

    private TextView title, subTitle;
    private Button ok;

    public ErrorDialog(Context context, String titleText, String subTitleText) {
        super(context);

        this.context = context;
        this.titleText = titleText;
        this.subTitleText = subTitleText;
    }

    public ErrorDialog(Context context, int titleText, int subTitleText) {
        super(context);

        this.context = context;
        // Resource ids are resolved here, so an unknown id fails when the dialog is built, not
        // when shown.
        this.titleText = context.getString(titleText);
        this.subTitleText = context.getString(subTitleText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_error_message);

        // Must be fetched before assignLayouts, which reads typefaces from it.
        universalConstants = UniversalConstants.getInstance();
        assignLayouts();
    }

    private void assignLayouts() {
        title = (TextView) findViewById(R.id.tv_dialog_error_message_title);
        subTitle = (TextView) findViewById(R.id.tv_dialog_error_message_subtitle);
        ok = (Button) findViewById(R.id.b_dialog_error_message_button_ok);

        title.setTypeface(universalConstants.roboto_regular);
        subTitle.setTypeface(universalConstants.roboto_regular);
        ok.setTypeface(universalConstants.roboto_medium);

        // The stored texts are applied only now, since the views exist only after setContentView.
        title.setText(titleText);
        subTitle.setText(subTitleText);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
