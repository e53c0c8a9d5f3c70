/*
 * Shows a borderless spinner dialog: the constructors fix how it may be closed before it is shown,
 * and onCreate builds an untitled window from dialog_loading with a transparent background, so
 * only the layout's own drawing appears over the screen.
 */
package com.eldebex.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.eldebex.R;

/**
 * A spinner over the screen while a request runs. By default it cannot be closed with Back;
 * the second constructor lets the caller choose.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        this(context, false);
    }

    public LoadingDialog(Context context, boolean cancelable) {
        super(context);
        setCancelable(cancelable);
        // A tap outside never closes it, whatever cancelable says; Back is governed by cancelable
        // alone.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_loading);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
