/*
 * A thin subclass that only passes the file path on to PropertiesConfiguration, which loads the
 * file during construction and throws ConfigurationException when it cannot.
 */
package com.esri.arcgis.portal.util;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/** A properties file that keeps its layout and comments when saved. */
public class EnhancedProperties extends PropertiesConfiguration {

    public EnhancedProperties(String path) throws ConfigurationException {
        super(path);
    }
}
