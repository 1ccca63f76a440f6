// A small stand-in for the SOAP client library, which is not served here. It keeps only the
// members the app calls: the SOAP version of an envelope and the outgoing request it holds.
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.1, the only version the transport writes. */
    public static final int VER11 = 110;

    /** The SOAP version given to the constructor. */
    public final int version;

    /** The outgoing request (a SoapObject). */
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
