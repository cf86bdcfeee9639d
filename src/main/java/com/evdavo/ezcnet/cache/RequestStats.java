package com.evdavo.ezcnet.cache;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Counts storage requests and accumulates their durations, per operation (1 read, 2 write,
 * 3 other) and phase (1 total, 2 processing, 3 store round trip).
 */
public class RequestStats {

	private static final int OPS = 4;
	private static final int PHASES = 4;
	private static final AtomicLongArray counts = new AtomicLongArray(OPS * PHASES);
	private static final AtomicLongArray totalMillis = new AtomicLongArray(OPS * PHASES);

	public static void record(int op, int phase, long start, long end, String key) {
		if (op < 0 || op >= OPS || phase < 0 || phase >= PHASES)
			return;
		int slot = op * PHASES + phase;
		counts.incrementAndGet(slot);
		totalMillis.addAndGet(slot, end - start);
	}
}
