/*
 * Guide comment stored in the comments table. Gson fills user, id, createdOn, score and text.
 * authorId, authorStr and gid carry no @Expose, so a Gson that reads only exposed fields leaves
 * them at their defaults.
 */
package me.guide4.app.model.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import me.guide4.app.model.UserAccount;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "comments")
public class Comment extends Entity{

    @SerializedName("user")
    @Expose
    public UserAccount author;

    @Column(name = "uid")
    public int authorId;

    @Column(name = "author")
    public String authorStr;

    @SerializedName("id")
    @Expose
    @Column(name = "cid", unique = true)
    public int cid;

    @Column(name = "gid")
    public int gid;

    @SerializedName("createdOn")
    @Expose
    @Column(name = "created")
    public Date created;

    @Expose
    @Column(name = "score")
    public float score;

    @Expose
    @Column(name = "text")
    public String text;

}
