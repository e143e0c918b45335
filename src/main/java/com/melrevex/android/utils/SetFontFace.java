/*
 * Loads regular and bold typefaces from assets into static fields, so a font set through any
 * instance is returned by the static getters everywhere; each getter returns null until its
 * matching setter has run.
 */
package com.melrevex.android.utils;

import android.content.Context;
import android.graphics.Typeface;

public class SetFontFace {
	static Typeface face;
	static Typeface faceBold;
			
	Context mcon;
		
	public void setFont(String font, Context mcon){
		 face= Typeface.createFromAsset(mcon.getAssets(), font);

	}
		public void setFontBold(String fontBold, Context mcon){
			 faceBold= Typeface.createFromAsset(mcon.getAssets(), fontBold);

	}
		public static Typeface getFont(){
		return face;

}
		public static Typeface getFontBold(){
			return faceBold;
	
	}
}
