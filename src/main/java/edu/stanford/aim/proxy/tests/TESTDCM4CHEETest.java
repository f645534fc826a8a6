package edu.stanford.aim.proxy.tests;

/**
 * Zeroes RufusTest's debug level, swaps its server, then runs RufusTest's dump.
 */
public class TESTDCM4CHEETest extends RufusTest {
    public static void main(String[] args) {
    	setDebugLevel(0);
    	setServerName("TESTDCM4CHEE@archive-one.example:11112");
        RufusTest.main(args);
    }
}
