/*
 * Exposes the vertical part of a TextView's gravity as an Integer property under the
 * ViewPropertyAdapter contract. getValue masks the current gravity with VERTICAL_GRAVITY_MASK,
 * setValue passes that same mask to the shared applyGravity helper, and getMethod looks up a
 * TextView method by a stored name. The instance holds no state.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

class TextGravityAccessor extends ViewPropertyAdapter<TextView, Integer>
{
	private static final String methodName = decode("");

	private TextGravityAccessor()
	{
	}

	/**
	 * The tag argument is not stored; both constructors produce the same instance.
	 */
	TextGravityAccessor(final AccessTag tag)
	{
		this();
	}

	@Override
	public Class<TextView> getViewClass()
	{
		return TextView.class;
	}

	@Override
	public Method getMethod() throws NoSuchMethodException
	{
		// Integer.TYPE is primitive int, so only a method taking int matches; if none exists
		// NoSuchMethodException goes to the caller.
		return TextView.class.getMethod(TextGravityAccessor.methodName, Integer.TYPE);
	}

	@Override
	public void setValue(final TextView textView, final Integer gravity)
	{
		ViewPropertyAdapter.applyGravity(textView, gravity, Gravity.VERTICAL_GRAVITY_MASK);
	}

	@Override
	public Integer getValue(final TextView textView)
	{
		// Example: CENTER_VERTICAL|LEFT is 0x13, and 0x13 & 0x70 gives 0x10, so horizontal bits
		// never reach the result.
		return textView.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
	}

	// Strings are stored XOR-encoded with a repeating five-value key.
	private static String decode(final String value)
	{
		final char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			final int key;
			switch (index % 5)
			{
			case 0:
				key = 5;
				break;
			case 1:
				key = 37;
				break;
			case 2:
				key = 45;
				break;
			case 3:
				key = 23;
				break;
			default:
				key = 121;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
