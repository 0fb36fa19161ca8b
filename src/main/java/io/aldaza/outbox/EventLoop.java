/*
 * Runs posted Runnables one at a time on a single background thread, ordered by due time and, for
 * equal times, by posting order. post adds a Timer under the object's lock and wakes the thread.
 * runOnce runs every Timer that is due, then sleeps until the next one is due or until it is
 * notified. runOrPost lets code already on the loop thread run inline, so all loop work stays on
 * one thread.
 */
package io.aldaza.outbox;

import io.aldaza.Log;

import java.util.PriorityQueue;

class EventLoop {

    /**
     * Guarded by this object's monitor; post and runOnce touch it only inside synchronized code.
     */
    private final PriorityQueue<Timer> timers = new PriorityQueue<>();
    private volatile boolean exit = false;
    private volatile boolean exitWhenDone = false;
    private Thread thread = null;

    void exit() {
        exit = true;
        synchronized (this) {
            notify();
        }
    }

    void runInBackground() {
        if (thread == null) {
            thread = new Thread(() -> {
                while (!exit && runOnce()) ;
            }, "Thread-EventLoop");
            //noinspection ConstantConditions
            thread.start();
        }
    }

    private boolean runOnce() {
        while (true) {
            Timer timer = null;
            synchronized (this) {
                // The Timer is taken under the lock but run outside it, so other threads can post
                // while it runs.
                if ((timer = timers.peek()) != null && timer.expiration <= System.currentTimeMillis()) {
                    timer = timers.poll();
                } else {
                    timer = null;
                }
            }
            if (timer != null) {
                try {
                    timer.runnable.run();
                } catch (Throwable e) {
                    // A Runnable that throws is logged, and the loop goes on to the next Timer.
                    Log.exception(e);
                }
            } else {
                break;
            }
        }
        synchronized (this) {
            try {
                if (timers.size() == 0) {
                    if (exitWhenDone) {
                        return false;
                    }
                    // With nothing queued, this waits until post or exit calls notify.
                    wait(0);
                } else {
                    final long timeout = timers.peek().expiration - System.currentTimeMillis();
                    // A timer that fell due in the meantime skips the wait, and the loop runs it
                    // on the next pass.
                    if (timeout > 0) {
                        wait(timeout);
                    }
                }
            } catch (InterruptedException e) {
            }
        }
        return true;
    }

    void post(final Runnable runnable) {
        post(0, runnable);
    }

    private long sub = 0;
    private long last = 0;

    synchronized void post(final long timeout, final Runnable runnable) {
        final long expiration = System.currentTimeMillis() + timeout;
        // Consecutive posts that land on the same millisecond get rising sub values; two posts
        // made at 100 ms with no delay get sub 0 and 1 and run in that order.
        if (last == expiration) {
            ++sub;
        } else {
            sub = 0;
        }
        last = expiration;
        timers.add(new Timer(sub, expiration, runnable));
        notify();
    }

    void runOrPost(final Runnable runnable) {
        // On the loop thread the Runnable runs at once, ahead of anything already queued.
        if (Thread.currentThread().equals(thread)) {
            runnable.run();
        } else {
            post(0, runnable);
        }
    }

    final static class Timer implements Comparable<Timer> {

        final long sub;
        final long expiration;
        final Runnable runnable;

        Timer(final long sub, final long expiration, final Runnable runnable) {
            this.sub = sub;
            this.expiration = expiration;
            this.runnable = runnable;
        }

        @Override
        public int compareTo(Timer b) {
            // Equal expirations fall back to sub, which keeps same-millisecond posts in order.
            if (expiration == b.expiration) {
                return Long.compare(sub, b.sub);
            }
            return Long.compare(expiration, b.expiration);
        }

        @Override
        public boolean equals(Object b) {
            return false;
        }

        @Override
        public int hashCode() {
            return 0;
        }

    }

}
