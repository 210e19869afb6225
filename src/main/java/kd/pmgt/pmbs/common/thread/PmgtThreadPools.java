package kd.pmgt.pmbs.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 项目管理线程池
 */
public class PmgtThreadPools {

    /**
     * Runs the lookups of the project reports; its threads are daemons, so they never keep a run alive.
     */
    public static final ExecutorService PROJECT_REPORT_POOL = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "pmgt-project-report");
        thread.setDaemon(true);
        return thread;
    });
}
