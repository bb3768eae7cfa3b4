package de.renvatia.btm.movalyzer.gui;

/**
 * Every class, which needs to react on an update event from another class should implement this interface
 */
public interface UpdateListener {

    /**
     * Is called when something has changed, which needs to be attended
     * @param event Type of the update event
     */
    void onUpdate(UpdateEvent event);
}
