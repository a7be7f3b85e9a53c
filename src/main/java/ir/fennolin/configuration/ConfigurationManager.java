/*
 * Serves XML configurations from the classpath through one shared instance. Each name is loaded on
 * its first request and cached, so later calls get the same object back. Keys are read as XPath
 * expressions.
 */
package ir.fennolin.configuration;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.xpath.XPathExpressionEngine;

/**
 * Loads each named configuration once from the classpath resource <name>.xml; its keys are XPath
 * expressions, e.g. CARDS/CARD[@id = '3']/PAN.
 */
public class ConfigurationManager
{
	private static final ConfigurationManager instance = new ConfigurationManager();
	/**
	 * Filled only inside getConfiguration, under its lock. A load that throws puts nothing here,
	 * so the next call for that name tries again.
	 */
	private final Map<String, Configuration> configurations = new HashMap<String, Configuration>();

	public static ConfigurationManager getInstance()
	{
		return instance;
	}

	public synchronized Configuration getConfiguration(String name) throws ConfigurationException
	{
		Configuration configuration = configurations.get(name);
		if (configuration == null)
		{
			XMLConfiguration xmlConfiguration = new XMLConfiguration(getClass().getResource("/" + name + ".xml"));
			xmlConfiguration.setExpressionEngine(new XPathExpressionEngine());
			configuration = xmlConfiguration;
			configurations.put(name, configuration);
		}
		return configuration;
	}
}
