/*
 * Proxy settings record built on Info: client port, listen address and port, DICOM server AE
 * title, address and port, and a WADO prefix, all kept as strings. Fields start null. Each getter
 * returns an empty string for null and each setter stores an empty string for null, so callers
 * never receive null. The copy constructor copies result and message through Info, then copies
 * every setting through these getters and setters.
 */
package org.jalvolin.aim.displayframe.shared;

public class ProxyConfigInfo extends Info implements ProxyConfigInfoInterface {

	/**
	 * Names six of the settings. As a separate field it hides Info.propertyList, so reading
	 * propertyList through an Info reference gives null.
	 */
	public String[] propertyList = { "ePadClientPort", "listenIP", "listenPort",
			"dicomServerAETitle", "dicomServerIP", "dicomServerPort" };

	public ProxyConfigInfo() {
		super();
	}

	public ProxyConfigInfo(String resultValue) {
		super(resultValue);
	}

	public ProxyConfigInfo(String resultValue, String messageValue) {
		super(resultValue, messageValue);
	}

	/**
	 * Field-by-field copy. Strings are immutable, so the copy and the source stay independent.
	 */
	public ProxyConfigInfo(ProxyConfigInfo inner) {
		super(inner);
		setDicomServerAETitle(inner.getDicomServerAETitle());
		setDicomServerIP(inner.getDicomServerIP());
		setDicomServerPort(inner.getDicomServerPort());
		setEPadClientPort(inner.getEPadClientPort());
		setListenIP(inner.getListenIP());
		setListenPort(inner.getListenPort());
		setWadoPrefix(inner.getWadoPrefix());
	}



	/**
	 * Ports are held as text and are not parsed or range-checked in this class.
	 */
	protected String ePadClientPort = null;

	public String getEPadClientPort() {
		if (ePadClientPort == null) {
			return new String();
		}
		return ePadClientPort;
	}

	public void setEPadClientPort(String value) {
		if (value == null) {
			ePadClientPort = new String();
		} else {
			ePadClientPort = value;
		}
	}

	protected String listenIP = null;

	public String getListenIP() {
		if (listenIP == null) {
			return new String();
		}
		return listenIP;
	}

	public void setListenIP(String value) {
		if (value == null) {
			listenIP = new String();
		} else {
			listenIP = value;
		}
	}

	protected String listenPort = null;

	public String getListenPort() {
		if (listenPort == null) {
			return new String();
		}
		return listenPort;
	}

	public void setListenPort(String value) {
		if (value == null) {
			listenPort = new String();
		} else {
			listenPort = value;
		}
	}

	protected String dicomServerAETitle = null;

	public String getDicomServerAETitle() {
		if (dicomServerAETitle == null) {
			return new String();
		}
		return dicomServerAETitle;
	}

	public void setDicomServerAETitle(String value) {
		if (value == null) {
			dicomServerAETitle = new String();
		} else {
			dicomServerAETitle = value;
		}
	}

	protected String dicomServerIP = null;

	public String getDicomServerIP() {
		if (dicomServerIP == null) {
			return new String();
		}
		return dicomServerIP;
	}

	public void setDicomServerIP(String value) {
		if (value == null) {
			dicomServerIP = new String();
		} else {
			dicomServerIP = value;
		}
	}

	protected String dicomServerPort = null;

	public String getDicomServerPort() {
		if (dicomServerPort == null) {
			return new String();
		}
		return dicomServerPort;
	}

	public void setDicomServerPort(String value) {
		if (value == null) {
			dicomServerPort = new String();
		} else {
			dicomServerPort = value;
		}
	}

	/**
	 * Follows the same null-to-empty rule as the other settings.
	 */
	protected String wadoPrefix = null;

	@Override
	public String getWadoPrefix() {
		if (wadoPrefix == null) {
			return new String();
		}
		return wadoPrefix;
	}

	@Override
	public void setWadoPrefix(String value) {
		if (value == null) {
			wadoPrefix = new String();
		} else {
			wadoPrefix = value;
		}

	}

}
