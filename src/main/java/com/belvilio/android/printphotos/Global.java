/*
 * Holds a single compile-time flag, DEBUG, set to false.
 */
package com.belvilio.android.printphotos;

public class Global {
	
	public static final boolean DEBUG = false;

}
