/*
 * Binds one named property of a view class by reflection: the setter and getter names are derived
 * from the property name, and the setter is looked up as a public method taking exactly the
 * property type. Reflective exceptions while reading or writing a value are rethrown as a
 * ViewException carrying the name.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Binds a property of a view class through its setter and getter, found by the property's name. */
final class ReflectiveBinder<T, V> implements ViewBinder<T, V>
{
	private final Class<V> viewClass;
	private final Class<T> type;
	private final String name;

	private ReflectiveBinder(final Class<V> viewClass, final Class<T> type, final String name)
	{
		this.viewClass = viewClass;
		this.type = type;
		this.name = name;
	}

	static <T, V> ViewBinder<T, V> createBinder(final Class<V> viewClass, final Class<T> type, final String name)
	{
		return new ReflectiveBinder<>(viewClass, type, name);
	}

	private String accessor(final String prefix)
	{
		// Capitalises only the first letter: name "text" with prefix "set" gives "setText"; an
		// empty name gives the bare prefix.
		return this.name.isEmpty() ? prefix : prefix + Character.toUpperCase(this.name.charAt(0)) + this.name.substring(1);
	}

	@Override
	public Class<V> getViewClass()
	{
		return this.viewClass;
	}

	@Override
	public Method getMethod() throws NoSuchMethodException
	{
		return this.viewClass.getMethod(accessor("set"), this.type);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T getValue(final V view) throws ViewException
	{
		try
		{
			// Only the primitive boolean type uses the "is" prefix; Boolean.class still reads
			// through a "get" method.
			return (T) this.viewClass.getMethod(accessor(this.type == boolean.class ? "is" : "get")).invoke(view);
		}
		catch (final ReflectiveOperationException e)
		{
			throw new ViewException(this.name, e);
		}
	}

	@Override
	public void setValue(final V view, final T value) throws ViewException
	{
		try
		{
			getMethod().invoke(view, value);
		}
		catch (final ReflectiveOperationException e)
		{
			throw new ViewException(this.name, e);
		}
	}
}
