package com.apptimize;

class PassThroughConverter extends Filter<Event,Event> {

    public PassThroughConverter () {
        super(Event.class, null);
    }
    @Override
    protected Event convert(Event event) {
        return event;
    }
}
