package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

abstract class Operand {
    abstract public Object execute(EvaluationContext context);

    /**
     * Writes the operand's parameters to the specified JSON object.
     */
    public abstract void writeTo(JSONObject object) throws JSONException;

    public abstract void reset();

    public boolean comparesAsVersion(EvaluationContext context) {
        return false;
    }

    Operand() {}


}
