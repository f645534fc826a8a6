/*
 * Orders string-to-string maps by a list of field names, comparing one field after another until
 * one differs. When both values parse as doubles they are compared as numbers; otherwise they are
 * compared as trimmed strings. A missing or blank value sorts before any non-blank one. The
 * inherited HashMap contents play no part; only keys[0] to keys[keyCount-1] drive compare.
 */
package org.jalvolin.aim.displayframe.processors;

import java.util.Comparator;
import java.util.HashMap;

/**
 * A class to permit sorting of HashMap&lt;String, String&gt; objects.
 */
public class MapCompare extends HashMap<String, String> 
                               implements Comparator<HashMap<String, String>> {

	private static final long serialVersionUID = 1L;
	protected String key1 = null;
	protected String key2 = null;
	/**
	 * Five slots are enough for the one-key and two-key constructors. The array constructor
	 * replaces this array with one sized to its argument.
	 */
	protected String[] keys = new String[5];
	protected int keyCount = 0;

/**
 * Constructor recognizing a single key for field to be sorted on.
 */
public MapCompare(String key1Value) {
	if (key1Value == null) throw new IllegalArgumentException("Null argument in constructor for MapCompare");
	if (key1Value.trim().length() == 0) throw new IllegalArgumentException("Empty string in constructor for MapCompare");
	key1 = key1Value.trim();
	keys[0] = key1Value.trim();
	keyCount=1;
	key2 = null;
}

/**
 * Constructor recognizing two keys. Second key is used if the first
 * key results in a tie.
 */
public MapCompare(String key1Value, String key2Value) {
	if (key1Value == null) throw new IllegalArgumentException("Null argument in constructor for MapCompare");
	if (key1Value.trim().length() == 0) throw new IllegalArgumentException("Empty string in constructor for MapCompare");
	key1 = key1Value.trim();
	keyCount = 1;
	keys[0] = key1Value.trim();
	if (key2Value == null) {
	   key2 = null;
	}
	else if (key2Value.trim().length() == 0) {
	   key2 = null;
	   keyCount=1;
	}
	else {
	   key2 = key2Value.trim();
	   keys[1] = key2Value.trim();
	   keyCount = 2;
	}
}

/**
 * Null and blank entries are skipped and the rest are packed to the front, so {"a", null, " b "}
 * gives keys "a" and "b" with keyCount 2.
 */
public MapCompare(String[] keyValues) {
	keys = new String[keyValues.length];
	keyCount = 0;
	for (int i=0; i<keys.length; i++) {
		if (keyValues[i] == null) continue;
		if (keyValues[i].trim().length() == 0) continue;
		keys[keyCount] = keyValues[i].trim();
		keyCount++;
	}
}

protected boolean isInteger(String value) {
	try {
		Integer.parseInt(value);
		return true;
	}
	catch (Exception e) {
		return false;
	}
}


/**
 * Numeric parsing puts "9" before "10" (result -1), where string order would put "10" first. "abc"
 * against "5" fails to parse, so the comparison falls back to compareTo.
 */
public int compareKey(HashMap<String, String> map1, HashMap<String, String> map2, String keyName) {
   String test0 = map1.get(keyName);
   if (test0 == null) test0 = new String();
   String test1 = map2.get(keyName);
   if (test1 == null) test1 = new String();

   if (test0.trim().length() == 0 && test1.trim().length() == 0) return 0;
   // A blank value sorts first, so rows that lack the field lead an ascending sort.
   if (test0.trim().length() == 0) return -1;
   if (test1.trim().length() == 0) return 1;

   try {
     double value0 = Double.parseDouble(test0);
     double value1 = Double.parseDouble(test1);
     if (value0 < value1) {
    	 return -1;
     }
     else if (value0 > value1) {
    	 return 1;
     }
     else {
    	 return 0;
     }
   }
   catch (Exception e) {
	   return test0.trim().compareTo(test1.trim());
   }
}

public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
	// Later keys only break ties. If every key ties, the maps compare as equal.
	for (int i=0; i<keyCount; i++) {
		int test = compareKey(map1, map2, keys[i]);
		if (test != 0) return test;
	}
	return 0;
}

}
