/*
 * register and unregister manage the observers that post delivers events to, and isRegistered
 * reports whether an observer is currently among them.
 */
package tech.cherri.tpdirect.utils.eventbus;

import tech.cherri.tpdirect.model.IEventObserverable;

/** An event bus that hands posted events to its registered observers. */
public interface ITappayEventBus {
    boolean isRegistered(IEventObserverable observer);

    boolean post(Object event);

    void register(IEventObserverable observer);

    void unregister(IEventObserverable observer);
}
