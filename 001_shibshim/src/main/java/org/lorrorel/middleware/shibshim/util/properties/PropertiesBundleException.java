package org.lorrorel.middleware.shibshim.util.properties;

/**
 * Thrown when the properties file or a required key in it is missing.
 */
public class PropertiesBundleException extends Exception {
	public PropertiesBundleException (String message) {
		super( message );
	}
}
