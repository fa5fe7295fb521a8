/*
 * Shows one of two error texts chosen by an intent flag, and the action bar's home icon goes back.
 */
package com.syvavik.yak;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Tells the user that the network ("isInternet" true) or the location providers are missing.
 */
public class ErrorActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.previous);
        setContentView(R.layout.activity_error);
        // A missing extra reads as false, so the location message is the default.
        boolean isInternet = getIntent().getBooleanExtra("isInternet", false);
        ((TextView) findViewById(R.id.errorText)).setText(isInternet ? R.string.errorInternet : R.string.errorGPS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
