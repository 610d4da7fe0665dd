// Stand-in for the platform: the console that plays the platform's part — boots the host, then runs typed commands, one a line.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSetMetaData;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.lang.Lang;
import kd.bos.list.ListView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;

public class Console {
    static final String HELP = String.join("\n",
            "user <id> [orgId] [lang] [client]   act as this user",
            "sql <statement>                     run SQL; a query prints its rows",
            "open <formId> [pk] [{json}]        open a form (new data, or the saved data with that id; custom parameters)",
            "list <listId> [{json}]              open a list (with its custom parameters)",
            "set <field>[#row] <value|null>      set a field of the current form (of an entry row)",
            "set <filtergrid> <json>             set the condition of a filter grid",
            "click <key> [node|row|page|f7] | item <toolbar> <item> click a button (a node of a tree; a row of an entry grid; a page of a tab; a progress bar: one poll; the F7 button of a base-data field), or an item of a toolbar",
            "item <tab> <tabpage> <operationKey> an item of a tab page's toolbar, its click carrying that operation key",
            "click <field> new                   the quick-add button of a base-data field (its entity's form with new data; the data saved there goes into the field)",
            "expand <tree> <node>                expand a node of a tree (its children are asked for)",
            "check <tree> <node> [node ...]      tick nodes of a tree (its check listeners hear each)",
            "search <control> <text>             type text into a search box and press enter",
            "search <filterpanel> {json}         search in a list's filter panel ({\"field\": [values], \"fastfilter\": {…}})",
            "click <reportlist> sort <column> asc|desc | click <reportlist> filter <column> <value> sort a report list by a column / filter it by a column's value",
            "upload <button> <url> [url ...]     upload files of the file service (kdhost.file.dir) through a button",
            "select <pk> [pk ...]                select rows of the current list (click btnok in a list opened to pick rows)",
            "op <operationKey>                   run an operation of the current form",
            "confirm yes|no                      answer the newest confirm box",
            "close | show                        close the current form | show it",
            "page <container>                    work the page shown in a container of the current form (it becomes the current form)",
            "call <service> <method> [json args] call a registered service's method, args as a JSON array ($: the last call's result)",
            "new <class> [json args]             make an object of a project class (a service built with arguments) as $ for call",
            "api <name> [json params]            call a registered web API with a JSON object",
            "upgrade <name> [version]            run a registered upgrade service",
            "task <name> [json params]           run a registered task",
            "mq <region> <queue> <json message>  publish a message to a queue's registered consumer",
            "mq <region> <queue>                 hand the messages waiting on the MQ server's queue to its consumer",
            "import <entity> <new|override> <json rows> import rows through the entity's import plugins",
            "row <pk>...                         click rows of the current list (listRowClick)",
            "link <field> <pk>                   click the link of a row's field in the current list (billListHyperLinkClick)",
            "link <field> <row>                  on a form: click the link of a field of its entry grid's row (hyperLinkClick; none where its link is off)",
            "click <grid> <row> <field>          click a cell of an entry grid (its cell-click listeners hear it)",
            "exit");

    private final PrintStream out;
    private final Deque<AbstractFormView> views = new ArrayDeque<>();
    /** The pages shown in a container of a form (ShowType.InContainer): `page <container>` makes one the current form. */
    private final List<AbstractFormView> pages = new ArrayList<>();
    private Object lastResult;

    public Console(PrintStream out) {
        this.out = out;
        // the home view: as every view on the platform, it has a show parameter
        views.push(new AbstractFormView(null, null, new kd.bos.form.FormShowParameter()));
    }

    public static void main(String[] args) throws Exception {
        Host.boot();
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Console console = new Console(out);
        boolean echo = System.console() == null;
        out.println("host started; type help");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (echo) {
                out.println("> " + line);
            }
            if ("exit".equals(line)) {
                break;
            }
            try {
                console.run(line);
            } catch (RuntimeException e) {
                Throwable c = e;
                while (c.getCause() != null && c.getCause() != c) {
                    c = c.getCause();
                }
                out.println("error: " + c);
            }
        }
        System.exit(0);
    }

    private AbstractFormView current() {
        return views.peek();
    }

    /** Runs one command; it returns once the work it handed to the thread pools has ended (at most 10 s), so the next line sees it. */
    public void run(String line) {
        try {
            command(line);
        } finally {
            kd.bos.threads.ThreadPools.awaitTasks(10000);
        }
    }

    private void command(String line) {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (w[0]) {
            case "help":
                out.println(HELP);
                break;
            case "user":
                RequestContext ctx = RequestContext.get().copy();
                ctx.setUserId(a[0]);
                // the login gives the user the open id of the user's row
                ctx.setUserOpenId(DB.query(DBRoute.base, "SELECT fuseropenid FROM t_sec_user WHERE fid = ?", new Object[] {a[0]}, rs -> rs.next() ? rs.getString(1) : null));
                if (a.length > 1) ctx.setOrgId(Long.parseLong(a[1]));
                if (a.length > 2) ctx.setLang(Lang.from(a[2]));
                if (a.length > 3) ctx.setClient(a[3]);
                RequestContext.setDefault(ctx);
                out.println("acting as user " + a[0]);
                break;
            case "sql":
                sql(rest);
                break;
            case "open":
                if (rest.contains("{")) {
                    // open <formId> [pk] {json}: the form's custom parameters
                    String[] head = rest.substring(0, rest.indexOf('{')).trim().split("\\s+");
                    kd.bos.form.FormShowParameter fsp = new kd.bos.base.BaseShowParameter();
                    fsp.setFormId(head[0]);
                    fsp.setPkId(head.length > 1 ? head[1] : null);
                    fsp.setStatus(head.length > 1 ? kd.bos.bill.OperationStatus.EDIT : kd.bos.bill.OperationStatus.ADDNEW);
                    JSON.parseObject(rest.substring(rest.indexOf('{'))).forEach((k, v) -> fsp.setCustomParam(k, longs(v)));
                    views.push(Forms.open(fsp, current()));
                } else {
                    views.push(Forms.open(a[0], a.length > 1 ? a[1] : null, current()));
                }
                // a form it showed while opening (a dialog) becomes the current one
                afterAction();
                break;
            case "list":
                if (rest.contains("{")) {
                    // list <listId> {json}: the list's custom parameters
                    kd.bos.list.ListShowParameter lsp = new kd.bos.list.ListShowParameter();
                    lsp.setFormId(rest.substring(0, rest.indexOf('{')).trim());
                    JSON.parseObject(rest.substring(rest.indexOf('{'))).forEach((k, v) -> lsp.setCustomParam(k, longs(v)));
                    views.push(Forms.openList(lsp, current()));
                } else {
                    views.push(Forms.openList(a[0], current()));
                }
                afterAction();
                break;
            case "upload":
                ((kd.bos.form.control.Button) current().getControl(a[0])).upload((Object[]) java.util.Arrays.copyOfRange(a, 1, a.length));
                afterAction();
                break;
            case "select":
                if (current() instanceof ListView) {
                    ((ListView) current()).select((Object[]) a);
                } else {
                    // a form: rows of its list control
                    billList().pick(false, (Object[]) a);
                }
                show();
                break;
            case "row":
                if (current() instanceof ListView) {
                    ((ListView) current()).rowClick((Object[]) a);
                } else {
                    billList().pick(true, (Object[]) a);
                }
                show();
                break;
            case "link":
                // the link of a row's field (billListHyperLinkClick); a form it opens becomes the current one
                if (current() instanceof ListView) {
                    ((ListView) current()).hyperLinkClick(a[0], a[1]);
                } else {
                    // a form: the link of a field of its entry grid's row (the grid's hyperlink listeners)
                    String grid = current().getModel().entryOf(a[0]);
                    if (!(grid != null && current().getControl(grid) instanceof kd.bos.form.control.EntryGrid)) {
                        throw new IllegalArgumentException("no entry grid with the field " + a[0] + " on " + current().describeId());
                    }
                    if (!((kd.bos.form.control.EntryGrid) current().getControl(grid)).isHyperLink(a[0])) {
                        out.println("the cell " + a[0] + " of row " + a[1] + " is no link (its link is switched off)");
                    }
                    ((kd.bos.form.control.EntryGrid) current().getControl(grid)).hyperLinkClick(a[0], Integer.parseInt(a[1]));
                }
                afterAction();
                break;
            case "set":
                String[] kv = rest.split("\\s+", 2);
                if (current().getControl(kv[0]) instanceof kd.bos.form.control.FilterGrid) {
                    // a filter grid: its condition as JSON ({"filterRow":[{"fieldName":…,"compareType":…,"value":[{"value":…}]}]})
                    ((kd.bos.form.control.FilterGrid) current().getControl(kv[0])).SetValue(JSON.parseObject(kv[1], kd.bos.entity.filter.FilterCondition.class));
                } else if (kv[0].matches(".+#\\d+")) {
                    // an entry field of a row: field#row (the row edited is the entry's current row and its grid's selected, focused row, as a click into it makes it)
                    String[] fr = kv[0].split("#");
                    if (current().getModel().entryOf(fr[0]) != null) {
                        current().getModel().setEntryCurrentRowIndex(current().getModel().entryOf(fr[0]), Integer.parseInt(fr[1]));
                        if (current().getControl(current().getModel().entryOf(fr[0])) instanceof kd.bos.form.control.EntryGrid) {
                            ((kd.bos.form.control.EntryGrid) current().getControl(current().getModel().entryOf(fr[0]))).selectRows(new int[] {Integer.parseInt(fr[1])}, Integer.parseInt(fr[1]));
                        }
                    }
                    current().getModel().setValue(fr[0], kv.length < 2 || "null".equals(kv[1]) ? null : kv[1], Integer.parseInt(fr[1]));
                } else {
                    current().getModel().setValue(kv[0], kv.length < 2 || "null".equals(kv[1]) ? null : kv[1]);
                }
                // a form a plugin showed on the change becomes the current one
                afterAction();
                break;
            case "click":
                if (a.length > 1 && "f7".equals(a[1]) && current().getControl(a[0]) instanceof kd.bos.form.field.BasedataEdit) {
                    // click <field> f7: the F7 button of a base-data field (its list is shown to pick from)
                    ((kd.bos.form.field.BasedataEdit) current().getControl(a[0])).click();
                } else if (a.length > 1 && "new".equals(a[1]) && current().getControl(a[0]) instanceof kd.bos.form.field.BasedataEdit) {
                    // click <field> new: the quick-add button of a base-data field (the referenced entity's form is shown with new data)
                    ((kd.bos.form.field.BasedataEdit) current().getControl(a[0])).quickAddNew();
                } else if (a.length > 1 && current().getControl(a[0]) instanceof kd.bos.form.control.TreeView) {
                    ((kd.bos.form.control.TreeView) current().getControl(a[0])).treeNodeClick(null, a[1]);
                } else if (a.length > 1 && current().getControl(a[0]) instanceof kd.bos.form.container.Tab) {
                    // a tab page of a tab: it is selected (the tab's select listeners hear it)
                    ((kd.bos.form.container.Tab) current().getControl(a[0])).activeTab(a[1]);
                } else if (a.length > 1 && current().getControl(a[0]) instanceof kd.bos.form.container.Tab) {
                    // a tab of a tab control: it becomes the current tab (its select listeners hear it)
                    ((kd.bos.form.container.Tab) current().getControl(a[0])).activeTab(a[1]);
                } else if (a.length > 2 && current().getControl(a[0]) instanceof kd.bos.form.control.EntryGrid) {
                    // a cell of an entry grid: click <grid> <row> <field>
                    ((kd.bos.form.control.EntryGrid) current().getControl(a[0])).cellClick(a[2], Integer.parseInt(a[1]));
                } else if (a.length > 1 && current().getControl(a[0]) instanceof kd.bos.form.control.EntryGrid) {
                    // a row of an entry grid
                    ((kd.bos.form.control.EntryGrid) current().getControl(a[0])).entryRowClick(Integer.parseInt(a[1]));
                } else if (a.length > 2 && current().getControl(a[0]) instanceof kd.bos.form.control.WorkCalendar) {
                    // a work calendar: the user marks days with a day type (click <calendar> <type> <date> [date …])
                    ((kd.bos.form.control.WorkCalendar) current().getControl(a[0])).mark(java.util.Arrays.asList(a).subList(2, a.length), a[1]);
                    current().click(a[0]);
                } else if (a.length > 2 && current().getControl(a[0]) instanceof kd.bos.report.ReportList) {
                    // a report list's column head: click <list> sort <column> asc|desc, or click <list> filter <column> <value>
                    kd.bos.report.ReportList report = (kd.bos.report.ReportList) current().getControl(a[0]);
                    if ("sort".equals(a[1])) {
                        report.sort(a[2], a.length > 3 && "desc".equalsIgnoreCase(a[3]));
                    } else {
                        report.filter(a[2], rest.split("\\s+", 4)[3]);
                    }
                } else if (current().getControl(a[0]) instanceof kd.bos.form.control.ProgressBar) {
                    // a progress bar: one poll of the client, a poll interval (up to a second for the running tasks) after the last
                    kd.bos.threads.ThreadPools.awaitTasks(1000);
                    ((kd.bos.form.control.ProgressBar) current().getControl(a[0])).poll();
                } else {
                    current().click(a[0]);
                }
                afterAction();
                break;
            case "search":
                if (current().getControl(a[0]) instanceof kd.bos.filter.FilterContainer) {
                    // a list's filter panel: search <panel> {"field": [values], …, "fastfilter": {"field": [values]}}
                    com.alibaba.fastjson.JSONObject values = JSON.parseObject(rest.split("\\s+", 2)[1]);
                    Map<String, List<Object>> fast = new LinkedHashMap<>();
                    if (values.get("fastfilter") != null) {
                        values.getJSONObject("fastfilter").forEach((k, v) -> fast.put(k, new java.util.ArrayList<>((List<?>) v)));
                    }
                    Map<String, List<Object>> common = new LinkedHashMap<>();
                    values.forEach((k, v) -> {
                        if (!"fastfilter".equals(k)) common.put(k, new java.util.ArrayList<>((List<?>) v));
                    });
                    ((ListView) current()).filterSearch(common, fast);
                } else {
                    String[] typed = rest.split("\\s+", 2);
                    ((kd.bos.form.control.Search) current().getControl(a[0])).search(typed.length > 1 ? typed[1] : "");
                }
                afterAction();
                break;
            case "expand":
                kd.bos.form.control.TreeView tree = (kd.bos.form.control.TreeView) current().getControl(a[0]);
                kd.bos.entity.tree.TreeNode node = tree.getNodes().get(a[1]);
                tree.queryTreeNodeChildren(node == null ? null : node.getParentid(), a[1]);
                tree.expand(a[1]);
                afterAction();
                break;
            case "check":
                // the user ticks nodes of a tree (the tree's check listeners hear each)
                for (int i = 1; i < a.length; i++) {
                    ((kd.bos.form.control.TreeView) current().getControl(a[0])).treeNodeCheck(a[i], true);
                }
                afterAction();
                break;
            case "item":
                if (a.length > 2) {
                    // item <tab> <tabpage> <operationKey>: an item of a tab page's toolbar, with its own operation key
                    current().itemClick(a[0], a[1], a[2]);
                } else {
                    current().itemClick(a[0], a[1]);
                }
                afterAction();
                break;
            case "op":
                out.println("operation " + a[0] + ": " + current().invokeOperation(a[0]));
                afterAction();
                break;
            case "confirm":
                AbstractFormView.answerConfirm("yes".equalsIgnoreCase(a[0]) ? MessageBoxResult.Yes : MessageBoxResult.No);
                afterAction();
                break;
            case "close":
                current().close();
                afterAction();
                break;
            case "page":
                // page <container>: the page shown in that container of the current form becomes the current form
                AbstractFormView page = pages.stream().filter(p -> p.getParentView() == current() && !p.isClosed()
                        && a[0].equals(p.getFormShowParameter().getOpenStyle().getTargetKey())).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no page in container " + a[0] + " of " + current().describeId()));
                views.push(page);
                show();
                break;
            case "show":
                show();
                break;
            case "new":
                newObject(rest);
                break;
            case "call":
                call(rest);
                break;
            case "api":
                String[] np = rest.split("\\s+", 2);
                String cls = Registry.webApi(np[0]);
                if (cls == null) {
                    throw new IllegalArgumentException("web API not registered: " + np[0]);
                }
                Map<String, Object> params = np.length > 1 ? JSON.parseObject(np[1]) : new LinkedHashMap<>();
                out.println(JSON.toJSONString(((IBillWebApiPlugin) Registry.create(cls)).doCustomService(params)));
                break;
            case "upgrade":
                String ucls = Registry.upgrade(a[0]);
                if (ucls == null) {
                    throw new IllegalArgumentException("upgrade service not registered: " + a[0]);
                }
                // the platform runs both phases: before the upgrade's SQL, then after it (a phase with nothing to do answers null)
                IUpgradeService upgrade = (IUpgradeService) Registry.create(ucls);
                Object before = upgrade.beforeExecuteSqlWithResult(a.length > 1 ? a[1] : "1.0", null, "sys", null);
                if (before != null) {
                    out.println(before);
                }
                Object after = upgrade.afterExecuteSqlWithResult(a.length > 1 ? a[1] : "1.0", null, "sys", null);
                if (after != null) {
                    out.println(after);
                }
                break;
            case "task":
                String[] tp = rest.split("\\s+", 2);
                String tcls = Registry.task(tp[0]);
                if (tcls == null) {
                    throw new IllegalArgumentException("task not registered: " + tp[0]);
                }
                ((AbstractTask) Registry.create(tcls)).execute(RequestContext.get(), tp.length > 1 ? JSON.parseObject(tp[1]) : new LinkedHashMap<>());
                out.println("task " + tp[0] + " done");
                break;
            case "import":
                String[] ip = rest.split("\\s+", 3);
                List<Map<String, Object>> rows = (List) JSON.parseArray(ip[2], Map.class);
                rows.forEach(r -> r.replaceAll((k, v) -> v instanceof Integer ? (Object) ((Integer) v).longValue() : v));
                out.println(JSON.toJSONString(Imports.run(ip[0], ip[1], rows)));
                break;
            case "mq":
                String[] mp = rest.split("\\s+", 3);
                out.println(mp.length < 3 ? "drained " + Mq.drain(mp[0], mp[1]) : "delivered " + Mq.deliver(mp[0], mp[1], "$".equals(mp[2]) ? lastResult : JSON.parse(mp[2])));
                for (String s : Mq.SETTLED) {
                    out.println("  " + s);
                }
                Mq.SETTLED.clear();
                break;
            default:
                out.println("unknown command; type help");
        }
    }

    /** Makes an object with the constructor taking that many arguments (converted to its parameter types); it becomes $. */
    private void newObject(String rest) {
        String[] w = rest.split("\\s+", 2);
        Object[] args = w.length > 1 ? ((List<?>) longs(JSON.parseArray(w[1]))).toArray() : new Object[0];
        java.lang.reflect.Constructor<?>[] constructors;
        try {
            constructors = Class.forName(w[0]).getConstructors();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + w[0]);
        }
        for (java.lang.reflect.Constructor<?> c : constructors) {
            if (c.getParameterCount() == args.length) {
                java.lang.reflect.Type[] types = c.getGenericParameterTypes();
                Object[] converted = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    converted[i] = com.alibaba.fastjson.util.TypeUtils.cast(args[i], types[i], null);
                }
                try {
                    lastResult = c.newInstance(converted);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                out.println("-> " + w[0] + " (call $ <method> to use it)");
                return;
            }
        }
        throw new IllegalArgumentException("no constructor of " + w[0] + " with " + args.length + " arguments");
    }

    private void call(String rest) {
        String[] w = rest.split("\\s+", 3);
        // "$" is the result of the previous call: a service that a factory or helper returned
        Object service = "$".equals(w[0]) ? lastResult : Services.get(w[0]);
        if (service == null) {
            throw new IllegalArgumentException("service not registered: " + w[0]);
        }
        Object[] args = w.length > 2 ? ((List<?>) longs(JSON.parseArray(w[2]))).toArray() : new Object[0];
        Object result = Services.invoke(service, w[1], args);
        lastResult = result;
        if (result != null && result.getClass().getName().startsWith("kd.")
                && org.apache.commons.lang3.ClassUtils.getAllInterfaces(result.getClass()).stream().anyMatch(i -> i != java.io.Serializable.class)
                && !(result instanceof Iterable) && !(result instanceof Map) && !(result instanceof DynamicObject)) {
            out.println("-> " + result.getClass().getName() + " (call $ <method> to use it)");
            return;
        }
        // a key (of the JDK's hidden classes) prints as its encoded form
        out.println(JSON.toJSONString(plain(result), (com.alibaba.fastjson.serializer.ValueFilter) (o, n, v) -> v instanceof java.security.Key
                ? java.util.Base64.getEncoder().encodeToString(((java.security.Key) v).getEncoded()) : v,
                SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat));
    }

    /** A value typed as JSON: whole numbers as Long (as the host's ids are), also in lists and objects. */
    private static Object longs(Object v) {
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(k, longs(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) v) {
                l.add(longs(x));
            }
            return l;
        }
        return v instanceof Integer ? (Object) ((Integer) v).longValue() : v;
    }

    /** A value with its data entities turned into maps of their values (references as ids). */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            for (DynamicProperty p : o.getDataEntityType().getProperties()) {
                Object x = p.getKind() == DynamicProperty.Kind.REF ? o.getRefId(p.getName()) : o.get(p.getName());
                m.put(p.getName(), plain(x));
            }
            return m;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Iterable) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Iterable<?>) v) {
                l.add(plain(x));
            }
            return l;
        }
        if (v instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Object[]) v) {
                l.add(plain(x));
            }
            return l;
        }
        return v;
    }

    private void sql(String statement) {
        if (statement.toLowerCase().startsWith("select")) {
            DB.query(DBRoute.basedata, statement, null, rs -> {
                ResultSetMetaData md = rs.getMetaData();
                int n = 0;
                while (rs.next()) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        sb.append(i == 1 ? "" : " | ").append(md.getColumnLabel(i).toLowerCase()).append('=').append(rs.getObject(i));
                    }
                    out.println(sb);
                    n++;
                }
                out.println(n + " row(s)");
                return null;
            });
        } else {
            out.println(DB.update(DBRoute.basedata, statement, null) + " row(s) changed");
        }
    }

    private void afterAction() {
        List<AbstractFormView> left = new ArrayList<>();
        while (views.size() > 1 && current().isClosed()) {
            AbstractFormView closed = views.pop();
            out.println("closed " + closed.describeId());
            messages(closed);
            // a form it showed as it closed (showForm, then close) stays open
            left.addAll(0, closed.getShownForms());
            closed.getShownForms().clear();
        }
        for (AbstractFormView shown : left) {
            if (!shown.isClosed()) {
                views.push(shown);
                out.println("opened " + shown.describeId());
            }
        }
        for (AbstractFormView shown = takeShown(); shown != null; shown = takeShown()) {
            views.push(shown);
            out.println("opened " + shown.describeId());
        }
        show();
    }

    /** A form the current view showed (showForm) and that is still open: it becomes the current view (not one shown in a container of it: that is part of its page, kept for `page`). */
    private AbstractFormView takeShown() {
        List<AbstractFormView> shown = current().getShownForms();
        while (!shown.isEmpty()) {
            AbstractFormView v = shown.remove(0);
            if (!v.isClosed() && v.getFormShowParameter() != null && v.getFormShowParameter().getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
                pages.add(v);
            } else if (!v.isClosed()) {
                return v;
            }
        }
        return null;
    }

    /** The list control of the current form. */
    private kd.bos.list.BillList billList() {
        return (kd.bos.list.BillList) current().getControls().values().stream().filter(c -> c instanceof kd.bos.list.BillList).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no list control on " + current().describeId()));
    }

    private void messages(AbstractFormView v) {
        for (String m : v.getMessages()) {
            out.println("  [" + v.describeId() + "] " + m);
        }
        v.getMessages().clear();
        for (String m : v.getActions()) {
            out.println("  [" + v.describeId() + "] action " + m);
        }
        v.getActions().clear();
    }

    private void show() {
        AbstractFormView v = current();
        if (v.getDef() == null) {
            messages(v);
            return;
        }
        out.println(v instanceof ListView ? v.describeId() : "form " + v.describeId() + " (" + v.getStatus() + ")");
        if (v instanceof ListView) {
            for (DynamicObject row : ((ListView) v).getRows()) {
                Map<String, Object> shown = plainMap(row);
                // the columns the list's plugins added, with the values its data provider gave the row
                ((ListView) v).getAddedColumns().forEach(c -> shown.putIfAbsent(c.getListFieldKey(), plain(row.get(c.getListFieldKey()))));
                out.println("  row " + JSON.toJSONStringWithDateFormat(shown, "yyyy-MM-dd HH:mm:ss"));
            }
            // the rows the list's plugins put in an entry of its form
            for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : v.getModel().getDataEntity().getDynamicObjectType().getProperties()) {
                if (p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.ENTRY) {
                    for (DynamicObject row : v.getModel().getDataEntity().getDynamicObjectCollection(p.getName())) {
                        out.println("  " + p.getName() + " " + JSON.toJSONStringWithDateFormat(plain(row), "yyyy-MM-dd HH:mm:ss"));
                    }
                }
            }
        } else {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) plainMap(v.getModel().getDataEntity())).entrySet()) {
                if (e.getValue() != null && !"".equals(e.getValue())) {
                    values.put(e.getKey(), e.getValue());
                }
            }
            out.println("  fields " + JSON.toJSONStringWithDateFormat(values, "yyyy-MM-dd HH:mm:ss"));
        }
        for (Control c : v.getControls().values()) {
            if (c.describe() != null) {
                out.println("  " + c.getKey() + ": " + c.describe());
            }
        }
        if (!v.getDisabled().isEmpty()) out.println("  disabled " + v.getDisabled());
        if (!v.getHidden().isEmpty()) out.println("  hidden " + v.getHidden());
        for (AbstractFormView p = v; p != null; p = (AbstractFormView) p.getParentView()) {
            messages(p);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> plainMap(DynamicObject o) {
        return (Map<String, Object>) plain(o);
    }
}
