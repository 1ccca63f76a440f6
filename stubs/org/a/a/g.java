// A small stand-in for the SOAP client library, which is not served here. It keeps only the
// members the app calls, under the names the app uses: one named parameter of a SOAP request.
package org.a.a;

public class g {

    /** The parameter's name: the element name it is sent under. */
    public String h;

    private Object value;

    /** Sets the parameter's value; it is sent as its text form (null is sent as nil). */
    public void a(Object value) {
        this.value = value;
    }

    /** The value set by a(Object), or null. */
    public Object getValue() {
        return value;
    }
}
