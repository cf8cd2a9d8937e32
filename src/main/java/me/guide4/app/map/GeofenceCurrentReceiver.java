/*
 * Handles a broadcast of fences the user has just come within, for one purchased guide. It shows a
 * notification per fence that opens PlayerActivity at that POI. When the voiceover preference is
 * on, it also tells PoiTrackingService through a local GEOFENCES_ENTERED broadcast that these
 * fences were entered. It then queues each supported audio item of the POI in
 * AudioPlaybackService.
 */
package me.guide4.app.map;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import me.guide4.app.R;
import me.guide4.app.model.Geofence;
import me.guide4.app.model.Meta;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.Poi;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.player.AudioPlaybackService;
import me.guide4.app.ui.activity.guide.PlayerActivity;

public class GeofenceCurrentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        MediaManager mediaManager = new MediaManager(context);

        PrefsManager prefsManager = new PrefsManager(context);
        boolean isAutoplay = prefsManager.getVoiceover();

        // The fences come from PoiTrackingService's GEOFENCES_CURRENT broadcast, which is sent
        // only when the list is non-empty.
        ArrayList<Geofence> geofences = intent.getParcelableArrayListExtra("geofences");
        if (geofences.size() > 0) {
            GuideDownloadManager guideDownloadManager = new GuideDownloadManager(context);
            // Only the first fence's gid is used, so all fences must belong to one guide;
            // PoiTrackingService builds its list from a single gid.
            Guide guide = guideDownloadManager.getPurchasedGuide(geofences.get(0).getGid());
            for (Geofence geofence : geofences) {
                Poi poi = guide.pois.get(geofence.getGeofenceId());

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                mBuilder.setSmallIcon(R.drawable.bt_global);
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_h4));
                mBuilder.setContentTitle(guide.name);
                mBuilder.setContentText(poi.name);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for matching
                // intents and overwrites its extras, so a tap opens the POI of the latest fence.
                Intent resultIntent = PlayerActivity.getIntent(context, guide.gid);
                resultIntent.putExtra("poi", geofence.getGeofenceId());
                PendingIntent pending = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(pending);
                Notification notification = mBuilder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification id is the guide's gid, so with two fences the second
                // notification replaces the first and only the last one stays visible.
                mNotificationManager.notify(guide.gid, notification);

                // Without voiceover, no GEOFENCES_ENTERED broadcast is sent, so the service never
                // gives these fences status 2.
                if (isAutoplay) {

                    //Broadcast sending
                    Intent geofencesIntent = new Intent("me.guide4.app.map.GEOFENCES_ENTERED");
                    // This broadcast sits inside the loop, so it is sent once per fence, each time
                    // carrying the whole list.
                    geofencesIntent.putParcelableArrayListExtra("geofences", geofences);
                    geofencesIntent.setPackage(context.getPackageName());
                    // The local copy reaches PoiTrackingService's GeofenceEnteredReceiver, which
                    // sets status 2 on the fences with matching ids.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(geofencesIntent);
                    // The same intent also goes out system-wide, limited to this app's package by
                    // setPackage.
                    context.sendBroadcast(geofencesIntent);

                    if (poi.hasMedia()) {
                        for (String media : guide.pois.get(geofence.getGeofenceId()).media) {
                            Meta meta = guide.media.get(media);
                            // Only media whose MIME type MediaManager accepts as audio are queued,
                            // one service start per item, in the POI's media order.
                            if (mediaManager.isSupportedAudioMime(meta.mime)) {
                                Intent voiceoverIntent = new Intent(context, AudioPlaybackService.class);
                                voiceoverIntent.setAction("enqueue");
                                voiceoverIntent.putExtra("gid", guide.gid);
                                voiceoverIntent.putExtra("poi", geofence.getGeofenceId());
                                voiceoverIntent.putExtra("media", media);
                                context.startService(voiceoverIntent);
                            }
                        }
                    }
                }
            }
        }
    }
}
