/*
 * Shows the app settings as an expandable list on top of the shared blurred-background base
 * activity. Group 1 opens the terms screen and group 2 the about screen; clicks on any other group
 * fall through to normal expand and collapse, with the adapter restyling that group's row. The
 * adapter reports voiceover toggles back here, and they are stored through PrefsManager.
 */
package me.guide4.app.ui.activity.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import me.guide4.app.R;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.ui.activity.AbstractBlurActivity;
import me.guide4.app.ui.activity.about.AboutActivity;
import me.guide4.app.ui.activity.about.TermsActivity;
import me.guide4.app.ui.adapter.PreferencesAdapter;
import me.guide4.app.util.DialogFactory;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

public class PreferencesActivity extends AbstractBlurActivity implements
        ExpandableListView.OnGroupClickListener,
        PreferencesAdapter.OnPreferenceChangedListener {

    @InjectDependency
    private DialogFactory dialogFactory;

    @InjectDependency
    private PrefsManager prefsManager;

    @InjectView(id = R.id.preferences_prefs_expandablelistview)
    private ExpandableListView prefsView;
    private PreferencesAdapter adapter;

    public static Intent getIntent(Context ctx) {
        return new Intent(ctx, PreferencesActivity.class);
    }

    /**
     * Only delegates, so the base class's setup before injection stays in force.
     */
    public void onPreInject() {
    	super.onPreInject();
    }
    
    /**
     * The base class inflates this layout, which holds the expandable list injected above.
     */
    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_preferences;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setIcon(R.drawable.ic_logo);
        getSupportActionBar().setTitle(R.string.preferences_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // empty header keeps the first group below the action bar
        View headerView = new View(this);
        // Height equals the default action bar height, truncated to whole pixels by the int cast.
        headerView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources()
                        .getDimension(android.support.v7.appcompat.R.dimen.abc_action_bar_default_height)));
        prefsView.addHeaderView(headerView);

        adapter = new PreferencesAdapter(this);
        adapter.setListener(this);
        prefsView.setAdapter(adapter);
        prefsView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        // Rows take focus only when none of their child views want it, so widgets inside rows keep
        // receiving touches and focus.
        prefsView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        prefsView.setOnGroupClickListener(this);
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

    /**
     * Returning true consumes the click so the group does not expand; that is the right result for
     * the two groups that open another screen.
     */
    public boolean onGroupClick(ExpandableListView expandableListView,
            View view, int groupPosition, long id) {
        boolean consumed = true;

        if (groupPosition == 1) {
            Intent intent = TermsActivity.getIntent(this);
            startActivity(intent);
        }

        else if (groupPosition == 2) {
            Intent intent = AboutActivity.getIntent(this);
            startActivity(intent);
        }

        else {
            // The group still has its pre-click state at this point, so the adapter is told
            // whether the group was open before this tap.
            adapter.updateGroupStyle(view,
                    expandableListView.isGroupExpanded(groupPosition));

            // Letting the click through allows the list to expand or collapse the group itself.
            consumed = false;
        }

        return consumed;
    }

    /**
     * Called by the adapter when the voiceover setting changes, and the value is stored straight
     * away.
     */
    public void onVoiceoverChanged(boolean voiceover) {
    	prefsManager.setVoiceover(voiceover);
    }
}
