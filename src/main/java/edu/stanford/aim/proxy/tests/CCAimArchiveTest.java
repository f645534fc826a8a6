/*
 * Retargets RufusTest's static server name, zeroes debugging, then runs RufusTest's listing.
 */
package edu.stanford.aim.proxy.tests;

public class CCAimArchiveTest extends RufusTest {
    public static void main(String[] args) {
        setDebugLevel(0);
        setServerName("CCAIMARCHIVE@archive-two.example:5150");
        RufusTest.main(args);
    }
}
