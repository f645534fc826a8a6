/*
 * Queries a public DICOM server through SeriesServiceProcessor for its study list and then for the
 * series of two fixed studies, printing each result with dumpList. Each query replaces the static
 * mapList before it is dumped, so only the last result remains afterwards. Only IOException is
 * caught; any other exception ends main unhandled.
 */
package edu.stanford.aim.proxy.tests;

import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.jalvolin.aim.displayframe.processors.SeriesServiceProcessor;
import org.jalvolin.aim.displayframe.shared.MapList;

public class FunctionTest {
    /** The list object returned from the listStudies and listSeries calls.
     */
    protected static MapList mapList = null;
    /** The list object containing a list of series.
     */
    protected static ArrayList<Properties> list = null;
    /** Outputs the values of the entire Dicom metadata list.
    */
    protected static void dumpList(MapList mapList) {
        ArrayList<HashMap<String, String>> list = mapList.getList();
        list.trimToSize();
        for (int i = 0; i < list.size(); i++ ) {
            System.out.println("*****  *****");
            // Items are numbered from 1 for display, so index 0 prints as Item 1.
            System.out.println("Item " + Integer.toString(i + 1));
            // Prints the study UID alone first; an item without that key prints null.
            System.out.println(list.get(i).get("StudyInstanceUID"));
            TestFunctions.list(list.get(i), System.out);
        }
    }
    public static void main(String[] args) {
        SeriesServiceProcessor.setDebugLevel(0);
        SeriesServiceProcessor instance = new SeriesServiceProcessor();
        // The processor is given its RetrievalManager before the first query is made.
        instance.setRetrievalManager(new RetrievalManager());
        try {
            mapList = instance.listStudies("DICOMSERVER@www.dicomserver.co.uk:104");
            dumpList(mapList);
            mapList = instance.listSeries("DICOMSERVER@www.dicomserver.co.uk:104", "1.2.230.38.1892017.8.29.5681.19532.954");
            dumpList(mapList);
            mapList = instance.listSeries("DICOMSERVER@www.dicomserver.co.uk:104", "1.2.826.0.1.3680043.2.1545.1.2.1.7.1208952404.546.5");
            dumpList(mapList);
        }
        catch (IOException e) {
            System.out.println(e.getClass().getName() + " " + e.getMessage());
            e.printStackTrace();
        }
    }
}
