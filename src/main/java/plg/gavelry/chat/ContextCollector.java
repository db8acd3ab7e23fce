package plg.gavelry.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import plg.gavelry.model.ChatMessage;

/**
 * Collects messages posted after a match until:
 *   - N messages have been collected, OR
 *   - finish() is called externally (e.g. on timeout)
 *
 * The completed context list is passed to the onComplete callback.
 */
public class ContextCollector
{
    private final int caseId;
    private final int maxMessages;
    private final Consumer<List<ChatMessage>> onComplete;

    private final List<ChatMessage> collected = new ArrayList<>();
    /**
     * Volatile so isActive reads the current state without taking the monitor.
     */
    private volatile boolean active = true;

    public ContextCollector(int caseId, int maxMessages, Consumer<List<ChatMessage>> onComplete)
    {
        this.caseId      = caseId;
        this.maxMessages = maxMessages;
        this.onComplete  = onComplete;
    }

    /** Called for every new message in the watched world. Returns false if done collecting. */
    public synchronized boolean collect(ChatMessage message)
    {
        // Once finished, the collector keeps returning false, so the buffer drops it.
        if (!active) return false;

        collected.add(message);

        // With maxMessages 3, the third message completes the collector. A limit of zero or less
        // completes on the first message.
        if (collected.size() >= maxMessages)
        {
            finish();
            return false;
        }

        return true;
    }

    public synchronized void finish()
    {
        // onComplete runs at most once, whether finish is reached by the size limit or by an
        // outside call. It runs while this collector's monitor is held.
        if (!active) return;
        active = false;
        onComplete.accept(Collections.unmodifiableList(new ArrayList<>(collected)));
    }

    public int     getCaseId()  { return caseId; }
    public boolean isActive()   { return active; }
}
