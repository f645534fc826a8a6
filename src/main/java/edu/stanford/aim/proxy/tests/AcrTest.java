/*
 * Sets RufusTest's shared server and debug level, then runs its checks.
 */
package edu.stanford.aim.proxy.tests;

public class AcrTest extends RufusTest {
    public static void main(String[] args) {
        setDebugLevel(0);
        setServerName("ACRDCM4CHEE@archive-two.example:11112");
        RufusTest.main(args);
    }
}
