package me.guide4.app.model.entity;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import me.guide4.app.model.Cover;
import me.guide4.app.model.Meta;
import me.guide4.app.model.Rating;
import me.guide4.app.model.Summary;
import me.guide4.app.model.UserAccount;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;

/**
 * Stores a simple guide object.
 */
@Table(name = "guides")
public class Guide extends AbstractGuide {

	/**
	 * A unique column, so each guide has one row.
	 */
	@Expose
	@Column(name= "gid", unique = true)
	public int gid; // guide ID

	@Expose
	@Column(name="name")
	public String name; // guide name

	/**
	 * Read from JSON "desc" and stored in the description column.
	 */
	@SerializedName("desc")
	@Expose
	@Column(name="description")
	public String description; // guide description

	@Expose
	@Column(name="price")
	public float price;

	@Expose
	@Column(name="updated")
	public Date updated; // last edit date

	@Expose
	@Column(name="published", nullable = true)
	public Date published; // date of publication

	@Expose
	@Column(name="status")
	public String status;

	@Expose
	@Column(name = "created")
	public Date created;

	@SerializedName("lang")
	@Expose
	@Column(name="language")
	public String language;

	@Expose
	public LinkedHashMap<String, Poi> pois;

	@Expose
	public LinkedHashMap<String, Meta> media;

	@Expose
	public HashMap<String, Cover> covers;

	@Expose
	public Rating rating;

	@Expose
	public Summary summary;

	@Expose
	public UserAccount author;


    /**
     * Set from covers "thumbnail"; the cover fields come from covers "mobile".
     */
    @Column(name = "thumbnail_id")
    public String thumbnailId; // guide cover ID used for thumbnail

    @Column(name = "thumbnail_url")
    public String thumbnailUrl; // guide thumbnail cover URL

    @Column(name = "cover_id")
    public String coverId; // guide cover content ID

    @Column(name = "cover_url")
    public String coverUrl; // guide cover content URL


    @Column(name = "author_id")
    public int authorId;

    @Column(name = "author")
    public String authorStr;

    /**
     * locations joined with ", ", e.g. ["Rome", "Lazio"] becomes "Rome, Lazio".
     */
    @Column(name = "locations")
    public String locationsStr;


	@Expose
	public String[] locations;

	@Expose
	public ArrayList<ArrayList<LatLng>> route;

    @Column(name="summary_length")
    public float summaryLength;

    @Column(name="summary_size")
    public double summarySize;

    @Column(name="summary_time")
    public int summaryTime;

    @Column(name="summary_photos")
    public int summaryPhotos;

    @Column(name="summary_videos")
    public int summaryVideos;

    @Column(name="summary_stories")
    public int summaryStories;

    @Column(name="summary_pois")
    public int summaryPois;

    @Column(name="rating_score")
    public float ratingScore;

    @Column(name="rating_comments")
    public int ratingComments;

    @Column(name="rating_votes")
    public int ratingVotes;

	@Override
	public Guide getGuide() {
		return this;
	}

    /**
     * Returns POI key by position
     *
     * @param position the position of the POI to retrieve.
     * @return the POI key.
     */
    public String getPoiKey(int position) {
        // pois is a LinkedHashMap, so positions follow JSON insertion order; a negative or
        // too-large position returns null, and a null pois throws.
        int i = 0;
        for (String key : pois.keySet()) {
            if (i == position) {
                return key;
            }
            i++;
        }
        return null;
    }

    /**
     * Returns POI position in the list
     *
     * @param pid the POI key to retrieve.
     * @return the POI position.
     */
    public int getPosition(String pid) {
        // Calls getPoiKey for each index, so cost grows quadratically with the POI count; a null
        // pid throws, and no match returns -1.
        for (int i = 0; i < pois.size(); i++) {
            if (pid.equals(getPoiKey(i))) {
                return i;
            }
        }
        return -1;
    }
}
