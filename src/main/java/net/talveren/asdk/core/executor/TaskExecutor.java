package net.talveren.asdk.core.executor;

/**
 * TaskRunner を生成するクラス.
 * 
 * Thread 1本で実行する {@link SingleThreadRunner}
 * または スレッドプールを使用する {@link ThreadPoolRunner}
 * 
 * 使用する Runner はスレッド構成、実行方式を考慮した上で選択すること
 * 
 */
public class TaskExecutor {

    /**
     * Thread 一本構成
     */
    public static final int SINGLE_THREAD = 1;

    /**
     * Thread プール構成
     */
    public static final int THREAD_POOL = 2;

    /**
     * TaskRunner を生成して返す.
     * 
     * @param type 生成させたい TaskRunner のタイプを int 値で指定
     * @return TaskRunner 出力、未知のタイプの場合は null
     */
    public static TaskRunner create(final int type) {
        // Each call returns a new runner, but runners of one type share that type's static
        // executor. Any other type value returns null.
        switch (type) {
        case SINGLE_THREAD:
            return new SingleThreadRunner();
        case THREAD_POOL:
            return new ThreadPoolRunner();
        }
		return null;
    }
    
}
