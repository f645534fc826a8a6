/*
 * Contract for proxy settings: string getters and setters for the client port, listen address and
 * port, DICOM server AE title, address and port, and the WADO prefix, in addition to result and
 * message.
 */
package org.jalvolin.aim.displayframe.shared;

public interface ProxyConfigInfoInterface extends InfoInterface {


	public String getDicomServerAETitle ();
	public String getDicomServerIP ();
	public String getDicomServerPort ();
	public String getEPadClientPort ();
	public String getListenIP ();
	public String getListenPort ();
	
	public void setDicomServerAETitle (String value);
	public void setDicomServerIP (String value);
	public void setDicomServerPort (String value);
	public void setEPadClientPort (String value);
	public void setListenIP (String value);
	public void setListenPort (String value);
	
	
	public String getWadoPrefix();

	public void setWadoPrefix(String value);

}
