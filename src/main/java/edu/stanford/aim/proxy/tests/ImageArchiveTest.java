/*
 * Setters must run before RufusTest.main, since main reads debug level and server once.
 */
package edu.stanford.aim.proxy.tests;

public class ImageArchiveTest extends RufusTest {
    public static void main(String[] args) {
    	setDebugLevel(0);
    	setServerName("IMAGEARCHIVE@archive-one.example:5150");
        RufusTest.main(args);
    }
}
