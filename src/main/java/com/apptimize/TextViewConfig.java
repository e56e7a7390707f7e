package com.apptimize;

/** Configuration of text views for the visual editor; its log tag. */
final class TextViewConfig
{
	static final String TAG = TextViewConfig.class.getSimpleName();

	private TextViewConfig()
	{
	}
}
