package com.apptimize;

import java.util.Objects;

/** A reflective member by value: the class name it returns, the type and qualifier it is on, and an index. */
final class ReflectionTarget
{
	final String returnClassName;
	final Class<?> type;
	final Class<?> qualifier;
	final Integer index;

	ReflectionTarget(final String returnClassName, final Class<?> type, final Class<?> qualifier, final Integer index)
	{
		this.returnClassName = returnClassName;
		this.type = type;
		this.qualifier = qualifier;
		this.index = index;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (!(o instanceof ReflectionTarget))
		{
			return false;
		}
		final ReflectionTarget other = (ReflectionTarget) o;
		return this.returnClassName.equals(other.returnClassName) && this.type == other.type
				&& this.qualifier == other.qualifier && Objects.equals(this.index, other.index);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(this.returnClassName, this.type, this.qualifier, this.index);
	}
}
