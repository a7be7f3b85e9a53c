package ir.fennolin.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Console helpers shared by the testers.
 */
public class Util
{
	private static InputStream console;
	private static BufferedReader reader;

	/**
	 * Returns the next line typed on the console, or null when the console has ended. One reader
	 * serves every call on the same System.in, so no typed line is lost between calls.
	 */
	public static synchronized String readString() throws IOException
	{
		if (reader == null || console != System.in)
		{
			console = System.in;
			reader = new BufferedReader(new InputStreamReader(console));
		}
		return reader.readLine();
	}
}
