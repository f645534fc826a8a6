package edu.stanford.aim.proxy.servlet.files;

import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The base class for Wado Processors.
 *  This class reads the parameters of a request made via the Web Access
 *  to Dicom Objects (WADO) protocol.
 */
public class WadoProcessor {
    /** The retrieval manager used by this processor.
     */
    protected RetrievalManager manager = null;
    /** The WADO request type requested by the caller.
     */
    protected String requestType = null;
    /** The Dicom Study Instance UID requested by the caller.
     */
    protected String studyUID = null;
    /** The Dicom Series Instance UID requested by the caller.
     */
    protected String seriesUID = null;
    /** The Dicom object's UID requested by the caller.
     */
    protected String objectUID = null;
    /** The content type desired by the caller.
     */
    protected String contentType = null;
    /** The character set requested by the caller.
     */
    protected String charset = null;
    /** The annotations to be overwritten.
     */
    protected String annotation = null;
    /** The number of rows desired in the image.
     */
    protected String rows = null;
    /** The numeric value of the rows number desired in the image.
     */
    protected int rowsValue = -1000;
    /** The number of columns desired in the image.
     */
    protected String columns = null;
    /** The numeric value of the columns number desired in the image.
     */
    protected int columnsValue = -1000;
    /** The region desired (left, top, right, bottom) of the image.
     */
    protected String region = null;
    /** The numeric region desired (left, top, right, bottom) of the image.
     */
    protected float[] regionValues = null;
    /** The window center desired.
     */
    protected String windowCenter = null;
    /** The numeric value of the window center desired.
     */
    protected float windowCenterValue = -100000;
    /** The window width desired.
     */
    protected String windowWidth = null;
    /** The numeric value of the window width desired.
     */
    protected float windowWidthValue = -100000;
    /** The frame number desired of a multi-frame image.
     */
    protected String frameNumber = null;
    /** The numeric frame number desired of a multi-frame image.
     */
    protected int frameNumberValue = -100000;
    /** The image quality desired if the requested is in the
     *  JPEG or PNG format.
     */
    protected String imageQuality = null;
    /** The presentation state UID.
     */
    protected String presentationUID = null;
    /** The presentation state series UID.
     */
    protected String presentationSeriesUID = null;
    /** The transfer syntax for the returned image.
     */
    protected String transferSyntax = null;
    /** The test code indicating how this method should operate.
     *  Does not constitute a part of the WADO specification.
     */
    protected String testCode = null;

    /** Creates an instance of WadoProcessor.
     */
    public WadoProcessor(RetrievalManager managerValue) {
        this.manager = managerValue;
    }
    /** Reads and validates the WADO request parameters.
     */
    public void generateFile(
        HttpServletRequest req,
        HttpServletResponse res)
        throws IOException, ServletException {
        // Optional parameters follow one rule: a missing value becomes an empty string and a
        // present one is trimmed, so after a full pass none of these fields is null. Parameters
        // are read in this order, and the first failure ends the method with a ServletException.
        this.testCode = req.getParameter("testCode");
        if (this.testCode == null) {
            this.testCode = new String();
        } else {
            this.testCode = this.testCode.trim();
        }
        this.requestType = req.getParameter("requestType");
        if (this.requestType == null) {
            this.requestType = new String();
        } else {
            this.requestType = this.requestType.trim();
        }
        // The three UIDs are required and checked in the order study, series, object, so only the
        // first missing or blank one is reported. Only a trimmed copy is tested; the stored value
        // keeps any surrounding spaces.
        this.studyUID = req.getParameter("studyUID");
        if (this.studyUID == null) {
            throw new ServletException("Study Instance UID may not be null");
        }
        if (this.studyUID.trim().length() == 0) {
            throw new ServletException("Study Instance UID may not be blank");
        }
        this.seriesUID = req.getParameter("seriesUID");
        if (this.seriesUID == null) {
            throw new ServletException("Series Instance UID may not be null");
        }
        if (this.seriesUID.trim().length() == 0) {
            throw new ServletException("Series Instance UID may not be blank");
        }
        this.objectUID = req.getParameter("objectUID");
        if (this.objectUID == null) {
            throw new ServletException("SOP Instance UID may not be null");
        }
        if (this.objectUID.trim().length() == 0) {
            throw new ServletException("SOP Instance UID may not be blank");
        }
        this.contentType = req.getParameter("contentType");
        if (this.contentType == null) {
            this.contentType = new String();
        } else {
            this.contentType = this.contentType.trim();
        }
        this.charset = req.getParameter("charset");
        if (this.charset == null) {
            this.charset = new String();
        } else {
            this.charset = this.charset.trim();
        }
        this.annotation = req.getParameter("annotation");
        if (this.annotation == null) {
            this.annotation = new String();
        } else {
            this.annotation = this.annotation.trim();
        }
        // An absent rows parameter and one that is only spaces are both accepted. Either way
        // rowsValue is not assigned and keeps its -1000 marker.
        this.rows = req.getParameter("rows");
        if (this.rows == null) {
            this.rows = new String();
        } else {
            this.rows = this.rows.trim();
            if (this.rows.length() > 0) {
                try {
                    // Only a base-10 integer that fits in an int is accepted; for example "512"
                    // gives 512. Text such as "512px" or "3000000000" throws, and the exception is
                    // passed on as the cause.
                    this.rowsValue = Integer.parseInt(this.rows, 10);
                } catch (Exception e) {
                    throw new ServletException(
                        "Unable to convert rows=" + this.rows + " to integer",
                        e);
                }
            }
        }
        this.columns = req.getParameter("columns");
        if (this.columns == null) {
            this.columns = new String();
        } else {
            this.columns = this.columns.trim();
            if (this.columns.length() > 0) {
                try {
                    // This uses the same rule as rows. Columns are parsed on their own, so rows
                    // may be given without columns and the reverse.
                    this.columnsValue = Integer.parseInt(this.columns, 10);
                } catch (Exception e) {
                    throw new ServletException(
                        "Unable to convert columns="
                            + this.columns
                            + " to integer",
                        e);
                }
            }
        }
        // The region text is only trimmed here; no numeric check is made on it at this point.
        this.region = req.getParameter("region");
        if (this.region == null) {
            this.region = new String();
        } else {
            this.region = this.region.trim();
        }
        this.windowCenter = req.getParameter("windowCenter");
        if (this.windowCenter == null) {
            this.windowCenter = new String();
        } else {
            this.windowCenter = this.windowCenter.trim();
            if (this.windowCenter.length() > 0) {
                try {
                    // Float.parseFloat accepts decimal and signed forms; for example "40" gives
                    // 40.0 and "-100.5" gives -100.5. When the parameter is absent or blank, the
                    // value stays at -100000.
                    this.windowCenterValue =
                        Float.parseFloat(this.windowCenter);
                } catch (Exception e) {
                    throw new ServletException(
                        "Unable to convert windowCenter="
                            + this.windowCenter
                            + " to floating point number",
                        e);
                }
            }
        }
        this.windowWidth = req.getParameter("windowWidth");
        if (this.windowWidth == null) {
            this.windowWidth = new String();
        } else {
            this.windowWidth = this.windowWidth.trim();
            if (this.windowWidth.length() > 0) {
                try {
                    // This follows the same rule as windowCenter, and the -100000 marker stays
                    // when the parameter is absent or blank.
                    this.windowWidthValue = Float.parseFloat(this.windowWidth);
                } catch (Exception e) {
                    throw new ServletException(
                        "Unable to convert windowWidth="
                            + this.windowWidth
                            + " to floating point number",
                        e);
                }
            }
        }
        this.frameNumber = req.getParameter("frameNumber");
        if (this.frameNumber == null) {
            this.frameNumber = new String();
        } else {
            this.frameNumber = this.frameNumber.trim();
            if (this.frameNumber.length() > 0) {
                try {
                    // The frame number is parsed as a base-10 int with no range check here, so "0"
                    // and negative numbers pass.
                    this.frameNumberValue = Integer.parseInt(frameNumber, 10);
                } catch (Exception e) {
                    throw new ServletException(
                        "Unable to convert frameNumber="
                            + this.frameNumber
                            + " to integer",
                        e);
                }
            }
        }
        this.imageQuality = req.getParameter("imageQuality");
        if (this.imageQuality == null) {
            this.imageQuality = new String();
        } else {
            this.imageQuality = this.imageQuality.trim();
        }
        this.presentationUID = req.getParameter("presentationUID");
        if (this.presentationUID == null) {
            this.presentationUID = new String();
        } else {
            this.presentationUID = this.presentationUID.trim();
        }
        this.presentationSeriesUID =
            req.getParameter("presentationSeriesUID");
        if (this.presentationSeriesUID == null) {
            this.presentationSeriesUID = new String();
        } else {
            this.presentationSeriesUID = this.presentationSeriesUID.trim();
        }
        this.transferSyntax = req.getParameter("transferSyntax");
        if (this.transferSyntax == null) {
            this.transferSyntax = new String();
        } else {
            this.transferSyntax = this.transferSyntax.trim();
        }

    }
    /** Writes an empty HTML page as debug output.
     */
    protected void debugInput(
        HttpServletRequest req,
        HttpServletResponse res)
        throws ServletException, IOException {
        // The content type is set before getWriter is called so that it applies to the writer's
        // output.
        res.setContentType("text/html");
        PrintWriter out = res.getWriter();
        out.println("<html><head>");
        out.println("</head><body>");
        out.println("</body></html>");
    }
}
