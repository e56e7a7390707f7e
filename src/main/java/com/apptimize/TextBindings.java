/*
 * Registers six view properties with a BindingRegistry. Each binding joins the property name, an
 * Accessor that gives the server value's class and JSON form, a converter from that value to the
 * view's type, and a binder that reads or sets the property on the view.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/** Registers the text, gravity, height, ellipsis and background properties of views. */
final class TextBindings
{
	private TextBindings()
	{
	}

	static void register(final BindingRegistry registry, final Resources resources, final ImageCache imageCache)
	{
		registry.addBinding(ViewBinding.create("text", new Accessor<>(String.class), new StringCharSequenceConverter(),
				ReflectiveBinder.createBinder(TextView.class, CharSequence.class, "text")));
		registry.addBinding(ViewBinding.create("gravity", new Accessor<>(Number.class), new NumberConverter(Integer.class),
				new TextGravityAccessor(null)));
		registry.addBinding(ViewBinding.create("horizontalGravity", new Accessor<>(Number.class), new NumberConverter(Integer.class),
				new TextViewGravityAdapter()));
		// The number goes through a converter built from the Resources, and NumberBinder then
		// narrows it for the int setter.
		registry.addBinding(ViewBinding.create("minimumHeight", new Accessor<>(Number.class), DensityConverter.forDensity(resources),
				new NumberBinder(ReflectiveBinder.createBinder(View.class, int.class, "minimumHeight"))));
		registry.addBinding(ViewBinding.create("ellipsize", new Accessor<>(Number.class), new EnumConverter<>(TextUtils.TruncateAt.class),
				ReflectiveBinder.createBinder(TextView.class, TextUtils.TruncateAt.class, "ellipsize")));
		// The binder gets the ImageCache's resolver alongside the reflective background setter.
		registry.addBinding(ViewBinding.create("background", new Accessor<>(Object.class), new ImageConverter(),
				new DrawableViewBinder<>(imageCache.createResolver(), ReflectiveBinder.createBinder(View.class, Drawable.class, "background"))));
	}

	/** A server value of one class; its JSON is {name: value}. */
	private static final class Accessor<S> implements ValueAccessor<S>
	{
		private final Class<S> type;

		Accessor(final Class<S> type)
		{
			this.type = type;
		}

		@Override
		public Class<S> getValueClass()
		{
			return this.type;
		}

		@Override
		public JSONObject toJson(final String name, final S value)
		{
			try
			{
				// org.json refuses a null name or a non-finite number. Such a value yields null,
				// so callers must handle a null result.
				return new JSONObject().put(name, value);
			}
			catch (final JSONException e)
			{
				return null;
			}
		}
	}

	/** An int property seen as a Number. */
	private static final class NumberBinder implements ViewBinder<Number, View>
	{
		private final ViewBinder<Integer, View> binder;

		NumberBinder(final ViewBinder<Integer, View> binder)
		{
			this.binder = binder;
		}

		@Override
		public Class<View> getViewClass()
		{
			return this.binder.getViewClass();
		}

		@Override
		public java.lang.reflect.Method getMethod() throws NoSuchMethodException
		{
			return this.binder.getMethod();
		}

		@Override
		public Number getValue(final View view) throws ViewException
		{
			// The Integer read from the view is returned as a Number unchanged.
			return this.binder.getValue(view);
		}

		@Override
		public void setValue(final View view, final Number value) throws ViewException
		{
			// intValue truncates, so 12.7 is set as 12.
			this.binder.setValue(view, value.intValue());
		}
	}

	/** A variant's image URI (or the view's own drawable, kept as the original) to a drawable value. */
	private static final class ImageConverter implements ValueConverter<Object, ViewValue>
	{
		@Override
		public Object fromViewValue(final ViewValue value)
		{
			// Returned as is, so a ViewValue round-trips unchanged through toViewValue.
			return value;
		}

		@Override
		public ViewValue toViewValue(final Object value)
		{
			// A ViewValue passes straight through. Anything else is turned into a string and
			// parsed as a URI, and URI.create throws IllegalArgumentException for a malformed one.
			return value instanceof ViewValue ? (ViewValue) value : ViewValueFactory.fromUri(URI.create(String.valueOf(value)));
		}

		@Override
		public Class<Object> getSourceType()
		{
			return Object.class;
		}

		@Override
		public Class<ViewValue> getTargetType()
		{
			return ViewValue.class;
		}
	}
}
