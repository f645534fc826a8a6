/*
 * Lists studies on two archives, one after the other, and then dumps the series of each, printing
 * to standard output. The class's static debug level, 5 unless changed, is pushed into the
 * processor, utility and find classes at the start of main, so it must be set before main runs.
 * All four steps share one try block: the first exception is printed with its stack trace and
 * skips every later step.
 */
package edu.stanford.aim.proxy.tests;

import java.util.ArrayList;
import java.util.Properties;

import org.jalvolin.Dicom.Find;
import org.jalvolin.Dicom.Utility;
import org.jalvolin.aim.displayframe.processors.SeriesServiceProcessor;
import org.jalvolin.aim.displayframe.shared.MapListAdapter;

public class LocalTest {
    /** The list object returned from the listStudies call.
     */
    protected static MapListAdapter mapList = null;
    /** The list object containing a list of series.
     */
    protected static ArrayList<Properties> list = null;
    /** An instance of the SeriesServiceProcessor.
     */
    protected static SeriesServiceProcessor instance = null;
    /** The debug level.
     */
    protected static int debugLevel = 5;
    /** Gets the debugLevel
     */
    public static int getDebugLevel() {
        return LocalTest.debugLevel;
    }
    /** Sets the debugLevel
     */
    public static void setDebugLevel(int value) {
        LocalTest.debugLevel = value;
    }
    public static void main(String[] args) {
    	SeriesServiceProcessor.setDebugLevel(getDebugLevel());
    	Utility.setDebugLevel(getDebugLevel());
    	Find.setDebugLevel(getDebugLevel());
        instance = new SeriesServiceProcessor();
        try {
            System.out.println("Dumping studies for DCM4CHEE");
            mapList = TestFunctions.listStudies("DCM4CHEE@archive-one.example:11112");
            TestFunctions.dumpList(mapList);
            System.out.println("Dumping studies for IMAGEARCHIVE");
            // mapList is overwritten here, after the first study list has already been printed.
            mapList = TestFunctions.listStudies("IMAGEARCHIVE@archive-one.example:5150");
            TestFunctions.dumpList(mapList);
            TestFunctions.dumpSeries("DCM4CHEE@archive-one.example:11112");
            TestFunctions.dumpSeries("IMAGEARCHIVE@archive-one.example:5150");
        }
        catch (Exception e) {
            System.out.println(e.getClass().getName() + " " + e.getMessage());
            e.printStackTrace();
        }
    }
}
