/*
 * Drawer shown to a user who is not signed in, adding a login button to the shared drawer buttons.
 * A login tap asks the parent activity, which must implement Listener, to start signing in and
 * then records the authorize event; every other tap goes to the base class.
 */
package me.guide4.app.ui.fragment.drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectParentActivity;
import org.droidparts.annotation.inject.InjectView;

public class GuestDrawerFragment extends AbstractDrawerFragment {

    public static GuestDrawerFragment getInstance() {
	return new GuestDrawerFragment();
    }

    public interface Listener {
	public void doLogin();
    }

    @InjectDependency
    private AnalyticManager analyticManager;
    
    @InjectParentActivity
    private Listener listener;

    @InjectView(id = R.id.btn_login, click = true)
    private ImageButton btnLogin;
    

    public GuestDrawerFragment() {
    }

    @Override
    public View onCreateView(Bundle savedInstanceState,
	    LayoutInflater inflater, ViewGroup container) {
	return inflater.inflate(R.layout.drawer_guest, null);
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.btn_login:
		listener.doLogin();
		analyticManager.userAuthorize();
		break;
	default:
	    // Ids not handled here, such as the links, preferences and help, fall through to the
	    // shared handler.
	    super.onClick(v);
	    break;
	}
    }

}
