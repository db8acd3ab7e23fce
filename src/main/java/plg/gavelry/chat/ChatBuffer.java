/*
 * Keeps, per world name, a bounded deque of the newest chat messages and a list of collectors that
 * are shown each new message. add appends and trims under the lock, copies that world's
 * collectors, and calls them outside the lock. It then removes, in one locked step, every
 * collector that reported it was done. getContext reads the newest entries, and register and
 * unregister edit the collector lists.
 */
package plg.gavelry.chat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import plg.gavelry.model.ChatMessage;

/**
 * Per-world rolling buffer of recent chat messages.
 * Serves as the pre-context source and feeds active ContextCollectors.
 *
 * IMPORTANT: listeners must never be called while any lock is held.
 * ArrayList snapshots are taken inside the lock, then iterated outside it.
 */
public class ChatBuffer
{
    /**
     * Upper bound on messages kept per world; with a capacity of 0 every add leaves that world's
     * buffer empty.
     */
    private final int capacity;
    private final Map<String, Deque<ChatMessage>>     buffers    = new ConcurrentHashMap<>();
    private final Map<String, List<ContextCollector>> collectors = new ConcurrentHashMap<>();

    public ChatBuffer(int capacity)
    {
        this.capacity = capacity;
    }


    public void add(String world, ChatMessage message)
    {
        synchronized (this)
        {
            Deque<ChatMessage> buf = buffers.computeIfAbsent(world, k -> new ArrayDeque<>());
            buf.addLast(message);
            while (buf.size() > capacity) buf.pollFirst();
        }

        List<ContextCollector> snapshot;
        synchronized (this)
        {
            List<ContextCollector> active = collectors.getOrDefault(world, List.of());
            // The copy lets register and unregister change the live list while collectors run
            // below.
            snapshot = new ArrayList<>(active);
        }

        List<ContextCollector> done = new ArrayList<>();
        // A collector that returns false is finished; these are only gathered here and removed
        // later in one locked step.
        for (ContextCollector c : snapshot)
            if (!c.collect(message))
                done.add(c);

        if (!done.isEmpty())
        {
            synchronized (this)
            {
                // The world's list may have been dropped by clear in the meantime, hence the null
                // check.
                List<ContextCollector> list = collectors.get(world);
                if (list != null) list.removeAll(done);
            }
        }
    }

    public synchronized List<ChatMessage> getContext(String world, int limit)
    {
        Deque<ChatMessage> buf = buffers.getOrDefault(world, new ArrayDeque<>());
        List<ChatMessage> all = new ArrayList<>(buf);
        // With 10 buffered messages and limit 4, from is 6 and the last four are returned oldest
        // first; a limit above the size yields every message, and an unknown world yields an empty
        // list.
        int from = Math.max(0, all.size() - limit);
        return Collections.unmodifiableList(all.subList(from, all.size()));
    }

    public synchronized void register(String world, ContextCollector collector)
    {
        collectors.computeIfAbsent(world, k -> new ArrayList<>()).add(collector);
    }

    public synchronized void unregister(String world, ContextCollector collector)
    {
        List<ContextCollector> list = collectors.get(world);
        if (list != null) list.remove(collector);
    }

    public void clear(String world)
    {
        buffers.remove(world);
        collectors.remove(world);
    }
}
