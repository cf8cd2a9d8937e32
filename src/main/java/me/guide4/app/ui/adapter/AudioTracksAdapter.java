/*
 * Fills each row of an audio track list with the track's title, point-of-interest name and
 * duration text. getView inflates a row only when the list offers no view to recycle, and it keeps
 * an AudioTrackRowTag of the row's child views in the view tag, so recycled rows skip the view
 * lookup.
 */
package me.guide4.app.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import me.guide4.app.R;
import me.guide4.app.model.AudioTrack;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.ui.adapter.tag.AudioTrackRowTag;
import me.guide4.app.util.StringUtils;

import org.droidparts.adapter.widget.ArrayAdapter;
import org.droidparts.annotation.inject.InjectDependency;

public class AudioTracksAdapter extends ArrayAdapter<AudioTrack> {

    @InjectDependency
    private MediaManager mediaManager;


    public AudioTracksAdapter(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AudioTrackRowTag tag;
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.audio_tracks_list_row, null);
            tag = new AudioTrackRowTag(convertView);
            convertView.setTag(tag);
        } else {
            // A recycled row always comes from the branch above, so its tag is an
            // AudioTrackRowTag.
            tag = (AudioTrackRowTag) convertView.getTag();
        }
        AudioTrack track = getItem(position);
        tag.titleView.setText(track.title);
        tag.poiView.setText(track.poiName);
        tag.timeView.setText(StringUtils.formatAsDuration(track.duration));
        return convertView;
    }
}
