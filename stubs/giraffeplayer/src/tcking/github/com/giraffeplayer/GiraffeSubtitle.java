/*
 * Stand-in for GiraffeSubtitle of the app's changed copy of the GiraffePlayer video player
 * (tcking.github.com.giraffeplayer): one subtitle line and the time it shows at.
 */
package tcking.github.com.giraffeplayer;

public class GiraffeSubtitle {

	public final int time;
	public final String text;

	public GiraffeSubtitle(int time, String text) {
		this.time = time;
		this.text = text;
	}
}
