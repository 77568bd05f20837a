package readTest;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.hadoop.conf.Configuration;

/**
 * Runs RepeatTest's reader threads: each repeats its action until the context stops, and the
 * first error a thread hits ends the wait and is rethrown by stop().
 */
public class MultithreadedTestUtil {

  public static class TestContext {
    private final Configuration conf;
    private final List<RepeatingTestThread> threads = Lists.newArrayList();
    /**
     * Volatile so reader threads see the stop flag without taking the lock.
     */
    private volatile boolean stopped = false;
    private Exception err;

    public TestContext(Configuration conf) {
      this.conf = conf;
    }

    public Configuration getConf() {
      return conf;
    }

    public void addThread(RepeatingTestThread t) {
      threads.add(t);
    }

    public void startThreads() {
      for (RepeatingTestThread t : threads) {
        t.start();
      }
    }

    // Returns once millis have passed, or as soon as a thread has failed.
    public synchronized void waitFor(long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      for (long now = System.currentTimeMillis(); err == null && now < end;
          now = System.currentTimeMillis()) {
        // Loops because wait can return early or spuriously; end - now is always positive here,
        // since the loop only runs while now < end.
        wait(end - now);
      }
    }

    public void stop() throws Exception {
      stopped = true;
      for (RepeatingTestThread t : threads) {
        t.join();
      }
      // join() makes each thread's failure visible here.
      if (err != null) throw err;
    }

    private synchronized void threadFailed(Exception e) {
      // Only the first failure is kept; later ones are dropped.
      if (err == null) err = e;
      // Wakes waitFor so the run ends without waiting out its full time.
      notifyAll();
    }
  }

  public static abstract class RepeatingTestThread extends Thread {
    private final TestContext ctx;

    public RepeatingTestThread(TestContext ctx) {
      this.ctx = ctx;
    }

    @Override
    public void run() {
      try {
        setUp();
        try {
          while (!ctx.stopped) {
            doAnAction();
          }
        } finally {
          // tearDown runs even when an action throws; an exception from tearDown then replaces the
          // action's.
          tearDown();
        }
      } catch (Exception e) {
        ctx.threadFailed(e);
      }
    }

    public abstract void setUp() throws Exception;

    public abstract void tearDown() throws Exception;

    public abstract void doAnAction() throws Exception;
  }
}
