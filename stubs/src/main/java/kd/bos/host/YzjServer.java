// Stand-in for the yzj cloud (an outside server): a loopback HTTP server holding departments, persons, org admins, part-time jobs, relations, suppliers and clock-ins, answering the endpoints the yzj client calls.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The yzj cloud's endpoints on 127.0.0.1 at a free port. A work circle (eid) is opened with {@link #connect}: the
 * cloud issues its integration key pair and resource-group secret, keeps the public key to read what the client
 * encrypts with the private one, and the base-service parameters (yzjurl, eid, yzjkey, …) are pointed at it, as an
 * administrator would enter them. Registered as the service "YzjServer" so that the console and the tests can open a
 * circle, seed it and read what it holds.
 */
public class YzjServer {
    /** The app id and view of the base-service parameters the yzj client reads. */
    private static final String BASE_APP_ID = "83bfebc8000037ac";
    private static final String ROOT_PATH = "\\\\";

    private static HttpServer server;
    private static final Map<String, PublicKey> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, String> SECRETS = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** department id -> department (id, name, parentId, weights) */
    private static final Map<String, Map<String, Object>> DEPTS = Collections.synchronizedMap(new LinkedHashMap<>());
    /** department changes (id, department, changeType 1 add / 2 update / 3 delete, time) */
    private static final List<Map<String, Object>> DEPT_CHANGES = Collections.synchronizedList(new ArrayList<>());
    /** openId -> person */
    private static final Map<String, Map<String, Object>> PERSONS = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final List<Map<String, Object>> ADMINS = Collections.synchronizedList(new ArrayList<>());
    private static final List<Map<String, Object>> PART_JOBS = Collections.synchronizedList(new ArrayList<>());
    private static final List<Map<String, Object>> RELATIONS = Collections.synchronizedList(new ArrayList<>());
    private static final List<Map<String, Object>> SUPPLIERS = Collections.synchronizedList(new ArrayList<>());
    private static final List<Map<String, Object>> CLOCK_INS = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> NOTIFIED = Collections.synchronizedList(new ArrayList<>());
    /** eid -> administrator account -> password, and the gateway app ids allowed to fetch the circle's secrets */
    private static final Map<String, Map<String, String>> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> GATEWAY_APPS = new ConcurrentHashMap<>();
    /** eid + alias -> the secret of a resource group (the read group's is the circle's secret), eid + app id -> app secret */
    private static final Map<String, String> ISSUED = new ConcurrentHashMap<>();
    private static final String[] SECRET_ALIASES = {"[groupsecret_sso_auth]", "[groupsecret_resource_xtinterface]",
        "[groupsecret_resource_openimport_r]", "[groupsecret_resource_open_linkspace]"};

    private interface Handler {
        Object handle(Object body);
    }

    private static final Map<String, Handler> API = new LinkedHashMap<>();

    static {
        API.put("/openaccess/input/dept/add", b -> deptAdd((JSONObject) b));
        API.put("/openaccess/input/dept/delete", b -> deptDelete((JSONObject) b, false));
        API.put("/openaccess/input/dept/deleteById", b -> deptDelete((JSONObject) b, true));
        API.put("/openaccess/input/dept/update", b -> deptUpdate((JSONObject) b));
        API.put("/openaccess/input/dept/updateById", b -> deptUpdateById((JSONObject) b, "todepartment", "name"));
        API.put("/openaccess/input/dept/updateWeightsById", b -> deptUpdateById((JSONObject) b, "weights", "weights"));
        API.put("/openaccess/input/dept/moveOrg", b -> deptMove((JSONObject) b));
        API.put("/openaccess/input/dept/getAtTime", b -> deptAtTime((JSONObject) b));
        API.put("/openaccess/input/dept/getall", b -> page(depts(), (JSONObject) b));
        API.put("/openaccess/input/dept/get", b -> deptGet((JSONObject) b));
        API.put("/openaccess/input/person/add", b -> personAdd((JSONObject) b));
        API.put("/openaccess/input/person/updateInfo", b -> personUpdate((JSONObject) b));
        API.put("/openaccess/input/person/delete", b -> personDelete((JSONObject) b));
        API.put("/openaccess/input/person/get", b -> personGet((JSONObject) b));
        API.put("/openaccess/input/person/getall", b -> page(personViews(), (JSONObject) b));
        API.put("/openaccess/input/person/updatePhone", b -> personSet((JSONObject) b, "phone"));
        API.put("/openaccess/input/person/updateEmailUnbound", b -> personSet((JSONObject) b, "email"));
        API.put("/openaccess/input/person/updateDeptByDeptId", b -> personDept((JSONObject) b));
        API.put("/openaccess/input/person/updateJobNoByOpenIds", b -> personJobNo((JSONObject) b));
        API.put("/openaccess/input/company/setOrgAdmins", b -> adminSet((JSONArray) b));
        API.put("/openaccess/input/company/deleteOrgAdmins", b -> adminDelete((JSONObject) b));
        API.put("/openaccess/input/company/queryOrgAdmins", b -> page(ADMINS, (JSONObject) b));
        API.put("/openaccess/input/company/addPartTimeJobs", b -> link(PART_JOBS, (JSONArray) b, "orgId", true));
        API.put("/openaccess/input/company/deletePartTimeJobs", b -> link(PART_JOBS, (JSONArray) b, "orgId", false));
        API.put("/openaccess/input/company/queryPartTimeJobs", b -> page(PART_JOBS, (JSONObject) b));
        API.put("/openaccess/input/company/addRelations", b -> link(RELATIONS, (JSONArray) b, "leaderOpenId", true));
        API.put("/openaccess/input/company/deleteRelations", b -> link(RELATIONS, (JSONArray) b, "leaderOpenId", false));
        API.put("/openaccess/input/company/queryRelations", b -> page(RELATIONS, (JSONObject) b));
        API.put("/openaccess/input/company/getSuppliers", b -> page(SUPPLIERS, (JSONObject) b));
        API.put("/openaccess/input/company/getSuppliersCharge", b -> page(suppliersPart("charge"), (JSONObject) b));
        API.put("/openaccess/input/company/getSuppliersContacts", b -> page(suppliersPart("contacts"), (JSONObject) b));
        API.put("/openaccess/input/company/edit", b -> supplierEdit((JSONObject) b));
        API.put("/gateway/open/linkspace/spaceBizPartner/notifyPull", b -> notifyPull((JSONObject) b));
        API.put("/gateway/attendance-data/v1/clockIn/list", b -> clockIns((JSONObject) b));
    }

    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("yzj cloud stand-in cannot start", e);
            }
            server.createContext("/", YzjServer::exchange);
            server.start();
        }
        return url();
    }

    public static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void exchange(HttpExchange ex) throws IOException {
        Object resp;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
            if ("/gateway/oauth2/token/getAccessToken".equals(path)) {
                resp = token(form);
            } else if ("/api/support/oksystem".equals(path)) {
                resp = oksystem(form);
            } else if ("/imsdk/getTicket.do".equals(path)) {
                resp = ticket(form(ex.getRequestURI().getRawQuery(), true));
            } else if (API.containsKey(path)) {
                resp = encrypted(path, form);
            } else {
                resp = result(false, 404, "no such api: " + path, null);
            }
        } catch (RuntimeException e) {
            resp = result(false, 500, e.getMessage(), null);
        }
        byte[] bytes = JSON.toJSONString(resp).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String text, boolean decode) {
        Map<String, String> m = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return m;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(k, decode ? URLDecoder.decode(v, StandardCharsets.UTF_8) : v);
        }
        return m;
    }

    private static Map<String, Object> result(boolean success, int errorCode, String error, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", success);
        m.put("errorCode", errorCode);
        m.put("error", error);
        m.put("data", data);
        return m;
    }

    /** A token for the secret of a circle (eid given) or of any circle (app scope). */
    private static Object token(Map<String, String> form) {
        String eid = form.get("eid");
        String secret = form.get("secret");
        boolean known = eid == null ? SECRETS.containsValue(secret) : secret != null && secret.equals(SECRETS.get(eid));
        if (!known) {
            return result(false, 10000401, "invalid secret", null);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, eid == null ? "" : eid);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("accessToken", token);
        data.put("expireIn", 7200);
        return result(true, 0, null, data);
    }

    /**
     * An administrator's login for the secrets of a circle: the gateway app id must be allowed, the exchange body (the
     * account and password, DES with the key "eid$" + the setting yzj.exchange.keysuffix) must name an account of the
     * circle; then the resource groups' secrets and the app's secret are returned.
     */
    private static Object oksystem(Map<String, String> form) {
        String eid = form.get("eid");
        String appId = form.get("appId");
        if (eid == null || !GATEWAY_APPS.getOrDefault(eid, Collections.emptyList()).contains(appId)) {
            return result(false, 10000601, "app id not authorised: " + appId, null);
        }
        JSONObject login;
        try {
            byte[] body = Base64.getDecoder().decode(form.getOrDefault("exchangeBody", ""));
            String key = eid + "$" + System.getProperty("yzj.exchange.keysuffix");
            login = JSON.parseObject(new String(new kd.bos.login.utils.DESUtilsEncrypterImpl().decrypt(body, key), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return result(false, 3002, "cannot read exchangeBody", null);
        }
        String password = ACCOUNTS.getOrDefault(eid, Collections.emptyMap()).get(login.getString("accountNo"));
        if (password == null || !password.equals(login.getString("password"))) {
            return result(false, 3001, "wrong account or password", null);
        }
        List<Map<String, Object>> secrets = new ArrayList<>();
        for (String alias : SECRET_ALIASES) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("alias", alias);
            m.put("secret", "[groupsecret_resource_openimport_r]".equals(alias) && SECRETS.containsKey(eid) ? SECRETS.get(eid)
                    : ISSUED.computeIfAbsent(eid + alias, k -> UUID.randomUUID().toString().replace("-", "")));
            secrets.add(m);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("resGroupSecrets", secrets);
        data.put("sysAppSecret", Collections.singletonMap("appSecret", ISSUED.computeIfAbsent(eid + "/" + appId, k -> UUID.randomUUID().toString().replace("-", ""))));
        return result(true, 100, null, data);
    }

    /** A ticket for the person whose open id the encrypted data names. */
    private static Object ticket(Map<String, String> query) {
        JSONObject data = JSON.parseObject(decrypt(query.get("eid"), query.get("data")));
        String openId = data.getString("privatevalue");
        if (openId == null || !PERSONS.containsKey(openId)) {
            return result(false, 100, "person not found: " + openId, null);
        }
        return result(true, 100, null, "ticket-" + UUID.randomUUID());
    }

    /** Reads the body the client encrypted with the circle's private key and runs the api on it. */
    private static Object encrypted(String path, Map<String, String> form) {
        String eid = form.get("eid");
        if (eid == null || !KEYS.containsKey(eid)) {
            return result(false, 103, "103", null);
        }
        String text;
        try {
            text = decrypt(eid, form.get("data"));
        } catch (RuntimeException e) {
            return result(false, 104, "104", null);
        }
        Object body = text.trim().startsWith("[") ? JSON.parseArray(text) : JSON.parseObject(text);
        Object data = API.get(path).handle(body);
        if (data instanceof Map && ((Map<?, ?>) data).containsKey("success")) {
            return data;
        }
        return result(true, path.startsWith("/gateway/") ? 0 : 100, null, data);
    }

    private static String decrypt(String eid, String data) {
        PublicKey key = KEYS.get(eid);
        if (key == null || data == null) {
            throw new IllegalArgumentException("cannot decrypt for " + eid);
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] bytes = Base64.getDecoder().decode(data.replace(' ', '+'));
            int block = ((java.security.interfaces.RSAKey) key).getModulus().bitLength() / 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < bytes.length; i += block) {
                out.write(cipher.doFinal(bytes, i, Math.min(block, bytes.length - i)));
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot decrypt: " + e.getMessage(), e);
        }
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> all, JSONObject body) {
        int begin = body.getIntValue("begin");
        int count = body.containsKey("count") ? body.getIntValue("count") : all.size();
        List<Map<String, Object>> copy = new ArrayList<>(all);
        return new ArrayList<>(copy.subList(Math.min(begin, copy.size()), Math.min(begin + count, copy.size())));
    }

    private static Map<String, Object> failure(String key, Object id, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, id);
        m.put("msg", msg);
        return m;
    }

    // ---- departments ----

    private static Map<String, Object> root() {
        for (Map<String, Object> d : DEPTS.values()) {
            if (d.get("parentId") == null || "".equals(d.get("parentId"))) {
                return d;
            }
        }
        throw new IllegalStateException("no work circle opened");
    }

    /** The path of a department below the root, parts joined by "\"; "" for the root. */
    private static String path(Map<String, Object> d) {
        String parent = (String) d.get("parentId");
        if (parent == null || parent.isEmpty()) {
            return "";
        }
        String up = path(DEPTS.get(parent));
        return up.isEmpty() ? (String) d.get("name") : up + "\\" + d.get("name");
    }

    private static Map<String, Object> byPath(String path) {
        if (path == null) {
            return null;
        }
        if (ROOT_PATH.equals(path) || path.isEmpty() || path.equals(root().get("name"))) {  // the root also by its name (the path of a user in the top company)
            return root();
        }
        synchronized (DEPTS) {
            for (Map<String, Object> d : DEPTS.values()) {
                if (path.equalsIgnoreCase(path(d))) {
                    return d;
                }
            }
        }
        return null;
    }

    private static Map<String, Object> view(Map<String, Object> d) {
        Map<String, Object> m = new LinkedHashMap<>(d);
        m.put("department", path(d));
        return m;
    }

    private static List<Map<String, Object>> depts() {
        List<Map<String, Object>> l = new ArrayList<>();
        synchronized (DEPTS) {
            for (Map<String, Object> d : DEPTS.values()) {
                l.add(view(d));
            }
        }
        return l;
    }

    private static void changed(Map<String, Object> d, int changeType) {
        Map<String, Object> c = view(d);
        c.put("changeType", String.valueOf(changeType));
        c.put("time", System.currentTimeMillis());
        DEPT_CHANGES.add(c);
    }

    private static Map<String, Object> newDept(String name, String parentId, Object weights) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", UUID.randomUUID().toString());
        d.put("name", name);
        d.put("parentId", parentId);
        d.put("weights", weights == null ? "0" : String.valueOf(weights));
        DEPTS.put((String) d.get("id"), d);
        changed(d, 1);
        return d;
    }

    private static Object deptAdd(JSONObject body) {
        JSONArray paths = body.getJSONArray("departments");
        JSONArray weights = body.getJSONArray("weights");
        List<Map<String, Object>> failures = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            String p = paths.getString(i);
            if (byPath(p) != null) {
                failures.add(failure("msgId", p, "department exists: " + p));
                continue;
            }
            int cut = p.lastIndexOf('\\');
            Map<String, Object> parent = cut < 0 ? root() : byPath(p.substring(0, cut));
            if (parent == null) {
                failures.add(failure("msgId", p, "parent department does not exist: " + p));
                continue;
            }
            newDept(p.substring(cut + 1), (String) parent.get("id"), weights == null || weights.size() <= i ? null : weights.get(i));
        }
        return failures;
    }

    private static boolean inUse(Map<String, Object> d) {
        String id = (String) d.get("id");
        synchronized (DEPTS) {
            for (Map<String, Object> x : DEPTS.values()) {
                if (id.equals(x.get("parentId"))) {
                    return true;
                }
            }
        }
        synchronized (PERSONS) {
            for (Map<String, Object> p : PERSONS.values()) {
                if (id.equals(p.get("orgId"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Object deptDelete(JSONObject body, boolean byId) {
        List<Map<String, Object>> failures = new ArrayList<>();
        for (Object key : body.getJSONArray("departments")) {
            Map<String, Object> d = byId ? DEPTS.get(String.valueOf(key)) : byPath(String.valueOf(key));
            if (d == null) {
                failures.add(failure("msgId", key, "department does not exist"));
            } else if (d == root() || inUse(d)) {
                failures.add(failure("msgId", key, "department has sub-departments or persons"));
            } else {
                changed(d, 3);
                DEPTS.remove(d.get("id"));
            }
        }
        Map<String, Object> r = result(true, 100, null, failures);
        return r;
    }

    private static Object deptUpdate(JSONObject body) {
        List<Map<String, Object>> failures = new ArrayList<>();
        for (Object o : body.getJSONArray("departments")) {
            JSONObject m = (JSONObject) o;
            String old = m.getString("department");
            String to = m.getString("todepartment");
            Map<String, Object> d = byPath(old);
            int cut = to == null ? -1 : to.lastIndexOf('\\');
            Map<String, Object> parent = to == null ? null : cut < 0 ? root() : byPath(to.substring(0, cut));
            if (d == null || parent == null || d == root()) {
                failures.add(failure("msgId", old, "department or new parent does not exist"));
                continue;
            }
            d.put("name", to.substring(cut + 1));
            d.put("parentId", parent.get("id"));
            changed(d, 2);
        }
        return failures;
    }

    private static Object deptUpdateById(JSONObject body, String from, String to) {
        List<Map<String, Object>> failures = new ArrayList<>();
        for (Object o : body.getJSONArray("departments")) {
            JSONObject m = (JSONObject) o;
            Map<String, Object> d = DEPTS.get(m.getString("orgId"));
            if (d == null) {
                failures.add(failure("msgId", m.getString("orgId"), "department does not exist"));
                continue;
            }
            d.put(to, m.getString(from));
            changed(d, 2);
        }
        return failures;
    }

    private static Object deptMove(JSONObject body) {
        Map<String, Object> d = DEPTS.get(body.getString("orgId"));
        Map<String, Object> to = DEPTS.get(body.getString("moveToOrgId"));
        if (d == null || to == null) {
            return result(false, 100, "department or target department does not exist", null);
        }
        for (Map<String, Object> up = to; up != null; up = DEPTS.get(String.valueOf(up.get("parentId")))) {
            if (up == d) {
                return result(false, 100, "cannot move a department below itself", null);
            }
        }
        d.put("parentId", to.get("id"));
        changed(d, 2);
        return result(true, 100, null, new ArrayList<>());
    }

    private static Object deptAtTime(JSONObject body) {
        long since;
        try {
            since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(body.getString("time")).getTime();
        } catch (Exception e) {
            throw new IllegalArgumentException("bad time: " + body.getString("time"));
        }
        List<Map<String, Object>> l = new ArrayList<>();
        synchronized (DEPT_CHANGES) {
            for (Map<String, Object> c : DEPT_CHANGES) {
                if ((Long) c.get("time") >= since) {
                    l.add(c);
                }
            }
        }
        return l;
    }

    private static Object deptGet(JSONObject body) {
        int type = body.getIntValue("type");
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object key : body.getJSONArray("array")) {
            Map<String, Object> d = type == 0 ? DEPTS.get(String.valueOf(key)) : byPath(String.valueOf(key));
            if (d != null) {
                l.add(view(d));
            }
        }
        return l;
    }

    // ---- persons ----

    private static List<Map<String, Object>> personViews() {
        List<Map<String, Object>> l = new ArrayList<>();
        synchronized (PERSONS) {
            for (Map<String, Object> p : PERSONS.values()) {
                Map<String, Object> m = new LinkedHashMap<>(p);
                Map<String, Object> d = DEPTS.get(String.valueOf(p.get("orgId")));
                m.put("department", d == null ? "" : path(d));
                l.add(m);
            }
        }
        return l;
    }

    private static Map<String, Object> byPhoneOrEmail(String phone, String email) {
        synchronized (PERSONS) {
            for (Map<String, Object> p : PERSONS.values()) {
                if (phone != null && !phone.isEmpty() && phone.equals(p.get("phone"))
                        || email != null && !email.isEmpty() && email.equalsIgnoreCase(String.valueOf(p.get("email")))) {
                    return p;
                }
            }
        }
        return null;
    }

    private static final String[] PERSON_FIELDS = {"name", "phone", "email", "jobNo", "jobTitle", "gender", "photoUrl"};

    /** Sets the fields the map sends; a field a person does not have yet is "" (the cloud answers every field). */
    private static void fill(Map<String, Object> p, JSONObject m) {
        for (String f : PERSON_FIELDS) {
            if (m.containsKey(f) && m.get(f) != null) {
                p.put(f, m.getString(f));
            } else if (!p.containsKey(f)) {
                p.put(f, "");
            }
        }
    }

    private static Object personAdd(JSONObject body) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object o : body.getJSONArray("persons")) {
            JSONObject m = (JSONObject) o;
            String phone = m.getString("phone");
            String email = m.getString("email");
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("phone", phone == null ? "" : phone);
            r.put("email", email == null ? "" : email);
            String key = phone == null || phone.isEmpty() ? email : phone;
            Map<String, Object> dept = byPath(m.getString("department"));
            String error = (phone == null || phone.isEmpty()) && (email == null || email.isEmpty()) ? "phone and email are empty"
                    : byPhoneOrEmail(phone, email) != null ? "phone or email is used by another person"
                    : dept == null ? "department does not exist: " + m.getString("department") : null;
            if (error != null) {
                r.put("openId", "");
                r.put("msgId", key);
                r.put("msg", error);
            } else {
                Map<String, Object> p = new LinkedHashMap<>();
                String openId = UUID.randomUUID().toString().replace("-", "");
                p.put("openId", openId);
                fill(p, m);
                p.put("orgId", dept.get("id"));
                p.put("status", "1");
                p.put("orgUserType", 0);
                PERSONS.put(openId, p);
                r.put("openId", openId);
                r.put("msgId", openId);
                r.put("msg", "");
            }
            data.add(r);
        }
        return data;
    }

    private static Object personUpdate(JSONObject body) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object o : body.getJSONArray("persons")) {
            JSONObject m = (JSONObject) o;
            String openId = m.getString("openId");
            Map<String, Object> p = openId == null ? null : PERSONS.get(openId);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("openId", openId == null ? "" : openId);
            if (p == null) {
                r.put("msgId", "");
                r.put("msg", "person does not exist: " + openId);
            } else {
                fill(p, m);
                if (m.getString("department") != null && byPath(m.getString("department")) != null) {
                    p.put("orgId", byPath(m.getString("department")).get("id"));
                }
                r.put("msgId", openId);
                r.put("msg", "");
            }
            data.add(r);
        }
        return data;
    }

    private static Object personDelete(JSONObject body) {
        List<Map<String, Object>> failures = new ArrayList<>();
        for (Object id : body.getJSONArray("openIds")) {
            if (PERSONS.remove(String.valueOf(id)) == null) {
                failures.add(failure("msgId", id, "person does not exist"));
            }
        }
        return failures;
    }

    private static Object personGet(JSONObject body) {
        int type = body.getIntValue("type");
        List<Map<String, Object>> l = new ArrayList<>();
        List<Object> keys = body.getJSONArray("array");
        for (Map<String, Object> p : personViews()) {
            if (keys.contains(p.get(type == 0 ? "phone" : "openId"))) {
                l.add(p);
            }
        }
        return l;
    }

    private static Object personSet(JSONObject body, String field) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object o : body.getJSONArray("persons")) {
            JSONObject m = (JSONObject) o;
            String openId = m.getString("openId");
            String value = m.getString(field);
            Map<String, Object> p = PERSONS.get(String.valueOf(openId));
            Map<String, Object> other = "phone".equals(field) ? byPhoneOrEmail(value, null) : byPhoneOrEmail(null, value);
            String error = p == null ? "person does not exist" : other != null && other != p ? field + " is used by another person" : "";
            if (error.isEmpty()) {
                p.put(field, value);
            }
            data.add(failure("msgId", openId, error));
        }
        return data;
    }

    private static Object personDept(JSONObject body) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object o : body.getJSONArray("persons")) {
            JSONObject m = (JSONObject) o;
            Map<String, Object> p = PERSONS.get(String.valueOf(m.getString("openId")));
            String error = p == null ? "person does not exist" : !DEPTS.containsKey(String.valueOf(m.getString("orgId"))) ? "department does not exist" : "";
            if (error.isEmpty()) {
                p.put("orgId", m.getString("orgId"));
            }
            data.add(failure("msgId", m.getString("openId"), error));
        }
        return data;
    }

    private static Object personJobNo(JSONObject body) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object o : body.getJSONArray("persons")) {
            JSONObject m = (JSONObject) o;
            Map<String, Object> p = PERSONS.get(String.valueOf(m.getString("openId")));
            String jobNo = m.getString("jobNo");
            String error = "";
            if (p == null) {
                error = "person does not exist";
            } else {
                synchronized (PERSONS) {
                    for (Map<String, Object> x : PERSONS.values()) {
                        if (x != p && jobNo != null && jobNo.equals(x.get("jobNo"))) {
                            error = "job number is used by another person";
                        }
                    }
                }
            }
            if (error.isEmpty()) {
                p.put("jobNo", jobNo);
            }
            Map<String, Object> r = failure("commitId", m.getString("commitId"), error);
            r.put("msgCode", error.isEmpty() ? 200 : 500);
            data.add(r);
        }
        return data;
    }

    // ---- company: org admins, part-time jobs, relations ----

    private static Object adminSet(JSONArray body) {
        List<Map<String, Object>> failures = new ArrayList<>();
        for (Object o : body) {
            JSONObject m = (JSONObject) o;
            Map<String, Object> d = byPath(m.getString("department"));
            if (d == null || !PERSONS.containsKey(String.valueOf(m.getString("openId")))) {
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("commitId", m.get("commitId"));
                f.put("errorMsg", "department or person does not exist");
                failures.add(f);
                continue;
            }
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("orgId", d.get("id"));
            a.put("department", path(d));
            a.put("openId", m.getString("openId"));
            a.put("weights", m.getString("weights"));
            ADMINS.removeIf(x -> x.get("orgId").equals(a.get("orgId")) && x.get("openId").equals(a.get("openId")));
            ADMINS.add(a);
            PERSONS.get(m.getString("openId")).put("orgUserType", 1);
        }
        return failures;
    }

    private static Object adminDelete(JSONObject body) {
        List<Map<String, Object>> failures = new ArrayList<>();
        for (Object o : body.getJSONArray("list")) {
            JSONObject m = (JSONObject) o;
            Map<String, Object> d = byPath(m.getString("department"));
            boolean removed = d != null && ADMINS.removeIf(x -> x.get("orgId").equals(d.get("id")) && x.get("openId").equals(m.getString("openId")));
            if (!removed) {
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("commitId", m.get("commitId"));
                f.put("error", "person is not an admin of the department");
                failures.add(f);
            }
        }
        return failures;
    }

    /** Adds or removes the links (openId to orgId or leaderOpenId) sent; a failure names the link's commitId. */
    private static Object link(List<Map<String, Object>> links, JSONArray body, String target, boolean add) {
        List<Map<String, Object>> failures = new ArrayList<>();
        for (Object o : body) {
            JSONObject m = (JSONObject) o;
            String openId = m.getString("openId");
            String to = m.getString(target);
            boolean known = PERSONS.containsKey(String.valueOf(openId))
                    && ("orgId".equals(target) ? DEPTS.containsKey(String.valueOf(to)) : PERSONS.containsKey(String.valueOf(to)));
            boolean removed = links.removeIf(x -> x.get("openId").equals(openId) && x.get(target).equals(to));
            if (add && known) {
                Map<String, Object> l = new LinkedHashMap<>(m);
                l.remove("commitId");
                links.add(l);
            } else if (add || !removed) {
                failures.add(failure("commitId", m.get("commitId"), add ? "person or target does not exist" : "no such link"));
            }
        }
        return failures;
    }

    // ---- partners and attendance ----

    private static List<Map<String, Object>> suppliersPart(String part) {
        List<Map<String, Object>> l = new ArrayList<>();
        synchronized (SUPPLIERS) {
            for (Map<String, Object> s : SUPPLIERS) {
                Object rows = s.get(part);
                if (rows instanceof List) {
                    for (Object r : (List<?>) rows) {
                        Map<String, Object> m = new LinkedHashMap<>(JSON.parseObject(JSON.toJSONString(r)));
                        m.put("supplierId", s.get("id"));
                        l.add(m);
                    }
                }
            }
        }
        return l;
    }

    /** A supplier's edit: the given fields replace the supplier's; an id the cloud has no supplier for fails. */
    private static Object supplierEdit(JSONObject body) {
        synchronized (SUPPLIERS) {
            for (Map<String, Object> s : SUPPLIERS) {
                if (String.valueOf(s.get("id")).equals(body.getString("id"))) {
                    s.putAll(body);
                    return new LinkedHashMap<>(s);
                }
            }
        }
        return result(false, 100, "supplier does not exist: " + body.getString("id"), null);
    }

    private static Object notifyPull(JSONObject body) {
        String token = body.getString("accessToken");
        if (token == null || !TOKENS.containsKey(token)) {
            return result(false, 10000401, "invalid accessToken", null);
        }
        NOTIFIED.add(token);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("suppliers", SUPPLIERS.size());
        return result(true, 0, null, data);
    }

    private static Object clockIns(JSONObject body) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date from;
        Date to;
        try {
            from = f.parse(body.getString("workDateFrom"));
            to = f.parse(body.getString("workDateTo"));
        } catch (Exception e) {
            return result(false, 400, "bad workDateFrom or workDateTo", null);
        }
        List<String> openIds = java.util.Arrays.asList(String.valueOf(body.getString("openIds")).split(","));
        List<Map<String, Object>> matched = new ArrayList<>();
        synchronized (CLOCK_INS) {
            for (Map<String, Object> c : CLOCK_INS) {
                Date at;
                try {
                    at = f.parse(String.valueOf(c.get("clockInTime")));
                } catch (Exception e) {
                    continue;
                }
                if (openIds.contains(String.valueOf(c.get("openId"))) && !at.before(from) && !at.after(to)) {
                    matched.add(c);
                }
            }
        }
        int start = Math.max(1, body.getIntValue("start"));
        int limit = body.getIntValue("limit") <= 0 ? matched.size() : body.getIntValue("limit");
        int begin = (start - 1) * limit;
        return new ArrayList<>(matched.subList(Math.min(begin, matched.size()), Math.min(begin + limit, matched.size())));
    }

    // ---- the service "YzjServer": opening a circle, seeding it and reading what it holds ----

    /**
     * Starts the server, opens the work circle eid with a root department of that name, issues its integration key
     * and secret, and points the base-service parameters (yzjurl, eid, yzjkey, syncmode, yzjdeploymentmode 1: public
     * cloud) at it, keeping the other parameters stored. Returns the server's url.
     */
    public String connect(String eid, String rootName, int syncMode) {
        String url = start();
        KeyPair pair;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            pair = g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        KEYS.put(eid, pair.getPublic());
        String secret = UUID.randomUUID().toString().replace("-", "");
        SECRETS.put(eid, secret);
        clear();
        newDept(rootName, "", "0");
        DEPT_CHANGES.clear();
        String data = DB.query(DBRoute.basedata,
                "SELECT fdata FROM t_bas_sysparameter WHERE fappid = ? AND forgid = ? AND factbookid = ?",
                new Object[] {BASE_APP_ID, 100000L, 0L}, rs -> rs.next() ? rs.getString(1) : null);
        JSONObject params = data == null ? new JSONObject() : JSON.parseObject(data);
        params.put("yzjurl", url);
        params.put("eid", eid);
        params.put("yzjkey", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
        params.put("syncmode", syncMode);
        params.put("yzjdeploymentmode", 1);
        DB.execute(DBRoute.basedata, "DELETE FROM t_bas_sysparameter WHERE fappid = ? AND forgid = ? AND factbookid = ?",
                new Object[] {BASE_APP_ID, 100000L, 0L});
        DB.execute(DBRoute.basedata,
                "INSERT INTO t_bas_sysparameter (fid, fappid, fviewtype, forgid, factbookid, fdata) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] {UUID.randomUUID().toString(), BASE_APP_ID, "15", 100000L, 0L, params.toJSONString()});
        return url;
    }

    /** Adds an administrator account of the circle, who may fetch its secrets through the gateway app id. */
    public void addAccount(String eid, String accountNo, String password, String gatewayAppId) {
        ACCOUNTS.computeIfAbsent(eid, k -> new ConcurrentHashMap<>()).put(accountNo, password);
        GATEWAY_APPS.computeIfAbsent(eid, k -> Collections.synchronizedList(new ArrayList<>())).add(gatewayAppId);
    }

    /** The resource-group secret the circle was issued (entered in the parameters of features that fetch a token). */
    public String secret(String eid) {
        return SECRETS.get(eid);
    }

    /** Forgets every department but none of the circles' keys. */
    public static void clear() {
        DEPTS.clear();
        DEPT_CHANGES.clear();
        PERSONS.clear();
        ADMINS.clear();
        PART_JOBS.clear();
        RELATIONS.clear();
        SUPPLIERS.clear();
        CLOCK_INS.clear();
        NOTIFIED.clear();
    }

    /** Adds a department below the one at the parent path ("" or "\\" for the root); returns its id. */
    public String addDepartment(String parentPath, String name) {
        Map<String, Object> parent = byPath(parentPath);
        if (parent == null) {
            throw new IllegalArgumentException("no department " + parentPath);
        }
        return (String) newDept(name, (String) parent.get("id"), "0").get("id");
    }

    /** Adds a person (name, phone, email, jobNo, … and department path); returns the open id. */
    public String addPerson(Map<String, Object> person) {
        JSONObject m = new JSONObject(person);
        Map<String, Object> dept = byPath(m.getString("department") == null ? "" : m.getString("department"));
        if (dept == null) {
            throw new IllegalArgumentException("no department " + m.getString("department") + " (a department is named by its path, e.g. Design\\UX)");
        }
        String openId = m.getString("openId") == null ? UUID.randomUUID().toString().replace("-", "") : m.getString("openId");
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("openId", openId);
        fill(p, m);
        p.put("orgId", dept.get("id"));
        p.put("status", "1");
        p.put("orgUserType", 0);
        PERSONS.put(openId, p);
        return openId;
    }

    /** Adds a supplier (id, name, charge: [...], contacts: [...]). */
    public void addSupplier(Map<String, Object> supplier) {
        SUPPLIERS.add(new LinkedHashMap<>(supplier));
    }

    /** Adds a clock-in (openId, clockInTime "yyyy-MM-dd HH:mm:ss", position, …). */
    public void addClockIn(Map<String, Object> clockIn) {
        CLOCK_INS.add(new LinkedHashMap<>(clockIn));
    }

    public List<Map<String, Object>> departments() {
        return depts();
    }

    public List<Map<String, Object>> persons() {
        return personViews();
    }

    public List<Map<String, Object>> admins() {
        return new ArrayList<>(ADMINS);
    }

    public List<Map<String, Object>> partJobs() {
        return new ArrayList<>(PART_JOBS);
    }

    public List<Map<String, Object>> relations() {
        return new ArrayList<>(RELATIONS);
    }

    /** The tokens that asked the cloud to pull the business partners. */
    public List<String> notified() {
        return new ArrayList<>(NOTIFIED);
    }
}
