// A small stand-in for the SOAP client library, which is not served here. It keeps only the
// members the app calls: a SOAP request, that is a method of a namespace with its named
// parameters in order.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoapObject {

    private final String namespace;
    private final String method;
    private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String method) {
        this.namespace = namespace;
        this.method = method;
    }

    /** Adds a parameter; parameters are sent in the order they were added. */
    public void addProperty(PropertyInfo property) {
        properties.add(property);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return method;
    }

    public List<PropertyInfo> getProperties() {
        return Collections.unmodifiableList(properties);
    }
}
