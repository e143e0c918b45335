/*
 * Checks Utils: timer text, percentage and seek position for long and short media, link extraction
 * from video-info answers and page script, and downloadText against a page that exists and one
 * that does not.
 */
package com.melrevex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrevex.android.utils.Utils;

import org.junit.Test;

import java.io.IOException;
import java.net.URLEncoder;

public class UtilsTest extends AppTestBase {

	// Timer text, percentage and seek position, long media included.
	@Test
	public void timerArithmetic() {
		// Seconds are floored: 999 ms still shows 0:00.
		assertEquals("0:00", Utils.milliSecondsToTimer(999));
		assertEquals("0:59", Utils.milliSecondsToTimer(59999));
		assertEquals("10:05", Utils.milliSecondsToTimer(605000));
		assertEquals("59:59", Utils.milliSecondsToTimer(3599999));
		// The hour field appears only from 3,600,000 ms.
		assertEquals("1:00:00", Utils.milliSecondsToTimer(3600000));
		assertEquals("10:02:05", Utils.milliSecondsToTimer(36125000));
		// A total of 0 gives 0.
		assertEquals(0, Utils.getProgressPercentage(7, 0));
		// 1/3 is floored to 33.
		assertEquals(33, Utils.getProgressPercentage(1, 3));
		assertEquals(99, Utils.getProgressPercentage(3599999, 3600000));
		// These values are beyond the int range.
		assertEquals(50, Utils.getProgressPercentage(5000000000L, 10000000000L));
		assertEquals(0, Utils.progressToTimer(0, 185000));
		assertEquals(92500, Utils.progressToTimer(50, 185000));
		// 100% of Integer.MAX_VALUE must come back unchanged, with no overflow.
		assertEquals(Integer.MAX_VALUE, Utils.progressToTimer(100, Integer.MAX_VALUE));
	}

	// Links of a get_video_info answer (encoded twice) and of a page's text, in order; page text over HTTP.
	@Test
	public void linksAndText() throws Exception {
		String a = "http://v.example/videoplayback?id=Ab&itag=18", b = "https://v.example/videoplayback?id=Ab&itag=5";
		// Each link is percent-encoded inside the map, and the whole map is encoded again inside
		// the answer.
		String map = "url=" + URLEncoder.encode(a, "UTF-8") + "&itag=18,url=" + URLEncoder.encode(b, "UTF-8") + "&itag=5";
		assertArrayEquals(new String[] {a, b},
				Utils.extractLinks("status=ok&token=x&url_encoded_fmt_stream_map=" + URLEncoder.encode(map, "UTF-8") + "&fmt_list=5"));
		assertArrayEquals(new String[] {"http://v.example/a.flv?k=1&t=2"},
				Utils.extractLinks("<script>var s = \"url=http%3A%2F%2Fv.example%2Fa.flv%3Fk%3D1%26t%3D2\";</script>"));
		// A failed answer yields an empty array, not null.
		assertEquals(0, Utils.extractLinks("status=fail&errorcode=150").length);

		assertTrue(Utils.downloadText("http://www.melrevex.com/Video.aspx?VideoID=30207")
				.contains("<title>كلمة بمناسبة العام الجديد</title>"));
		// An unknown page must throw IOException.
		try {
			Utils.downloadText("http://www.melrevex.com/missing.html");
			fail();
		} catch (IOException expected) {
		}
	}
}
