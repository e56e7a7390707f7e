package com.apptimize;

import java.lang.reflect.Method;

/** Reads and writes one property (T) of a view class (V). */
interface ViewBinder<T, V>
{
	Class<V> getViewClass();

	/** The view's setter of this property, hooked to see the app's own changes. */
	Method getMethod() throws NoSuchMethodException;

	T getValue(V view) throws ViewException;

	void setValue(V view, T value) throws ViewException;
}
