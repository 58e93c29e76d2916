package net.syralia.util.log;

/**
 * Names the thread a log line belongs to. A worker thread calls setThreadLogInfo() first; an
 * object that logs from other threads (timers) keeps the result of getThreadLogInfo() and passes
 * it to Log.
 */
public class ThreadLogInfo {

    private static final ThreadLocal current = new ThreadLocal();

    private String threadName;

    private ThreadLogInfo(String threadName) {
        this.threadName = threadName;
    }

    /**
     * Records the calling thread as the owner of the lines it logs.
     */
    public static void setThreadLogInfo() {
        current.set(new ThreadLogInfo(Thread.currentThread().getName()));
    }

    /**
     * @return the calling thread's info, made on first use.
     */
    public static ThreadLogInfo getThreadLogInfo() {
        ThreadLogInfo info = (ThreadLogInfo) current.get();
        if (info == null) {
            setThreadLogInfo();
            info = (ThreadLogInfo) current.get();
        }
        return info;
    }

    public String toString() {
        return threadName;
    }
}
