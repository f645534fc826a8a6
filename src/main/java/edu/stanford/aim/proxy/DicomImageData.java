/*
 * Declares a public class with no fields or methods, only the implicit default constructor.
 */
package edu.stanford.aim.proxy;

public class DicomImageData {

}
