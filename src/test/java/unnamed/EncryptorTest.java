package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class EncryptorTest
{
	/** Hands out one line per read, as a terminal does, so each of main's Scanners gets its own. */
	static class TypedLines extends InputStream
	{
		private final String[] lines;
		private int next;

		TypedLines(String... lines)
		{
			this.lines = lines;
		}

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
	}

	// SHA-512("abc"), Base64 (sha512sum / openssl dgst -sha512 | base64).
	@Test
	public void hashesDataFollowedByKey() throws Exception
	{
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try
		{
			System.setIn(new TypedLines("ab", "c", ""));
			System.setOut(new PrintStream(printed, true));
			Encryptor.main(new String[0]);
		} finally
		{
			System.setIn(in);
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains(
				"Encrypted Data => 3a81oZNherrMQXNJriBBMRLm+k6JqX6iCp7u5ktV05ohkpkqJ0/BqDa6PCOj/uu9RU1EI2Q86A4qmslPpUyknw=="));
	}
}
