/*
 * Shows the onboarding text on a portrait-only screen with a coloured title and a back-arrow home
 * icon. When the codeError flag in the MyPreferences shared preferences is true, the error version
 * of the text replaces the normal one. Links in whichever text is shown are made clickable.
 */
package com.syvavik.yak;

import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class OnboardingTextActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(R.drawable.previous);
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(Html.fromHtml("<font color='"+ getString(R.string.tabTitleColor)+ "'>" + getString(R.string.title_activity_onboarding_text) + "</font>"));
		setContentView(R.layout.activity_onboarding_text);
		TextView onboardingTextView = (TextView) findViewById(R.id.onboardingTextView);
		
		// Defaults to false, so the normal text from the layout stays unless the flag was stored
		// as true.
		boolean codeError = getBaseContext()
	    		.getSharedPreferences("MyPreferences",
	    		Context.MODE_PRIVATE)
	    		.getBoolean("codeError", false);
		if(codeError) {
			onboardingTextView.setText(R.string.onboardingTextError);
		}
		// Runs after the text is chosen so that links in the error text are detected too.
		Linkify.addLinks(onboardingTextView, Linkify.ALL);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_onboarding_text, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// The home icon behaves as the back button.
			case android.R.id.home:
				// app icon in action bar clicked; go back
				this.onBackPressed();
				return true;			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
