/*
 * Filter that keeps each Event unchanged, so getCurrentEvent returns the latest event, with null
 * as the starting value.
 */
package com.apptimize;

class PassThroughConverter extends Filter<Event,Event> {

    public PassThroughConverter () {
        super(Event.class, null);
    }
    public Event getCurrentEvent() {
        return getValue();
    }

    @Override
    protected Event convert(Event event) {
        return event;
    }
}
