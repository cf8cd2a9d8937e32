/*
 * Request body for creating or updating a guide comment: a float score and text, written by Gson
 * and never read.
 */
package me.guide4.app.model.request;

import com.google.gson.annotations.Expose;

/**
 * Request POJO for comment
 */
public class CommentRequest {

    @Expose(deserialize = false)
    public float score;

    @Expose(deserialize = false)
    public String text;
}
