package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class DeferredEventQueue
{
    public synchronized void attach(EventDispatcher dataLayer)
    {
        if (target == null)
        {
            target = dataLayer;
            for (QueuedEvent<?, ?> event : pending)
            {
                dataLayer.dispatch(event, DispatchMode.DEFERRED);
            }
        }
    }

    private EventDispatcher target;
    private List<QueuedEvent<?, ?>> pending = new ArrayList<QueuedEvent<?, ?>>();
}
