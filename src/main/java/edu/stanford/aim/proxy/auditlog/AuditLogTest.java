/*
 * Prints where the classpath finds several log4j.properties resources, then configures log4j from
 * the copy in this class's package and logs test messages at each level through two loggers. For
 * each candidate name, test compares Class.getResource with ClassLoader.getResources. main then
 * prints the package's properties file line by line, resets log4j and configures it from that URL.
 * It logs trace through error on the "auditlog" and "normal.test" loggers, and ends by logging a
 * QueryMessage as a parameter.
 */
package edu.stanford.aim.proxy.auditlog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;

import org.jalvolin.Dicom.Logger;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.dcm4che2.audit.message.QueryMessage;

public class AuditLogTest {

    /**
     * These static loggers are created when the class initializes, before main resets and
     * reconfigures log4j.
     */
    private static final org.jalvolin.Dicom.Logger audit = org.jalvolin.Dicom.Logger.getLogger("auditlog");
    private static final org.jalvolin.Dicom.Logger normal = org.jalvolin.Dicom.Logger.getLogger("normal.test");

    // Lists of source and destination application entity titles.
    protected static String[] sourceAETs = {"BROSS"};
    /**
     * Used only as the AE title arrays for the source and destination processes of the
     * QueryMessage built in main.
     */
    protected static String[] destAETs = {"CCAIMARCHIVE"};

    protected void test() {
        // A bare name given to Class.getResource resolves relative to this class's package, while
        // test() adds a leading slash to search from the classpath root.
        testClass("log4j.properties");
        test("log4j.properties");
        test("org/jalvolin/aim/displayframe/log4j.properties");
        test("edu/stanford/aim/proxy/auditlog/log4j.properties");

    }

    protected void testClass(String name) {
        System.out.println("Test Class.getResource for " + name);
        URL properties = AuditLogTest.class.getResource(name);
        // getResource returns null when nothing matches, so the missing case is reported instead
        // of dereferenced.
        if (properties == null) {
            System.out.println("Null value returned from getResource");
        } else {
            System.out.flush();
            System.out.println("URL is " + properties.toString());
            System.out.flush();
        }
    }

    protected void testClassLoader(String name) {
        System.out.println("Test ClassLoader.getResources for " + name);
        ClassLoader loader = AuditLogTest.class.getClassLoader();
        try {

            // ClassLoader names take no leading slash and always resolve from the classpath root;
            // every match on the classpath is returned, so duplicate copies show up as several
            // URLs.
            Enumeration<URL> list = loader.getResources(name);
            if (!list.hasMoreElements()) {
                System.out.println("List is empty");
            } else {
                while (list.hasMoreElements()) {
                    URL item = list.nextElement();
                    System.out.println(item.toString());
                }
            }
        } catch (IOException e) {
            System.out.println(e.getClass().getName() + " " + e.getMessage());
            e.printStackTrace();
        }
    }

    protected void test(String name) {
        System.out.println("*****  *****  *****  *****");
        System.out.println("Checking " + name);
        // The added slash makes this lookup resolve from the root, the same place as
        // testClassLoader, so the two results can be compared.
        testClass("/" + name);
        System.out.println("*****  *****  *****  *****");
        testClassLoader(name);
        System.out.println("*****  *****  *****  *****");
        System.out.flush();
    }

    public static void main(String[] args) {
        AuditLogTest instance = new AuditLogTest();
        instance.test();

        System.out.println("*****  This is a listing of the log4j.properties file");
        // Both lookups are relative to this class's package, so the listing and the configuration
        // below read the same file.
        URL prop = AuditLogTest.class.getResource("log4j.properties");
        InputStream in = AuditLogTest.class.getResourceAsStream("log4j.properties");
        InputStreamReader read = new InputStreamReader(in);
        LineNumberReader reader = new LineNumberReader(read);
        try {
            while (true) {
                String data = reader.readLine();
                if (data == null) {
                    break;
                }
                System.out.println(data);
            }
        } catch (IOException e) {
            System.out.println(e.getClass().getName() + " " + e.getMessage());
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                System.out.println(e.getClass().getName() + " " + e.getMessage());
            }
        }
        System.out.println("*****  End of listing");
        System.out.println();

        System.out.println("log4j.properties is " + prop.toString());

        // Clears any existing configuration first, so only the settings from prop take effect.
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(prop);

        System.out.println("log4j is configured");

        // Each level is logged on both loggers after a console marker, so the console shows which
        // levels the configuration lets through for each logger.
        System.out.println("trace");

        audit.trace("audit trace test " + new java.util.Date().toString());

        normal.trace("normal trace test " + new java.util.Date().toString());

        System.out.println("debug");
        audit.debug(" audit debug message " + new java.util.Date().toString());

        normal.debug("normal debug message " + new java.util.Date().toString());

        System.out.println("info");
        audit.info("audit info test " + new java.util.Date().toString());

        normal.info("normal info test " + new java.util.Date().toString());

        System.out.println("warn");

        audit.warn("audit warn test " + new java.util.Date().toString());

        normal.warn("normal warn test " + new java.util.Date().toString());

        System.out.println("error");
        audit.error("audit error test " + new java.util.Date().toString());

        normal.error("normal error message " + new java.util.Date().toString());

        // Builds a dcm4che2 audit QueryMessage with one source process using sourceAETs and one
        // destination process using destAETs; the boolean flags differ between the two.
        QueryMessage msg = new QueryMessage();

        msg.addSourceProcess("aaa", sourceAETs, "abc", "def", true);
        msg.addDestinationProcess("mno", destAETs, "pqr", "stu", false);

        // The message is passed as the argument for the {} placeholder, so how it is rendered is
        // left to the logger. The second call only adds the current date in front.
        audit.info(" {} ", msg);
        audit.info(new java.util.Date().toString() + " {}", msg);
    }
}
