package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;

/** A drawable property's value: a drawable the view has, a variant's image URI, or a colour. */
class ViewValue
{
	private final Drawable drawable;
	private final URI uri;
	private final Integer color;
	private DrawableResolver resolver;

	ViewValue(final Drawable drawable, final URI uri, final Integer color)
	{
		this.drawable = drawable;
		this.uri = uri;
		this.color = color;
	}

	void setResolver(final DrawableResolver resolver)
	{
		this.resolver = resolver;
	}

	URI getUri()
	{
		if (this.uri == null && this.drawable != null && this.resolver != null)
		{
			return this.resolver.getUri(this.drawable);
		}
		return this.uri;
	}

	/** Builds the drawable of this value; images resolve through the base's resolver, and keep the base's until loaded. */
	Drawable createDrawable(final ViewValue base)
	{
		if (this.uri != null)
		{
			final DrawableResolver resolver = this.resolver != null ? this.resolver : base.resolver;
			final Drawable loaded = resolver == null ? null : resolver.getDrawable(this.uri);
			return loaded == null ? base.drawable : loaded;
		}
		if (this.color != null)
		{
			return new ColorDrawable(this.color);
		}
		return this.drawable;
	}

	@Override
	public boolean equals(final Object o)
	{
		return o instanceof ViewValue && java.util.Objects.equals(((ViewValue) o).drawable, this.drawable)
				&& java.util.Objects.equals(((ViewValue) o).uri, this.uri) && java.util.Objects.equals(((ViewValue) o).color, this.color);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(this.drawable, this.uri, this.color);
	}
}
