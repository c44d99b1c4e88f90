/*
 * Supplies Muneris with its configuration from app resources found by name at run time. The API
 * key comes from the string resource muneris_apiKey, and the bundle configuration is the full text
 * of the raw resource muneris. setContext must be called before Muneris asks for either value.
 */
package com.velvovan.DCPortableGameClient;

import android.content.Context;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import muneris.android.core.configuration.Configuration;

public class MunerisConfig implements Configuration
{
	private static Context s_context;
	
	public static void setContext(Context ctx)
	{
		s_context = ctx;
	}
	
	@Override
	public String getApiKey() 
	{
		// getIdentifier looks the resource up by name in the app package, so renaming the resource
		// breaks this lookup.
		return s_context.getString(
	    		s_context.getResources().getIdentifier("muneris_apiKey", "string", s_context.getPackageName()));
	}
	
	@Override
	public String getBundleConfiguration()
	{
		InputStream is = s_context.getResources().openRawResource(
				s_context.getResources().getIdentifier("muneris", "raw", s_context.getPackageName()));

		char[] buffer = new char[65536];
		StringBuilder out = new StringBuilder();
		String result = "{}";
		
		try
		{
			Reader in = new InputStreamReader(is, "UTF-8");
			int read;
			// Reads up to 65536 chars at a time and appends only what was read. The loop ends when
			// read returns -1 at end of stream.
			do
			{
			  read = in.read(buffer, 0, buffer.length);
			  if (read>0)
			  {
			    out.append(buffer, 0, read);
			  }
			}
			while (read>=0);
			
			result = out.toString();
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				// The stream is closed whether or not reading succeeded.
				is.close();
			}
			catch (Exception e)
			{
			}
		}
		
		// On a read error returns "{}" rather than partial text.
		return result;
	}

	public String getExtraApiParams() {
		return null;
	}
}
