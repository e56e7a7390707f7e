/*
 * Adapts a binder that works on Drawable values so that it works on ViewValue, and passes view
 * class and method lookups straight to the delegate. Reads wrap the delegate's Drawable with
 * ViewValueFactory.fromDrawable. Writes first read the view's current value, attach the resolver
 * to it, and let the incoming value build a new Drawable on that base.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

public class DrawableViewBinder<V extends View> implements ViewBinder<ViewValue, V> {
    @SuppressWarnings("unused")
    private final static String TAG = DrawableViewBinder.class.getSimpleName();

    private ViewBinder<Drawable, V> delegate;
    private DrawableResolver resolver;

    public DrawableViewBinder(DrawableResolver resolver, ViewBinder<Drawable, V> delegate) {
        this.resolver = resolver;
        this.delegate = delegate;
    }

    @Override
    public Class<V> getViewClass() {
        return delegate.getViewClass();
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        return delegate.getMethod();
    }

    @Override
    public void setValue(V view, ViewValue value) throws ViewException {
        // Reading the current value first means each setValue also makes a delegate getValue call,
        // and a ViewException from that read stops the write.
        ViewValue base = getValue(view);
        base.setResolver(resolver);

        delegate.setValue(view, value.createDrawable(base));
    }

    @Override
    public ViewValue getValue(V view) throws ViewException {
        return ViewValueFactory.fromDrawable(delegate.getValue(view));
    }

}
