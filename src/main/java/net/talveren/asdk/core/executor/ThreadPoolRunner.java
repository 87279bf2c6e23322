/*
 * Runs background tasks and runnables on one thread pool shared by all instances, sized from
 * ConfigStore settings with built-in defaults. getThreadPool creates the pool on first use and
 * reads each setting through getIntSetting. Both run methods then submit their work to that pool.
 */
package net.talveren.asdk.core.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.talveren.asdk.core.session.ConfigStore;

/**
 * ThreadPoolExecutor を使用するためのラッパー.
 * 
 * スレッドプール管理のパラメータ値は {@link ConfigStore} から取得し、指定がない場合はデフォルト値を使用<br>
 * 項目には {@link ConfigStore} の {@code get} メソッドを使用<br>
 * e.g.<br>
 * coreThreadPoolSize=5 <br>
 * maxThreadPoolSize=128 <br>
 * threadKeepAlive=1000
 * <br>
 * スレッドプール実装は、{@link ThreadPoolExecutor} + {@link LinkedBlockingQueue} を使用<br>
 * 
 */
public class ThreadPoolRunner implements TaskRunner {
    
	// 最小スレッド数
    private static final int corePoolSize = 5;

    // 最大スレッド数
    private static final int maxPoolSize = 128;
    
    // 生存時間(ミリ秒) ※ corePoolSize を超えたスレッドにのみ有効
    private static final int keepAliveMillis = 1000;
    
    private static Executor executor;

    /**
     * スレッドプールの設定値を取得して返す.
     */
    private static int getIntSetting(String key, int defaultValue) {
        // A missing key, or a value Integer.parseInt cannot read such as "abc", falls back to
        // defaultValue; no range check is made here.
        if (ConfigStore.hasKey(key)) {
            try {
                return Integer.parseInt(ConfigStore.get(key));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }
    
    private static synchronized Executor getThreadPool() {
    	
        // Settings are read only once, when the first task arrives, so later ConfigStore changes
        // do not resize the pool.
        if (executor == null) {
            int coreThreadPoolSize = getIntSetting("coreThreadPoolSize", corePoolSize);
            int maxThreadPoolSize = getIntSetting("maxThreadPoolSize", maxPoolSize);
            int threadKeepAlive = getIntSetting("threadKeepAlive", keepAliveMillis);
            
            // ThreadPoolExecutor throws IllegalArgumentException for a negative core size, a zero
            // or negative maximum, a maximum below the core size, or a negative keep-alive, and
            // executor then stays null. With an unbounded LinkedBlockingQueue, threads beyond the
            // core size start only when the queue refuses a task.
            ThreadPoolExecutor pool = new ThreadPoolExecutor(coreThreadPoolSize,
                            maxThreadPoolSize, threadKeepAlive, TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

                                // Numbers this pool's threads from 1, e.g. "BackgroundTask #1",
                                // then "BackgroundTask #2".
                                private final AtomicInteger counter = new AtomicInteger(1);

                                @Override
                                public Thread newThread(Runnable r) {
                                    return new Thread(r, BackgroundTask.class.getSimpleName() +" #"
                                            + counter.getAndIncrement());
                                }
                                
                            });
            executor = pool;
        }
        return executor;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <Params, Progress, Result> BackgroundTask<Params, Progress, Result> executeTask(
    		BackgroundTask<Params, Progress, Result> task, Params... params) {
    	return task.executeOnExecutor(getThreadPool(), params);
    }
    
    @Override
    public void execute(Runnable runnable) {
    	getThreadPool().execute(runnable);
    }
    
}
