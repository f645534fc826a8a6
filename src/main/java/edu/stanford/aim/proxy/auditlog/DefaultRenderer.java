package edu.stanford.aim.proxy.auditlog;

import org.apache.log4j.or.ObjectRenderer;

/**
 * Renders any object by its toString value, for classes that don't have
 * their own renderer.
 * 
 */
public class DefaultRenderer implements ObjectRenderer {

    /** {@inheritDoc} */
    public String doRender(Object obj) {
        // The log text is exactly the object's own toString result.
        return obj.toString();
    }
}
