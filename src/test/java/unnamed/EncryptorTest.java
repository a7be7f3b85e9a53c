/*
 * Answers Encryptor's prompts with "ab", "c" and an empty line, then checks that it prints the
 * Base64 SHA-512 of the data and key joined as "abc".
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import ir.fennolin.test.Console;

import org.junit.Test;

public class EncryptorTest
{
	// SHA-512("abc"), Base64 (sha512sum / openssl dgst -sha512 | base64).
	@Test
	public void hashesDataFollowedByKey() throws Exception
	{
		try (Console console = new Console("ab", "c", ""))
		{
			Encryptor.main(new String[0]);
			assertTrue(console.printed(), console.printed().contains(
					"Encrypted Data => 3a81oZNherrMQXNJriBBMRLm+k6JqX6iCp7u5ktV05ohkpkqJ0/BqDa6PCOj/uu9RU1EI2Q86A4qmslPpUyknw=="));
		}
	}
}
