/*
 * Handles the buttons shared by every navigation drawer: three links that open web pages, a
 * preferences screen and a help contact form. It has no layout of its own; a subclass inflates one
 * holding views with these ids, and DroidParts routes their taps to onClick. Subclasses handle
 * their own ids first and pass the rest up to this onClick.
 */
package me.guide4.app.ui.fragment.drawer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import me.guide4.app.R;
import me.guide4.app.model.Session;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.ui.activity.preferences.PreferencesActivity;
import me.guide4.app.ui.widget.TypefaceButton;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectParentActivity;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.fragment.support.v4.Fragment;
import org.droidparts.util.intent.IntentFactory;

abstract public class AbstractDrawerFragment extends Fragment implements
	View.OnClickListener {

    @InjectDependency
    protected PrefsManager prefsManager;

    @InjectView(id = R.id.btn_preferences, click = true)
    private TypefaceButton btnPreferences;
    @InjectView(id = R.id.btn_help, click = true)
    private TypefaceButton btnHelp;
    
    @InjectView(id = R.id.btn_facebook, click = true)
    private ImageButton btnFacebook;
    @InjectView(id = R.id.btn_twitter, click = true)
    private ImageButton btnTwitter;
    @InjectView(id = R.id.btn_google_plus, click = true)
    private ImageButton btnGoogle;

    @InjectParentActivity
    protected Activity activity;

    @Override
    public void onClick(View v) {
	Intent intent;
	String url;

	switch (v.getId()) {

	case R.id.btn_facebook:
		url = "https://www.facebook.com/exampleguide";
		// Each link is opened through an intent that IntentFactory builds for its URL.
		startActivity(IntentFactory.getOpenUrlIntent(url));
		break;
	case R.id.btn_twitter:
		url = "https://twitter.com/exampleguide";
		startActivity(IntentFactory.getOpenUrlIntent(url));
		break;
	case R.id.btn_google_plus:
		url = "https://plus.google.com/100000000000000000000";
		startActivity(IntentFactory.getOpenUrlIntent(url));
		break;
	case R.id.btn_preferences:
	    intent = PreferencesActivity.getIntent(activity);
	    startActivity(intent);
	    break;
	case R.id.btn_help:
			// The help form shows only the contact page; the knowledge base, forum and idea
			// posting are switched off.
			Config config = new Config(getString(R.string.uservoice_site_api_key));
			config.setShowKnowledgeBase(false);
			config.setShowForum(false);
			config.setShowPostIdea(false);
			config.setShowContactUs(true);
			Session session = prefsManager.getSession();
		    // With no session the form opens for an anonymous user; otherwise it is filled with
		    // the account's names and email.
		    if ( session != null ) {
		    	config.identifyUser(session.account.displayName, session.account.fullName, session.account.email);
		    }
			// UserVoice is set up again with this config on every tap, before the contact form is
			// launched, so the form follows the current session.
			UserVoice.init(config, activity);
			UserVoice.launchContactUs(activity);
		break;
	}
    }

}
