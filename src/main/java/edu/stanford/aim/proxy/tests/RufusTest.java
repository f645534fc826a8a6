/*
 * Lists the studies on one configurable DICOM archive and then dumps its series, stamping each
 * stage with the current time. The server name and debug level are static, and subclasses set them
 * through the setters before calling main, which reads both once at start. Debug level 0 is the
 * default here. Any exception is caught, reported with the time it occurred and its stack trace,
 * and ends the run.
 */
package edu.stanford.aim.proxy.tests;

import java.util.Date;

import org.jalvolin.Dicom.Find;
import org.jalvolin.Dicom.Utility;
import org.jalvolin.aim.displayframe.processors.SeriesServiceProcessor;
import org.jalvolin.aim.displayframe.shared.MapListAdapter;

public class RufusTest {
    /** The list object returned from the listStudies call.
     */
    protected static MapListAdapter mapList = null;
    /** An instance of the SeriesServiceProcessor.
     */
    protected static SeriesServiceProcessor instance = null;
    /** The debug level.
     */
    protected static int debugLevel = 0;
    /** Gets the debugLevel
     */
    public static int getDebugLevel() {
        return RufusTest.debugLevel;
    }
    /** Sets the debugLevel
     */
    public static void setDebugLevel(int value) {
        RufusTest.debugLevel = value;
    }
    /** The server name to be tested.
    */
    protected static String serverName = "DCM4CHEE@dicom-lab.example:11112";
    /** Gets the serverName
    */
    public static String getServerName() {
        return serverName;
    }
    /** Sets the serverName
    */
    public static void setServerName(String value) {
        RufusTest.serverName = value;
    }
    public static void main(String[] args) {
    	// All three library classes receive the same level, so one setter call governs their
    	// output.
    	SeriesServiceProcessor.setDebugLevel(getDebugLevel());
    	Utility.setDebugLevel(getDebugLevel());
    	Find.setDebugLevel(getDebugLevel());
        instance = new SeriesServiceProcessor();
        try {
            System.out.println("Dumping studies for " + serverName + " " + (new Date()).toString());
            mapList = TestFunctions.listStudies(serverName);
            System.out.println("Starting list of studies at " + (new Date()).toString());
            TestFunctions.dumpList(mapList);
            System.out.println("Starting TestFunctions.dumpSeries for " + serverName + " at " + (new Date()).toString());
            TestFunctions.dumpSeries(serverName);
        }
        catch (Exception e) {
            System.out.println("Exception encountered at " + (new Date()).toString());
            System.out.println(e.getClass().getName() + " " + e.getMessage());
            e.printStackTrace();
        }
    }
}
