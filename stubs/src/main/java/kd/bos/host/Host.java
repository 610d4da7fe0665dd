// Stand-in for the platform: boots the host — the database, then every part's schema (kdhost/*.sql) and definitions (kdhost/*.xml) on the classpath.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class Host {
    private static volatile boolean booted;
    private static RuntimeException bootError;

    private Host() {
    }

    public static synchronized void boot() {
        if (booted) {
            if (bootError != null) {
                throw bootError;
            }
            return;
        }
        booted = true;
        try {
            DB.execute(DBRoute.basedata, "CREATE SEQUENCE IF NOT EXISTS kd_host_id START WITH 1000000000000");
            // the tenant management centre's stand-in; the setting mc.server.url points at it
            McServer.start();
            // the licence cloud's stand-in (it refuses every call); the setting cloud.server.url points at it
            LicenceCloudServer.start();
            List<String> names = resources();
            for (String n : names) {
                if (n.endsWith(".sql")) {
                    runSql(read(n));
                }
            }
            for (boolean entities : new boolean[] {true, false}) {
                for (String n : names) {
                    if (n.endsWith(".xml")) {
                        load(n, entities);
                    }
                }
            }
        } catch (Exception e) {
            bootError = new IllegalStateException("host boot failed: " + e.getMessage(), e);
            throw bootError;
        }
    }

    /** Empties every table and cache and forgets open confirms and the acting user: a fresh host for the next run. */
    public static void reset() {
        boot();
        // what a job left running in the background ends before its data goes
        kd.bos.threads.ThreadPools.awaitTasks(10000);
        List<String> tables = DB.query(DBRoute.basedata,
                "SELECT table_name FROM information_schema.tables WHERE table_schema = 'PUBLIC'", null, rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getString(1));
                    }
                    return l;
                });
        for (String t : tables) {
            DB.execute(DBRoute.basedata, "DELETE FROM " + t);
        }
        kd.bos.cache.CacheFactory.getCommonCacheFactory().clear();
        kd.bos.form.AbstractFormView.PENDING_CONFIRMS.clear();
        kd.bos.mutex.DataMutex.clear();
        kd.bos.context.RequestContext.setDefault(new kd.bos.context.RequestContext());
        Mq.SETTLED.clear();
    }

    private static List<String> resources() throws IOException {
        List<String> names = new ArrayList<>();
        Enumeration<URL> dirs = Host.class.getClassLoader().getResources("kdhost");
        while (dirs.hasMoreElements()) {
            URL url = dirs.nextElement();
            if ("jar".equals(url.getProtocol())) {
                Enumeration<JarEntry> es = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                while (es.hasMoreElements()) {
                    String e = es.nextElement().getName();
                    if (e.startsWith("kdhost/") && e.length() > 7) {
                        names.add(e);
                    }
                }
            } else {
                String[] files = new File(url.getPath().replace("%20", " ")).list();
                for (String f : files == null ? new String[0] : files) {
                    names.add("kdhost/" + f);
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    private static String read(String name) throws IOException {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs a script of statements, each ending with ';' at the end of a line. */
    public static void runSql(String script) {
        StringBuilder st = new StringBuilder();
        for (String line : script.split("\n")) {
            String t = line.trim();
            if (t.startsWith("--") || t.isEmpty()) {
                continue;
            }
            st.append(line).append('\n');
            if (t.endsWith(";")) {
                String sql = st.toString().trim();
                DB.execute(DBRoute.basedata, sql.substring(0, sql.length() - 1));
                st.setLength(0);
            }
        }
    }

    /** Reads the entities of a definition file, or else everything but them. */
    private static void load(String name, boolean entities) throws Exception {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(name)) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            for (Element e : children(root)) {
                if (entities != "entity".equals(e.getTagName())) {
                    continue;
                }
                switch (e.getTagName()) {
                    case "entity":
                        Registry.putEntity(entity(e));
                        break;
                    case "form":
                    case "list":
                        form(e);
                        break;
                    case "operation":
                        Registry.OpDef op = Registry.newOp(e.getAttribute("entity"), e.getAttribute("key"),
                                attr(e, "type", e.getAttribute("key")));
                        op.entry = attr(e, "entry", op.entry);
                        for (Element p : children(e)) {
                            ("validator".equals(p.getTagName()) ? op.validators : op.plugins).add(p.getAttribute("class"));
                        }
                        break;
                    case "service":
                        Registry.SERVICES.put(e.getAttribute("name"), e.getAttribute("class"));
                        if (!e.getAttribute("interface").isEmpty()) {
                            Registry.SERVICES.put(e.getAttribute("interface"), e.getAttribute("class"));
                        }
                        break;
                    case "webapi":
                        Registry.WEBAPIS.put(e.getAttribute("name"), e.getAttribute("class"));
                        break;
                    case "upgrade":
                        Registry.UPGRADES.put(e.getAttribute("name"), e.getAttribute("class"));
                        break;
                    case "consumer":
                        Registry.CONSUMERS.put(e.getAttribute("region") + "/" + e.getAttribute("queue"), e.getAttribute("class"));
                        break;
                    case "task":
                        Registry.TASKS.put(e.getAttribute("name"), e.getAttribute("class"));
                        break;
                    case "controller":
                        Registry.CONTROLLERS.computeIfAbsent(e.getAttribute("entity"), k -> new java.util.ArrayList<>()).add(e.getAttribute("class"));
                        break;
                    default:
                        throw new IllegalArgumentException(name + ": unknown element " + e.getTagName());
                }
            }
        }
    }

    /** A combo field (type="combo"): a string with its choices, items="value=caption;…". */
    private static DynamicProperty combo(String n, String col, boolean persisted, String items) {
        kd.bos.entity.property.ComboProp c = new kd.bos.entity.property.ComboProp(n, col, persisted);
        for (String item : items.split(";")) {
            if (!item.isEmpty()) {
                String[] vc = item.split("=", 2);
                c.getItems().put(vc[0], vc.length > 1 ? vc[1] : vc[0]);
            }
        }
        return c;
    }

    private static String attr(Element e, String name, String def) {
        String v = e.getAttribute(name);
        return v.isEmpty() ? def : v;
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) nl.item(i));
            }
        }
        return list;
    }

    private static DynamicObjectType entity(Element e) {
        String table = e.getAttribute("table");
        String entityName = attr(e, "name", e.getAttribute("id"));
        kd.bos.entity.BillEntityType t = "basedata".equals(e.getAttribute("type"))
                ? new kd.bos.entity.BasedataEntityType(entityName, table.isEmpty() ? null : table)
                : new kd.bos.entity.BillEntityType(entityName, table.isEmpty() ? null : table);
        t.setPrimaryKey(attr(e, "pkname", "id"), attr(e, "pk", "fid"), attr(e, "pktype", "long"));
        if (!e.getAttribute("ltable").isEmpty()) {
            t.setLocaleTable(e.getAttribute("ltable"));
        }
        fields(t, e);
        // the bill-number property: as named, else billno or number where the entity has one
        String billNo = attr(e, "billno", t.getProperty("billno") != null ? "billno" : t.getProperty("number") != null ? "number" : "");
        t.setBillNo(billNo.isEmpty() ? null : billNo);
        t.setBillStatus(e.getAttribute("billstatus").isEmpty() ? null : e.getAttribute("billstatus"));
        t.setAppId(e.getAttribute("app").isEmpty() ? null : e.getAttribute("app"));
        if (t instanceof kd.bos.entity.BasedataEntityType) {
            // base data whose number and name are fields of other names
            ((kd.bos.entity.BasedataEntityType) t).setNumberProperty(attr(e, "numberprop", null));
            ((kd.bos.entity.BasedataEntityType) t).setNameProperty(attr(e, "nameprop", null));
        }
        return t;
    }

    /** Reads field, ref, entry and multiref children into the type. */
    private static void fields(DynamicObjectType t, Element e) {
        for (Element f : children(e)) {
            String n = f.getAttribute("name");
            String col = attr(f, "column", "f" + n);
            boolean persisted = t.getTable() != null && !"true".equals(f.getAttribute("virtual"));
            switch (f.getTagName()) {
                case "field":
                    String type = attr(f, "type", "string");
                    DynamicProperty fp = "combo".equals(type) ? combo(n, col, persisted, f.getAttribute("items"))
                            : "string".equals(type) ? new kd.bos.entity.property.TextProp(n, col, persisted)
                            : "itemclasstype".equals(type) ? new kd.bos.entity.property.ItemClassTypeProp(n, col, persisted)
                            : "date".equals(type) ? new kd.bos.entity.property.DateTimeProp(n, col, persisted)
                            : "locale".equals(type) ? new kd.bos.entity.property.MuliLangTextProp(n, col, persisted)
                            : new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(n, DynamicProperty.Kind.SIMPLE, type, col, persisted);
                    if (f.hasAttribute("default") && fp.getKind() == DynamicProperty.Kind.SIMPLE) {
                        fp.setFieldDefault(Values.coerce(f.getAttribute("default"), type));
                    }
                    if (!f.getAttribute("caption").isEmpty()) {
                        fp.setDisplayName(new kd.bos.dataentity.entity.LocaleString(f.getAttribute("caption")));
                    }
                    // table="t_x_u": the field is kept in a table of its own beside the entity's, by the same id (fid)
                    fp.setTableGroup(f.getAttribute("table").isEmpty() ? null : f.getAttribute("table"));
                    t.addProperty(fp);
                    break;
                case "ref":
                    DynamicProperty r;
                    if ("mainorg".equals(f.getAttribute("type"))) {
                        // <ref type="mainorg" orgfunc="01">: the entity's main org
                        kd.bos.entity.property.MainOrgProp m = new kd.bos.entity.property.MainOrgProp(n, col, persisted, f.getAttribute("entity"));
                        m.setOrgFunc(f.getAttribute("orgfunc").isEmpty() ? null : f.getAttribute("orgfunc"));
                        if (t instanceof kd.bos.entity.MainEntityType) {
                            ((kd.bos.entity.MainEntityType) t).setMainOrg(n);
                        }
                        r = m;
                    } else if ("org".equals(f.getAttribute("type"))) {
                        // <ref type="org" orgfunc="01">: an org field (such as a use org) of that org function
                        kd.bos.entity.property.OrgProp o = new kd.bos.entity.property.OrgProp(n, col, persisted, f.getAttribute("entity"));
                        o.setOrgFunc(f.getAttribute("orgfunc").isEmpty() ? null : f.getAttribute("orgfunc"));
                        r = o;
                    } else if ("parent".equals(f.getAttribute("type"))) {
                        // <ref type="parent">: the parent of a tree base data (a row of its own entity), its tree list's group field
                        r = new kd.bos.entity.property.ParentBasedataProp(n, col, persisted, f.getAttribute("entity"));
                    } else if ("group".equals(f.getAttribute("type"))) {
                        // <ref type="group">: the group field whose groups a tree list shows
                        r = new kd.bos.entity.property.GroupProp(n, col, persisted, f.getAttribute("entity"));
                    } else if ("itemclass".equals(f.getAttribute("type"))) {
                        // <ref type="itemclass" typefield="…">: the entity it points at is the value of that field of the row
                        r = new kd.bos.entity.property.ItemClassProp(n, col, persisted, f.getAttribute("entity"), f.getAttribute("typefield"));
                    } else {
                        r = new kd.bos.entity.property.BasedataProp(n, col, persisted, f.getAttribute("entity"));
                    }
                    t.addProperty(r);
                    break;
                case "entry":
                    DynamicObjectType et = new kd.bos.entity.EntryType(n, attr(f, "table", null)); // no table: rows of the form only
                    et.setPrimaryKey("id", attr(f, "pk", "fentryid"), attr(f, "pktype", "long"));
                    et.setDefaultRows(Integer.parseInt(attr(f, "rows", "0")));
                    et.setParentColumn(attr(f, "parent", "fid"));
                    et.setReadOnly("true".equals(f.getAttribute("readonly")));
                    if (!f.getAttribute("seq").isEmpty()) {
                        et.setSeqColumn(f.getAttribute("seq"));
                        et.addProperty(new DynamicProperty("seq", DynamicProperty.Kind.SIMPLE, "int", f.getAttribute("seq"), true));
                    }
                    fields(et, f);
                    DynamicProperty ep = new kd.bos.entity.property.EntryProp(n, et);
                    ep.setItemType(et);
                    t.addProperty(ep);
                    break;
                case "multiref":
                    DynamicObjectType mt = new DynamicObjectType(n, attr(f, "table", null)); // no table: values of the form only
                    mt.setPrimaryKey("pkid", attr(f, "pk", "fpkid"), "long");
                    mt.setParentColumn(attr(f, "parent", "fid"));
                    DynamicProperty bd = new DynamicProperty("fbasedataid", DynamicProperty.Kind.REF, "long", attr(f, "column", "fbasedataid"), true);
                    bd.setRefEntity(f.getAttribute("entity"));
                    mt.addProperty(bd);
                    // the id the row refers to, the row's third property as in the platform's rows (read by index 2)
                    kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty bdId = new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(
                            "fbasedataid_id", DynamicProperty.Kind.SIMPLE, "object", null, false);
                    bdId.setRefIdOf(bd);
                    mt.addProperty(bdId);
                    DynamicProperty mp = new kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty(n, DynamicProperty.Kind.MULTIREF, mt);
                    mp.setRefEntity(f.getAttribute("entity"));
                    mp.setItemType(mt);
                    t.addProperty(mp);
                    break;
                default:
                    break;
            }
        }
    }

    private static void form(Element e) {
        boolean list = "list".equals(e.getTagName());
        Registry.FormDef f = Registry.newForm(e.getAttribute("id"), list, e.getAttribute("entity"));
        if (!e.getAttribute("treeview").isEmpty()) {
            f.treeListView = e.getAttribute("treeview");
        }
        if (!e.getAttribute("billform").isEmpty()) {
            f.billForm = e.getAttribute("billform");
        }
        if (!e.getAttribute("param").isEmpty()) {
            f.paramApp = e.getAttribute("param");
        }
        if (!e.getAttribute("entity").isEmpty()) {
            f.model = Registry.ENTITIES.get(e.getAttribute("entity").toLowerCase());
            if (f.model == null) {
                throw new IllegalArgumentException("form " + f.id + ": entity not defined: " + e.getAttribute("entity"));
            }
            if (children(e).stream().anyMatch(c -> "field".equals(c.getTagName()) || "ref".equals(c.getTagName()) || "entry".equals(c.getTagName()))) {
                // fields of the form beside the entity's (virtual="true": the form's only): its model is a copy of the entity type with them
                try {
                    f.model = (DynamicObjectType) f.model.clone();
                } catch (CloneNotSupportedException x) {
                    throw new IllegalStateException(x);
                }
                fields(f.model, e);
            }
        } else {
            f.model = new kd.bos.entity.MainEntityType(f.id, null);
            f.model.setPrimaryKey("id", "fid", attr(e, "pktype", "long"));
            fields(f.model, e);
        }
        for (Element c : children(e)) {
            if ("plugin".equals(c.getTagName())) {
                f.plugins.add(c.getAttribute("class"));
            } else if ("filter".equals(c.getTagName())) {
                f.filterColumns.put(c.getAttribute("field"), c.getAttribute("default"));
            } else if ("listfilter".equals(c.getTagName())) {
                f.listFilters.put(c.getAttribute("field"), c.getAttribute("value"));
            } else if ("column".equals(c.getTagName())) {
                f.listColumns.add(c.getAttribute("field"));
            } else if ("control".equals(c.getTagName())) {
                f.controls.put(c.getAttribute("key").toLowerCase(), attr(c, "type", "Control"));
                if (!c.getAttribute("op").isEmpty()) {
                    f.buttonOps.put(c.getAttribute("key").toLowerCase(), c.getAttribute("op"));
                }
                if (!c.getAttribute("plugin").isEmpty()) {
                    f.controlPlugins.put(c.getAttribute("key").toLowerCase(), c.getAttribute("plugin"));
                }
                if (!c.getAttribute("fields").isEmpty()) {
                    f.searchFields.put(c.getAttribute("key").toLowerCase(), java.util.Arrays.asList(c.getAttribute("fields").split(",")));
                }
            }
        }
    }
}
