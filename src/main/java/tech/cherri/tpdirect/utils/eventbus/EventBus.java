package tech.cherri.tpdirect.utils.eventbus;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tech.cherri.tpdirect.model.IEventObserverable;

public class EventBus implements ITappayEventBus {

    /**
     * Volatile is needed so the double-checked lock below never hands another thread a partly
     * built instance.
     */
    private static volatile EventBus instance = null;
    /**
     * Duplicates are allowed: registering twice delivers each event twice, and unregister removes
     * one occurrence.
     */
    private final ConcurrentLinkedQueue<IEventObserverable> observers = new ConcurrentLinkedQueue<>();
    /**
     * One worker thread delivers events in post order, off the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private EventBus() {
    }

    /**
     * 取單例
     */
    public static EventBus getDefault() {
        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }
        return instance;
    }

    /**
     * Clean all observers and stop the executor for destruct.
     * <p>
     * The next call to {@link #getDefault()} creates a new instance.
     */
    public void destructSelf() {
        while (observers.size() > 0) {
            observers.remove();
        }
        // Queued events that have not started are dropped.
        executor.shutdownNow();
        instance = null;
    }

    /**
     * 檢查 Observable 是否已經註冊
     *
     * @param observerable 一個 Observable
     */
    @Override
    public boolean isRegistered(IEventObserverable observerable) {
        return observers.contains(observerable);
    }

    /**
     * 送出事件，讓註冊的監聽者都有機會拿到處理權
     *
     * @param event 要送出的事件
     * @return 有已註冊的監聽者、事件已排入處理時回傳 true
     */
    @Override
    public synchronized boolean post(Object event) {
        if (observers.isEmpty()) {
            return false;
        }
        EventTask task = new EventTask(event);
        executor.execute(task);
        return true;
    }

    /**
     * 註冊 Observable，這樣你在使用 {@link #post(Object event)} 時，才有辦法對送出的事件做出反應
     *
     * @param observerable 一個 Observable
     */
    @Override
    public synchronized void register(IEventObserverable observerable) {
        observers.add(observerable);
    }

    /**
     * 解除註冊 Observable，讓你送出的事件不要被已註冊的 Observable 所拿取
     *
     * @param observerable 一個 Observable
     */
    @Override
    public synchronized void unregister(IEventObserverable observerable) {
        observers.remove(observerable);
    }

    private class EventTask implements Runnable {

        private final Object event;

        public EventTask(Object event) {
            this.event = event;
        }

        @Override
        public void run() {
            // Observers are read from this bus when the task runs, not when it was posted, so
            // later register or unregister calls change who receives it.
            for (IEventObserverable observerable : observers) {
                observerable.handleEvent(event);
            }
        }
    }
}
