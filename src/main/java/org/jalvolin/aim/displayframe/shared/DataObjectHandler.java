/*
 * Class whose process method accepts any DataObject and does nothing.
 */
package org.jalvolin.aim.displayframe.shared;

public class DataObjectHandler {
	public void process (DataObject value)
	{
		// no functionality
	}
}
