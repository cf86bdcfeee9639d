/*
 * Runs one background thread that repeatedly reads the "deletefid" queue and removes the stored
 * chunks named by each entry, then waits up to ten seconds before the next pass. The first call to
 * getInstance creates the instance and starts its thread, and start only makes that call. The loop
 * ends once stopped is true or the thread is interrupted. Any throwable that escapes the loop is
 * logged and ends the thread.
 */
package com.evdavo.ezcnet;

import com.evdavo.storage.chunk.ChunkStore;
import com.evdavo.storage.queue.QueueReader;

public class AsyncFileDeleteEngine implements Runnable {

    String defaultDate = "19810101000000000";

    private boolean stopped = false;
    private static AsyncFileDeleteEngine instance = null;

    public static AsyncFileDeleteEngine getInstance() {
        if (instance != null)
            return instance;
        instance = new AsyncFileDeleteEngine();
        Thread t = new Thread(instance);
        t.setName("FileDeleteEngine");
        t.start();

        return instance;
    }

    public AsyncFileDeleteEngine() {
        Log.logWithWriter("", "Created EzcAsynchFileDeleteEngine: manages file deletions", 2, null);
    }

    @Override
    public void run() {
        try {
            while (stopped == false && Thread.currentThread().isInterrupted() == false) {
                deletePendingFiles();
                waitForWork();
                if (stopped == true)
                    return;
                if (Thread.currentThread().isInterrupted())
                    return;
            }
        } catch (Throwable t) {
            Log.logException(t);
        }
    }

    protected synchronized void waitForWork() {
        try {
            // The wait is on this instance's monitor, so it returns after ten seconds or earlier
            // on a notify. The method must be synchronized, since calling wait without holding the
            // monitor throws.
            wait(10000); // Sleep process
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the checks in run see it and leave the loop.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            Log.logException(t);
        }
    }

    private void deletePendingFiles() {

        // Each pass builds a fresh admin context, and both the queue and the chunk store use it.
        UserCredentials w = UserCredentials.createAdmin();
        XmlResponse p = new XmlResponse("DEFAULT");

        p.setWorkspace(w);

        try {
            QueueReader b1 = new QueueReader();

            // On se positionne au bon endroit dans la queue
            b1.open(p, "deletefid");

            while (b1.hasNext()) {

                String s = b1.next();

                if (s == null || "".equals(s)) {
                    continue;
                }

                // Each entry is split by Constants.SEMICOLON into a request id and then a file id.
                // An entry with fewer than two parts is skipped, and any extra parts are ignored.
                String[] parts = Constants.SEMICOLON.split(s);

                if (parts == null || parts.length < 2) {
                    continue;
                }

                String requestId = parts[0];
                String fid = parts[1];

                try {
                    new ChunkStore(p, fid, requestId, 0).removeAll();
                } catch (Throwable t) {
                    p.logError(t);
                }
            }

        } catch (Exception e) {
            // A failure while opening or reading the queue ends only this pass. run still waits
            // and then tries again.
            Log.logException(e);
        }
    }

    public static void start() {
        AsyncFileDeleteEngine.getInstance();
    }
}
