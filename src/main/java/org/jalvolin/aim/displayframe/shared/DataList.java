/*
 * Contract for a DataObject that also carries an ordered, typed list of DataObject items.
 */
package org.jalvolin.aim.displayframe.shared;

import java.util.ArrayList;

public interface DataList <T extends DataObject> extends DataObject 
{

	public void clear();

	public void add(T item);

	public void setList(ArrayList<T> value);

	public ArrayList<T> getList();


}
