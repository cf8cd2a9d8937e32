/*
 * Shows the help layout on the menu activity base and sets only the action bar icon and title;
 * unlike the other about screens, it has no up-button handling.
 */
package me.guide4.app.ui.activity.about;

import android.os.Bundle;

import me.guide4.app.R;
import me.guide4.app.ui.activity.AbstractMenuActivity;

public class GetHelpActivity extends AbstractMenuActivity {
	
	@Override
	public void onPreInject() {
		super.onPreInject();
	}
	
	@Override
	public int getLayoutResourceId() {
		return R.layout.get_help_activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setIcon(R.drawable.ic_actionbar);
		getSupportActionBar().setTitle(R.string.get_help_activity_title);
	}

}
