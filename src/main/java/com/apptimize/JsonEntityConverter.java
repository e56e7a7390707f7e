package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a {@link Converter} and additionally lets the entity write itself to,
 * and read its attributes from, the JSON object.
 *
 * @param <E> The entity type.
 */
public class JsonEntityConverter<E extends Entity> implements Converter<JSONObject, E> {

    public static <E extends Entity> JsonEntityConverter wrap(Converter<JSONObject, E> delegate) {
        return new JsonEntityConverter(delegate);
    }

    private Converter<JSONObject, E> delegate;

    private JsonEntityConverter(Converter<JSONObject, E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public JSONObject toJson(E entity) throws JSONException {
        JSONObject json = delegate.toJson(entity);
        entity.writeTo(json);
        return json;
    }


    @Override
    public E fromJson(JSONObject json) throws JSONException {
        E entity = delegate.fromJson(json);
        entity.setAttributes(JsonConverter.toStringMap(json));
        return entity;
    }

    @Override
    public Class<JSONObject> getJsonClass() {
        return JSONObject.class;
    }


    @Override
    public Class<? extends E> getEntityClass() {
        return delegate.getEntityClass();
    }

}
