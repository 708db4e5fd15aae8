package org.lorrorel.middleware.shibshim.util.properties;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Holds the settings read from a properties file.
 */
public class PropertiesBundle {
	private static Logger log = Logger.getLogger( PropertiesBundle.class );
	private static Properties properties = new Properties();

	/**
	 * Loads the properties file, given as a URL or as a resource on the class path.
	 * 
	 * @param location URL or class path resource of the file.
	 */
	public static void init (String location) throws PropertiesBundleException {
		URL resource = null;
		try {
			resource = new URL( location );
		} catch ( MalformedURLException e ) {
			resource = PropertiesBundle.class.getResource( location );
		}
		if ( resource == null ) {
			throw new PropertiesBundleException( "Properties file could not be found at the specified location: " + location );
		}
		Properties loaded = new Properties();
		try {
			InputStream in = resource.openStream();
			try {
				loaded.load( in );
			} finally {
				in.close();
			}
		} catch ( IOException e ) {
			throw new PropertiesBundleException( "IOException reading properties file " + location + ": " + e );
		}
		properties = loaded;
		log.info( "Loaded properties from " + location );
	}

	/**
	 * Returns a required setting.
	 * 
	 * @param description What the setting is, for the error message.
	 * @param key The key of the setting.
	 */
	public static String getString (String description, String key) throws PropertiesBundleException {
		String value = properties.getProperty( key );
		if ( value == null ) {
			throw new PropertiesBundleException( "Missing " + description + ": no value for key " + key );
		}
		return value;
	}

	/** Returns an optional setting, or defaultValue when it is not set. */
	public static String getString (String description, String key, String defaultValue) {
		return properties.getProperty( key, defaultValue );
	}

	/** Returns an optional whole number setting, or defaultValue when it is not set. */
	public static int getInteger (String description, String key, int defaultValue) {
		String value = properties.getProperty( key );
		return value == null ? defaultValue : Integer.parseInt( value.trim() );
	}

	/**
	 * Returns the settings whose key starts with prefix, keyed by the rest of the key.
	 * 
	 * @param description What the settings are, for the log.
	 * @param prefix The common start of the keys.
	 */
	public static Map getMap (String description, String prefix) {
		Map map = new HashMap();
		for ( Iterator keys = properties.stringPropertyNames().iterator(); keys.hasNext(); ) {
			String key = (String) keys.next();
			if ( key.startsWith( prefix ) ) {
				map.put( key.substring( prefix.length() ), properties.getProperty( key ) );
			}
		}
		log.debug( "Loaded " + description + ": " + map );
		return map;
	}
}
