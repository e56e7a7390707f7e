package com.apptimize;

import java.lang.reflect.Method;

/** Class lookups by name. */
final class ClassNames
{
	private ClassNames()
	{
	}

	/** Whether the view's class, or one of its superclasses, has the given name. */
	static boolean matches(final Object view, final String className)
	{
		for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass())
		{
			if (c.getName().equals(className))
			{
				return true;
			}
		}
		return false;
	}

	/** The method declared by the class or its nearest superclass, made accessible. */
	static Method findMethod(final Class<?> type, final String name, final Class<?>[] parameterTypes)
			throws NoSuchMethodException
	{
		for (Class<?> c = type; c != null; c = c.getSuperclass())
		{
			try
			{
				final Method method = c.getDeclaredMethod(name, parameterTypes);
				method.setAccessible(true);
				return method;
			}
			catch (final NoSuchMethodException e)
			{
				// try the superclass
			}
		}
		throw new NoSuchMethodException(name);
	}
}
