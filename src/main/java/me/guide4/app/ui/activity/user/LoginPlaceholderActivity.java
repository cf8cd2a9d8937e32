/*
 * Shows a placeholder that asks the user to sign in, inside the shared blurred-background base
 * activity. When the fragment calls doLogin, the sign-in screen opens under request code 104. On
 * its return, a successful sign-in posts "event_user_auth" on the event bus, and this screen
 * closes in either case.
 */
package me.guide4.app.ui.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import me.guide4.app.R;
import me.guide4.app.ui.activity.AbstractBlurActivity;
import me.guide4.app.ui.fragment.LoginPlaceholderFragment;

import org.droidparts.bus.EventBus;

public class LoginPlaceholderActivity extends AbstractBlurActivity implements LoginPlaceholderFragment.Listener {

    public static Intent getIntent(Context ctx, Bitmap coverImage) {
        Intent intent = new Intent(ctx, LoginPlaceholderActivity.class);
        intent.putExtra("cover_image", coverImage);
        
        return intent;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title is hidden, leaving only the logo and the up arrow in the action bar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(R.drawable.ic_logo);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.activity_container_fragment, new LoginPlaceholderFragment());
        ft.commit();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                handled = true;
                break;
            }

            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }

    public void doLogin() {
        // Forwards the cover image to the sign-in screen; request code 104 is the one
        // onActivityResult checks.
        Intent intent = SignActivity.getIntent(this, coverImage);
        startActivityForResult(intent, 104);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 104) {
	    	// The event is posted only on RESULT_OK, so listeners refresh for a completed sign-in
	    	// and not for a cancelled one.
	    	if(resultCode == android.app.Activity.RESULT_OK) {
	    		EventBus.postEvent("event_user_auth");
	    	}

	    	// Closes whatever the result was, so the placeholder never stays on screen after a
	    	// sign-in attempt.
	    	finish();
	    }
	}
}
