/*
 * Shows the signed-in user's points on a portrait-only screen whose action bar carries a colored
 * title and a home icon that acts as back.
 */
package com.syvavik.yak;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class YakaramaActivity extends FragmentActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setHomeButtonEnabled(true);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getActionBar().setIcon(R.drawable.previous);

		ActionBar actionBar = YakaramaActivity.this.getActionBar();
		// The title is wrapped in an HTML font tag so that its color comes from the tabTitleColor
		// string resource.
		actionBar.setTitle(Html.fromHtml("<font color='"+ getString(R.string.tabTitleColor) + "'>"+ getString(R.string.title_activity_yakarama) + "</font>"));
		setContentView(R.layout.activity_yakarama);
		TextView yakaramaText = (TextView) findViewById(R.id.yakaramaText);
		// Points are written only when DataManager holds a user object; otherwise the text view
		// keeps its layout default.
		if(DataManager.getInstance(this).getUserObject() != null){
			yakaramaText.setText(String.valueOf(DataManager.getInstance(this).getUserObject().getInt("points")));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_yakarama, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Boolean result = false;
		switch (item.getItemId()) {
		// The home icon enabled in onCreate behaves like the back key; any other item goes to the
		// superclass.
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}



	/**
	 * These lifecycle overrides only pass through to super.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause(){
		super.onPause();
	}
}
