package edu.stanford.aim.proxy.retrieve;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jalvolin.Dicom.Logger;
import org.dcm4che2.audit.message.AuditMessage;
import org.dcm4che2.audit.message.QueryMessage;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.net.Association;

/**
 * This class is the central repository for all objects that are required by
 * the proxy. It has a map of RetrievalInstance objects one per retrieval
 * operation. It also defines an audit logger and a debug logger. This class
 * ideally should be synchronized or single threaded.
 *
 */
public class RetrievalManager
{

    /**
     * Finalizer for the class
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        innerList.clear();
        innerList = null;
    }
    /**
     * Auditlogger to use
     */
    protected Logger auditlogger = Logger.getLogger("auditlog");

    /**
     * Gets the audit logger
     *
     * @return <b>Logger</b> The audit logger in use.
     *
     */
    public Logger getLogger()
    {
        return (this.auditlogger);
    }

    /**
     * Sets the audit logger to use
     */
    public void setLogger(Logger value)
    {
        auditlogger = value;
    }
    Logger debuglogger = Logger.getLogger(this.getClass());

    
    /** This method starts up the audit logging
     * 
     */
    public void auditstart()
    {
         debuglogger.info("Running auditstart in RetrievalManager");

    }


    /** This method starts up the audit logging
     * 
     * @param filename Name of the logger to use for audit logging.
     */
    public void auditstart(String filename)
    {
        auditlogger = Logger.getLogger(filename);

        auditstart();
    }
    /**
     * Inner list
     */
    protected HashMap<String, RetrievalInstance> innerList;
    /**
     * Defines a synchronized list structure
     */
    protected Map<String, RetrievalInstance> list;
    /**
     * Instance counter
     */
    protected static long instanceCounter = 0;

    /**
     * Constructor. Creates the synchronized list.
     */
    public RetrievalManager()
    {
        innerList = new HashMap<String, RetrievalInstance>();
        list = Collections.synchronizedMap(innerList);
    }

    /**
     * Gets a unique number for use as a RetrievalInstance id
     *
     * @return <b>String</b> The next sequential ID number
     */
    public String getInstanceId()
    {
        instanceCounter += 1;

        return (Long.toString(instanceCounter));
    }

    /**
     * Gets a reference to the processing list. Calling methods should not
     * modify the list directly.
     *
     * @return <b>Map</b> Reference to list
     */
    public Map<String, RetrievalInstance> getList()
    {
        return (this.list);
    }

    /**
     * Add a new instance to the list
     *
     * @param instance Reference to the objects to add
     */
    public void add(RetrievalInstance instance)
    {
        this.list.put(instance.getId(), instance);
    }
    /**
     * Default source
     */
    protected String defaultSource = new String();
    /**
     * Default source lookup method
     */
    protected String defaultSourceMethod = "cget";
    /**
     * Default destination
     */
    protected String defaultDest = new String();

    /**
     * Returns the default source with a default of ""
     *
     * @return <b>String</b> Default source system
     */
    public String getDefaultSource()
    {
        return (this.defaultSource);
    }

    /**
     * Sets the default source
     *
     * @param value <b>String</b> Default source system
     */
    public void setDefaultSource(String value)
    {
        if (value == null)
        {
            this.defaultSource = new String();
        }
        else
        {
            this.defaultSource = value;
        }
    }

    /**
     * Gets the default destination
     *
     * @return <b>String</b> Default destination system
     */
    public String getDefaultDest()
    {
        return (this.defaultDest);
    }

    /**
     * Sets the default destination
     *
     * @param value <b>String</b> Default destination system
     */
    public void setDefaultDest(String value)
    {
        if (value == null)
        {
            this.defaultDest = new String();
        }
        else
        {
            this.defaultDest = value;
        }
    }

    /**
     * Gets the default source lookup method
     *
     * @return <b>String</b> Default source lookup method
     */
    public String getDefaultSourceMethod()
    {
        return this.defaultSourceMethod;
    }

    /**
     * Sets the default source lookup method
     *
     * @param value <b>String</b> New default assigned
     */
    public void setDefaultSourceMethod(String value)
    {
        this.defaultSourceMethod = value;
    }
    /**
     * Temp save location
     */
    protected String uploadFilePath = new String();

    /**
     * Gets the temporary upload file path
     *
     * @return <b>String</b> Temporary upload file path
     */
    public String getUploadFilePath()
    {
        return this.uploadFilePath;
    }

    /**
     * Sets the temporary upload file directory
     *
     * @param value <b>String</b> New upload file path
     */
    public void setUploadFilePath(String value)
    {
        if (value == null)
        {
            this.uploadFilePath = new String();
        }
        else
        {
            this.uploadFilePath = value;
        }
    }
    /**
     * Storage location
     */
    protected String storageFilePath = new String();

    /**
     * Gets the storage file path
     *
     * @return <b>String</b> Storage file path
     */
    public String getStorageFilePath()
    {
        return this.storageFilePath;
    }

    /**
     * Sets the storage file directory
     *
     * @param value <b>String</b> New storage file path
     */
    public void setStorageFilePath(String value)
    {
        if (value == null)
        {
            this.storageFilePath = new String();
        }
        else
        {
            this.storageFilePath = value;
        }
    }
    /**
     * Local AE Title
     */
    protected String localAET = "null";

    /**
     * Gets the local AE title
     *
     * @return <b>String</b> Local AE title
     */
    public String getLocalAET()
    {
        return this.localAET;
    }

    /**
     * Sets the local AE title
     *
     * @param value <b>String</b> New local AE title
     */
    public void setLocalAET(String value)
    {
        this.localAET = value;
    }
    /**
     * Local Device Name
     */
    protected String localDeviceName = null;

    /**
     * Gets the local device name
     *
     * @return <b>String</b> Local device name
     */
    public String getLocalDeviceName()
    {
        if ((this.localDeviceName == null) || (this.localDeviceName.trim().length() == 0))
        {
            Logger debuglogger = Logger.getLogger(this.getClass());
            debuglogger.error("Local device name was null or blank - getLocalDeviceName returned DUMMY");

            return ("DUMMY");
        }
        else
        {
            return this.localDeviceName;
        }
    }

    /**
     * Sets the local device name
     *
     * @param value <b>String</b> New local device name
     */
    public void setLocalDeviceName(String value)
    {
        this.localDeviceName = value;
    }
    /**
     * Local port
     */
    protected int localPort = 104;

    /**
     * Gets the local port for the DICOM association
     *
     * @return <b>int</b> Local port for the DICOM association
     */
    public int getLocalPort()
    {
        return this.localPort;
    }

    /**
     * Sets the local port
     *
     * @param value <b>int</b> New local port
     */
    public void setLocalPort(int value)
    {
        this.localPort = value;
    }
    /**
     * Definition file path
     */
    protected File configDir = null;

    /**
     * Gets the configuration file directory
     *
     * @return <b>File</b> Configuration file directory
     */
    public File getConfigDir()
    {
        return this.configDir;
    }

    /**
     * Sets the configuration file directory
     *
     * @param value <b>File</b> New configuration file directory
     */
    public void setConfigDir(File value)
    {
        configDir = value;
    }

    /**
     * Sets the configuration file directory
     *
     * @param value <b>String</b> New configuration file directory
     */
    public void setConfigDir(String value)
    {
        configDir = new File(value);
    }
    /**
     * Flag to indicate that the servlet has been used
     */
    protected static boolean usingServlet = false;

    /**
     * Gets the servlet usage flag in the class
     *
     * @return <b>boolean</b> Servlet usage flag in the class
     */
    public static boolean getUsingServlet()
    {
        return usingServlet;
    }

    /**
     * Sets the servlet usage flag of the class
     *
     * @param value <b>boolean</b> New servlet usage flag
     */
    public static void setUsingServlet(boolean value)
    {
        usingServlet = value;

        return;
    }

    /**
     * Returns information required to access server. If a blank is passed in
     * then it is assumed that you want the properties file.
     *
     * @param name <b>String</b> Server name.
     *
     * @return <b>Properties</b> List of parameters
     *
     * @throws IOException
     */
    public Properties getServerData(String name)
            throws IOException
    {
        Properties working = new Properties();
        File propertiesFile = null;

        // If name is blank, then return local properties file
        if (name.trim().length() == 0)
        {
            String fileName = "etc/proxy-config.properties";
            propertiesFile = new File(getConfigDir(), fileName);

            if (!propertiesFile.exists())
            {
                throw new IOException("Configuration file " + fileName + " does not exist in " + " in " + getConfigDir().getCanonicalPath());
            }

            if (!propertiesFile.isFile())
            {
                throw new IOException("Configuration file " + fileName + " is not a file in " + getConfigDir().getCanonicalPath());
            }

            BufferedInputStream input = new BufferedInputStream(new FileInputStream(propertiesFile));

            working.load(input);
            working.setProperty("Type", "Server");
            input.close();

            return (working);
        }


        // Check if this is a server@hostname[:portnum] type definition
        if (name.indexOf("@") >= 0)
        {
            int firstLoc = name.indexOf("@");
            int lastLoc = name.lastIndexOf(":");

            if (firstLoc < 1)
            {
                throw new IOException("Invalid server description: " + name);
            }
            else if ((lastLoc >= 0) && (lastLoc < firstLoc))
            {
                throw new IOException("Invalid server description: " + name);
            }

            /* 
             * Build the Properties collection
             */
            working.setProperty("Type", "Server");
            working.setProperty("DicomServerAETitle", name.substring(0, firstLoc).trim());

            if (lastLoc < 0)
            {
                working.setProperty("DicomServerIP", name.substring(firstLoc + 1).trim());
                working.setProperty("DicomServerPort", "104");
            }
            else
            {
                working.setProperty("DicomServerIP", name.substring(firstLoc + 1, lastLoc).trim());

                if (lastLoc == (name.length() - 1))
                {
                    working.setProperty("DicomServerPort", "104");
                }
                else
                {
                    working.setProperty("DicomServerPort", name.substring(lastLoc + 1).trim());
                }
            }
        }
        else // otherwise look for a \etc\server\name.properties
        {
            String fileName = "etc/server/" + name + ".properties";
            propertiesFile = new File(getConfigDir(), fileName);

            if (!propertiesFile.exists())
            {
                throw new IOException("Configuration file " + fileName + " does not exist in " + " in " + getConfigDir().getCanonicalPath());
            }

            if (!propertiesFile.isFile())
            {
                throw new IOException("Configuration file " + fileName + " is not a file in " + getConfigDir().getCanonicalPath());
            }

            BufferedInputStream input = new BufferedInputStream(new FileInputStream(propertiesFile));

            working.load(input);
            input.close();

        }

        return (working);
    }

    /**
     * Builds an audit query message for the query sent over a given
     * association.
     *
     * @param assoc Reference to association
     * @param dataSet Reference to DicomObject containing the query
     * @param queryModel <b>String</b> Reference to query SOP Class
     * @param transferSyntax <b>String</b> Reference to transfer syntax
     * @throws IOException
     */
    public void logQuery(Association assoc, DicomObject dataSet, String queryModel, String transferSyntax)
            throws IOException
    {
        debuglogger.info("Starting logQuery for " + AuditMessage.getProcessName());


        // Get a byte representation of the DicomObject

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        DicomOutputStream stream = new DicomOutputStream(output);

        stream.writeDataset(dataSet, transferSyntax);

        byte[] dataset = output.toByteArray();


        // Create the Query Message

        QueryMessage msg = new QueryMessage();


        // Add the query fields

        msg.addQuerySOPClass(queryModel, transferSyntax, dataset);


        // Add the process initiating the query

        msg.addSourceProcess(
                AuditMessage.getProcessID(),
                new String[]
                {
                    assoc.getCallingAET()
                },
                AuditMessage.getProcessName(),
                AuditMessage.getLocalHostName(),
                true);


        // Add the process destination of the query
        String destHost = assoc.getConnector().getHostname();
        msg.addDestinationProcess(
                destHost,
                new String[]
                {
                    assoc.getCalledAET()
                },
                null,
                destHost,
                false);
        auditlogger.info(msg);
    }

    /**
     * Test method
     */
    public void test()
    {
        debuglogger.info("local device name is " + this.getLocalDeviceName());
        debuglogger.info("local AET is " + this.getLocalAET());
        debuglogger.info("default source is " + this.getDefaultSource());
    }

    /**
     * Tests the conversion of server names into properties
     *
     * @param name <b>String</b> Server name
     */
    protected void testParse(String name)
    {
        System.out.println("*****  *****");
        System.out.println("Input value: " + name);

        try
        {
            Properties properties = getServerData(name);
            Enumeration keys = properties.propertyNames();

            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();

                System.out.println(key + " : " + properties.getProperty(key));
            }

            System.out.println("*****  *****");
        }
        catch (IOException ioError)
        {
            System.out.println(ioError.getClass().getName() + " " + ioError.getMessage());
            ioError.printStackTrace();
        }
    }

    /**
     * Main method for testing
     *
     * @param args <b>String[]</b> Command line arguments
     */
    public static void main(String[] args)
    {
        RetrievalManager instance = new RetrievalManager();

        instance.testParse("ARCHIVEAE@archive.example:11112");
        instance.testParse("ALPHA@foo.com");
        instance.testParse("BETA@abc.com:");
    }
}
