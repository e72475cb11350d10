package anubis.awt;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EventQueue
{
    private final ConcurrentLinkedQueue<AWTEvent> q = new ConcurrentLinkedQueue<AWTEvent>();
    
    public static void invokeLater(Runnable runnable)
    {
        // Each call starts its own thread, so runnables may run concurrently and in any order.
        if(runnable != null) new Thread(runnable, "awt-invoke").start();
    }
     
    public static void invokeAndWait(Runnable runnable)
            throws InterruptedException, InvocationTargetException
    {
        // Runs on the caller's thread; exceptions propagate directly instead of being wrapped.
        if(runnable != null) runnable.run();
    }
     
    /**
     * Always false, since there is no dispatch thread.
     */
    public static boolean isDispatchThread(){ return false; }
     
    public void postEvent(AWTEvent theEvent)
    {
        if(theEvent != null) q.offer(theEvent);
    }
     
    /**
     * Blocks by polling every 5 ms until an event arrives; only an interrupt ends the wait.
     */
    public AWTEvent getNextEvent() throws InterruptedException
    {
        AWTEvent e;
        while((e = q.poll()) == null) Thread.sleep(5);
        return e;
    }
     
    public synchronized AWTEvent peekEvent(){ return q.peek(); }
}
