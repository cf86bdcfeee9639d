/*
 * Paces retry loops. Each advance call uses one attempt and returns false once maxAttempts are
 * used. Otherwise it sleeps a random delay that grows with the attempt index and with the
 * milliseconds since the previous advance, capped at maxDelayMs.
 */
package com.evdavo.storage.kvstorage;

import java.util.Date;
import java.util.Random;

public class Backoff
{
	private static Random random=new Random();

	private int maxAttempts=50;
	private int maxDelayMs=500;

	private int attempts=0;
	long lastTime=0;
	boolean linear=false;

	public Backoff(int max, boolean lin)
	{
		lastTime=(new Date()).getTime();
		attempts=0;
		maxAttempts=max;
		linear=lin;
	}

	public boolean advance()
	{
		if(attempts>=maxAttempts) return false;

		long currentTime=(new Date()).getTime();
		int timeDiff=(int)(currentTime-lastTime);
		if(timeDiff==0)
		{
			timeDiff=1;
		}
		else if(timeDiff<0) timeDiff=100;
		lastTime=currentTime;

		sleepBackoff(attempts, timeDiff);
		attempts++;
		return true;
	}

	private void sleepBackoff(int loop, int diff)
	{
		if(linear)
		{
			if(loop<=2) return;
		}
		else
		{
			if(loop<=0) return;
		}

		// The bound is 2*diff/loop + diff*(loop/2); e.g. diff 10 and loop 4 give 5+20=25, so 0..24
		// ms before the cap, plus random nanoseconds under a millisecond.
		long loopSeconds=random.nextInt(2*diff/loop+diff*(loop/2));
		int loopMs=random.nextInt(1000*1000);
		if(loopSeconds>maxDelayMs) loopSeconds=maxDelayMs;
		try
		{
			Thread.sleep(loopSeconds,loopMs);
		}
		catch(Throwable t)
		{
			if(t instanceof InterruptedException) Thread.currentThread().interrupt();
		}
	}

}
