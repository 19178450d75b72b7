package com.ellevio.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

/**
 * Asks the user to rate the app. Rate opens the app's store page, in the store app when one takes
 * market:// links and in the browser otherwise; later only closes the dialog.
 */
public class RateApp extends Dialog {

    public RateApp(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate);

        findViewById(R.id.btn_rate).setOnClickListener(v -> {
            String packageName = getContext().getPackageName();
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
            dismiss();
        });
        findViewById(R.id.btn_later).setOnClickListener(v -> dismiss());
    }
}
