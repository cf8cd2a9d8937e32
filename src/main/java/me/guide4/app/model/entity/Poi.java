/*
 * Point of interest inside a guide. Gson fills the short JSON keys p, desc and c, the r key and
 * the media list. pid, gid, latitude and longitude are columns without @Expose.
 */
package me.guide4.app.model.entity;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "pois")
public class Poi extends Entity {

	@Column(name = "pid")
	public String pid; // POI id

	@Column(name = "gid")
	public int gid; // guide id

	/**
	 * Read as a [longitude, latitude] array when LatLngConverter is registered. It is not a
	 * column, so latitude and longitude hold the stored position.
	 */
	@Expose
	@SerializedName("p")
	public LatLng point;

	@Expose
	@SerializedName("desc")
	public String description;

	@Expose
	@SerializedName("c")
	@Column(name = "category")
	public String category;

	@Expose
	@Column(name = "name")
	public String name;

	@Expose
	@SerializedName("r")
	public int radius;

	@Expose
	public ArrayList<String> media;

	@Column(name = "latitude")
	public double latitude;

	@Column(name = "longitude")
	public double longitude;

	public boolean hasMedia() {
		// Throws if media is null; an empty list gives false.
		return media.size() > 0;
	}
}
