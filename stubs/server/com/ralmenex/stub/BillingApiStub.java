/*
 * Stand-in for the billing server's HTTP API used by the app (com.ralmenex), for runs and tests.
 * The real server can't be had, so this plain class answers the same actions from a JSON data
 * file (stubs/sample-data.json is a sample), on 127.0.0.1 at http://127.0.0.1:PORT/includes/api.php.
 *
 * Every request is a POST with a form-urlencoded body; the answer is JSON, HTTP 200, with result
 * "success" or result "error" plus "message". Answers are computed from the data and the request
 * (filtered by the ids it names); writes change the data in memory only. Every received
 * parameter map is kept in {@link #requests}, in order, so tests can check what the app sent.
 * The API credential parameters (username, password, accesskey, responsetype) are not checked.
 *
 * Data layout (top-level keys of the JSON object; ids are strings):
 *   clients           [{id, email, password, firstname, lastname, companyname, address1, city,
 *                       state, postcode, country, phonenumber, currency, currency_code,
 *                       defaultgateway}]
 *   currencies        [{id, code, prefix, suffix}]
 *   domains           [{id, clientid, domainname, regdate, nextduedate, expirydate,
 *                       recurringamount, regperiod, firstpaymentamount, status,
 *                       paymentmethodname, nameservers {ns1..ns5},
 *                       contacts {Registrant|Admin|Tech|Billing: {Full_Name, Company_Name, Email,
 *                       Address_1, Address_2, City, State, Postcode, Country}}}]
 *   products          the clients' services [{id, clientid, pid, translated_name, domain,
 *                       recurringamount, billingcycle, nextduedate, status}]
 *   invoices          [{id, userid, invoicenum, date, duedate, currencycode, total,
 *                       status "Paid"|"Unpaid", paymentmethod, items [{description, amount}]}]
 *   paymentmethods    [{module, displayname}]
 *   tldpricing        {tld: {register {"1": price}, transfer {"1": price}, ...}} (one currency)
 *   productgroups     {gid: name}
 *   catalogue         [{pid, gid, type, name, description, paytype "recurring"|"onetime"|"free",
 *                       pricing {CODE: {monthly, quarterly, semiannually, annually}}}]
 *                       ("-1.00" = cycle not offered; a onetime plan's price is its monthly one)
 *   departments       [{id, name}]
 *   tickets           [{id, tid, clientid, deptid, deptname, subject, status, lastreply,
 *                       replies [{date, message, userid} for the client | {date, message, admin}
 *                       for staff]}]
 *   registereddomains [names registered elsewhere; DomainWhois calls them unavailable]
 *   orders            [{id, clientid, invoiceid, paymentmethod, date, status}] (AddOrder adds)
 *
 * Java 8; needs only the JDK and org.json.
 */
package com.ralmenex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class BillingApiStub {

    public static final String PATH = "/includes/api.php";

    private static final String[] ROLES = {"Registrant", "Admin", "Tech", "Billing"};
    private static final String[] CONTACT_FIELDS = {
            "Full_Name", "Company_Name", "Email", "Address_1", "Address_2",
            "City", "State", "Postcode", "Country"};
    /** XML element of DomainUpdateWhoisInfo → stored contact field. */
    private static final String[][] XML_FIELDS = {
            {"Name", "Full_Name"}, {"Company", "Company_Name"}, {"Email", "Email"},
            {"Address1", "Address_1"}, {"Address2", "Address_2"}, {"City", "City"},
            {"State", "State"}, {"Zip", "Postcode"}, {"Country", "Country"}};
    private static final String[] CYCLES = {
            "monthly", "quarterly", "semiannually", "annually", "biennially", "triennially"};
    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** Every received parameter map (query and body), oldest first. */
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
        server.createContext("/", this::handle);
    }

    /** Reads a JSON data file (UTF-8). */
    public static JSONObject load(String path) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            return new JSONObject(text);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + path, e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + path + ": " + e.getMessage(), e);
        }
    }

    /** The live data: reads and changes are seen by the next request. */
    public JSONObject data() {
        return data;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + PATH;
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
        try {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, error("Not found: " + exchange.getRequestURI().getPath()));
                return;
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                send(exchange, 405, error("Only POST is accepted"));
                return;
            }
            String charset = charsetOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> params = new LinkedHashMap<String, String>();
            try {
                parseForm(exchange.getRequestURI().getRawQuery(), charset, params);
                parseForm(new String(readAll(exchange.getRequestBody()), charset), charset, params);
            } catch (IllegalArgumentException e) {
                send(exchange, 400, error("Malformed form body: " + e.getMessage()));
                return;
            }
            requests.add(Collections.unmodifiableMap(params));
            JSONObject answer;
            try {
                answer = answer(params);
            } catch (JSONException | RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, error("Stand-in failure: " + e));
                return;
            }
            send(exchange, 200, answer);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase(Locale.US).startsWith("charset=")) {
                    String name = p.substring("charset=".length()).trim().replace("\"", "");
                    if (Charset.isSupported(name)) {
                        return name;
                    }
                }
            }
        }
        return "UTF-8";
    }

    private static void parseForm(String text, String charset, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key, charset), decode(value, charset));
        }
    }

    private static String decode(String s, String charset) {
        try {
            return URLDecoder.decode(s, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized JSONObject answer(Map<String, String> p) throws JSONException {
        String action = p.get("action");
        if (action == null) {
            return error("Unknown action");
        }
        switch (action) {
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
        String email = p.get("email");
        String password = p.get("password2");
        if (email != null && password != null) {
            for (JSONObject client : each(list("clients"))) {
                if (s(client, "email").equalsIgnoreCase(email.trim()) && s(client, "password").equals(password)) {
                    return success().put("userid", s(client, "id"));
                }
            }
        }
        return error("Email or Password Invalid");
    }

    private JSONObject getClientsDetails(Map<String, String> p) throws JSONException {
        JSONObject client = find("clients", "id", p.get("clientid"));
        if (client == null) {
            return error("Client Not Found");
        }
        String id = s(client, "id");
        JSONObject out = success().put("userid", id).put("id", id);
        for (String key : new String[]{"firstname", "lastname", "email", "companyname", "address1",
                "city", "state", "postcode", "country", "phonenumber", "currency", "currency_code",
                "defaultgateway"}) {
            out.put(key, s(client, key));
        }
        if (isTrue(p.get("stats"))) {
            out.put("stats", stats(client));
        }
        return out;
    }

    private JSONObject stats(JSONObject client) throws JSONException {
        String id = s(client, "id");
        String today = LocalDate.now().toString();
        int unpaid = 0, overdue = 0, paid = 0;
        BigDecimal unpaidSum = BigDecimal.ZERO, overdueSum = BigDecimal.ZERO, paidSum = BigDecimal.ZERO;
        for (JSONObject invoice : each(list("invoices"))) {
            if (!s(invoice, "userid").equals(id)) {
                continue;
            }
            BigDecimal total = money(s(invoice, "total"));
            if (s(invoice, "status").equalsIgnoreCase("Unpaid")) {
                unpaid++;
                unpaidSum = unpaidSum.add(total);
                if (s(invoice, "duedate").compareTo(today) < 0) {
                    overdue++;
                    overdueSum = overdueSum.add(total);
                }
            } else if (s(invoice, "status").equalsIgnoreCase("Paid")) {
                paid++;
                paidSum = paidSum.add(total);
            }
        }
        int products = 0, activeProducts = 0;
        for (JSONObject service : each(list("products"))) {
            if (s(service, "clientid").equals(id)) {
                products++;
                if (s(service, "status").equalsIgnoreCase("Active")) {
                    activeProducts++;
                }
            }
        }
        int domains = 0, activeDomains = 0;
        for (JSONObject domain : each(list("domains"))) {
            if (s(domain, "clientid").equals(id)) {
                domains++;
                if (s(domain, "status").equalsIgnoreCase("Active")) {
                    activeDomains++;
                }
            }
        }
        int tickets = 0, activeTickets = 0;
        for (JSONObject ticket : each(list("tickets"))) {
            if (s(ticket, "clientid").equals(id)) {
                tickets++;
                if (!s(ticket, "status").equalsIgnoreCase("Closed")) {
                    activeTickets++;
                }
            }
        }
        String code = s(client, "currency_code");
        return new JSONObject()
                .put("numdueinvoices", unpaid)
                .put("dueinvoicesbalance", code + " " + format(unpaidSum))
                .put("numoverdueinvoices", overdue)
                .put("overdueinvoicesbalance", code + " " + format(overdueSum))
                .put("numunpaidinvoices", unpaid)
                .put("unpaidinvoicesamount", code + " " + format(unpaidSum))
                .put("numpaidinvoices", paid)
                .put("paidinvoicesamount", code + " " + format(paidSum))
                .put("productsnumactive", activeProducts)
                .put("productsnumtotal", products)
                .put("numactivedomains", activeDomains)
                .put("numdomains", domains)
                .put("numactivetickets", activeTickets)
                .put("numtickets", tickets);
    }

    // ---------------------------------------------------------------- domains and services

    private JSONObject getClientsDomains(Map<String, String> p) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject domain : each(list("domains"))) {
            if (matches(p, "clientid", domain, "clientid") && matches(p, "domainid", domain, "id")) {
                JSONObject row = new JSONObject().put("id", s(domain, "id")).put("userid", s(domain, "clientid"));
                for (String key : new String[]{"domainname", "regdate", "nextduedate", "expirydate",
                        "recurringamount", "regperiod", "firstpaymentamount", "status", "paymentmethodname"}) {
                    row.put(key, s(domain, key));
                }
                found.put(row);
            }
        }
        return success().put("totalresults", found.length())
                .put("domains", new JSONObject().put("domain", found));
    }

    private JSONObject getClientsProducts(Map<String, String> p) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject service : each(list("products"))) {
            if (matches(p, "clientid", service, "clientid") && matches(p, "serviceid", service, "id")) {
                JSONObject row = new JSONObject().put("id", s(service, "id")).put("clientid", s(service, "clientid"));
                for (String key : new String[]{"pid", "translated_name", "domain", "recurringamount",
                        "billingcycle", "nextduedate", "status"}) {
                    row.put(key, s(service, key));
                }
                found.put(row);
            }
        }
        return success().put("totalresults", found.length())
                .put("products", new JSONObject().put("product", found));
    }

    // ---------------------------------------------------------------- invoices

    private JSONObject getInvoices(Map<String, String> p) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject invoice : each(list("invoices"))) {
            if (matches(p, "userid", invoice, "userid")
                    && (!p.containsKey("status") || s(invoice, "status").equalsIgnoreCase(p.get("status")))) {
                JSONObject row = new JSONObject();
                for (String key : new String[]{"id", "userid", "invoicenum", "date", "duedate",
                        "currencycode", "total", "status", "paymentmethod"}) {
                    row.put(key, s(invoice, key));
                }
                found.put(row);
            }
        }
        return success().put("totalresults", found.length())
                .put("invoices", new JSONObject().put("invoice", found));
    }

    private JSONObject getInvoice(Map<String, String> p) throws JSONException {
        JSONObject invoice = find("invoices", "id", p.get("invoiceid"));
        if (invoice == null) {
            return error("Invoice ID Not Found");
        }
        JSONArray items = new JSONArray();
        JSONArray stored = invoice.optJSONArray("items");
        if (stored != null) {
            for (JSONObject item : each(stored)) {
                items.put(new JSONObject().put("description", s(item, "description")).put("amount", s(item, "amount")));
            }
        }
        JSONObject out = success().put("invoiceid", s(invoice, "id"));
        for (String key : new String[]{"invoicenum", "userid", "date", "duedate", "currencycode",
                "total", "status", "paymentmethod"}) {
            out.put(key, s(invoice, key));
        }
        return out.put("items", new JSONObject().put("item", items));
    }

    private JSONObject addOrder(Map<String, String> p) throws JSONException {
        JSONObject client = find("clients", "id", p.get("clientid"));
        if (client == null) {
            return error("Client ID Not Found");
        }
        String module = p.get("paymentmethod");
        JSONObject method = find("paymentmethods", "module", module);
        if (method == null) {
            return error("Invalid Payment Method. Valid options include " + moduleNames());
        }
        String code = s(client, "currency_code");
        JSONArray items = new JSONArray();
        JSONArray newDomains = new JSONArray();
        BigDecimal total = BigDecimal.ZERO;
        String today = LocalDate.now().toString();
        // Validate and price every item first; nothing is written unless the whole order is good.
        for (int i = 0; p.containsKey("pid[" + i + "]"); i++) {
            String pid = p.get("pid[" + i + "]").trim();
            String cycle = value(p, "billingcycle[" + i + "]");
            String domainName = value(p, "domain[" + i + "]").trim().toLowerCase(Locale.US);
            String regPeriod = value(p, "regperiod[" + i + "]").trim();
            String domainType = value(p, "domaintype[" + i + "]").trim().toLowerCase(Locale.US);
            String description;
            BigDecimal amount;
            if (!pid.isEmpty()) {
                JSONObject product = find("catalogue", "pid", pid);
                if (product == null) {
                    return error("Invalid Product ID: " + pid);
                }
                amount = productPrice(product, code, cycle);
                if (amount == null) {
                    return error("Invalid Billing Cycle \"" + cycle + "\" for " + s(product, "name"));
                }
                description = s(product, "name") + (domainName.isEmpty() ? "" : " - " + domainName);
            } else if (domainType.equals("register") || domainType.equals("transfer")) {
                if (domainName.isEmpty() || domainName.indexOf('.') < 1) {
                    return error("Invalid domain name: \"" + domainName + "\"");
                }
                int years;
                try {
                    years = regPeriod.isEmpty() ? 1 : Integer.parseInt(regPeriod);
                } catch (NumberFormatException e) {
                    years = 0;
                }
                if (years < 1 || years > 10) {
                    return error("Invalid registration period: \"" + regPeriod + "\"");
                }
                JSONObject tld = tldPrices(domainName.substring(domainName.indexOf('.') + 1));
                JSONObject prices = tld == null ? null : tld.optJSONObject(domainType);
                if (prices == null || !prices.has("1")) {
                    return error("No " + domainType + " pricing for " + domainName);
                }
                amount = money(s(prices, "1")).multiply(BigDecimal.valueOf(years));
                if (domainType.equals("register")) {
                    boolean twice = false;
                    for (JSONObject d : each(newDomains)) {
                        twice |= s(d, "domainname").equals(domainName);
                    }
                    if (twice || isRegistered(domainName)) {
                        return error("The domain " + domainName + " is already registered");
                    }
                    description = "Domain Registration - " + domainName;
                    newDomains.put(new JSONObject()
                            .put("domainname", domainName)
                            .put("regperiod", String.valueOf(years))
                            .put("amount", format(amount)));
                } else {
                    description = "Domain Transfer - " + domainName;
                }
            } else {
                return error("Item " + i + " has neither a pid nor a domain type of register or transfer");
            }
            items.put(new JSONObject().put("description", description).put("amount", format(amount)));
            total = total.add(amount);
        }
        if (items.length() == 0) {
            return error("No items added to cart so order cannot proceed");
        }
        String invoiceId = addInvoice(s(client, "id"), code, module, today, today, items, total);
        String orderId = nextId("orders", "id");
        writable("orders").put(new JSONObject()
                .put("id", orderId)
                .put("clientid", s(client, "id"))
                .put("invoiceid", invoiceId)
                .put("paymentmethod", module)
                .put("date", today)
                .put("status", "Pending"));
        for (JSONObject d : each(newDomains)) {
            writable("domains").put(new JSONObject()
                    .put("id", nextId("domains", "id"))
                    .put("clientid", s(client, "id"))
                    .put("domainname", s(d, "domainname"))
                    .put("regdate", today)
                    .put("nextduedate", today)
                    .put("expirydate", "0000-00-00")
                    .put("recurringamount", s(d, "amount"))
                    .put("regperiod", s(d, "regperiod"))
                    .put("firstpaymentamount", s(d, "amount"))
                    .put("status", "Pending")
                    .put("paymentmethodname", s(method, "displayname"))
                    .put("nameservers", new JSONObject().put("ns1", "").put("ns2", "").put("ns3", "").put("ns4", "").put("ns5", ""))
                    .put("contacts", contactsFromClient(client)));
        }
        return success().put("orderid", orderId).put("invoiceid", invoiceId);
    }

    /** The price of a catalogue product for a cycle in a currency, or null when not offered. */
    private static BigDecimal productPrice(JSONObject product, String code, String cycle) {
        JSONObject pricing = product.optJSONObject("pricing");
        JSONObject prices = pricing == null ? null : pricing.optJSONObject(code);
        String payType = s(product, "paytype").toLowerCase(Locale.US);
        if (payType.equals("free")) {
            return BigDecimal.ZERO;
        }
        if (prices == null) {
            return null;
        }
        String key = payType.equals("onetime")
                ? "monthly"
                : cycle.toLowerCase(Locale.US).replace(" ", "").replace("-", "");
        boolean known = payType.equals("onetime");
        for (String c : CYCLES) {
            known |= c.equals(key);
        }
        if (!known || !prices.has(key)) {
            return null;
        }
        BigDecimal price = money(s(prices, key));
        return price.signum() < 0 ? null : price;
    }

    private JSONObject genInvoices(Map<String, String> p) throws JSONException {
        JSONObject client = find("clients", "id", p.get("clientid"));
        if (client == null) {
            return error("No invoices generated");
        }
        String clientId = s(client, "id");
        String code = s(client, "currency_code");
        String module = s(client, "defaultgateway");
        String today = LocalDate.now().toString();
        String latest = null;
        int created = 0;
        for (int i = 0; p.containsKey("serviceids[" + i + "]"); i++) {
            JSONObject service = find("products", "id", p.get("serviceids[" + i + "]"));
            if (service == null || !s(service, "clientid").equals(clientId)) {
                continue;
            }
            BigDecimal amount = money(s(service, "recurringamount"));
            String description = s(service, "translated_name")
                    + (s(service, "domain").isEmpty() ? "" : " - " + s(service, "domain"))
                    + " (" + s(service, "billingcycle") + " renewal)";
            latest = addInvoice(clientId, code, module, today, dueDate(s(service, "nextduedate"), today),
                    new JSONArray().put(new JSONObject().put("description", description).put("amount", format(amount))),
                    amount);
            created++;
        }
        for (int i = 0; p.containsKey("domainids[" + i + "]"); i++) {
            JSONObject domain = find("domains", "id", p.get("domainids[" + i + "]"));
            if (domain == null || !s(domain, "clientid").equals(clientId)) {
                continue;
            }
            BigDecimal amount = money(s(domain, "recurringamount"));
            String description = "Domain Renewal - " + s(domain, "domainname") + " - " + s(domain, "regperiod") + " Year/s";
            latest = addInvoice(clientId, code, module, today, dueDate(s(domain, "nextduedate"), today),
                    new JSONArray().put(new JSONObject().put("description", description).put("amount", format(amount))),
                    amount);
            created++;
        }
        if (created == 0) {
            return error("No invoices generated");
        }
        return success().put("latestinvoiceid", latest).put("numinvoices", created);
    }

    private static String dueDate(String date, String today) {
        return date.matches("\\d{4}-\\d{2}-\\d{2}") && !date.startsWith("0000") ? date : today;
    }

    private String addInvoice(String clientId, String code, String module, String date, String dueDate,
                              JSONArray items, BigDecimal total) throws JSONException {
        String id = nextId("invoices", "id");
        writable("invoices").put(new JSONObject()
                .put("id", id)
                .put("userid", clientId)
                .put("invoicenum", id)
                .put("date", date)
                .put("duedate", dueDate)
                .put("currencycode", code)
                .put("total", format(total))
                .put("status", "Unpaid")
                .put("paymentmethod", module)
                .put("items", items));
        return id;
    }

    private JSONObject updateInvoice(Map<String, String> p) throws JSONException {
        JSONObject invoice = find("invoices", "id", p.get("invoiceid"));
        if (invoice == null) {
            return error("Invoice ID Not Found");
        }
        if (p.containsKey("paymentmethod")) {
            if (find("paymentmethods", "module", p.get("paymentmethod")) == null) {
                return error("Invalid Payment Method. Valid options include " + moduleNames());
            }
            invoice.put("paymentmethod", p.get("paymentmethod"));
        }
        if (p.containsKey("status")) {
            invoice.put("status", p.get("status"));
        }
        return success().put("invoiceid", s(invoice, "id"));
    }

    private JSONObject getPaymentMethods() throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject method : each(list("paymentmethods"))) {
            found.put(new JSONObject().put("module", s(method, "module")).put("displayname", s(method, "displayname")));
        }
        return success().put("totalresults", found.length())
                .put("paymentmethods", new JSONObject().put("paymentmethod", found));
    }

    private String moduleNames() {
        StringBuilder names = new StringBuilder();
        for (JSONObject method : each(list("paymentmethods"))) {
            names.append(names.length() == 0 ? "" : ",").append(s(method, "module"));
        }
        return names.toString();
    }

    // ---------------------------------------------------------------- domain names

    private JSONObject getTldPricing(Map<String, String> p) throws JSONException {
        String currencyId = p.get("currencyid");
        if (currencyId == null) {
            JSONObject client = find("clients", "id", p.get("clientid"));
            currencyId = client != null ? s(client, "currency") : null;
        }
        JSONObject currency = currencyId == null && list("currencies").length() > 0
                ? list("currencies").getJSONObject(0)
                : find("currencies", "id", currencyId);
        if (currency == null && currencyId != null) {
            // no currencies list: take the code from a client holding that currency id
            for (JSONObject client : each(list("clients"))) {
                if (s(client, "currency").equals(currencyId.trim())) {
                    currency = new JSONObject().put("id", currencyId.trim()).put("code", s(client, "currency_code"));
                    break;
                }
            }
        }
        if (currency == null) {
            return error("Invalid Currency ID");
        }
        JSONObject pricing = new JSONObject();
        JSONObject stored = data.optJSONObject("tldpricing");
        if (stored != null) {
            Iterator<String> keys = stored.keys();
            while (keys.hasNext()) {
                String tld = keys.next();
                JSONObject value = stored.optJSONObject(tld);
                if (value != null) {
                    pricing.put(tld.startsWith(".") ? tld.substring(1) : tld, new JSONObject(value.toString()));
                }
            }
        }
        return success()
                .put("currency", new JSONObject().put("id", s(currency, "id")).put("code", s(currency, "code"))
                        .put("prefix", s(currency, "prefix")).put("suffix", s(currency, "suffix")))
                .put("pricing", pricing);
    }

    private JSONObject tldPrices(String tld) {
        JSONObject stored = data.optJSONObject("tldpricing");
        if (stored == null) {
            return null;
        }
        JSONObject prices = stored.optJSONObject(tld);
        return prices != null ? prices : stored.optJSONObject("." + tld);
    }

    private boolean isRegistered(String domainName) {
        JSONArray elsewhere = list("registereddomains");
        for (int i = 0; i < elsewhere.length(); i++) {
            if (elsewhere.optString(i, "").trim().equalsIgnoreCase(domainName)) {
                return true;
            }
        }
        for (JSONObject domain : each(list("domains"))) {
            if (s(domain, "domainname").equalsIgnoreCase(domainName)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject domainWhois(Map<String, String> p) throws JSONException {
        String name = value(p, "domain").trim().toLowerCase(Locale.US);
        int dot = name.indexOf('.');
        if (dot < 1 || dot == name.length() - 1 || name.contains(" ")) {
            return error("Domain not valid");
        }
        if (isRegistered(name)) {
            return success().put("status", "unavailable")
                    .put("whois", "Domain Name: " + name.toUpperCase(Locale.US) + "<br />Status: registered");
        }
        return success().put("status", "available").put("whois", "No match for \"" + name.toUpperCase(Locale.US) + "\".");
    }

    private JSONObject domainGetWhoisInfo(Map<String, String> p) throws JSONException {
        JSONObject domain = find("domains", "id", p.get("domainid"));
        if (domain == null) {
            return error("Domain Not Found");
        }
        JSONObject contacts = contactsOf(domain);
        JSONObject out = success();
        for (String role : ROLES) {
            out.put(role, new JSONObject(contacts.getJSONObject(role).toString()));
        }
        return out;
    }

    private JSONObject domainUpdateWhoisInfo(Map<String, String> p) throws JSONException {
        JSONObject domain = find("domains", "id", p.get("domainid"));
        if (domain == null) {
            return error("Domain Not Found");
        }
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // no DTDs (so no external entities); not every parser knows the feature
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
                // the parser keeps its defaults
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler() {
                @Override
                public void fatalError(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
                    throw e; // reported in the answer, not printed
                }
            });
            Document doc = builder.parse(new InputSource(new StringReader(value(p, "xml"))));
            root = doc.getDocumentElement();
        } catch (Exception e) {
            return error("Invalid XML: " + e.getMessage());
        }
        JSONObject contacts = contactsOf(domain);
        int updated = 0;
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE || !contacts.has(node.getNodeName())) {
                continue;
            }
            JSONObject stored = contacts.getJSONObject(node.getNodeName());
            NodeList fields = node.getChildNodes();
            for (int j = 0; j < fields.getLength(); j++) {
                Node field = fields.item(j);
                if (field.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                for (String[] map : XML_FIELDS) {
                    if (map[0].equals(field.getNodeName())) {
                        stored.put(map[1], field.getTextContent().trim());
                    }
                }
            }
            updated++;
        }
        if (updated == 0) {
            return error("No contact details given");
        }
        return success();
    }

    /** The domain's four contact roles, created from its client when missing (stored back). */
    private JSONObject contactsOf(JSONObject domain) throws JSONException {
        JSONObject contacts = domain.optJSONObject("contacts");
        JSONObject fromClient = null;
        if (contacts == null) {
            contacts = new JSONObject();
            domain.put("contacts", contacts);
        }
        for (String role : ROLES) {
            JSONObject contact = contacts.optJSONObject(role);
            if (contact == null) {
                if (fromClient == null) {
                    JSONObject client = find("clients", "id", s(domain, "clientid"));
                    fromClient = contactsFromClient(client == null ? new JSONObject() : client);
                }
                contact = fromClient.getJSONObject(role);
                contacts.put(role, contact);
            }
            for (String field : CONTACT_FIELDS) {
                if (!contact.has(field)) {
                    contact.put(field, "");
                }
            }
        }
        return contacts;
    }

    private static JSONObject contactsFromClient(JSONObject client) throws JSONException {
        JSONObject contacts = new JSONObject();
        for (String role : ROLES) {
            contacts.put(role, new JSONObject()
                    .put("Full_Name", (s(client, "firstname") + " " + s(client, "lastname")).trim())
                    .put("Company_Name", s(client, "companyname"))
                    .put("Email", s(client, "email"))
                    .put("Address_1", s(client, "address1"))
                    .put("Address_2", "")
                    .put("City", s(client, "city"))
                    .put("State", s(client, "state"))
                    .put("Postcode", s(client, "postcode"))
                    .put("Country", s(client, "country")));
        }
        return contacts;
    }

    private JSONObject domainGetNameservers(Map<String, String> p) throws JSONException {
        JSONObject domain = find("domains", "id", p.get("domainid"));
        if (domain == null) {
            return error("Domain Not Found");
        }
        JSONObject ns = domain.optJSONObject("nameservers");
        JSONObject out = success();
        for (int i = 1; i <= 5; i++) {
            out.put("ns" + i, ns == null ? "" : s(ns, "ns" + i));
        }
        return out;
    }

    private JSONObject domainUpdateNameservers(Map<String, String> p) throws JSONException {
        JSONObject domain = find("domains", "id", p.get("domainid"));
        if (domain == null) {
            return error("Domain Not Found");
        }
        if (value(p, "ns1").trim().isEmpty() || value(p, "ns2").trim().isEmpty()) {
            return error("Nameserver 1 and Nameserver 2 are required");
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
        JSONObject groups = data.optJSONObject("productgroups");
        JSONArray found = new JSONArray();
        for (JSONObject product : each(list("catalogue"))) {
            if (matches(p, "gid", product, "gid") && matches(p, "pid", product, "pid")) {
                JSONObject row = new JSONObject();
                for (String key : new String[]{"pid", "gid", "type", "name", "description", "paytype"}) {
                    row.put(key, s(product, key));
                }
                row.put("groupname", groups == null ? "" : groups.optString(s(product, "gid"), ""));
                JSONObject pricing = product.optJSONObject("pricing");
                row.put("pricing", pricing == null ? new JSONObject() : new JSONObject(pricing.toString()));
                found.put(row);
            }
        }
        return success().put("totalresults", found.length())
                .put("products", new JSONObject().put("product", found));
    }

    // ---------------------------------------------------------------- support

    private JSONObject getSupportDepartments() throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject department : each(list("departments"))) {
            found.put(new JSONObject().put("id", s(department, "id")).put("name", s(department, "name")));
        }
        return success().put("totalresults", found.length())
                .put("departments", new JSONObject().put("department", found));
    }

    private JSONObject openTicket(Map<String, String> p) throws JSONException {
        JSONObject client = find("clients", "id", p.get("clientid"));
        if (client == null) {
            return error("Client ID Not Found");
        }
        JSONObject department = find("departments", "id", p.get("deptid"));
        if (department == null) {
            return error("Department ID not found");
        }
        String subject = value(p, "subject").trim();
        String message = value(p, "message").trim();
        if (subject.isEmpty()) {
            return error("Subject is required");
        }
        if (message.isEmpty()) {
            return error("Message is required");
        }
        String now = LocalDateTime.now().format(DATE_TIME);
        String id = nextId("tickets", "id");
        long tidNumber = 100000 + (Long.parseLong(id) * 7919) % 900000;
        while (find("tickets", "tid", String.valueOf(tidNumber)) != null) {
            tidNumber = tidNumber >= 999999 ? 100000 : tidNumber + 1;
        }
        String tid = String.valueOf(tidNumber);
        writable("tickets").put(new JSONObject()
                .put("id", id)
                .put("tid", tid)
                .put("clientid", s(client, "id"))
                .put("deptid", s(department, "id"))
                .put("deptname", s(department, "name"))
                .put("subject", subject)
                .put("status", "Open")
                .put("lastreply", now)
                .put("replies", new JSONArray().put(new JSONObject()
                        .put("date", now)
                        .put("message", message)
                        .put("userid", s(client, "id")))));
        return success().put("id", id).put("tid", tid);
    }

    private JSONObject getTickets(Map<String, String> p) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject ticket : each(list("tickets"))) {
            if (matches(p, "clientid", ticket, "clientid")
                    && (!p.containsKey("status") || s(ticket, "status").equalsIgnoreCase(p.get("status")))) {
                found.put(new JSONObject()
                        .put("id", s(ticket, "id"))
                        .put("tid", s(ticket, "tid"))
                        .put("deptid", s(ticket, "deptid"))
                        .put("deptname", departmentName(ticket))
                        .put("subject", s(ticket, "subject"))
                        .put("status", s(ticket, "status"))
                        .put("lastreply", s(ticket, "lastreply")));
            }
        }
        return success().put("totalresults", found.length())
                .put("tickets", new JSONObject().put("ticket", found));
    }

    private JSONObject getTicket(Map<String, String> p) throws JSONException {
        JSONObject ticket = p.containsKey("ticketid")
                ? find("tickets", "id", p.get("ticketid"))
                : find("tickets", "tid", p.get("tid"));
        if (ticket == null) {
            return error("Ticket ID Not Found");
        }
        JSONObject client = find("clients", "id", s(ticket, "clientid"));
        String clientName = client == null ? "" : (s(client, "firstname") + " " + s(client, "lastname")).trim();
        JSONArray replies = new JSONArray();
        JSONArray stored = ticket.optJSONArray("replies");
        if (stored != null) {
            for (JSONObject reply : each(stored)) {
                String admin = s(reply, "admin");
                boolean staff = !admin.isEmpty();
                replies.put(new JSONObject()
                        .put("date", s(reply, "date"))
                        .put("message", s(reply, "message"))
                        .put("name", staff ? admin : (reply.has("name") ? s(reply, "name") : clientName))
                        .put("userid", staff ? "0" : (reply.has("userid") ? s(reply, "userid") : s(ticket, "clientid")))
                        .put("admin", admin));
            }
        }
        return success()
                .put("ticketid", s(ticket, "id"))
                .put("tid", s(ticket, "tid"))
                .put("userid", s(ticket, "clientid"))
                .put("deptid", s(ticket, "deptid"))
                .put("deptname", departmentName(ticket))
                .put("subject", s(ticket, "subject"))
                .put("status", s(ticket, "status"))
                .put("lastreply", s(ticket, "lastreply"))
                .put("replies", new JSONObject().put("reply", replies));
    }

    private String departmentName(JSONObject ticket) {
        JSONObject department = find("departments", "id", s(ticket, "deptid"));
        return department != null ? s(department, "name") : s(ticket, "deptname");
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

    /** A top-level array of the data (an empty one when absent; reads don't change the data). */
    private JSONArray list(String key) {
        JSONArray array = data.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    /** A top-level array of the data to add to, created and stored when absent. */
    private JSONArray writable(String key) {
        JSONArray array = data.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            try {
                data.put(key, array);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return array;
    }

    /** The objects of an array (other entries are skipped). */
    private static List<JSONObject> each(JSONArray array) {
        List<JSONObject> objects = new java.util.ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                objects.add(o);
            }
        }
        return objects;
    }

    /** The first object of a top-level array whose field equals the value, or null. */
    private JSONObject find(String listKey, String field, String value) {
        if (value == null) {
            return null;
        }
        for (JSONObject o : each(list(listKey))) {
            if (s(o, field).equals(value.trim())) {
                return o;
            }
        }
        return null;
    }

    /** True when the request doesn't name the parameter, or names the object's field value. */
    private static boolean matches(Map<String, String> p, String param, JSONObject o, String field) {
        return !p.containsKey(param) || s(o, field).equals(p.get(param).trim());
    }

    /** A field as a string ("" when absent or null). */
    private static String s(JSONObject o, String key) {
        Object v = o.opt(key);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    private static String value(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static boolean isTrue(String v) {
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes"));
    }

    private String nextId(String listKey, String field) {
        long max = 0;
        for (JSONObject o : each(list(listKey))) {
            try {
                max = Math.max(max, Long.parseLong(s(o, field)));
            } catch (NumberFormatException ignored) {
                // non-numeric ids don't take part
            }
        }
        return String.valueOf(max + 1);
    }

    private static BigDecimal money(String amount) {
        try {
            return new BigDecimal(amount.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String format(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
