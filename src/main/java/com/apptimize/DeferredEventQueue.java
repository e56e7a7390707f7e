/*
 * Holds queued events until a dispatcher is attached, then replays them in list order in deferred
 * mode, under one lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class DeferredEventQueue
{
    public synchronized void attach(EventDispatcher dispatcher)
    {
        // Only the first attach takes effect; later calls replay nothing.
        if (target == null)
        {
            target = dispatcher;
            for (QueuedEvent<?, ?> event : pending)
            {
                dispatcher.dispatch(event, DispatchMode.DEFERRED);
            }
        }
    }

    private EventDispatcher target;
    private List<QueuedEvent<?, ?>> pending = new ArrayList<QueuedEvent<?, ?>>();
}
