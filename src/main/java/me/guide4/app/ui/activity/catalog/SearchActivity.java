/*
 * Shows search results for a query passed in the launching intent. onCreate sets up the action bar
 * with an up button, puts a SearchFragment for the query into the content view and reports the
 * search to analytics. When a result is picked, the fragment calls back through onShowItem, which
 * opens GuideActivity for that guide id. The up button just closes the screen.
 */
package me.guide4.app.ui.activity.catalog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import me.guide4.app.R;
import me.guide4.app.analytic.AnalyticManager;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.sql.CatalogManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;
import me.guide4.app.ui.activity.AbstractBlurActivity;
import me.guide4.app.ui.activity.catalog.GuideActivity;
import me.guide4.app.ui.fragment.AbstractEndlessListFragment;
import me.guide4.app.ui.fragment.guide.catalog.SearchFragment;
import me.guide4.app.util.DialogFactory;

import org.droidparts.annotation.inject.InjectBundleExtra;
import org.droidparts.annotation.inject.InjectDependency;

public class SearchActivity extends AbstractBlurActivity implements AbstractEndlessListFragment.Listener {

    @InjectDependency
    private GuideDownloadManager guideDownloadManager;
    @InjectDependency
    private CatalogManager catalogManager;
    @InjectDependency
    private PurchasedGuideManager purchasedGuideManager;
    @InjectDependency
    private AnalyticManager analyticManager;
    @InjectDependency
    private DialogFactory dialogFactory;

    /**
     * Filled by DroidParts from the "query" extra that getIntent writes, then handed unchanged to
     * both the fragment and the analytics call.
     */
    @InjectBundleExtra(key = "query")
    private String query;

    /**
     * The extra keys written here must match the injection keys on the fields, so renaming "query"
     * in only one place would leave the field unset.
     */
    public static Intent getIntent(Context ctx, String query, Bitmap coverImage) {
        Intent i = new Intent(ctx, SearchActivity.class);
        i.putExtra("cover_image", coverImage);
        i.putExtra("query", query);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.search_title);
        getSupportActionBar().setIcon(R.drawable.ic_actionbar_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // replace rather than add, so once the transaction runs the content view holds only this
        // fragment.
        Fragment fragment = SearchFragment.getInstance(query);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_view, fragment);
        ft.commit();

        analyticManager.guidesSearch(query);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Up closes this screen instead of navigating to a parent; every other item is left to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onShowItem(int gid) {
        Intent i = GuideActivity.getIntent(this, gid);
        // Started for a result with request code 111; this class declares no onActivityResult of
        // its own.
        startActivityForResult(i, 111);
    }
}
