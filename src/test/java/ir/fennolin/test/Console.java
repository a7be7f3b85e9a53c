package ir.fennolin.test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Test helper: types lines on System.in one per read, as a terminal hands them over, and records
 * what is printed on System.out until close.
 */
public class Console implements AutoCloseable
{
	private final InputStream in = System.in;
	private final PrintStream out = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	public Console(final String... lines)
	{
		System.setIn(new InputStream()
		{
			private int next;

			@Override
			public int read()
			{
				throw new UnsupportedOperationException();
			}

			@Override
			public int read(byte[] b, int off, int len)
			{
				if (next == lines.length)
					return -1;
				byte[] line = (lines[next++] + "\n").getBytes();
				System.arraycopy(line, 0, b, off, line.length);
				return line.length;
			}
		});
		System.setOut(new PrintStream(printed, true));
	}

	public String printed()
	{
		return printed.toString();
	}

	/** Waits until text has been printed count times and returns all that was printed. */
	public String await(String text, int count) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 30000;
		while (count(printed(), text) < count)
		{
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("printed " + count(printed(), text) + " of " + count + " \"" + text + "\":\n" + printed());
			Thread.sleep(50);
		}
		return printed();
	}

	public static int count(String printed, String text)
	{
		int n = 0;
		for (int i = printed.indexOf(text); i >= 0; i = printed.indexOf(text, i + 1))
			n++;
		return n;
	}

	@Override
	public void close()
	{
		System.setIn(in);
		System.setOut(out);
	}
}
