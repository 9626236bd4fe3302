/*
 * Callback that an ITappayEventBus calls with each event posted to it.
 */
package tech.cherri.tpdirect.model;

/** Receives the events that EventBus posts. */
public interface IEventObserverable {
    void handleEvent(Object event);
}
