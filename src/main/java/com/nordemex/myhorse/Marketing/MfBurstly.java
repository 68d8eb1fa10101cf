/*
 * Static platform and lifecycle hooks whose bodies are all empty, so each call returns without
 * effect.
 */
package com.nordemex.myhorse.Marketing;

public class MfBurstly
{
	private static MfBurstly delegate;

	public static void InitPlatform()
	{
	}

	public static void ContentRequestPlatform()
	{
	}

	public static void ContentShowPlatform()
	{
	}

    public static void OnResume()
    {
    }

    public static void OnPause()
    {
    }

    public static void OnDestroy()
    {
    }
}
