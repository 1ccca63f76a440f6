// A small stand-in for the SOAP client library, which is not served here. It keeps only the
// members the app calls: a SOAP envelope holding the outgoing request and, after the
// transport's call, the response value.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * .NET style: the method element declares its namespace as the default namespace, so the
     * parameter elements are in it too, as .NET services expect. Otherwise the method element
     * carries a prefix and the parameters are unqualified.
     */
    public boolean dotNet;

    private Object response;
    private boolean answered;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * The response value: the text of the method's Result element, as a String (null when the
     * service sent a nil result).
     *
     * @throws IllegalStateException when no response has been received
     */
    public Object getResponse() {
        if (!answered) {
            throw new IllegalStateException("No response has been received");
        }
        return response;
    }

    /** Called by the transport with the result text it parsed from the reply. */
    public void setResponse(Object response) {
        this.response = response;
        this.answered = true;
    }
}
