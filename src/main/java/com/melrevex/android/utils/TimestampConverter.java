/*
 * Jackson deserializer that turns "yyyy-MM-dd HH:mm:ss" text into a Date in the default time zone,
 * using one static formatter shared across all calls.
 */
package com.melrevex.android.utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

import android.annotation.SuppressLint;

public class TimestampConverter extends JsonDeserializer<java.util.Date>
{

	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	@Override
	public Date deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException
	{
		Date d;
		try
		{
			String dateString = jp.getText();
			d = mSimpleDateFormat.parse(dateString);
		}
		catch (ParseException ex)
		{

			// Unparsable text yields the current time instead of an error, while an IOException
			// from reading the token still propagates.
			d = new Date();
		}
		return d;
	}

}
