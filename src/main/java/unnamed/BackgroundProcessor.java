/*
 * Runs one item-processing pass in two hops. scheduleProcess submits a task to the executor, and
 * that task posts processAll to the UiDispatcher. processAll then passes every item from the data
 * source to the processor with the argument 1. The processing itself runs wherever the dispatcher
 * runs posted work, not on the executor, and processAll always returns null.
 */
package unnamed;

import java.util.concurrent.Executor;

public class BackgroundProcessor {
    public final Executor executor;
    public final DataSource dataSource;
    public final ItemProcessor processor;
    public final UiDispatcher uiDispatcher;

    public BackgroundProcessor(Executor executor, DataSource dataSource, ItemProcessor processor, UiDispatcher uiDispatcher) {
        this.executor = executor;
        this.dataSource = dataSource;
        this.processor = processor;
        this.uiDispatcher = uiDispatcher;
    }

    public void scheduleProcess() {
        executor.execute(() -> processOnUiThread());
    }

    public final Object processAll() {
        for (Item item : dataSource.getItems()) {
            processor.process(item, 1);
        }
        return null;
    }

    public final void processOnUiThread() {
        uiDispatcher.post(() -> processAll());
    }
}
