/*
 * Shared base for catalog guide lists. It loads pages through GetCatalogGuidesTask using the
 * subclass's sort key, the saved language filter and an optional country code. Switching "near me"
 * on checks that GPS is enabled and connects a GoogleApiClient. onConnected then asks for
 * high-accuracy updates and clears the list. The first fix stops updates, disconnects,
 * reverse-geocodes the position to a country code and refreshes the list. If no code results, near
 * me turns itself off and the menu is rebuilt. The language dialog saves the chosen codes and
 * reloads. Subclasses supply getSorting and getDbData.
 */
package me.guide4.app.ui.fragment.guide.catalog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import me.guide4.app.R;
import me.guide4.app.model.entity.CatalogItem;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.sql.CatalogManager;
import me.guide4.app.task.AbstractAsyncTask;
import me.guide4.app.task.guide.GetCatalogGuidesTask;
import me.guide4.app.task.listener.AsyncTaskResultListener;
import me.guide4.app.ui.activity.catalog.SearchActivity;
import me.guide4.app.ui.adapter.GuidesAdapter;
import me.guide4.app.ui.fragment.guide.AbstractGuidesListFragment;
import me.guide4.app.util.BitmapUtils;
import me.guide4.app.util.DialogFactory;
import me.guide4.app.util.MiscUtils;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectSystemService;
import org.droidparts.persist.sql.stmt.AbstractSelect;

public abstract class BaseCatalogGuidesFragment extends AbstractGuidesListFragment<CatalogItem>
		implements SearchView.OnQueryTextListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Asks for a fix every 5000 ms, at most every 1000 ms, at high accuracy; onLocationChanged
	 * uses only the first fix and then removes updates.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create().setInterval(5000).setFastestInterval(1000)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	@InjectDependency
	protected CatalogManager catalogManager;
	@InjectDependency
	private PrefsManager prefsManager;
	@InjectSystemService
	private LocationManager locationManager;
	@InjectDependency
	DialogFactory dialogFactory;

	private GoogleApiClient googleApiClient;
	/**
	 * Drives the near-me icon whenever the menu is rebuilt, which is how invalidateOptionsMenu
	 * shows the reset after a failed lookup.
	 */
	private boolean isNearMeEnabled = false;
	protected MenuItem searchItem;
	protected SearchView searchView;
	private MenuItem langFilter;
	/**
	 * Null means no country filter; it is passed as-is to every task built by getTask.
	 */
	private String countryCode;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// The client is only built here; it connects later, when near me is switched on.
		googleApiClient = new GoogleApiClient.Builder(activity).addApi(LocationServices.API)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
	}

	@Override
	public void onDestroy() {
		// A fix still awaited is given up with the fragment: updates stop and the client
		// disconnects. A fragment replaced before its activity was created has no client.
		if (googleApiClient != null) {
			stopLocationUpdates();
		}
		super.onDestroy();
	}

	/** Gives up a fix still awaited: updates stop (they need a connected client) and the client disconnects. */
	private void stopLocationUpdates() {
		if (googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
		}
		googleApiClient.disconnect();
	}

	@Override
	public int getTopPadding() {
		return MiscUtils.getActionBarHeight(activity) * 2;
	}

	@Override
	public GuidesAdapter<CatalogItem> getAdapter() {
		return new GuidesAdapter<CatalogItem>(CatalogItem.class, activity, false);
	}

	@Override
	public AbstractAsyncTask<AbstractSelect<CatalogItem>> getTask(AsyncTaskResultListener<AbstractSelect<CatalogItem>> listener,
			int page) {
		// Filter language and country code are read on each call, so a change takes effect at the
		// next refresh.
		return new GetCatalogGuidesTask(activity, listener, getSorting(), prefsManager.getFilterLanguage(),
				countryCode, page);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_catalog, menu);
		searchItem = menu.findItem(R.id.action_search);

		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Set search view close button image
		ImageView closeBtn = (ImageView) searchView.findViewById(R.id.search_close_btn);
		closeBtn.setImageResource(R.drawable.ic_search_close);

		// Set search view text color
		SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
		searchTextView.setTextColor(getResources().getColor(R.color.search_text));
		searchTextView.setHintTextColor(getResources().getColor(R.color.search_text));
		searchView.setOnQueryTextListener(this);

		langFilter = menu.findItem(R.id.action_language);
		// Title rule: no languages shows "LANG", one shows its code, and more show the count. For
		// example, ["de","fr"] gives "2".
		int selectedLangsCount = prefsManager.getFilterLanguage().size();
		langFilter.setTitle(selectedLangsCount == 0 ? "LANG"
				: selectedLangsCount == 1 ? prefsManager.getFilterLanguage().get(0)
						: String.valueOf(selectedLangsCount));

		MenuItem nearMeItem = menu.findItem(R.id.action_near_me);
		// Restores the icon from the current state each time the menu is rebuilt.
		nearMeItem.setIcon(isNearMeEnabled ? R.drawable.ic_near_me_on : R.drawable.ic_near_me_off);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.action_near_me: // Near me action
			// Switching off drops the country code and any fix still awaited, and reloads the
			// unfiltered catalog.
			if (isNearMeEnabled) {
				menuItem.setIcon(R.drawable.ic_near_me_off);
				isNearMeEnabled = false;
				countryCode = null;
				stopLocationUpdates();
				// Clears the old country-filtered rows before the loading view and reload, so they
				// do not stay visible.
				adapter.setContent(null);
				listView.showLoadingView();
				onRefresh();
			} else { // Get current country code
				// With GPS off, only the dialog appears, and the state stays off.
				if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					dialogFactory.showNeedEnableGpsDialog();
				} else {
					menuItem.setIcon(R.drawable.ic_near_me_on);
					isNearMeEnabled = true;
					// The icon switches on before any fix exists; onLocationChanged may switch the
					// state back off if no country code is found.
					getCurrentCountryCode();
				}
			}
			// Logs the state after the toggle, which stays false when the GPS dialog was shown
			// instead.
			analyticManager.catalogNearMeClick(isNearMeEnabled);
			break;
		case R.id.action_language: // Languages filter
			// The dialog gets all available languages and the current selection. Its callback
			// updates the title with the same rule, saves the codes, clears the list and reloads.
			dialogFactory.showLanguagesListDialog(new DialogFactory.LanguageListener() {
				@Override
				public void onLanguageSelected(List<String> langCodes) {
					int selectedLangsCount = langCodes.size();
					langFilter.setTitle(selectedLangsCount == 0 ? "LANG"
							: selectedLangsCount == 1 ? langCodes.get(0) : String.valueOf(selectedLangsCount));
					prefsManager.setFilterLanguage(langCodes);
					adapter.setContent(null);
					onRefresh();
				}
			}, prefsManager.getLanguagesList(), prefsManager.getFilterLanguage());
			analyticManager.catalogLanguageClick();
			break;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		MenuItemCompat.collapseActionView(searchItem);
		Bitmap cover = BitmapUtils.getBitmapFromView(getActivity().getWindow().getDecorView().findViewById(android.R.id.content));
		Intent intent = SearchActivity.getIntent(getActivity(), query, cover);
		startActivity(intent);
		return true;
	}

	/**
	 * Only connects; the lookup continues asynchronously in onConnected and then
	 * onLocationChanged.
	 */
	private void getCurrentCountryCode() {
		googleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// The list is emptied and shows its loading view while the first fix is awaited.
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, REQUEST, this);
		adapter.setContent(null);
		listView.showLoadingView();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the first fix is wanted, so updates stop and the client disconnects before
		// geocoding.
		LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
		googleApiClient.disconnect();

		Geocoder gcd = new Geocoder(activity, Locale.getDefault());
		List<Address> addresses = null;
		try {
			// Asks for at most one address. An IOException clears the country code and shows its
			// message as a toast.
			addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		} catch (IOException e) {
			countryCode = null;
			dialogFactory.showToast(e.getLocalizedMessage());
		}
		// An empty or null result leaves countryCode as it was.
		if (addresses != null && !addresses.isEmpty()) {
			Address address = addresses.get(0);
			countryCode = address.getCountryCode();
		}
		// A missing code turns near me off and rebuilds the menu so the icon shows off. The list
		// is refreshed in both cases.
		if (TextUtils.isEmpty(countryCode)) {
			isNearMeEnabled = false;
			ActivityCompat.invalidateOptionsMenu(activity);
		}
		onRefresh();
	}

	/**
	 * Sort key sent by getTask to the catalog task.
	 */
	public abstract String getSorting();
}
