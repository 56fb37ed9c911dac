/*
 * Forwards the activity's lifecycle and content-view calls to an AppCompatDelegate that is made on
 * first use. In onCreate the delegate runs before the superclass; in the later callbacks the
 * superclass runs first. At most one dialog is held, and a newer one replaces it.
 */
package com.zalnovia.monomono;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * A PreferenceActivity that gets AppCompat's action bar through an AppCompatDelegate, and keeps
 * one dialog to be dismissed when the screen goes away.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    /**
     * Made lazily by getDelegate(). Every forwarding method reads it through getDelegate(), so
     * none of them sees it null.
     */
    private AppCompatDelegate mDelegate;
    private Dialog mShowingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory has to be installed before super.onCreate inflates any view. Otherwise
        // AppCompat cannot swap in its own widgets.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout goes through the delegate, so it is placed inside the delegate's decor that
        // carries the support action bar, not set straight on the window.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    // Keeps the dialog to be dismissed at dismissShowingDialog(); a newer one replaces it.
    public void setShowingDialog(Dialog dialog) {
        mShowingDialog = dialog;
    }

    /**
     * Does nothing when no dialog is held. Clearing the field afterwards means a second call also
     * does nothing, and a dismissed dialog is not dismissed again.
     */
    public void dismissShowingDialog() {
        if (mShowingDialog != null) {
            mShowingDialog.dismiss();
            mShowingDialog = null;
        }
    }

    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            // The null second argument means no AppCompatCallback is passed.
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
}
