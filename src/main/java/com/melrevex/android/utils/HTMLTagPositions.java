/*
 * Pairs a start and a stop integer in public mutable fields.
 */
package com.melrevex.android.utils;

public class HTMLTagPositions {
	public int start;
	public int stop;
	
	public HTMLTagPositions(int start, int stop){
		this.start = start;
		this.stop = stop;
	}
}
