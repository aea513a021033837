/*
 * Sink that Logger sends each log call to, with an on/off switch.
 */
package com.mividex.esotpcardsdk.log;

public interface LogBackend {

	public abstract void write(int level, String tag,  String msg);

	public abstract void setEnabled(boolean flag);

}
