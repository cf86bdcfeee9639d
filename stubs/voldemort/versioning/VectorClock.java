// Stand-in for the Voldemort client/server (voldemort.versioning.VectorClock), which no registry serves.
// A simple counter-based version: the server hands out increasing counters, and a version
// descends from another when its counter is not lower.
package voldemort.versioning;

import java.io.Serializable;
import java.util.Date;

public class VectorClock implements Version, Serializable, Cloneable {

	private final long counter;
	private final long timestamp;

	/** The empty version: it descends from no stored version. */
	public VectorClock() {
		this(0L, System.currentTimeMillis());
	}

	public VectorClock(long counter, long timestamp) {
		this.counter = counter;
		this.timestamp = timestamp;
	}

	public long getCounter() {
		return counter;
	}

	/** Time of the write that made this version, in milliseconds. */
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public VectorClock clone() {
		return new VectorClock(counter, timestamp);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VectorClock && ((VectorClock) o).counter == counter;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(counter);
	}

	@Override
	public String toString() {
		return "version(" + counter + ") ts:" + new Date(timestamp);
	}
}
