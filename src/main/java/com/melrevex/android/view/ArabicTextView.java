/*
 * A TextView for right-to-left text. Each constructor applies a shared typeface from SetFontFace
 * and picks left or right gravity from the platform release string; the attribute constructors
 * also pass any android:text string resource through setArabicText. setArabicText puts
 * right-to-left marks (U+200F) before a leading non-Arabic word and around runs of digits. It then
 * shows the text directly, or, when os.name is "qnx", splits and reshapes it through
 * ArabicUtilities first.
 */
package com.melrevex.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.melrevex.android.utils.ArabicUtilities;
import com.melrevex.android.utils.SetFontFace;

public class ArabicTextView extends TextView {
	
	Typeface face = SetFontFace.getFont();

	public ArabicTextView(Context context) {
		super(context);
		this.setTypeface(face);
		// Left gravity only for one exact release string, right gravity for every other.
		if(android.os.Build.VERSION.RELEASE.equals("2.3.7")){setGravity(Gravity.LEFT);}else{setGravity(Gravity.RIGHT);}

	}
	
	public ArabicTextView(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.setTypeface(face);
		if(android.os.Build.VERSION.RELEASE.equals("2.3.7")){setGravity(Gravity.LEFT);}else{setGravity(Gravity.RIGHT);}
		// getAttributeResourceValue returns -1 when android:text is absent or not a resource
		// reference, so only resource text is reprocessed here.
		int androidText = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", -1);
		if (androidText > 0) {
			setArabicText(getResources().getString(androidText));
		}

	}
	
	public ArabicTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		this.setTypeface(face);
		if(android.os.Build.VERSION.RELEASE.equals("2.3.7")){setGravity(Gravity.LEFT);}else{setGravity(Gravity.RIGHT);}
		int androidText = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", -1);
		if (androidText > 0) {
			setArabicText(getResources().getString(androidText));
		}
	}
	
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);		
	}

	/**
	 * Sets the text.
	 * Also adds the special chars for different platforms.
	 * 
	 * @param text
	 *            the text
	 */
	public void setArabicText(String text) {
		// Prefix a right-to-left mark when the first word is not Arabic
		if (text != null) {
			String[] words = ArabicUtilities.getWords(text);
			if (words != null) {
				if (words.length > 0) {
					if (!ArabicUtilities.isArabicWord(words[0])) {
						text = '\u200F' + text;
					}
				}
			}

			// The extra trailing mark applies only off qnx and below API level 14.
			if (!System.getProperty("os.name").equals("qnx")&& (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)) { 
				if (text.endsWith("\u0412\u00bb")){text = text + '\u200F';}
			}
			
			// Numbers are wrapped in right-to-left marks.
			text = text.replaceAll("[0-9]+", "\u200f$0");
			
			text = text.replaceAll("[0-9]+", "$0\u200f");
		}else{text="";}
		
 		// Within this branch os.name is qnx, so the gravity becomes LEFT unless it is exactly
 		// CENTER_HORIZONTAL.
 		if(System.getProperty("os.name").equals("qnx")){
			String[] stext = ArabicUtilities.SplitEnglishArabic(text);
			setText(ArabicUtilities.reshape(stext));
			if(getGravity() != Gravity.CENTER_HORIZONTAL){
				if(System.getProperty("os.name").equals("qnx")){
					setGravity(Gravity.LEFT);
				}else{
					setGravity(Gravity.RIGHT);
				}
			}
		}else{
			this.setText(text);
		}
	}

	
}
