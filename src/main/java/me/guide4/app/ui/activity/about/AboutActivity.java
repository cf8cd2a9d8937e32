package me.guide4.app.ui.activity.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.TextView;

import me.guide4.app.R;
import me.guide4.app.ui.activity.AbstractBlurActivity;
import me.guide4.app.util.MiscUtils;

import org.droidparts.annotation.inject.InjectView;
import org.droidparts.util.AppUtils;

public class AboutActivity extends AbstractBlurActivity {

	// views
	@InjectView(id = R.id.textViewAbout)
	private TextView textViewAbout;
	@InjectView(id = R.id.textViewVersion)
	private TextView textViewVersion;

	/**
	 * The intent carries no extras.
	 */
	public static Intent getIntent(Context ctx) {
		return new Intent(ctx, AboutActivity.class);
	}

	@Override
	public void onPreInject() {
		super.onPreInject();
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.about_activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		getSupportActionBar().setIcon(R.drawable.ic_actionbar);
		getSupportActionBar().setTitle(R.string.about_activity_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// The version text is filled in on every create.
		String versionName = AppUtils.getVersionName(this, true);
		textViewVersion.setText(getString(R.string.about_activity_version,
				versionName));
		// Email addresses are in the link mask only when a mail client is present. Otherwise only
		// web URLs are, and no movement method is set. The mask acts on text set after it, so the
		// layout's text is set again.
		if (MiscUtils.isMailClientPresent(this)) {
			textViewAbout.setMovementMethod(LinkMovementMethod.getInstance());
			textViewAbout.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
		} else {
			textViewAbout.setAutoLinkMask(Linkify.WEB_URLS);
		}
		textViewAbout.setText(textViewAbout.getText());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// Up finishes this activity instead of starting a parent.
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
