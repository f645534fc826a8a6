/*
 * Changes RufusTest's static settings before calling its main, which reads them at start.
 */
package edu.stanford.aim.proxy.tests;

public class DicomServerTest extends RufusTest {
    public static void main(String[] args) {
    	setDebugLevel(0);
    	setServerName("DICOMSERVER@www.dicomserver.co.uk:104");
        RufusTest.main(args);
    }
}
