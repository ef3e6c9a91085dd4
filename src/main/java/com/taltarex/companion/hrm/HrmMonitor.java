package com.taltarex.companion.hrm;

import android.content.Context;

/**
 * Abstraction of a HR monitor
 *
 */
public interface HrmMonitor {

    /**
     * Starts reading data from the monitor
     * @param activity The UI activity
     */
    void start(Context activity) throws java.io.IOException;

    /**
     * Listener which will be notified for each HR reading
     * @param listener The listener
     */
    void setListener(MonitorListener listener);

    /**
     * Stops any associated activity
     */
    void stop();

}
