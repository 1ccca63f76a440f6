// A small stand-in for the SOAP client library, which is not served here. It keeps only the
// members the app calls, under the names the app uses: a SOAP request, that is a method of a
// namespace with its named parameters in order.
package org.a.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class h {

    private final String namespace;
    private final String method;
    private final List<g> properties = new ArrayList<g>();

    public h(String namespace, String method) {
        this.namespace = namespace;
        this.method = method;
    }

    /** Adds a parameter; parameters are sent in the order they were added. */
    public void a(g property) {
        properties.add(property);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getMethod() {
        return method;
    }

    public List<g> getProperties() {
        return Collections.unmodifiableList(properties);
    }
}
