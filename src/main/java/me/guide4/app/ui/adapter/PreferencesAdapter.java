/*
 * Feeds an expandable preferences list with three fixed groups, of which only the first, the
 * player group, has a child row. That row is a toggle bound to the voiceover preference. Group
 * rows are recycled through a PrefsGroupRowTag kept as the view tag, and updateGroupStyle reads
 * that tag, so it must run after getGroupView has attached it. The adapter only reads
 * prefsManager; toggle changes are handed to OnPreferenceChangedListener.
 */
package me.guide4.app.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import me.guide4.app.R;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.ui.adapter.tag.PrefsGroupRowTag;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectSystemService;

public class PreferencesAdapter extends BaseExpandableListAdapter {

    @InjectSystemService
    private LayoutInflater inflater;

    @InjectDependency
    private PrefsManager prefsManager;

    private Context ctx;
    private OnPreferenceChangedListener listener;

    public PreferencesAdapter(Context ctx) {
        this.ctx = ctx;

        // Fills inflater and prefsManager; neither is usable before this call.
        Injector.inject(ctx, this);
    }

    public void setListener(OnPreferenceChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getGroupCount() {
        // Fixed at 3 to match cases 0 to 2 in getGroupView.
        return 3;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only group 0 has a child (count 1). Groups 1, 2 and any other position report 0, so
        // expanding them shows no rows.
        int count = 0;

        switch (groupPosition) {
            case 0:
                count = 1;
                break;
            case 1:
            case 2:
            default:
                break;
        }

        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group's data object is just its boxed position.
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // There is no child data object; the child view reads prefsManager directly.
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0l;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        PrefsGroupRowTag groupRowTag;

        // A fresh row gets a new tag holder, and a recycled row reuses the one already attached.
        if (view == null) {
            view = inflater.inflate(R.layout.preference_group, null, false);
            groupRowTag = new PrefsGroupRowTag(view);
            view.setTag(groupRowTag);
        } else {
            groupRowTag = (PrefsGroupRowTag) view.getTag();
        }

        // Styling runs on every bind because a recycled row may carry the look of the other
        // expanded state.
        updateGroupStyle(view, isExpanded);

        switch (groupPosition) {
            case 0:
                groupRowTag.titleView.setText(R.string.text_preference_player);
                // Each group clears the compound drawables so a recycled row shows none.
                groupRowTag.prefixView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // The prefix shows the voiceover state while collapsed; updateGroupStyle hides it
                // when expanded.
                groupRowTag.prefixView
                        .setText(prefsManager.getVoiceover() ? R.string.text_prefix_voiceover_on
                                : R.string.text_prefix_voiceover_off);
                break;
            case 1:
                groupRowTag.titleView.setText(R.string.text_preferences_data);
                groupRowTag.prefixView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                groupRowTag.prefixView.setText("");
                break;
            case 2:
                groupRowTag.titleView.setText(R.string.text_other);
                groupRowTag.prefixView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                groupRowTag.prefixView.setText("");
                break;
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view,
            ViewGroup viewGroup) {
        // Only group 0 reaches this point, since the others report no children. The child row is
        // inflated anew on each call rather than recycled, so only case 0 of the inner switch ever
        // runs.
        if (groupPosition == 0) {
            view = inflater.inflate(R.layout.preference_child, null, false);

            switch (groupPosition) {
                case 0:
                    ToggleButton btnSwitch = (ToggleButton) view.findViewById(R.id.preference_switch);
                    // The initial state comes from the stored preference.
                    btnSwitch.setChecked(prefsManager.getVoiceover());
                    btnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // The adapter does not write the preference itself. The group's prefix
                            // text changes only once prefsManager returns the new value and the
                            // group row is bound again. A listener must be set before the toggle
                            // is used.
                            listener.onVoiceoverChanged(isChecked);
                        }
                    });
                    break;
                case 1:
                case 2:
                default:
                    break;
            }
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    // Expanded groups swap background and text colours
    public void updateGroupStyle(View view, boolean isExpanded) {
        // Requires the PrefsGroupRowTag that getGroupView attaches.
        PrefsGroupRowTag tag = (PrefsGroupRowTag) view.getTag();

        if (isExpanded) {
            // Expanding swaps the two colour resources, so the background takes the text colour
            // and the title takes the background colour.
            view.setBackgroundResource(R.color.preferences_list_item_group_text);
            tag.titleView.setTextColor(ctx.getResources().getColor(R.color.preferences_list_item_group_background));
            tag.titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            // The prefix is hidden while expanded and shown again when collapsed.
            tag.prefixView.setVisibility(View.GONE);
        } else {
            view.setBackgroundResource(R.color.preferences_list_item_group_background);
            tag.titleView.setTextColor(ctx.getResources().getColor(R.color.preferences_list_item_group_text));
            tag.titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            tag.prefixView.setVisibility(View.VISIBLE);
        }
    }

    public static interface OnPreferenceChangedListener {

        void onVoiceoverChanged(boolean checked);
    }
}
