/*
 * Paces a transfer by sleeping whenever the bytes counted so far, taken as one millisecond per
 * tickBytes, run ahead of the milliseconds elapsed since construction.
 */
package com.evdavo.storage;

import java.util.Date;

public class RateLimiter {
	
	long bytesWritten = 0;
	long tickBytes = 100000000;
	long lastTime = 0; 
	
	public RateLimiter(long limit) {
		// Example: a limit of 1,000,000 gives tickBytes 100, so after 50,000 bytes delta is 500
		// and a call at 300 ms sleeps 200 ms.
		tickBytes = Math.max(1, limit/10000);
		lastTime = new Date().getTime();
	}
	
	public void throttle(long bytesJustWritten)  {
		bytesWritten += bytesJustWritten;
		long delta = bytesWritten / tickBytes;
		long datime = new Date().getTime();
		if (datime - lastTime < delta) {
			try {
				Thread.sleep(delta - (datime-lastTime));
			} catch (InterruptedException e) {
				// Keep the interrupt status for the caller
				Thread.currentThread().interrupt();
			}
		}
	}
}
