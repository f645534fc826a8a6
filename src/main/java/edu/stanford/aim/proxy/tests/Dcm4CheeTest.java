/*
 * Lists the studies on one fixed DICOM archive and then dumps its series, printing everything to
 * standard output. main first pushes the class's static debug level into three library classes, so
 * any change to that level must be made before main runs; the default here is 5. Any exception
 * from the listing or dumping is caught, printed with its stack trace, and ends the run.
 */
package edu.stanford.aim.proxy.tests;

import java.util.ArrayList;
import java.util.Properties;

import org.jalvolin.Dicom.Find;
import org.jalvolin.Dicom.Utility;
import org.jalvolin.aim.displayframe.processors.SeriesServiceProcessor;
import org.jalvolin.aim.displayframe.shared.MapListAdapter;

public class Dcm4CheeTest {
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
        return Dcm4CheeTest.debugLevel;
    }
    /** Sets the debugLevel
     */
    public static void setDebugLevel(int value) {
        Dcm4CheeTest.debugLevel = value;
    }
    public static void main(String[] args) {
    	// The same level goes to the processor, utility and find classes so their output matches.
    	SeriesServiceProcessor.setDebugLevel(getDebugLevel());
    	Utility.setDebugLevel(getDebugLevel());
    	Find.setDebugLevel(getDebugLevel());
        instance = new SeriesServiceProcessor();
        try {
            System.out.println("Dumping studies for DCM4CHEE");
            mapList = TestFunctions.listStudies("DCM4CHEE@archive-one.example:11112");
            TestFunctions.dumpList(mapList);
            // Series are dumped after the study list; an exception while listing studies skips
            // this step.
            TestFunctions.dumpSeries("DCM4CHEE@archive-one.example:11112");
        }
        catch (Exception e) {
            System.out.println(e.getClass().getName() + " " + e.getMessage());
            e.printStackTrace();
        }
    }
}
