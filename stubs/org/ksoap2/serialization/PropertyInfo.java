// A small stand-in for the SOAP client library, which is not served here. It keeps only the
// members the app calls: one named parameter of a SOAP request.
package org.ksoap2.serialization;

public class PropertyInfo {

    /** The parameter's name: the element name it is sent under. */
    public String name;

    private Object value;

    /** Sets the parameter's value; it is sent as its text form (null is sent as nil). */
    public void setValue(Object value) {
        this.value = value;
    }

    /** The value set by setValue(Object), or null. */
    public Object getValue() {
        return value;
    }
}
