package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

public class DrawableViewBinder<V extends View> implements ViewBinder<ViewValue, V> {
    @SuppressWarnings("unused")
    private final static String TAG = DrawableViewBinder.class.getSimpleName();

    private ViewBinder<Drawable, V> delegate;
    private ViewFactory factory;

    public DrawableViewBinder(ViewFactory factory, ViewBinder<Drawable, V> delegate) {
        this.factory = factory;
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
    public void applyTo(V view, ViewValue value) {
        ViewValue baseDrawable = convertView(view);
        baseDrawable.applyFactory(factory);

        Drawable drawable = value.createDrawable(baseDrawable);

        delegate.applyTo(view, drawable);
    }

    @Override
    public ViewValue convertView(V view) {
        Drawable drawable = delegate.convertView(view);
        return ViewValueFactory.fromDrawable(drawable);
    }

}
