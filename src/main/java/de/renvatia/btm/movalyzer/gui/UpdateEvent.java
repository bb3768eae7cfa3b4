package de.renvatia.btm.movalyzer.gui;

/**
 * Interface for different update events
 */
public interface UpdateEvent {
    void notifyListeners();

    void clearListeners();

    void removeListener(UpdateListener listener);
}
