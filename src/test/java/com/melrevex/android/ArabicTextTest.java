package com.melrevex.android;

import static org.junit.Assert.*;

import android.view.Gravity;
import android.view.LayoutInflater;

import com.melrevex.android.utils.ArabicUtilities;
import com.melrevex.android.view.ArabicTextView;

import org.junit.Test;

import java.util.Arrays;

public class ArabicTextTest extends AppTestBase {

	// A view of the app's layout gets a right-to-left mark before a first word that is not Arabic, and around numbers.
	@Test
	public void marksTextNotStartingInArabic() {
		ArabicTextView title = title();
		assertEquals("الرئيسية", title.getText().toString());
		title.setArabicText("30307 حكم");
		assertEquals("\u200F\u200F30307\u200F حكم", title.getText().toString());
		title.setArabicText(" فتوى رقم 12");
		assertEquals(" فتوى رقم \u200F12\u200F", title.getText().toString());
		title.setArabicText(null);
		assertEquals("", title.getText().toString());
	}

	// On qnx the text is split into runs, reshaped and set left.
	@Test
	public void reshapesOnQnx() {
		ArabicTextView title = title();
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "qnx");
		try {
			title.setArabicText("abc سلام");
		} finally {
			System.setProperty("os.name", os);
		}
		assertEquals("\u200Fabc \uFEB3\uFEFC\uFEE1", title.getText().toString());
		assertEquals(Gravity.LEFT, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	// Words, runs and contextual forms: joining on both sides or one, harakat and tatweel, lam-alef.
	@Test
	public void shapesLettersByTheirNeighbours() {
		assertEquals(2, ArabicUtilities.getWords(" من\tنحن ").length);
		assertTrue(ArabicUtilities.isArabicWord("22-فبراير"));
		assertFalse(ArabicUtilities.isArabicWord("فتوىx"));
		assertFalse(ArabicUtilities.isArabicWord("2014"));
		assertEquals("[abc , سلام , 12]", Arrays.toString(ArabicUtilities.SplitEnglishArabic("abc سلام 12")));
		assertEquals("\uFEE3\uFEA4\uFEE4\uFEAA \uFEA9\uFE8D\uFEAD \uFECB\uFEE0\uFEF0 \uFED3\uFEF2 \uFE80",
				reshape("محمد دار على في ء"));
		assertEquals("\uFEE3\u064E\uFEE6 \uFE91\u0640\uFE90 \uFE8D\uFEF7\uFEA7\uFEFC\uFED5", reshape("مَن بـب الأخلاق"));
	}

	private static String reshape(String text) {
		return ArabicUtilities.reshape(ArabicUtilities.SplitEnglishArabic(text));
	}

	private ArabicTextView title() {
		return (ArabicTextView) LayoutInflater.from(app).inflate(R.layout.in_slide_menu, null).findViewById(R.id.tv_home);
	}
}
