/*
 * Shows a placeholder screen whose single authorize button asks the host activity to log in and
 * then records the authorization with the analytics manager.
 */
package me.guide4.app.ui.fragment;

import android.app.Activity;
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
import org.droidparts.fragment.support.v4.Fragment;

public class LoginPlaceholderFragment extends Fragment implements View.OnClickListener {
	public interface Listener {
		void doLogin();
	}

	/**
	 * click = true makes the injector register this fragment as the button's click listener, which
	 * routes taps to onClick.
	 */
	@InjectView(id = R.id.btn_autorize, click = true)
	private ImageButton btnLogin;

	@InjectParentActivity
	private Listener listener;

	@InjectParentActivity
	private Activity activity;
	@InjectDependency
	private AnalyticManager analyticManager;


	@Override
	public View onCreateView(Bundle state, LayoutInflater inflater,
			ViewGroup root) {
		return inflater.inflate(R.layout.fragment_login, null);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_autorize:
				// Login is requested through the host activity, which must implement Listener,
				// before the analytics event is logged.
				listener.doLogin();

				analyticManager.userAuthorize();
				break;
		}
	}

}
