/*
 * Checks that the application configuration is cached and answers XPath keys. The last card
 * counted by CARDS-Count must have a PAN equal to its track 2 before the '='. An id equal to the
 * count must give null, and the last POS must be found the same way.
 */
package ir.fennolin.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.apache.commons.configuration.Configuration;
import org.junit.Test;

public class ConfigurationManagerTest
{
	@Test
	public void applicationKeysAreXPath() throws Exception
	{
		Configuration config = ConfigurationManager.getInstance().getConfiguration("application");
		assertSame(config, ConfigurationManager.getInstance().getConfiguration("application"));
		int cardsCount = config.getInt("CARDS-Count");
		assertEquals(4, cardsCount);
		String last = "CARDS/CARD[@id = '" + (cardsCount - 1) + "']";
		assertEquals(config.getString(last + "/PAN"), config.getString(last + "/TRACK2").split("=")[0]);
		assertEquals("6221061100000042", config.getString(last + "/PAN"));
		assertNull(config.getString("CARDS/CARD[@id = '" + cardsCount + "']/PAN"));
		assertEquals("10000002", config.getString("POSGROUP/POS[@id = '" + (config.getInt("POS-Count") - 1) + "']/ID"));
	}
}
