package com.ixtavik.hraa.gui.bitmonitor;

public interface ToggleListener {

    /**
     * Implementing the method is required by the @link{ToggleListener} interface.
     * @param newState   The usual state the application wants the @link{BitMonitor} widget to switch to.
     * @return Boolean indicating whether to accept or reject the toggle request from the click.
     */
    boolean confirmToggle(boolean newState);

}
