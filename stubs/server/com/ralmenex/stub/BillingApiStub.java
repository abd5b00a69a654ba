/*
 * Stand-in for the billing server's HTTP API used by the app (com.ralmenex), for runs and tests.
 * The real server can't be had, so this plain class answers the actions the app calls from a
 * JSON data file (stubs/sample-data.json is a sample), on 127.0.0.1 at
 * http://127.0.0.1:PORT/includes/api.php, with only the parameters the app sends and the answer
 * fields it reads.
 *
 * Every request is a POST with a form-urlencoded UTF-8 body; the answer is JSON with result
 * "success" or result "error" plus "message". Answers are computed from the data and the request
 * (filtered by the ids it names); writes change the data in memory only. Every received
 * parameter map is kept in {@link #requests}, in order, so tests can check what the app sent.
 * The API credential parameters (username, password, accesskey, responsetype) are not checked.
 *
 * Data layout (top-level keys of the JSON object; ids are strings):
 *   clients           [{id, email, password, firstname, lastname, companyname, address1, city,
 *                       state, postcode, country, phonenumber, currency, currency_code,
 *                       defaultgateway}]
 *   currencies        [{id, code}]
 *   domains           [{id, clientid, domainname, regdate, nextduedate, expirydate,
 *                       recurringamount, regperiod, firstpaymentamount, status,
 *                       paymentmethodname, nameservers {ns1..ns5},
 *                       contacts {Registrant|Admin|Tech|Billing: {Full_Name, Company_Name, Email,
 *                       Address_1, Address_2, City, State, Postcode, Country}}}]
 *   products          the clients' services [{id, clientid, translated_name, domain,
 *                       recurringamount, billingcycle, nextduedate, status}]
 *   invoices          [{id, userid, invoicenum, date, duedate, currencycode, total,
 *                       status "Paid"|"Unpaid", paymentmethod}]
 *   paymentmethods    [{module, displayname}]
 *   tldpricing        {tld: {register {"1": price}, transfer {"1": price}}} (one currency)
 *   productgroups     {gid: name}
 *   catalogue         [{pid, gid, type, name, description, paytype "recurring"|"onetime",
 *                       pricing {CODE: {monthly, quarterly, semiannually, annually}}}]
 *                       ("-1.00" = cycle not offered; a onetime plan's price is its monthly one)
 *   departments       [{id, name}]
 *   tickets           [{id, clientid, deptid, deptname, subject, status, lastreply,
 *                       replies [{date, message, userid ("0" for staff)}]}]
 *   registereddomains [names registered elsewhere; DomainWhois calls them unavailable]
 *
 * Java 8; needs only the JDK and org.json.
 */
package com.ralmenex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class BillingApiStub {

    public static final String PATH = "/includes/api.php";

    private static final String[] ROLES = {"Registrant", "Admin", "Tech", "Billing"};
    /** XML element of DomainUpdateWhoisInfo → stored contact field. */
    private static final String[][] XML_FIELDS = {
            {"Name", "Full_Name"}, {"Company", "Company_Name"}, {"Email", "Email"},
            {"Address1", "Address_1"}, {"Address2", "Address_2"}, {"City", "City"},
            {"State", "State"}, {"Zip", "Postcode"}, {"Country", "Country"}};
    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** Every received parameter map, oldest first. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();

    private final JSONObject data;
    private final HttpServer server;

    public BillingApiStub(JSONObject data, int port) {
        this.data = data;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot bind 127.0.0.1:" + port, e);
        }
        server.createContext(PATH, this::handle);
    }

    /** Reads a JSON data file (UTF-8). */
    public static JSONObject load(String path) {
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + path, e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + path, e);
        }
    }

    /** The live data: reads and changes are seen by the next request. */
    public JSONObject data() {
        return data;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public BillingApiStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        for (String pair : (body.hasNext() ? body.next() : "").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        requests.add(Collections.unmodifiableMap(params));
        int status = 200;
        JSONObject answer;
        try {
            answer = answer(params);
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = error("Stand-in failure: " + e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized JSONObject answer(Map<String, String> p) throws JSONException {
        switch (value(p, "action")) {
            case "ValidateLogin": return validateLogin(p);
            case "GetClientsDetails": return getClientsDetails(p);
            case "GetClientsDomains": return getClientsDomains(p);
            case "GetClientsProducts": return getClientsProducts(p);
            case "GetInvoices": return getInvoices(p);
            case "GetInvoice": return getInvoice(p);
            case "AddOrder": return addOrder(p);
            case "GenInvoices": return genInvoices(p);
            case "UpdateInvoice": return updateInvoice(p);
            case "GetPaymentMethods": return getPaymentMethods();
            case "GetTLDPricing": return getTldPricing(p);
            case "DomainWhois": return domainWhois(p);
            case "DomainGetWhoisInfo": return domainGetWhoisInfo(p);
            case "DomainUpdateWhoisInfo": return domainUpdateWhoisInfo(p);
            case "DomainGetNameservers": return domainGetNameservers(p);
            case "DomainUpdateNameservers": return domainUpdateNameservers(p);
            case "GetProducts": return getProducts(p);
            case "GetSupportDepartments": return getSupportDepartments();
            case "OpenTicket": return openTicket(p);
            case "GetTickets": return getTickets(p);
            case "GetTicket": return getTicket(p);
            default: return error("Unknown action");
        }
    }

    // ---------------------------------------------------------------- clients

    private JSONObject validateLogin(Map<String, String> p) throws JSONException {
        for (JSONObject client : each("clients")) {
            if (s(client, "email").equalsIgnoreCase(value(p, "email")) && s(client, "password").equals(value(p, "password2"))) {
                return success().put("userid", s(client, "id"));
            }
        }
        return error("Email or Password Invalid");
    }

    private JSONObject getClientsDetails(Map<String, String> p) throws JSONException {
        JSONObject client = find("clients", "id", p.get("clientid"));
        if (client == null) {
            return error("Client Not Found");
        }
        JSONObject out = copy(client, "firstname", "lastname", "email", "companyname", "address1",
                "city", "state", "postcode", "country", "phonenumber", "currency", "currency_code",
                "defaultgateway");
        if ("true".equals(p.get("stats"))) {
            out.put("stats", stats(client));
        }
        return out.put("result", "success");
    }

    /** The stats that the home screen and its Home section show. */
    private JSONObject stats(JSONObject client) throws JSONException {
        String id = s(client, "id");
        int unpaid = 0;
        BigDecimal unpaidSum = BigDecimal.ZERO;
        for (JSONObject invoice : each("invoices")) {
            if (s(invoice, "userid").equals(id) && s(invoice, "status").equals("Unpaid")) {
                unpaid++;
                unpaidSum = unpaidSum.add(new BigDecimal(s(invoice, "total")));
            }
        }
        return new JSONObject()
                .put("numdueinvoices", unpaid)
                .put("dueinvoicesbalance", s(client, "currency_code") + " " + format(unpaidSum))
                .put("numunpaidinvoices", unpaid)
                .put("productsnumactive", count("products", id, "Active"))
                .put("numactivedomains", count("domains", id, "Active"))
                .put("numactivetickets", count("tickets", id, null));
    }

    /** The client's rows of a list with the status, or (status null) with any status but Closed. */
    private int count(String listKey, String clientId, String status) throws JSONException {
        int n = 0;
        for (JSONObject o : each(listKey)) {
            String is = s(o, "status");
            if (s(o, "clientid").equals(clientId) && (status == null ? !is.equals("Closed") : is.equals(status))) {
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- domains and services

    private JSONObject getClientsDomains(Map<String, String> p) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject domain : each("domains")) {
            if (matches(p, "clientid", domain, "clientid") && matches(p, "domainid", domain, "id")) {
                found.put(copy(domain, "id", "domainname", "regdate", "nextduedate", "expirydate",
                        "recurringamount", "regperiod", "firstpaymentamount", "status", "paymentmethodname"));
            }
        }
        return list(found, "domains", "domain");
    }

    private JSONObject getClientsProducts(Map<String, String> p) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject service : each("products")) {
            if (matches(p, "clientid", service, "clientid")) {
                found.put(copy(service, "id", "translated_name", "domain", "recurringamount",
                        "billingcycle", "nextduedate", "status"));
            }
        }
        return list(found, "products", "product");
    }

    // ---------------------------------------------------------------- invoices

    private JSONObject getInvoices(Map<String, String> p) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject invoice : each("invoices")) {
            if (matches(p, "userid", invoice, "userid")) {
                found.put(copy(invoice, "id", "invoicenum", "date", "duedate", "currencycode", "total", "status"));
            }
        }
        return list(found, "invoices", "invoice");
    }

    private JSONObject getInvoice(Map<String, String> p) throws JSONException {
        JSONObject invoice = find("invoices", "id", p.get("invoiceid"));
        if (invoice == null) {
            return error("Invoice ID Not Found");
        }
        return copy(invoice, "date", "duedate", "total", "status", "paymentmethod").put("result", "success");
    }

    /**
     * Unlike the real AddOrder, which records an order and adds the ordered services and domains
     * to the client, this only prices the items and adds one Unpaid invoice for their sum. So no
     * order id comes back, and GetClientsProducts and GetClientsDomains never list what was
     * ordered.
     */
    private JSONObject addOrder(Map<String, String> p) throws JSONException {
        JSONObject client = find("clients", "id", p.get("clientid"));
        if (client == null) {
            return error("Client ID Not Found");
        }
        String module = p.get("paymentmethod");
        if (find("paymentmethods", "module", module) == null) {
            return error("Invalid Payment Method");
        }
        String code = s(client, "currency_code");
        BigDecimal total = BigDecimal.ZERO;
        // Price every item first; nothing is written unless the whole order is good.
        for (int i = 0; p.containsKey("pid[" + i + "]"); i++) {
            String pid = p.get("pid[" + i + "]");
            String domainName = value(p, "domain[" + i + "]");
            String regPeriod = value(p, "regperiod[" + i + "]");
            BigDecimal amount;
            if (!pid.isEmpty()) {
                JSONObject product = find("catalogue", "pid", pid);
                if (product == null) {
                    return error("Invalid Product ID: " + pid);
                }
                amount = productPrice(product, code, value(p, "billingcycle[" + i + "]"));
                if (amount == null) {
                    return error("Invalid Billing Cycle for " + s(product, "name"));
                }
            } else {
                JSONObject tld = data.getJSONObject("tldpricing").optJSONObject(domainName.substring(domainName.indexOf('.') + 1));
                JSONObject prices = tld == null ? null : tld.optJSONObject(value(p, "domaintype[" + i + "]"));
                if (prices == null) {
                    return error("No pricing for " + domainName);
                }
                amount = new BigDecimal(s(prices, "1")).multiply(new BigDecimal(regPeriod.isEmpty() ? "1" : regPeriod));
            }
            total = total.add(amount);
        }
        String today = LocalDate.now().toString();
        return success().put("invoiceid", addInvoice(s(client, "id"), code, module, today, today, total));
    }

    /** The price of a catalogue product for a cycle in a currency, or null when not offered. */
    private static BigDecimal productPrice(JSONObject product, String code, String cycle) throws JSONException {
        JSONObject prices = product.getJSONObject("pricing").optJSONObject(code);
        String key = s(product, "paytype").equals("onetime") ? "monthly" : cycle;
        if (prices == null || !prices.has(key)) {
            return null;
        }
        BigDecimal price = new BigDecimal(s(prices, key));
        return price.signum() < 0 ? null : price;
    }

    private JSONObject genInvoices(Map<String, String> p) throws JSONException {
        JSONObject client = find("clients", "id", p.get("clientid"));
        if (client == null) {
            return error("No invoices generated");
        }
        String clientId = s(client, "id");
        String today = LocalDate.now().toString();
        int created = 0;
        for (String[] kind : new String[][]{{"serviceids", "products"}, {"domainids", "domains"}}) {
            for (int i = 0; p.containsKey(kind[0] + "[" + i + "]"); i++) {
                JSONObject item = find(kind[1], "id", p.get(kind[0] + "[" + i + "]"));
                if (item != null && s(item, "clientid").equals(clientId)) {
                    addInvoice(clientId, s(client, "currency_code"), s(client, "defaultgateway"), today,
                            s(item, "nextduedate"), new BigDecimal(s(item, "recurringamount")));
                    created++;
                }
            }
        }
        return created == 0 ? error("No invoices generated") : success();
    }

    private String addInvoice(String clientId, String code, String module, String date, String dueDate,
                              BigDecimal total) throws JSONException {
        String id = nextId("invoices");
        data.getJSONArray("invoices").put(new JSONObject()
                .put("id", id)
                .put("userid", clientId)
                .put("invoicenum", id)
                .put("date", date)
                .put("duedate", dueDate)
                .put("currencycode", code)
                .put("total", format(total))
                .put("status", "Unpaid")
                .put("paymentmethod", module));
        return id;
    }

    /**
     * The real UpdateInvoice also takes status, dates and line items; this one reads only
     * invoiceid and paymentmethod and ignores every other parameter.
     */
    private JSONObject updateInvoice(Map<String, String> p) throws JSONException {
        JSONObject invoice = find("invoices", "id", p.get("invoiceid"));
        if (invoice == null) {
            return error("Invoice ID Not Found");
        }
        if (find("paymentmethods", "module", p.get("paymentmethod")) == null) {
            return error("Invalid Payment Method");
        }
        invoice.put("paymentmethod", p.get("paymentmethod"));
        return success();
    }

    private JSONObject getPaymentMethods() throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject method : each("paymentmethods")) {
            found.put(copy(method, "module", "displayname"));
        }
        return success().put("paymentmethods", new JSONObject().put("paymentmethod", found));
    }

    // ---------------------------------------------------------------- domain names

    private JSONObject getTldPricing(Map<String, String> p) throws JSONException {
        if (find("currencies", "id", p.get("currencyid")) == null) {
            return error("Invalid Currency ID");
        }
        return success().put("pricing", data.getJSONObject("tldpricing"));
    }

    /**
     * No lookup is made, unlike the real DomainWhois, which queries WHOIS. A name is unavailable
     * when it matches, ignoring case, an entry of registereddomains or the domainname of any
     * client's domain, and available otherwise.
     */
    private JSONObject domainWhois(Map<String, String> p) throws JSONException {
        String name = value(p, "domain");
        boolean registered = false;
        JSONArray elsewhere = data.getJSONArray("registereddomains");
        for (int i = 0; i < elsewhere.length(); i++) {
            registered |= elsewhere.getString(i).equalsIgnoreCase(name);
        }
        for (JSONObject domain : each("domains")) {
            registered |= s(domain, "domainname").equalsIgnoreCase(name);
        }
        return success().put("status", registered ? "unavailable" : "available");
    }

    private JSONObject domainGetWhoisInfo(Map<String, String> p) throws JSONException {
        JSONObject domain = find("domains", "id", p.get("domainid"));
        if (domain == null) {
            return error("Domain Not Found");
        }
        JSONObject out = success();
        for (String role : ROLES) {
            out.put(role, domain.getJSONObject("contacts").getJSONObject(role));
        }
        return out;
    }

    private JSONObject domainUpdateWhoisInfo(Map<String, String> p) throws JSONException {
        JSONObject domain = find("domains", "id", p.get("domainid"));
        if (domain == null) {
            return error("Domain Not Found");
        }
        NodeList roles;
        try {
            roles = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(value(p, "xml")))).getDocumentElement().getChildNodes();
        } catch (Exception e) {
            return error("Invalid XML: " + e.getMessage());
        }
        JSONObject contacts = domain.getJSONObject("contacts");
        for (int i = 0; i < roles.getLength(); i++) {
            Node role = roles.item(i);
            if (!contacts.has(role.getNodeName())) {
                continue;
            }
            NodeList fields = role.getChildNodes();
            for (int j = 0; j < fields.getLength(); j++) {
                for (String[] map : XML_FIELDS) {
                    if (map[0].equals(fields.item(j).getNodeName())) {
                        contacts.getJSONObject(role.getNodeName()).put(map[1], fields.item(j).getTextContent().trim());
                    }
                }
            }
        }
        return success();
    }

    private JSONObject domainGetNameservers(Map<String, String> p) throws JSONException {
        JSONObject domain = find("domains", "id", p.get("domainid"));
        if (domain == null) {
            return error("Domain Not Found");
        }
        return copy(domain.getJSONObject("nameservers"), "ns1", "ns2", "ns3", "ns4", "ns5").put("result", "success");
    }

    private JSONObject domainUpdateNameservers(Map<String, String> p) throws JSONException {
        JSONObject domain = find("domains", "id", p.get("domainid"));
        if (domain == null) {
            return error("Domain Not Found");
        }
        JSONObject ns = new JSONObject();
        for (int i = 1; i <= 5; i++) {
            ns.put("ns" + i, value(p, "ns" + i).trim());
        }
        domain.put("nameservers", ns);
        return success();
    }

    // ---------------------------------------------------------------- catalogue

    private JSONObject getProducts(Map<String, String> p) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject product : each("catalogue")) {
            if (matches(p, "gid", product, "gid")) {
                found.put(copy(product, "pid", "gid", "type", "name", "description", "paytype")
                        .put("groupname", data.getJSONObject("productgroups").optString(s(product, "gid"), ""))
                        .put("pricing", product.getJSONObject("pricing")));
            }
        }
        return success().put("products", new JSONObject().put("product", found));
    }

    // ---------------------------------------------------------------- support

    private JSONObject getSupportDepartments() throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject department : each("departments")) {
            found.put(copy(department, "id", "name"));
        }
        return success().put("departments", new JSONObject().put("department", found));
    }

    private JSONObject openTicket(Map<String, String> p) throws JSONException {
        JSONObject department = find("departments", "id", p.get("deptid"));
        if (department == null) {
            return error("Department ID not found");
        }
        String now = LocalDateTime.now().format(DATE_TIME);
        data.getJSONArray("tickets").put(new JSONObject()
                .put("id", nextId("tickets"))
                .put("clientid", value(p, "clientid"))
                .put("deptid", s(department, "id"))
                .put("deptname", s(department, "name"))
                .put("subject", value(p, "subject"))
                .put("status", "Open")
                .put("lastreply", now)
                .put("replies", new JSONArray().put(new JSONObject()
                        .put("date", now)
                        .put("message", value(p, "message"))
                        .put("userid", value(p, "clientid")))));
        return success();
    }

    private JSONObject getTickets(Map<String, String> p) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject ticket : each("tickets")) {
            if (matches(p, "clientid", ticket, "clientid")) {
                found.put(copy(ticket, "id", "deptname", "subject", "status", "lastreply"));
            }
        }
        return list(found, "tickets", "ticket");
    }

    private JSONObject getTicket(Map<String, String> p) throws JSONException {
        JSONObject ticket = find("tickets", "id", p.get("ticketid"));
        if (ticket == null) {
            return error("Ticket ID Not Found");
        }
        return success().put("replies", new JSONObject().put("reply", ticket.getJSONArray("replies")));
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("result", "success");
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("result", "error").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A success answer listing rows under key.item, with their count. */
    private static JSONObject list(JSONArray rows, String key, String item) throws JSONException {
        return success().put("totalresults", rows.length()).put(key, new JSONObject().put(item, rows));
    }

    /** The named fields of an object, as strings, in a new object. */
    private static JSONObject copy(JSONObject o, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            out.put(key, s(o, key));
        }
        return out;
    }

    /** The objects of a top-level array of the data. */
    private List<JSONObject> each(String listKey) throws JSONException {
        JSONArray array = data.getJSONArray(listKey);
        List<JSONObject> objects = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }

    /** The first object of a top-level array whose field equals the value, or null. */
    private JSONObject find(String listKey, String field, String value) throws JSONException {
        for (JSONObject o : each(listKey)) {
            if (s(o, field).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** True when the request doesn't name the parameter, or names the object's field value. */
    private static boolean matches(Map<String, String> p, String param, JSONObject o, String field) {
        return !p.containsKey(param) || s(o, field).equals(p.get(param));
    }

    /** A field as a string ("" when absent). */
    private static String s(JSONObject o, String key) {
        return o.optString(key, "");
    }

    private static String value(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private String nextId(String listKey) throws JSONException {
        long max = 0;
        for (JSONObject o : each(listKey)) {
            max = Math.max(max, Long.parseLong(s(o, "id")));
        }
        return String.valueOf(max + 1);
    }

    private static String format(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
