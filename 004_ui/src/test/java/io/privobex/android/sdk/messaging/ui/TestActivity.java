/*
 * Applies the AppCompat theme before super.onCreate, so it is already set when the activity and
 * its fragments are created.
 */
package io.privobex.android.sdk.messaging.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * An app's activity on an AppCompat theme, for the views and dialogs under test.
 */
public class TestActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
    }
}
