/*
 * Turns a guide JSON element into a Guide, then copies nested cover, author, location, summary and
 * rating values into the flat fields that the guides table stores as columns.
 */
package me.guide4.app.model.converter;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import me.guide4.app.model.entity.Guide;
import me.guide4.app.util.StringUtils;

public class GuideConverter implements JsonDeserializer<Guide> {

    @Override
    public Guide deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A new Gson is built on every call, with snake_case field naming, LatLngConverter for
        // coordinates, and only @Expose fields. This Gson has no adapter for Guide, so fromJson
        // below does not call back into this converter.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(LatLng.class, new LatLngConverter())
                .excludeFieldsWithoutExposeAnnotation().create();

        final Guide guide = gson.fromJson(json, Guide.class);

        // covers must hold both a thumbnail and a mobile entry; if the map or either key is
        // absent, a NullPointerException is thrown here.
        guide.thumbnailId = guide.covers.get("thumbnail").id;
        guide.thumbnailUrl = guide.covers.get("thumbnail").url;
        guide.coverId = guide.covers.get("mobile").id;
        guide.coverUrl = guide.covers.get("mobile").url;

        // A missing author gives id 0 and an empty name.
        guide.authorId = guide.author != null ? guide.author.uid : 0;
        guide.authorStr = guide.author != null ? guide.author.displayName : "";

        guide.locationsStr = StringUtils.join(guide.locations, ", ");

        // summary and rating must be present in the JSON, since both are dereferenced without a
        // check.
        guide.summaryLength = guide.summary.length;
        guide.summarySize = guide.summary.size;
        // Only the walk entry of the time map is used. For example, {"walk":140} gives summaryTime
        // 140, while no map or no walk key gives 0.
        if(guide.summary.time != null && guide.summary.time.get("walk") != null) {
            guide.summaryTime = guide.summary.time.get("walk");
        } else {
            guide.summaryTime = 0;
        }
        guide.summaryPhotos = guide.summary.photos;
        guide.summaryPois = guide.summary.pois;
        guide.summaryStories = guide.summary.stories;
        guide.summaryVideos = guide.summary.videos;

        guide.ratingComments = guide.rating.comments;
        guide.ratingScore = guide.rating.score;
        guide.ratingVotes = guide.rating.votes;

        return guide;
    }

}
