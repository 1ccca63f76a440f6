// The calendar service stand-in: a small local HTTP server (com.sun.net.httpserver) that answers
// the four SOAP 1.1 operations the app calls, at the app's path /services/dailysatsangios.asmx,
// because the real calendar service cannot be reached from here. Every answer is computed from
// the data folder and the request:
//   CheckCalendaryear            -> JSON array of {"year","changeutc"}, one per <year>.json file,
//                                   the stamp being a SHA-256 digest of that file's content
//   GetCalendaryear(yr)          -> the content of <yr>.json (a SOAP Fault, HTTP 500, if none)
//   getAboutNirnay_withVersion(d)-> the content of about.html
//   ManageTokenforDailySatsang(device, imei, token, action, timezoneoffset, categories)
//                                -> keeps the token in memory and answers "1" ("0" if it is empty)
// Data folder: the system property nirnay.service.data, or "stubs/data" under the working dir.
// Run: java stubservice.CalendarService [port]   (default 8765; it binds 127.0.0.1 only)
package stubservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class CalendarService {

    public static final String PATH = "/services/dailysatsangios.asmx";
    public static final String DATA_PROPERTY = "nirnay.service.data";
    public static final String DEFAULT_DATA = "stubs/data";

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String SERVICE_NS = "http://tempuri.org/";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern YEAR_FILE = Pattern.compile("\\d{4}\\.json");
    private static final Pattern YEAR = Pattern.compile("\\d{4}");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());

    private CalendarService(HttpServer server, ExecutorService executor, File dataDir) {
        this.server = server;
        this.executor = executor;
        this.dataDir = dataDir;
    }

    /** Starts the service on 127.0.0.1 at the given port (0 = any free port) with the data folder of the setting. */
    public static CalendarService start(int port) throws IOException {
        return start(port, dataDirFromSetting());
    }

    /** Starts the service on 127.0.0.1 at the given port (0 = any free port) with the given data folder. */
    public static CalendarService start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            private int count;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "calendar-service-" + (++count));
                t.setDaemon(true);
                return t;
            }
        });
        final CalendarService service = new CalendarService(server, executor, dataDir);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                service.handle(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
        return service;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        CalendarService service = start(port);
        System.out.println(service.getUrl());
        System.out.flush();
    }

    /** The base URL, "http://127.0.0.1:<port>". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The tokens received by ManageTokenforDailySatsang, in the order they came. */
    public List<String> tokens() {
        synchronized (tokens) {
            return new ArrayList<String>(tokens);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static File dataDirFromSetting() {
        String dir = System.getProperty(DATA_PROPERTY);
        return new File(dir == null || dir.trim().isEmpty() ? DEFAULT_DATA : dir.trim());
    }

    // ---- request handling ----

    /** A SOAP Fault to send back: HTTP status, fault code and text. */
    private static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        Fault(int status, String code, String text) {
            super(text);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            try {
                Element methodElement = methodElement(body);
                String method = methodElement.getLocalName();
                Map<String, String> params = parameters(methodElement);
                String result = dispatch(method, params);
                sendXml(exchange, 200, resultEnvelope(method, result));
            } catch (Fault f) {
                sendXml(exchange, f.status, faultEnvelope(f.code, f.getMessage()));
            }
        } catch (RuntimeException e) {
            sendXml(exchange, 500, faultEnvelope("soap:Server", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private String dispatch(String method, Map<String, String> params) throws Fault {
        if ("CheckCalendaryear".equals(method)) {
            return checkCalendarYear();
        } else if ("GetCalendaryear".equals(method)) {
            return getCalendarYear(params.get("yr"));
        } else if ("getAboutNirnay_withVersion".equals(method)) {
            return aboutText();
        } else if ("ManageTokenforDailySatsang".equals(method)) {
            return manageToken(params);
        }
        throw new Fault(500, "soap:Client", "Unknown method " + method);
    }

    private String checkCalendarYear() throws Fault {
        StringBuilder json = new StringBuilder("[");
        for (File file : yearFiles()) {
            String year = file.getName().substring(0, 4);
            if (json.length() > 1) {
                json.append(',');
            }
            json.append("{\"year\":\"").append(year)
                    .append("\",\"changeutc\":\"").append(stamp(read(file))).append("\"}");
        }
        return json.append(']').toString();
    }

    private String getCalendarYear(String year) throws Fault {
        if (year == null || !YEAR.matcher(year.trim()).matches()) {
            throw new Fault(500, "soap:Client", "Parameter yr must be a four-digit year, not " + year);
        }
        File file = new File(dataDir, year.trim() + ".json");
        if (!file.isFile()) {
            throw new Fault(500, "soap:Client", "No calendar for year " + year.trim());
        }
        return new String(read(file), UTF8).trim();
    }

    private String aboutText() throws Fault {
        File file = new File(dataDir, "about.html");
        if (!file.isFile()) {
            throw new Fault(500, "soap:Server", "No about text in " + dataDir);
        }
        return new String(read(file), UTF8).trim();
    }

    private String manageToken(Map<String, String> params) {
        String token = params.get("token");
        if (token == null || token.trim().isEmpty()) {
            return "0";
        }
        tokens.add(token);
        return "1";
    }

    private File[] yearFiles() throws Fault {
        File[] files = dataDir.listFiles();
        if (files == null) {
            throw new Fault(500, "soap:Server", "No data folder " + dataDir.getAbsolutePath());
        }
        List<File> years = new ArrayList<File>();
        for (File f : files) {
            if (f.isFile() && YEAR_FILE.matcher(f.getName()).matches()) {
                years.add(f);
            }
        }
        File[] sorted = years.toArray(new File[0]);
        Arrays.sort(sorted);
        return sorted;
    }

    private static byte[] read(File file) throws Fault {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new Fault(500, "soap:Server", "Cannot read " + file.getName() + ": " + e.getMessage());
        }
    }

    /** The change stamp of a year file: the first 16 hex digits of the SHA-256 of its content. */
    private static String stamp(byte[] content) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(content);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", digest[i] & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- SOAP reading and writing ----

    private static Element methodElement(byte[] body) throws Fault {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            throw new Fault(400, "soap:Client", "Unreadable SOAP request: " + e.getMessage());
        }
        NodeList bodies = document.getElementsByTagNameNS(SOAP_ENV, "Body");
        if (bodies.getLength() == 0) {
            throw new Fault(500, "soap:Client", "The request has no SOAP 1.1 Body");
        }
        Element method = firstElement(bodies.item(0));
        if (method == null) {
            throw new Fault(500, "soap:Client", "The request's SOAP Body is empty");
        }
        if (!SERVICE_NS.equals(method.getNamespaceURI())) {
            throw new Fault(500, "soap:Client", "The method " + method.getLocalName()
                    + " is not in the namespace " + SERVICE_NS);
        }
        return method;
    }

    /** The method element's child elements by local name: their text, or null when nil. */
    private static Map<String, String> parameters(Element method) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                boolean nil = "true".equals(e.getAttributeNS(XSI, "nil"));
                params.put(e.getLocalName(), nil ? null : e.getTextContent());
            }
        }
        return params;
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String resultEnvelope(String method, String result) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\" xmlns:xsi=\"" + XSI
                + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                + "<" + method + "Response xmlns=\"" + SERVICE_NS + "\">"
                + "<" + method + "Result>" + escape(result) + "</" + method + "Result>"
                + "</" + method + "Response></soap:Body></soap:Envelope>";
    }

    private static String faultEnvelope(String code, String text) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body><soap:Fault>"
                + "<faultcode>" + escape(code) + "</faultcode>"
                + "<faultstring>" + escape(text) + "</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>";
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 64);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
                        break; // not allowed in XML 1.0
                    }
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void sendXml(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
