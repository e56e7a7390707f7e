package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

abstract class Operand {
    abstract public Object execute(EvaluationContext context);

    /**
     * Write the Op's parameters to the specified Json object.
     */
    public abstract void writeTo(JSONObject object) throws JSONException;

    public abstract void reset();

    public boolean matches(EvaluationContext ec) {
        return false;
    }

    Operand() {}


}
