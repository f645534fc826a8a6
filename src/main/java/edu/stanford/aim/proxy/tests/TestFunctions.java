package edu.stanford.aim.proxy.tests;

import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.jalvolin.aim.displayframe.processors.SeriesServiceProcessor;
import org.jalvolin.aim.displayframe.shared.MapListAdapter;

/**
 * Listings of a DICOM server for the command-line tests, printed to standard output.
 */
public class TestFunctions {

    /** Returns a SeriesServiceProcessor with a RetrievalManager of its own.
     */
    protected static SeriesServiceProcessor processor() {
        SeriesServiceProcessor processor = new SeriesServiceProcessor();
        processor.setRetrievalManager(new RetrievalManager());
        return processor;
    }

    /** Lists the studies of a server given as AET@host:port.
     */
    public static MapListAdapter listStudies(String server) throws IOException {
        return processor().listStudies(server);
    }

    /** Prints every item of the list.
     */
    public static void dumpList(MapListAdapter mapList) {
        System.out.println("Result: " + mapList.getResult() + " " + mapList.getMessage());
        ArrayList<HashMap<String, String>> list = mapList.getList();
        for (int i = 0; i < list.size(); i++) {
            System.out.println("*****  *****");
            System.out.println("Item " + Integer.toString(i + 1));
            list(list.get(i), System.out);
        }
    }

    /** Prints the series of every study of the server.
     */
    public static void dumpSeries(String server) throws IOException {
        SeriesServiceProcessor processor = processor();
        ArrayList<HashMap<String, String>> studies = processor.listStudies(server).getList();
        for (int i = 0; i < studies.size(); i++) {
            String study = studies.get(i).get("StudyInstanceUID");
            System.out.println("Series of study " + study);
            dumpList(processor.listSeries(server, study));
        }
    }

    /** Prints one "key: value" line per entry, in key order.
     */
    public static void list(HashMap<String, String> map, PrintStream out) {
        for (java.util.Map.Entry<String, String> entry : new TreeMap<String, String>(map).entrySet()) {
            out.println(entry.getKey() + ": " + entry.getValue());
        }
    }
}
