/*
 * Base for game phases. Constructing one makes it Engine.state.phase, creates the shared
 * four-entry cache if it is missing, and stores the start time in times[0]. times[1] later holds
 * the time a pause began.
 */
package unnamed;

public abstract class Phase {

	public boolean active;
	public boolean paused;
	public boolean ended;
	public long[] times;
	public int frames;
	public boolean live;
	public boolean changed;
	public int timer;
	public short[] buffer;
	public short[] pending;

	public Phase() {
		times = null;
		this.active = true;
		this.paused = false;
		this.ended = false;
		this.changed = true;
		this.frames = 0;
		this.timer = 0;
		this.live = true;
		this.buffer = new short[33];
		this.pending = new short[33];
		// Engine.state must be set before any Phase is constructed.
		Engine.state.phase = this;
		if (Engine.state.cache == null) {
			Engine.state.cache = new Cache(4);
		}
		this.times = new long[2];
		this.times[0] = System.currentTimeMillis();
		this.times[1] = 0;
	}
}
