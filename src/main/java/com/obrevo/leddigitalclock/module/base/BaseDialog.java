package com.obrevo.leddigitalclock.module.base;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.obrevo.leddigitalclock.R;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Dialog with a layout of its own (rootView). Subscriptions handed to addDisposable are disposed
 * when the dialog is destroyed.
 */
public abstract class BaseDialog extends DialogFragment {

    protected View rootView;
    protected boolean hasTitle;

    private final CompositeDisposable disposables = new CompositeDisposable();

    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * A dialog theme with a minimum width, so that the match_parent layouts do not shrink the
     * window to their narrowest child.
     */
    @Override
    public int getTheme() {
        return R.style.Theme_AppCompat_DayNight_Dialog_MinWidth;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (!hasTitle) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
