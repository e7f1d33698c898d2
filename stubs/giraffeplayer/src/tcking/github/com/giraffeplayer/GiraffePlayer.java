/*
 * Stand-in for GiraffePlayer of the app's changed copy of the GiraffePlayer video player
 * (tcking.github.com.giraffeplayer). A video player is a renderer and is not rebuilt here: this
 * one decodes nothing. It keeps the URL it was given, its streaming type, state, position,
 * subtitles and status; while playing, the position advances with the clock.
 */
package tcking.github.com.giraffeplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

/**
 * The controls are optional views of the activity's layout, found by name: player_previous and
 * player_next (clicks reach the OnControllerClick listener) and player_status (a TextView that
 * shows the status).
 */
public class GiraffePlayer {

	public static final int STREAMING_TYPE_LIVE = 0;
	public static final int STREAMING_TYPE_EVENT = 1;
	public static final int STREAMING_TYPE_VOD = 2;

	public enum EventType {
		Previous, Next
	}

	public interface OnControllerClick {
		void OnClick(EventType type);
	}

	/** The position in ms the next play() starts at; play() uses it up. */
	public int seekTime;

	private final Activity activity;
	private OnControllerClick onControllerClick;
	private int streamingType = STREAMING_TYPE_VOD;
	private GiraffeSubtitle[] subtitles;
	private String url;
	private String status;
	private boolean playing;
	private int position;
	private long playingSince;

	public GiraffePlayer(Activity activity) {
		this.activity = activity;
		bindControl("player_previous", EventType.Previous);
		bindControl("player_next", EventType.Next);
	}

	private void bindControl(String name, final EventType type) {
		View control = findView(name);
		if (control != null)
			control.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (onControllerClick != null)
						onControllerClick.OnClick(type);
				}
			});
	}

	private View findView(String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		return id == 0 ? null : activity.findViewById(id);
	}

	public void setOnControllerClickListener(OnControllerClick listener) {
		onControllerClick = listener;
	}

	public void setStreamingType(int streamingType) {
		this.streamingType = streamingType;
	}

	/** The subtitles, or null for none. */
	public void setSubtitle(GiraffeSubtitle[] subtitles) {
		this.subtitles = subtitles;
	}

	/** Sets the position in ms the next play() starts at. */
	public void setTime(int ms) {
		seekTime = ms;
	}

	/** Starts the URL at seekTime (a live stream at its live edge, 0). */
	public void play(String url) {
		this.url = url;
		position = streamingType == STREAMING_TYPE_LIVE ? 0 : Math.max(seekTime, 0);
		seekTime = 0;
		setPlayerStatus(null);
		playing = true;
		playingSince = SystemClock.uptimeMillis();
	}

	public void stop() {
		position = getCurrentPosition();
		playing = false;
	}

	public boolean isPlaying() {
		return playing;
	}

	/** The position in ms. */
	public int getCurrentPosition() {
		return playing ? position + (int) (SystemClock.uptimeMillis() - playingSince) : position;
	}

	public void setPlayerStatus(String status) {
		this.status = status;
		View view = findView("player_status");
		if (view instanceof TextView) {
			((TextView) view).setText(status);
			view.setVisibility(status == null ? View.GONE : View.VISIBLE);
		}
	}

	/** The stand-in has no full screen to leave, so back is never consumed. */
	public boolean onBackPressed() {
		return false;
	}

	/** The stand-in draws nothing, so a rotation changes nothing. */
	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onDestroy() {
		stop();
		url = null;
	}
}
