package net.talveren.asdk.core.executor;

/**
 * タスクの実行クラス.
 * 
 */
public interface TaskRunner {

    /**
     * @param params Asyncタスクへ渡す引数.
     */
    @SuppressWarnings("unchecked")
    public <Params, Progress, Result> BackgroundTask<Params, Progress, Result>
            executeTask(BackgroundTask<Params, Progress, Result> task, Params... params);

    /**
     * @param runnable Runnableブロックを渡す場合に使用
     */
    public void execute(Runnable runnable);
    
}
