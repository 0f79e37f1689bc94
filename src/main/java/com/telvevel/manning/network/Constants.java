/*
 * Holds the log tag string shared by network code.
 */
package com.telvevel.manning.network;

public class Constants {
	
	public static final String LOGTAG = "NetworkExplorer";

}
