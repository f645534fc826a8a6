package edu.stanford.aim.proxy;

import edu.stanford.aim.proxy.retrieve.RetrievalManager;
import edu.stanford.aim.proxy.retrieve.StorageProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.jalvolin.Dicom.DcmRcv;
import org.jalvolin.Dicom.Logger;
import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.dcm4che2.data.VRMap;

/**
 *
 * This servlet context listener is designed to initialize the context at
 * startup.
 *
 */
public class ContextListener implements ServletContextListener {

    /**
     * The name of the configuration directory.
     */
    protected String configDirName = null;

    /**
     * The configuration directory.
     */
    protected File configDir = null;


    /**
     * The name of the log directory.
     */
    protected String logDirName = null;

    /**
     * The log directory.
     */
    protected File logDir = null;


    /**
     * This is the property file from the etc directory
     */
    protected PropertiesFile properties = null;


    /**
     * Default device name, used until contextInitialized replaces it with ListenAETitle or LOCAL.
     */
    protected String localDeviceName = "DICOM";

    /**
     * This is the name of the device
     */
    protected String getLocalDeviceName() {
        return localDeviceName;
    }

    protected void setLocalDeviceName(String value) {
        localDeviceName = value;
    }

    /**
     * A null or whitespace-only value falls back to def. Any other value is kept as given, without
     * trimming, so " DEV" keeps its leading space.
     */
    protected void setLocalDeviceName(String value, String def) {
        if ( value == null ) {
            localDeviceName = def;
        }
        else if ( value.trim().length() == 0 ) {
            localDeviceName = def;
        }
        else {
            localDeviceName = value;
        }
    }


    protected String localAET = null;

    /**
     * This is the AET for this server
     */
    public String getLocalAET() {
        return localAET;
    }

    protected void setLocalAET(String value) {
        localAET = value;
    }

    /**
     * Same rule as setLocalDeviceName: a null or blank value gives def, and anything else is
     * stored untrimmed.
     */
    protected void setLocalAET(String value, String def) {
         if ( value == null ) {
            localAET = def;
        }
        else if ( value.trim().length() == 0 ) {
            localAET = def;
        }
        else {
            localAET = value;
        }
    }

    /**
     * -1 marks a port that has not been set yet.
     */
    protected int localPort = -1;

    /**
     * This is the port number for the local server
     */
    protected int getLocalPort() {
        return localPort;
    }

    protected void setLocalPort(int value) {
        localPort = value;
    }

    /**
     * Zero and negative ports fall back to def. No upper bound is checked, so 70000 is stored as
     * is.
     */
    protected void setLocalPort(int value, int def) {
        if ( value <= 0 ) {
            localPort = def;
        }
        else {
            localPort = value;
        }
    }

    protected String localStoragePath = null;

    /**
     * The directory in which data will be stored
     */
    protected String getLocalStoragePath() {
        return localStoragePath;
    }

    protected void setLocalStoragePath(String value) {
        localStoragePath = value;
    }

    /**
     * A null or blank path gives def. Any other value is kept as given, without a check that it
     * exists.
     */
    protected void setLocalStoragePath(String value, String def) {
        if ( value == null ) {
            localStoragePath = def;
        }
        else if ( value.trim().length() == 0 ) {
            localStoragePath = def;
        }
        else {
            localStoragePath = value;
        }
    }


    /**
     * localUploadPath is used to store files that are received on the local
     * service and are going to be saved in out storage directory
     */
    protected String localUploadPath = new String();

    protected String getLocalUploadPath() {
        return localUploadPath;
    }

    /**
     * Null is stored as an empty string, so this setter never leaves the field null. A blank value
     * is kept, unlike in the two-argument form.
     */
    protected void setLocalUploadPath(String value) {
        if ( value == null ) {
            localUploadPath = new String();
        }
        else {
            localUploadPath = value;
        }
    }

    /**
     * A null or blank path gives def, which may itself be null.
     */
    protected void setLocalUploadPath(String value, String def) {
        if ( value == null ) {
            localUploadPath = def;
        }
        else if ( value.trim().length() == 0 ) {
            localUploadPath = def;
        }
        else {
            localUploadPath = value;
        }
    }

    protected String defaultDicomAET = null;

    /**
     * The AET of the default dicom server(to which queries or retrievals
     * will be made by default
     */
    protected String getDefaultDicomAET() {
        return defaultDicomAET;
    }

    /**
     * Null becomes an empty string. Blank text is stored unchanged.
     */
    protected void setDefaultDicomAET(String value) {
        if ( value == null ) {
            defaultDicomAET = new String();
        }
        else {
            defaultDicomAET = value;
        }
    }

    /**
     * A null or blank title gives def. contextInitialized passes "LOCAL" as def.
     */
    protected void setDefaultDicomAET(String value, String def) {
        if ( value == null ) {
            defaultDicomAET = def;
        }
        else if ( value.trim().length() == 0 ) {
            defaultDicomAET = def;
        }
        else {
            defaultDicomAET = value;
        }
    }


    /**
     * Stays null until a setter runs. getDefaultDicomIP hides that null from callers.
     */
    protected String defaultDicomIP = null;

    /**
     * The Internet address of the default dicom server
     */
    protected String getDefaultDicomIP() {
        // A missing address reads as empty. contextInitialized takes an empty address to mean the
        // default source is the bare AET.
        if ( defaultDicomIP == null ) {
            return new String();
        }
        return defaultDicomIP;
    }

    protected void setDefaultDicomIP(String value) {
        if ( value == null ) {
            defaultDicomIP = new String();
        }
        else {
            defaultDicomIP = value;
        }
    }

    /**
     * A null or blank address gives def. Other text is stored untrimmed.
     */
    protected void setDefaultDicomIP(String value, String def) {
        if ( value == null ) {
            defaultDicomIP = def;
        }
        else if ( value.trim().length() == 0 ) {
            defaultDicomIP = def;
        }
        else {
            defaultDicomIP = value;
        }
    }


    /**
     * Used until contextInitialized sets the port, either from DicomServerPort or from a fallback.
     */
    protected int defaultDicomPort = 104;

    /**
     * The port number for the defaault server
     */
    protected int getDefaultDicomPort() {
        return defaultDicomPort;
    }

    protected void setDefaultDicomPort(int value) {
        defaultDicomPort = value;
    }

    /**
     * Zero and negative values fall back to def.
     */
    protected void setDefaultDicomPort(int value,int def) {
        if ( value <= 0 ) {
            defaultDicomPort = def;
        }
        else {
            defaultDicomPort = value;
        }
    }

    /**
     * The auditlogger is used for audit messages.
     */
    protected Logger auditlogger = null;

    /**
     * The C-STORE receiver is used to store files that are moved
     * or coped from another server to this server
     */
    protected DcmRcv receiver = null;


    /**
     * The retrieval manager is responsible for sending
     * DICOM messages to and from other servers.
     */
    protected RetrievalManager manager = null;

    /**
     * Configure the ImageIO system for reading images in the WebApp.
     */
    static {
        // This runs once when the class loads, before any context event. It makes ImageIO rescan
        // the class path, so image readers packaged with the web application can be found.
        ImageIO.scanForPlugins();
    }

    /**
     * Clean up: remove the manager, stop the C-STORE SCP and
     * write the closing audit message.
     * @param event the event context
     */
    @Override
    public void contextDestroyed(ServletContextEvent event) {

        // Teardown order: first the manager attribute goes, then the C-STORE SCP stops, and last
        // the closing audit message is written. auditstop reads getLocalAET, which this method
        // leaves set.
        ServletContext context = event.getServletContext();
        Logger debuglogger = Logger.getLogger(this.getClass());

        manager = null;
        context.removeAttribute("manager");
        debuglogger.info("manager context attribute removed");

        receiver.stop();
        debuglogger.info("C-STORE SCP closed");


        auditstop();
        debuglogger.info("audit message written for closing web application");

        debuglogger.info("Closing web application");
    }

    /**
     * Initialize the context.
     * This object reads the servlet context, gets
     * the configuration and log directory locations, configures the Log4J
     * system(including local paths for the log files), reads the
     * configuration properties, sets up the retrieval manager and
     * starts the local C-STORE SCP.
     * @param event the event context
     */
    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        System.out.println("Starting context initialization");

        // First find the config and log directories and configure
        // Log4J.
        try {
            // Both directories must be known before Log4J is configured, because
            // resetFileAppenders moves every file appender into logDir.
            selectConfigDirectory(context);
            selectLogDirectory(context);
            // Clearing the current configuration first makes the log4j.properties next to this
            // class the only source of appenders.
            org.apache.log4j.LogManager.resetConfiguration();
            // getResource resolves the name relative to this class's package.
            org.apache.log4j.PropertyConfigurator.configure(this.getClass().getResource("log4j.properties"));
            resetFileAppenders();
            // The file appenders should log to the local log
            // file rather than the Tomcat log file.
        }
        catch ( IOException e ) {
            // Any failure here stops the web application: the Error is thrown on to the container.
            Logger.getLogger(this.getClass()).error("Unable to initialize context " + e.getClass().getName()+ " " + e.getMessage());
            throw new Error("Unable to initialize context " + e.getClass().getName()+ " " + e.getMessage());
        }

        // Based on Log4J and the configuration directory
        // load the configuration properties.
        //
        // The configuration properties should always be in the
        // /etc directory of the configuration directory
        // and should be named proxy-config.properties
        if ( configDir == null ) {
            Logger.getLogger(this.getClass()).error("Unable to find proxy-config.properties");
        }
        else {
            // The file always sits at etc/proxy-config.properties below the chosen configuration
            // directory.
            properties = new PropertiesFile(new File(configDir,"etc/proxy-config.properties"));
        }

        // Initialize the audit logger after we have the first
        // log file created.
        auditlogger = Logger.getLogger("auditlog");

        // Use the debug logger to trace activities of this class.
        Logger debuglogger = Logger.getLogger(this.getClass());
        debuglogger.info("Starting web application");
        debuglogger.info("Configuration directory is " + configDirName);
        debuglogger.info("Log directory is " + logDirName);
        debuglogger.info("proxy-config file is " + properties.getFileName());

        // Reload the DICOM VR maps
        VRMap.reloadVRMaps();

        // Create a retrieval manager.
        manager = new RetrievalManager();
        try {
            // Without a properties file, fixed values are used for every setting below.
            if ( properties == null ) {
                debuglogger.warn("proxy-config.properties not found");
                System.err.println("proxy-config.properties not found");
                setLocalAET("PROXYSERVER");
                setLocalPort(5105);
                setDefaultDicomAET("ACRDCM4CHEE");
                setDefaultDicomIP("dicom-archive.example");
                setDefaultDicomPort(11112);
                setLocalDeviceName("Test");
            }
            else {
                // This title is replaced below. The local AET that ends up in use is the device
                // name, which is derived from the same property.
                setLocalAET(properties.getProperty("ListenAETitle"));
                // An absent, blank, unparsable or non-positive ListenPort all give port 104. For
                // example, "abc", "0" and " 5105" (with a space, since parseInt does not trim) all
                // become 104.
                String text = properties.getProperty("ListenPort");
                if ( text == null ) {
                    setLocalPort(104);
                }
                else if ( text.trim().length() == 0 ) {
                    setLocalPort(104);
                }
                else {
                    try {
                        int test = Integer.parseInt(text);
                        setLocalPort(test, 104);
                    }
                    catch ( Exception e ) {
                        setLocalPort(104);
                    }
                }

                // DicomServerPort follows the same rules as ListenPort, with 104 as the fallback.
                text = properties.getProperty("DicomServerPort");
                if ( text == null ) {
                    setDefaultDicomPort(104);
                }
                else if ( text.trim().length() == 0 ) {
                    setDefaultDicomPort(104);
                }
                else {
                    try {
                        int test = Integer.parseInt(text);
                        setDefaultDicomPort(test, 104);
                    }
                    catch ( Exception e ) {
                        setDefaultDicomPort(104);
                    }
                }

                setDefaultDicomAET(properties.getProperty("DicomServerAETitle"), "LOCAL");
                // A blank ListenAETitle makes both the device name and the local AET "LOCAL".
                // After this branch the two always match.
                setLocalDeviceName(properties.getProperty("ListenAETitle"), "LOCAL");
                setLocalAET(getLocalDeviceName());

                // There is no fallback for DicomServerIP. A missing value is stored as an empty
                // string.
                setDefaultDicomIP(properties.getProperty("DicomServerIP"));
            }
            // Storage must be chosen before upload, because the upload directory is placed beside
            // the storage directory.
            selectStorageDirectory(context, properties);
            selectUploadDirectory(context, properties);


            debuglogger.info("Local storage directory is " + getLocalStoragePath());
            debuglogger.info("Local upload directory is " + getLocalUploadPath());
        }
        catch ( IOException e ) {
            // An I/O failure while choosing directories is only logged. Start-up goes on with
            // whatever paths were set before the failure.
            debuglogger.error("Error setting parameters for RetrievalManager " + e.getClass().getName() + " " + e.getMessage());
            e.printStackTrace();
        }


        // These values must be on the manager before auditstart runs, because auditstart reads the
        // AET from the manager.
        manager.setConfigDir(configDir);
        manager.setLocalAET(getLocalAET());
        manager.setLocalPort(getLocalPort());

        // All the remote query and retrievals will be made to this server
        // by default.
        manager.setDefaultDest(getDefaultDicomAET());

        // All images that were retrieved will be stored in this directory
        manager.setStorageFilePath(getLocalStoragePath());

        // All files that were received by the local C-STORE SCP
        // will be stored here until they are ready to be moved to the
        // local storage directory.
        manager.setUploadFilePath(getLocalUploadPath());

        // All of our audit messages will be sent to the auditlogger
        manager.setLogger(auditlogger);


        // The device name passed on here is the same value that became the local AET.
        manager.setLocalDeviceName(getLocalDeviceName());

        // The local C-STORE SCP service will identify itself with this AET.
        org.jalvolin.Dicom.Configuration.setLocalTitle(getLocalAET());

        // Set the location of the dicom server
        if ( getDefaultDicomIP().trim().length() == 0 ) {
            // With no address, the source is the bare AET. Otherwise it has the form
            // AET@host:port, for example ACRDCM4CHEE@dicom-archive.example:11112.
            manager.setDefaultSource(getDefaultDicomAET());
        }
        else {
            manager.setDefaultSource(getDefaultDicomAET() + "@" + getDefaultDicomIP() + ":" + Integer.toString(getDefaultDicomPort()));
        }

        RetrievalManager.setUsingServlet(true);

        // Send an audit message that we are loading the servlet/.
        auditstart();

        // Test the retrieval process
        manager.test();
        // The attribute is published only after manager.test() returns. If that test throws, no
        // "manager" attribute is set.
        debuglogger.info("Creating manager context attribute");
        context.setAttribute("manager", manager);

        // Test the SeriesServiceProcessor
        debuglogger.info("Testing SeriesServiceProcessor");
        org.jalvolin.aim.displayframe.processors.SeriesServiceProcessor processor = 
        		new org.jalvolin.aim.displayframe.processors.SeriesServiceProcessor();
        	processor.setRetrievalManager(manager);
        	processor.test();

        	// Start the C-STORE SCP service.
        debuglogger.info("Starting C-STORE and C-ECHO SCP Service");

        String address = null;

        // No filtering by Internet address.

        StorageProvider storage = new StorageProvider();
        storage.setUseTimestamp(true);
        storage.setOrganizeFiles(false);


        // Received files land in the upload path, not in storage. The local AET is passed for both
        // title arguments.
        receiver = new DcmRcv(getLocalAET(), getLocalAET(), address ,
        		getLocalPort(),getLocalUploadPath(),
			    new StorageProvider());
        receiver.setLogger(auditlogger);
        // An IOException from start is printed and logged as an error, and initialization still
        // completes with the receiver assigned.
        try {
        receiver.start();
        }
        catch ( IOException e ) {
        	System.out.println(e.getClass().getName() + " " + e.getMessage());
        	debuglogger.error("C-STORE SCP not started on port " + getLocalPort() + ": " + e.getClass().getName() + " " + e.getMessage());
        	e.printStackTrace();
        }


        Logger.getLogger(this.getClass()).info("Context initialization complete");
    }


    /**
     * Write an audit message for the beginning of this web application.
     */
    protected void auditstart() {
        // The AET comes from the manager, not from this listener. The static titles and process
        // name set here are also what auditstop reports through AuditMessage.getProcessName.
        String[] aetList = new String[1];
        aetList[0] = manager.getLocalAET();
        org.dcm4che2.audit.message.AuditMessage.setLocalAETitles(aetList);
        org.dcm4che2.audit.message.AuditMessage.setProcessName("DicomProxyServer");
        org.dcm4che2.audit.message.ApplicationActivityMessage msg = new org.dcm4che2.audit.message.ApplicationActivityMessage(
            org.dcm4che2.audit.message.AuditEvent.TypeCode.LOCAL_SERVICE_OPERATION_STARTED);
        msg.addApplication(org.dcm4che2.audit.message.AuditMessage.getProcessID(), aetList,
                org.dcm4che2.audit.message.AuditMessage.getProcessName(),
                org.dcm4che2.audit.message.AuditMessage.getLocalHostName());

        auditlogger.info(msg);
    }

    /**
     * Write an audit message for the end of this web application.
     */
    protected void auditstop() {
        // This method sets no process name. It relies on the one set by auditstart.
        String[] aetList = new String[1];
        aetList[0] = getLocalAET();

        org.dcm4che2.audit.message.ApplicationActivityMessage msg = new org.dcm4che2.audit.message.ApplicationActivityMessage(
            org.dcm4che2.audit.message.AuditEvent.TypeCode.LOCAL_SERVICE_OPERATION_STOPPED);

        msg.addApplication(org.dcm4che2.audit.message.AuditMessage.getProcessID(), aetList,
                org.dcm4che2.audit.message.AuditMessage.getProcessName(),
            org.dcm4che2.audit.message.AuditMessage.getLocalHostName());

        auditlogger.info(msg);
    }


    /**
     * Find the configuration directory.
     * First look in the servlet context.
     * Second look in the parent of the working directory.
     * Third look in the Tomcat property catalina.base
     * Fourth look in the working directory
     * Fifth look in the user desktop
     * Sixth if this is Windows then look for C:\DicomDemos, otherwise /etc/opt/DicomDemos
     * If no configuration directy can be found then throw an IOException.
     * @param context the servlet context which may hold the name of the configuration directory.
     * @throws IOException if there is no configuration directory
     */
    protected void selectConfigDirectory(ServletContext context)  throws IOException {
        // A candidate directory is accepted only if etc/proxy-config.properties exists below it.
        // The first match wins and is stored in canonical form.
        Logger debuglogger = Logger.getLogger(this.getClass());

        configDirName = context.getInitParameter("ConfigurationDir");
        if ( configDirName != null ) {
            File configTest = new File(configDirName);
            File fileTest = new File(configTest,"etc/proxy-config.properties");
            debuglogger.info("Testing for presence of " + fileTest.getCanonicalPath());
            if ( fileTest.exists() ) {
                configDir = configTest;
                configDirName = configTest.getCanonicalPath();
                return;
            }
        }

        // ".." is resolved against the JVM working directory, not against the web application.
        configDir = new File("..");
        configDirName = configDir.getCanonicalPath();
        if ( (new File(configDir,"etc/proxy-config.properties")).exists() ) {
            System.out.println("Configuration directory is "+ configDirName);
            return;
        }
        configDir = null;
        configDirName = null;

        if ( configDir == null ) {
            // catalina.base is set by Tomcat. Outside Tomcat it is null and this step is skipped.
            String configDirTestName = System.getProperty("catalina.base");
            if ( configDirTestName != null) {
                debuglogger.info("catalina.base is " + configDirTestName);
            }
            if ( configDirTestName != null && configDirTestName.trim().length() != 0 ) {
                if ( (new File(configDirTestName.trim())).exists() ) {
                    File configTest = new File(configDirTestName);
                    File fileTest = new File(configTest,"etc/proxy-config.properties");
                    debuglogger.info("Testing for presence of " + fileTest.getCanonicalPath());
                    if ( fileTest.exists() ) {
                        configDir = configTest;
                        configDirName = configTest.getCanonicalPath();
                        return;
                    }
                }
            }
        }

        if ( configDir == null ) {
            // The working directory itself, the parent of the ".." candidate tried above.
            File configTest = new File(System.getProperty("user.dir"));
            File fileTest = new File(configTest,"etc/proxy-config.properties");
            debuglogger.info("Testing for presence of " + fileTest.getCanonicalPath());
            if ( fileTest.exists() ) {
                configDir = configTest;
                configDirName = configTest.getCanonicalPath();
                return;
            }
        }
        if ( configDir == null ) {
            File configTest = (new File(System.getProperty("user.home")));
            // Desktop below user.home, e.g. /home/u/Desktop/etc/proxy-config.properties.
            configTest = new File(configTest,"Desktop");
            File fileTest = new File(configTest,"etc/proxy-config.properties");
            if ( fileTest.exists() ) {
                configDir = configTest;
                configDirName = configTest.getCanonicalPath();
                return;
            }
        }

        if ( configDir == null ) {
            String os = System.getProperty("os.name");
            File configTest = null;
            if ( os.toLowerCase().indexOf("win") >= 0 ) {
                configTest = new File("C:\\DicomDemos");
            }
            else {
                // There is no guarantee that the configuration file
                // is in /etc/opt/DicomDemos.
                // It may be you need to change this directory on
                // Unix or Macintosh.
                configTest = new File("/etc/opt/DicomDemos/");
            }
            File fileTest = new File(configTest,"etc/proxy-config.properties");
            if ( fileTest.exists() ) {
                configDir = configTest;
                configDirName = configTest.getCanonicalPath();
                return;
            }
            else {
                debuglogger.error("Unable to find configuration file");
                // Getting here means no candidate held the file. The message names only the last
                // path tried.
                throw new IOException("Unable to find configuration file  at " + fileTest.getCanonicalPath());
            }
        }
        configDir = null;
        configDirName = null;
    }

    /**
     * Find the log directory for this application
     * First look in the servlet context.
     * If the servlet context does not include a directory
     * then look in "../log" relative to the working directory.
     * If that doesn't work, then look in "catalina.base/logs" relative to
     * to Tomcat.
     * If that doesn't work then use the "logs" directory below the user.dir
     * directory, creating it if necessary.
     * @param context is the servlet context which may hold the log directory name.
     * @throws IOException if the canonical path of the log directory cannot be found.
     */
    protected void selectLogDirectory(ServletContext context)  throws IOException {
        // LogDir is accepted if it exists at all. The "../log" and catalina.base candidates are
        // checked differently.
        String testName = context.getInitParameter("LogDir");
        if ( testName != null ) {
            File logTest = new File(testName);
            if ( logTest.exists() ) {
                logDir = logTest;
                logDirName = logDir.getCanonicalPath();
                System.out.println("Log directory is " + logDirName);
                return;
            }
        }

        // This path is relative to the working directory. It must exist and be a directory.
        logDir = new File("../log");// relative to the working directory
        if ( logDir.exists() && logDir.isDirectory() ) {
            logDirName = logDir.getCanonicalPath();
            System.out.println("Log directory is " + logDirName);
            return;
        }
        logDir = null;
        logDirName = null;

        if ( logDir == null ) {
            testName = System.getProperty("catalina.base");
            if ( testName != null && testName.trim().length() != 0 ) {
                if ( (new File(testName.trim())).exists() ) {
                    // The "logs" entry under catalina.base must already exist. It is not created
                    // here.
                    File logTest = new File(new File(testName), "logs");
                    if ( logTest.exists() ) {
                        logDir = logTest;
                        logDirName = logTest.getCanonicalPath();
                        return;
                    }
                }
            }
        }

        // This last fallback is created on demand, so logDir is always non-null when the method
        // returns normally.
        logDir = new File(new File(System.getProperty("user.dir")),"logs");// relative to the working directory
        if ( !logDir.exists() ) {
            logDir.mkdirs();
        }
        logDirName = logDir.getCanonicalPath();
    }

    /**
     * Find any storage directory that has been defined for this application.
     * Look first in the servlet context.
     * If no directory is found there, then look in the properties.
     * If no directory is found there, then look in the working directory, ../resources/dicom.
     * If no directory is found there, then look in DicomStorage below the catalina.base for
     * Tomcat.
     * If no directory is found there, then look in resources/dicom directory below the
     * catalina.base for Tomcat.
     * If no directory is found there, then use a directory called DicomStorage in
     * the user's home directory, creating it if necessary.
     * @param context the servlet context that may hold the storage directory
     * @param properties the properties that may hold the directory in which
     * data will be stored
     */
    protected void selectStorageDirectory(ServletContext context, PropertiesFile properties)  throws IOException {
        // A path from the init parameter is stored as given. Paths from the later sources are
        // stored in canonical form.
        String testName = context.getInitParameter("StorageDir");
        if ( testName != null ) {
            File storageTest = new File(testName);
            if ( storageTest.exists() && storageTest.isDirectory() ) {
                setLocalStoragePath(testName);
                return;// from selectStorageDirectory
            }
        }


        // properties is dereferenced here, so callers must pass a non-null file. The path is
        // trimmed before it is tested.
        testName = properties.getProperty("LocalStoragePath");
        if ( testName != null  ) {
            if  ( testName.trim().length() != 0 ) {
                File storageTest = new File(testName.trim());
                if ( storageTest.exists() && storageTest.isDirectory() ) {
                    setLocalStoragePath(storageTest.getCanonicalPath());
                    return;// from selectStorageDirectory
                }
            }
        }

        // This path is relative to the working directory.
        File newDir = new File("../resources/dicom");
        if ( newDir.exists() && newDir.isDirectory() ) {
            setLocalStoragePath(newDir.getCanonicalPath());
            System.out.println("Local storage is " + newDir.getCanonicalPath());
            return;
        }

        testName = System.getProperty("catalina.base");
        if ( testName != null ) {
            File storageTest = new File(new File(testName), "DicomStorage");
            if ( storageTest.exists() && storageTest.isDirectory() ) {
                setLocalStoragePath(storageTest.getCanonicalPath());
                return;
            }
        }


        testName = System.getProperty("catalina.base");
        if ( testName != null ) {
            File storageTest = new File(new File(testName), "resources/dicom");
            if ( storageTest.exists() && storageTest.isDirectory() ) {
                setLocalStoragePath(storageTest.getCanonicalPath());
                return;
            }
        }

        // Must create our own directory for storage of files
        newDir = new File(new File(System.getProperty("user.home")), "DicomStorage");
        // Last resort: DicomStorage under user.home is created if missing, so a storage path is
        // always set.
        newDir.mkdirs();
        setLocalStoragePath(newDir.getCanonicalPath());
    }

    /**
     * Create an upload directory in which the C-STORE SCP will
     * store incoming files, this directory should have the name
     * "upload" and should be at the same level as the storage
     * directory.
     * @param context the servlet context
     * @param properties the properties that have already been read.
     */
    protected void selectUploadDirectory(ServletContext context, PropertiesFile properties)  throws IOException {
        // The upload directory sits beside storage. For example, /home/u/DicomStorage gives
        // /home/u/upload. The storage path must therefore be set and must have a parent.
        File parent = (new File(this.getLocalStoragePath())).getParentFile();
        File newDir = new File(parent, "upload");
        newDir.mkdirs();
        setLocalUploadPath (newDir.getCanonicalPath());
    }

    /**
     * Reset the file appenders to our logging directories.
     * @throws IOException if the FileAppender cannot be initialized.
     */
    protected void resetFileAppenders() throws IOException {
        Logger debuglogger = Logger.getLogger(this.getClass());
        // Tracks appenders already moved, so an appender shared by several loggers is reopened
        // only once.
        Set<FileAppender> renamedFileAppenders = new HashSet<FileAppender>();
        org.apache.log4j.Logger root = LogManager.getLoggerRepository().getRootLogger();

        if ( root != null ) {
            // Every root appender is cast to FileAppender. The root logger must therefore carry
            // only file appenders, or this cast throws ClassCastException.
            java.util.Enumeration allAppenders = root.getAllAppenders();
            while ( allAppenders.hasMoreElements() ) {
                FileAppender appender = (FileAppender) allAppenders.nextElement();
                resetAppender(root, appender, renamedFileAppenders);
            }
        }

        java.util.Enumeration currentLoggers = LogManager.getLoggerRepository().getCurrentLoggers();
        while ( currentLoggers.hasMoreElements() ) {
            Object nextLogger = currentLoggers.nextElement();
            // On named loggers, appenders that are not FileAppender are left untouched.
            if ( nextLogger instanceof org.apache.log4j.Logger ) {
                org.apache.log4j.Logger currentLogger = (org.apache.log4j.Logger) nextLogger;
                java.util.Enumeration allAppenders = currentLogger.getAllAppenders();
                while ( allAppenders.hasMoreElements() ) {
                    Object nextElement = allAppenders.nextElement();
                    if ( nextElement instanceof FileAppender ) {
                        FileAppender appender = (FileAppender) nextElement;
                        resetAppender(currentLogger, appender, renamedFileAppenders);
                    }
                }

            }
            else {
                debuglogger.info("Object has a class of " + nextLogger.getClass().getName());
            }
        }

    }

    /**
     * Reset this file appender.
     * @param logger the logger that holds this file appender
     * @param appender the file appender to be reset
     * @param set the set of file appenders that have already been reset.
     * @throws IOException if the appender cannot be changed.
     */
    protected void resetAppender(org.apache.log4j.Logger logger, FileAppender appender, Set<FileAppender> set)   throws IOException {

        if ( appender instanceof FileAppender ) {
            if ( set.contains(appender) ) {
                // do nothing, we've already done this one.
            }
            else {
                // Only the file name is kept and re-rooted in logDir. For example, logs/proxy.log
                // becomes <logDir>/proxy.log.
                String name = (new File(appender.getFile())).getName();
                String newFileName = (new File(logDir, name)).getCanonicalPath();
                appender.setFile(newFileName);
                // activateOptions reopens the appender on the new file. Without it, output would
                // keep going to the old one.
                appender.activateOptions();
                set.add(appender);
            }
        }
    }

    /**
     * Print system properties and the default configuration file name.
     *
     */
    public static void main(String args[]) {
        // This only prints diagnostics. It shows the properties that the directory searches
        // consult, plus the fallback configuration location.
        String configFileName = null;
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        String version = System.getProperty("os.version").toLowerCase();
        System.out.println("os: " + os);
        System.out.println("arch: " + arch);
        System.out.println("version; " + version);
        System.out.println("home directory: " + System.getProperty("user.home"));
        System.out.println("working directory: " + System.getProperty("user.dir"));
        System.out.println("file separator: " + System.getProperty("file.separator"));
        System.out.println("catalina.base: " + System.getProperty("catalina.base"));
        if ( os.indexOf("win") >= 0 ) {
            configFileName = "C:\\DicomDemos\\proxy-config";
        }
        else {
            // There is no guarantee that the configuration file
            // is in /etc/opt/DicomDemos.
            // It may be you need to change this directory on
            // Unix or Macintosh.
            configFileName = "/etc/opt/DicomDemos/proxy-config";
        }


        System.out.println("Configuration file: " + configFileName);

    }
}
