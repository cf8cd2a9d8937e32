/*
 * Shows the terms text in one TextView, with links made clickable and an up button that closes the
 * screen. In onCreate the action bar is set up first. The link mask is then chosen by whether a
 * mail client is installed, and only after that is the HTML text set.
 */
package me.guide4.app.ui.activity.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.TextView;

import me.guide4.app.R;
import me.guide4.app.ui.activity.AbstractBlurActivity;
import me.guide4.app.util.MiscUtils;

import org.droidparts.annotation.inject.InjectView;

public class TermsActivity extends AbstractBlurActivity {

	// views
	@InjectView(id = R.id.textView)
	private TextView textView;

	public static Intent getIntent(Context ctx) {
		return new Intent(ctx, TermsActivity.class);
	}

	@Override
	public void onPreInject() {
		super.onPreInject();
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.terms_activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setIcon(R.drawable.ic_actionbar);
		getSupportActionBar().setTitle(R.string.terms_activity_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// Email links are added only when a mail client is present; without one, no movement
		// method is set here.
		if (MiscUtils.isMailClientPresent(this)) {
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
		} else {
			textView.setAutoLinkMask(Linkify.WEB_URLS);
		}

		// The terms string holds HTML markup and is turned into styled text after the link
		// settings, since the mask acts only on text set after it.
		textView.setText(Html.fromHtml(getString(R.string.terms_text)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// The home button just finishes the activity rather than starting a parent screen.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

}
