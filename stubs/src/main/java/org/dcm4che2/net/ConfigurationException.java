/*
 * Stand-in for the dcm4che2 class org.dcm4che2.net.ConfigurationException: a network
 * configuration that cannot be used.
 */
package org.dcm4che2.net;

public class ConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }
}
