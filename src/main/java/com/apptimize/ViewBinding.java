/*
 * Links one named property of an Android view to a value type through three parts: an accessor
 * that knows the value class and its JSON form, a converter between value and view-level types,
 * and a binder that reads and writes the view. Reading goes through the binder, then the
 * converter's fromViewValue. Writing goes through the converter's toViewValue, then the binder.
 * snapshot wraps a read value as JSON under the binding's name. A binding can also collect
 * reflected methods and register setter hooks with a BindingRegistry. Log and error texts come
 * from a string table built once at class load.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * S is the value type, T the view-level type the converter produces and the binder accepts, and V
 * the view type the binder targets.
 */
public class ViewBinding<S, T, V> {
    private static final String TAG = ViewBinding.class.getSimpleName();
    private ValueAccessor<S> accessor;
    private ValueConverter<S, T> converter;
    private ViewBinder<T, V> binder;
    private String name;
    /**
     * Filled by addMethod and exposed by getMethods only as a read-only view.
     */
    private List<Method> methods = new ArrayList<Method>();

    private ViewBinding(final String name, final ValueAccessor<S> accessor, final ValueConverter<S, T> converter, final ViewBinder<T, V> binder) {
        this.name = name;
        this.accessor = accessor;
        this.converter = converter;
        this.binder = binder;
    }

    public static <S, T, V> ViewBinding<S, T, V> create(final String name, final ValueAccessor<S> accessor, final ValueConverter<S, T> converter, final ViewBinder<T, V> binder) {
        return new ViewBinding<S, T, V>(name, accessor, converter, binder);
    }

    /**
     * Numeric overload: the NumberType itself acts as the accessor, and a NumberConverter built
     * from its number type fixes the view-level type to Integer.
     */
    public static <V> ViewBinding<Number, Integer, V> create(final String name, final NumberType type, final ViewBinder<Integer, V> binder) {
        return create(name, type, new NumberConverter(type.getNumberType()), binder);
    }

    /**
     * Builds the binder reflectively from the view class, the primitive int type and the binding
     * name, then defers to the overload above.
     */
    public static <V> ViewBinding<Number, Integer, V> create(final String name, final NumberType type, final Class<V> viewClass) {
        return create(name, type, ReflectiveBinder.createBinder(viewClass, Integer.TYPE, name));
    }

    public String getName() {
        return this.name;
    }

    public ValueConverter<S, T> getConverter() {
        return this.converter;
    }

    public ViewBinder<T, V> getBinder() {
        return this.binder;
    }

    public S readValue(final View view) throws JSONException, ViewException {
        // The view is checked against the binder's view class first, so a wrong view type surfaces
        // as a JSONException and not as a ClassCastException from the cast below.
        if (!this.binder.getViewClass().isInstance(view)) throw new JSONException(String.format(strings[2], this.name, this.binder.getViewClass(), view));
        return this.converter.fromViewValue(this.binder.getValue(this.binder.getViewClass().cast(view)));
    }

    /**
     * Unlike readValue, this reports failure by logging and returning false instead of throwing.
     * Both type mismatches and any JSONException share one log message, while a ViewException from
     * the binder gets another.
     */
    @SuppressWarnings("unchecked")
    public boolean writeValue(final View view, final Object value) {
        try {
            final Class<?> cls = this.accessor.getValueClass();
            try {
                if (!cls.isInstance(value)) throw new JSONException(String.format(strings[5], this.name, this.accessor.getValueClass(), value, value.getClass()));
            } catch (JSONException ex) {
                throw ex;
            }
            try {
                if (!this.binder.getViewClass().isInstance(view)) throw new JSONException(String.format(strings[3], this.name, this.binder.getViewClass(), view));
            } catch (JSONException ex) {
                throw ex;
            }
            // Both instance checks have passed, so these casts succeed; the value is converted to
            // the view-level type before the binder sets it.
            this.binder.setValue(this.binder.getViewClass().cast(view), this.converter.toViewValue((S) cls.cast(value)));
            return true;
        } catch (JSONException e) {
            SdkLog.error(TAG, String.format(strings[6], this.name), e);
        } catch (ViewException e) {
            SdkLog.error(TAG, String.format(strings[4], this.name), e);
        }
        return false;
    }

    public JSONObject snapshot(final View view) throws JSONException, ViewException {
        final S value = this.readValue(view);
        // A null read yields a null snapshot rather than an empty JSON object, so callers must
        // handle null.
        if (value == null) {
            return null;
        }
        return this.accessor.toJson(this.name, value);
    }

    public List<Method> getMethods() {
        return Collections.unmodifiableList(this.methods);
    }

    public void addMethod(final Method method) {
        this.methods.add(method);
    }

    /**
     * Registers this binding with the setter as a hook and returns this for chaining.
     */
    public ViewBinding attach(final BindingRegistry registry, final Method setter) {
        registry.addHook(this, setter);
        return this;
    }

    public ViewBinding attach(final BindingRegistry registry, final String name, final Class<?>... argumentTypes) {
        try {
            // getDeclaredMethod finds only methods declared directly on the view class, not
            // inherited ones. A missing method is logged at debug level, and the binding is
            // returned with no hook added.
            this.attach(registry, this.binder.getViewClass().getDeclaredMethod(name, argumentTypes));
        } catch (NoSuchMethodException e) {
            SdkLog.debug(TAG, ViewBinding.strings[1] + name + ViewBinding.strings[0] + this.binder.getViewClass());
        }
        return this;
    }

    /**
     * Message table read by index: 2 and 3 format view type mismatches on read and write, 5 a
     * value type mismatch, 4 and 6 write failures, and 0 and 1 are joined around the method name
     * and view class in the missing-method log line.
     */
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    // Reverses the XOR obfuscation applied to the string constants
    private static String decode(final String encoded) {
        // Each character is XORed with a mask picked by its index mod 5, so the five masks repeat:
        // indexes 0 and 5 both use 52, and index 7 uses 3.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 52;
                    break;
                case 1:
                    mask = 114;
                    break;
                case 2:
                    mask = 3;
                    break;
                case 3:
                    mask = 121;
                    break;
                default:
                    mask = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interned so that equal results share one canonical instance.
        return new String(chars).intern();
    }
}
