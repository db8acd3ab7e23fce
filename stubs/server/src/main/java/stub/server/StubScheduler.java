// Stand-in of the Paper server (stubs/): the scheduler. Main-thread tasks run at a later tick on
// the thread that runs the console lines; async tasks run on a pool.
package stub.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StubScheduler implements BukkitScheduler {
    private final StubServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<Task> queue =
            new PriorityQueue<>(Comparator.comparingLong(Task::due).thenComparingInt(Task::getTaskId));
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Server Async Task");
        t.setDaemon(true);
        return t;
    });
    private long tick;

    StubScheduler(StubServer server) { this.server = server; }

    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Runnable body;
        private final boolean async;
        private final long period;
        private long due;

        Task(Plugin plugin, Runnable body, boolean async, long due, long period) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.due = due;
            this.period = period;
        }

        long due() { return due; }
        @Override public int getTaskId() { return id; }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName()
                        + " generated an exception", t);
            }
        }
    }

    private synchronized Task add(Plugin plugin, Runnable body, boolean async, long delay, long period) {
        Task t = new Task(plugin, body, async, tick + Math.max(1, delay), period);
        queue.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, false, 1, -1); }

    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, true, tick, -1);
        submit(t);
        return t;
    }

    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, true, delay, period);
    }

    private synchronized void submit(Task t) { running.add(pool.submit(t::run)); }

    /** Runs n ticks at once: each runs the main-thread tasks due and starts the async ones. */
    public void tick(long n) {
        for (long i = 0; i < n; i++) {
            List<Task> due = new ArrayList<>();
            synchronized (this) {
                tick++;
                while (!queue.isEmpty() && queue.peek().due <= tick) due.add(queue.poll());
            }
            for (Task t : due) {
                if (t.async) submit(t); else t.run();
                // A period of 0 or less makes this a one-shot task here, whereas Bukkit's
                // scheduler treats a period of 0 as 1 and repeats the task every tick.
                if (t.period > 0) {
                    synchronized (this) {
                        t.due = tick + t.period;
                        queue.add(t);
                    }
                }
            }
        }
    }

    /** Waits for the async tasks, then ticks while main-thread tasks are due at the next tick. */
    void settle() {
        for (int i = 0; i < 1000; i++) {
            List<Future<?>> waiting;
            synchronized (this) {
                waiting = new ArrayList<>(running);
                running.clear();
            }
            for (Future<?> f : waiting) {
                try {
                    f.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException ignored) {
                    // Logged by the task itself.
                }
            }
            synchronized (this) {
                boolean pending = !running.isEmpty()
                        || queue.stream().anyMatch(t -> t.due <= tick + 1);
                if (!pending) return;
            }
            tick(1);
        }
    }

    synchronized void cancelTasks(Plugin plugin) {
        queue.removeIf(t -> t.plugin == plugin);
    }

    void shutdown() {
        settle();
        pool.shutdownNow();
    }
}
