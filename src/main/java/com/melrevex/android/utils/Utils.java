package com.melrevex.android.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Player timer arithmetic and the downloads of the video pages.
 */
public class Utils {

	/**
	 * A "url=" value holding a percent-encoded link. It ends where the form data or the page text
	 * around it goes on.
	 */
	private static final Pattern ENCODED_LINK = Pattern.compile(
			"url=(https?%3A%2F%2F[^&,\"'\\s\\\\<>]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * The same value encoded once more, as the stream map of a get_video_info answer holds it.
	 */
	private static final Pattern DEEPER_LINK = Pattern.compile(
			"url%3Dhttps?%253A", Pattern.CASE_INSENSITIVE);

	/**
	 * "m:ss", or "h:mm:ss" from an hour on.
	 */
	public static String milliSecondsToTimer(long milliseconds) {
		long hours = milliseconds / (1000 * 60 * 60);
		long minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
		long seconds = (milliseconds % (1000 * 60)) / 1000;
		if (hours > 0) {
			return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds);
	}

	/**
	 * Percentage of the total, 0 when the total is 0.
	 */
	public static int getProgressPercentage(long currentDuration, long totalDuration) {
		if (totalDuration == 0) {
			return 0;
		}
		return (int) (currentDuration * 100 / totalDuration);
	}

	/**
	 * Position in ms for a progress in percent.
	 */
	public static int progressToTimer(int progress, int totalDuration) {
		return (int) ((long) progress * totalDuration / 100);
	}

	/**
	 * The body as text; an error status of the server throws an IOException too.
	 */
	public static String downloadText(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			return new String(ImageCache.readAll(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The decoded links of the "url=" values in a get_video_info answer or a page's text, in their
	 * order. The answer is decoded one level at a time while its values hold deeper encoded links.
	 */
	public static String[] extractLinks(String data) {
		List<String> links = new ArrayList<String>();
		while (true) {
			Matcher matcher = ENCODED_LINK.matcher(data);
			while (matcher.find()) {
				links.add(decode(matcher.group(1)));
			}
			if (!DEEPER_LINK.matcher(data).find()) {
				break;
			}
			data = decode(data);
		}
		return links.toArray(new String[links.size()]);
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
