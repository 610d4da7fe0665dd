// Stand-in for the platform: what the host read at start — entities, forms, lists, operations and the registered services, web APIs and upgrade services.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Registry {
    private Registry() {
    }

    /** A form or list: its model type, plugins, declared controls and the operations its buttons run. */
    public static final class FormDef {
        public final String id;
        public final boolean list;
        public DynamicObjectType model;
        public final List<String> plugins = new ArrayList<>();
        /** control key -> control type (Button, Label, Toolbar, Tab, ...) */
        public final Map<String, String> controls = new LinkedHashMap<>();
        /** button or toolbar item key -> operation key */
        public final Map<String, String> buttonOps = new LinkedHashMap<>();
        /** control key -> the class of the control's data plugin (a report list's list-data plugin: a control attribute plugin) */
        public final Map<String, String> controlPlugins = new LinkedHashMap<>();
        /** search box key -> the fields it searches (a control attribute fields, comma-separated) */
        public final Map<String, List<String>> searchFields = new LinkedHashMap<>();
        /** A tree list: the class of the view that draws its tree (a list attribute treeview), or null. */
        public String treeListView;
        /** A list: the form its new and copied rows open in (a list attribute billform), or null: its entity's form. */
        public String billForm;
        /** A list's filter panel: its common filter columns (field -> default value, "" for none; "@org" the acting org) from its filter elements. */
        public final Map<String, String> filterColumns = new LinkedHashMap<>();
        /** A parameter form: the app whose system parameters are its data (a form attribute param), or null. */
        public String paramApp;
        /** A list's preset filter (the list filter of its metadata): field -> value its rows must have, from its listfilter elements. */
        public final Map<String, String> listFilters = new LinkedHashMap<>();
        /** A list's columns beyond its model's fields (list columns of its metadata, e.g. "masterid.name"), from its column elements. */
        public final List<String> listColumns = new ArrayList<>();

        FormDef(String id, boolean list) {
            this.id = id;
            this.list = list;
        }
    }

    /** An operation of an entity: its type and its plugins and validators. */
    public static final class OpDef {
        public final String key;
        public final String type;
        public final List<String> plugins = new ArrayList<>();
        public final List<String> validators = new ArrayList<>();
        /** The entry a newentry or deleteentry operation works on (attribute entry). */
        public String entry;

        OpDef(String key, String type) {
            this.key = key;
            this.type = type;
        }
    }

    static final Map<String, DynamicObjectType> ENTITIES = new LinkedHashMap<>();
    static final Map<String, FormDef> FORMS = new LinkedHashMap<>();
    static final Map<String, FormDef> LISTS = new LinkedHashMap<>();
    static final Map<String, OpDef> OPS = new LinkedHashMap<>();
    /** service name and interface name -> class name */
    static final Map<String, String> SERVICES = new LinkedHashMap<>();
    static final Map<String, String> WEBAPIS = new LinkedHashMap<>();
    static final Map<String, String> UPGRADES = new LinkedHashMap<>();
    /** "region/queue" -> consumer class name */
    static final Map<String, String> CONSUMERS = new LinkedHashMap<>();
    static final Map<String, String> TASKS = new LinkedHashMap<>();
    /** entity -> the classes of its base-data controllers (F7 core filters). */
    static final Map<String, List<String>> CONTROLLERS = new LinkedHashMap<>();

    private static String k(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    public static DynamicObjectType entity(String name) {
        Host.boot();
        return ENTITIES.get(k(name));
    }

    public static FormDef form(String id) {
        Host.boot();
        return FORMS.get(k(id));
    }

    public static FormDef list(String id) {
        Host.boot();
        return LISTS.get(k(id));
    }

    public static OpDef op(String entity, String key) {
        Host.boot();
        return OPS.get(k(entity + "/" + key));
    }

    public static String service(String nameOrInterface) {
        Host.boot();
        return SERVICES.get(nameOrInterface);
    }

    public static Map<String, String> services() {
        Host.boot();
        return SERVICES;
    }

    public static String webApi(String name) {
        Host.boot();
        return WEBAPIS.get(name);
    }

    public static String upgrade(String name) {
        Host.boot();
        return UPGRADES.get(name);
    }

    public static String consumer(String region, String queue) {
        Host.boot();
        return CONSUMERS.get(region + "/" + queue);
    }

    /** "region/queue" -> consumer class name, of every registered consumer. */
    public static Map<String, String> consumers() {
        Host.boot();
        return CONSUMERS;
    }

    public static String task(String name) {
        Host.boot();
        return TASKS.get(name);
    }

    /** The classes of the entity's registered base-data controllers. */
    public static List<String> controllers(String entity) {
        Host.boot();
        return CONTROLLERS.getOrDefault(entity, java.util.Collections.emptyList());
    }

    static void putEntity(DynamicObjectType t) {
        ENTITIES.put(k(t.getName()), t);
    }

    static FormDef newForm(String id, boolean list) {
        FormDef f = new FormDef(id, list);
        (list ? LISTS : FORMS).put(k(id), f);
        return f;
    }

    /** A second definition of a form or list of the same entity adds its plugins and controls to the first (template plugins beside the entity's own). */
    static FormDef newForm(String id, boolean list, String entity) {
        FormDef f = (list ? LISTS : FORMS).get(k(id));
        if (f != null && entity != null && !entity.isEmpty() && f.model != null && entity.equalsIgnoreCase(f.model.getName())) {
            return f;
        }
        return newForm(id, list);
    }

    /** A second definition of an operation of the same type adds its plugins and validators to the first. */
    static OpDef newOp(String entity, String key, String type) {
        OpDef existing = OPS.get(k(entity + "/" + key));
        if (existing != null && existing.type.equals(type)) {
            return existing;
        }
        OpDef o = new OpDef(key, type);
        OPS.put(k(entity + "/" + key), o);
        return o;
    }

    /** Creates a registered class by name. */
    public static Object create(String className) {
        try {
            // a helper of static methods registered as a host call may hide its constructor
            java.lang.reflect.Constructor<?> c = Class.forName(className).getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** The operations registered for an entity, in their order. */
    public static List<OpDef> ops(String entity) {
        Host.boot();
        List<OpDef> list = new ArrayList<>();
        String prefix = k(entity + "/");
        for (Map.Entry<String, OpDef> e : OPS.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                list.add(e.getValue());
            }
        }
        return list;
    }

    /** Every entity the host read. */
    public static java.util.Collection<DynamicObjectType> entities() {
        Host.boot();
        return java.util.Collections.unmodifiableCollection(ENTITIES.values());
    }
}
