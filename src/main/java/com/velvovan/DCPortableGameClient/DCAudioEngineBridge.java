package com.velvovan.DCPortableGameClient;

import android.content.Context;

/**
 * Keeps the context that the native audio engine plays its sounds through.
 */
public class DCAudioEngineBridge
{
	/**
	 * A static, strong reference: the context stays alive until it is replaced.
	 */
	private static Context sContext = null;

	public static void setContext(Context context)
	{
		sContext = context;
	}
}
