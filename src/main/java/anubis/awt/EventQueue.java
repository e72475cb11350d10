/*
 * Two separate mechanisms share this class. Static invokeLater hands runnables to one shared
 * daemon thread, while invokeAndWait runs its runnable on the caller's thread right away. Each
 * instance keeps its own lock-free event queue, filled by postEvent and drained by getNextEvent,
 * which sleeps 5 ms between polls until an event arrives.
 */
package anubis.awt;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventQueue
{
    private final ConcurrentLinkedQueue<AWTEvent> q = new ConcurrentLinkedQueue<AWTEvent>();

    /** One daemon thread runs the posted runnables, one at a time and in the order posted. */
    private static final ExecutorService dispatch = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "awt-invoke");
        t.setDaemon(true);
        return t;
    });
    
    public static void invokeLater(Runnable runnable)
    {
        if(runnable != null) dispatch.execute(runnable);
    }
     
    public static void invokeAndWait(Runnable runnable)
            throws InterruptedException, InvocationTargetException
    {
        // Runs synchronously on the caller's thread, so it is not ordered after runnables already
        // queued by invokeLater.
        if(runnable != null) runnable.run();
    }
     
    /**
     * Always false, even on the thread that runs invokeLater's runnables.
     */
    public static boolean isDispatchThread(){ return false; }
     
    public void postEvent(AWTEvent theEvent)
    {
        // Null events are dropped here, as invokeLater drops null runnables.
        if(theEvent != null) q.offer(theEvent);
    }
     
    public AWTEvent getNextEvent() throws InterruptedException
    {
        AWTEvent e;
        while((e = q.poll()) == null) Thread.sleep(5);
        return e;
    }
     
    public synchronized AWTEvent peekEvent(){ return q.peek(); }
}
