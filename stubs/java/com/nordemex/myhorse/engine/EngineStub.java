package com.nordemex.myhorse.engine;

/**
 * Test access to the native engine stand-in (stubs/native/myhorse.c): the record of the calls the
 * Java layer made into the engine, and the answers the engine gives.
 */
public class EngineStub
{
	static
	{
		System.loadLibrary("myhorse");
	}

	/** Every call since the last clear, one line each, joined with "\n". */
	public static native String calls();

	public static native void clear();

	public static native void setBackButtonPressed(boolean pressed);

	public static native void setPlayerId(int id);

	public static native void setVideoAdSpaces(String energy, String gems);

	public static native void setVideoAdWatchLimit(int limit);

	public static native void setFacebookAppID(String id);
}
