/*
 * Holds one video entry read from a JSON object. Every field is read with getString, so any
 * missing key makes the constructor throw JSONException.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeItem implements Serializable {
	public String videoid;
	public String description;
	public String title;
	public String thumbnail_url;
	public String video_url;

	public YoutubeItem(JSONObject video) throws JSONException{
		this.videoid = video.getString("videoid");
		this.thumbnail_url = video.getString("thumbnail_url");
		this.title = video.getString("title");
		this.description = video.getString("description");
		this.video_url = video.getString("video_url");
	}
}
