/*
 * Shows license groups in a list, with a replaced data provider, dynamically built columns, an
 * Excel export and a detail pane that fills when a row is clicked. LicDetailListDataProviderImpl
 * runs SQL over the license detail, license, group, localized group name and product tables. When
 * legal-person assignment is enabled, it also sums t_lic_legalassign. It then sorts the rows by
 * group name and returns one page. The export uses getLicDetailInfo, a near copy of that query,
 * and the same arrays table that drives the grid columns. Both queries store the row count under
 * the page cache key "size", which getDataCount and getRealCount later parse, so a query must run
 * before either count is read.
 */
package kd.bos.license.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.text.Collator;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.SortType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/***
 * 许可分组列表插件
 */
public class LicenseDetailListPlugin extends AbstractListPlugin {
    private static Log logger = LogFactory.getLog(LicenseDetailListPlugin.class);

    /**
     * These keys serve at once as map keys in the query handlers, as DynamicObject property names
     * on lic_license and as the field names in the second column of arrays. A rename must
     * therefore change all three places together.
     */
    public static final String PRODNAME = "prodname";//产品名称
    public static final String GROUPNUMBER = "groupnumber";//许可分组编码
    public static final String GROUPNAME = "groupname";//许可分组名称
    public static final String GROUPTYPE = "grouptype";//计价类型
    public static final String TOTALCOUNT = "totalcountlist";//许可数量
    public static final String ASSIGNEDCOUNT = "assignedcountlist";//已占用许可数量
    public static final String REMAINCOUNT = "remaincountlist";//剩余许可数量
    public static final String LICENSETYPE = "licensetype";//许可文件类型
    //动态创建字段 根据动态创建字段名
    public static final String LEGALASSIGNEDCOUNT = "legalassignedcount";

    /**
     * Filled only when legal-person assignment is enabled, as the row's total license count minus
     * the summed legal assignments.
     */
    public static final String LEGALREMAINCOUNT = "legalremaincount";//许可剩余可分配数量
    //法人配置tab中关联的字段标识
    public static final String LEGALPERSONASSIGN = "legalpersonassign";
    /**
     * The tab key and the entry key are hidden in afterBindData for users who may not see
     * legal-person data; listRowClick refills the entry.
     */
    public static final String TABPAGE_ASSIGN = "tabpage_assign";
    public static final String LEGALPERSONENTRY = "legalpersonentry";
    /**
     * Sheet row counter used by exportExcel through addRowIndex. It starts at 0, so the header
     * lands on sheet row 0 and each data row follows in order.
     */
    private int index = 0;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    //0:Excel列名;1:列字段
    private String[][] arrays = new String[][]{
            {ResManager.loadKDString("许可分组编码", "LicenseDetailListPlugin_0", "bos-license-formplugin", new Object[0]), "groupnumber"},
            {ResManager.loadKDString("许可分组名称", "LicenseDetailListPlugin_1", "bos-license-formplugin", new Object[0]), "groupname"},
            {ResManager.loadKDString("产品名称", "LicenseDetailListPlugin_12", "bos-license-formplugin", new Object[0]), "prodname"},
            {ResManager.loadKDString("计价类型", "LicenseDetailListPlugin_2", "bos-license-formplugin", new Object[0]), "grouptype"},
            {ResManager.loadKDString("许可数量", "LicenseDetailListPlugin_3", "bos-license-formplugin", new Object[0]), "totalcountlist"},
            {ResManager.loadKDString("已占用许可数量", "LicenseDetailListPlugin_4", "bos-license-formplugin", new Object[0]), "assignedcountlist"},
            {ResManager.loadKDString("剩余许可数量", "LicenseDetailListPlugin_5", "bos-license-formplugin", new Object[0]), "remaincountlist"},
            {ResManager.loadKDString("许可文件类型", "LicenseDetailListPlugin_6", "bos-license-formplugin", new Object[0]), "licensetype"},
            {ResManager.loadKDString("许可已分配数量", "LicenseDetailListPlugin_13", "bos-license-formplugin", new Object[0]), "legalassignedcount"},
            {ResManager.loadKDString("许可剩余可分配数量", "LicenseDetailListPlugin_14", "bos-license-formplugin", new Object[0]), "legalremaincount"},
    };

    /**
     * Without this registration, itemClick would not receive the toolbar buttons handled below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});

    }

    /**
     * Dispatches on the toolbar item key; any key not listed here is ignored.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "btnexport":
                exportExcel();
                break;
            case "btnconfig":
                showConfigListForm();
                break;
            case "legalpersonassign":
                // Legal-person configuration needs exactly one selected row: an empty or null
                // selection and a multi-row selection each stop with a tip.
                ListSelectedRowCollection selectedRows = getSelectedRows();
                if (selectedRows == null || selectedRows.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选中一条许可分组数据。", "LicenseDetailListPlugin_15", "bos-license-formplugin", new Object[0]));
                    return;
                }
                if (selectedRows.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("只能对一条许可分组数据进行“法人公司配置”。", "LicenseDetailListPlugin_16", "bos-license-formplugin", new Object[0]));
                    return;
                }
                ListSelectedRow row = selectedRows.get(0);
                // The row's primary key is used as the license group id, both for the cache lookup
                // and as the licgroupid parameter of the modal form.
                Long licGroupId = (Long) row.getPrimaryKeyValue();
                DynamicObject group = LicenseCache.getGroupByID(licGroupId);
                //特性许可不支持法人公司配置
                String groupType = group.getString("type");
                // Only groups of type "1" (shown as registered users in the export) can be
                // configured; any other type gets a tip, and the form is not opened.
                if (!"1".equals(groupType)) {
                    getView().showTipNotification(ResManager.loadKDString("特性许可不支持法人公司配置。", "LicenseDetailListPlugin_17", "bos-license-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter parameter = new FormShowParameter();

                parameter.setFormId("lic_legalpersonassign");
                parameter.setStatus(OperationStatus.EDIT);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("licgroupid", licGroupId);
                // The "refresh" action id makes closedCallBack reload this view when the modal
                // closes, so changed assignment counts show up.
                parameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
                this.getView().showForm(parameter);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Other callback action ids are passed to the superclass only, and the view is left as is.
        String actionId = closedCallBackEvent.getActionId();
        if ("refresh".equals(actionId)) {
            this.getView().updateView();
        }
    }

    private void showConfigListForm() {
        // Opens the standard configuration list in a new main tab. Its page id is this list's page
        // id plus the form id, so it stays the same for the same list page.
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("lic_stddevcfg");
        param.setFormId("lic_stddevcfglist");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setPageId(this.getView().getPageId() + "lic_stddevcfg");
        this.getView().showForm(param);
    }

    /**
     * Builds an in-memory streaming workbook with one grey header row and one row per license
     * group, uploads it, then asks the client to download it.
     */
    private void exportExcel() {
        SXSSFWorkbook wb = new SXSSFWorkbook();
        SXSSFSheet sheet = wb.createSheet("sheet1");
        CellStyle cellStyle = wb.createCellStyle();
        cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // A solid fill pattern is needed for the grey foreground colour to show; this style is
        // applied only to header cells.
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        //表头
        SXSSFRow row = sheet.createRow(addRowIndex());
        // When legal-person assignment is off, entries 8 and 9 of arrays (the two legal counts)
        // are skipped. Because they are the last two, columns 0 to 7 stay contiguous.
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        for (int i = 0; i < arrays.length; i++) {
            if (!enableLegalPersonAssign && (i == 8 || i == 9)) {
                //未启用法人分配时不导出法人分配相关列
                continue;
            }
            SXSSFCell cell = row.createCell(i);//第i列
            cell.setCellStyle(cellStyle);
            cell.setCellValue(arrays[i][0]);
            // The width is the header's byte length in the platform default charset, times 2,
            // times 160. In the 1/256-character units POI uses, a four-character Chinese header
            // under UTF-8 gives 12 * 2 * 160 = 3840.
            sheet.setColumnWidth(i, arrays[i][0].getBytes().length * 2 * 160);
        }
        //数据
        DynamicObjectCollection detailInfo = getLicDetailInfo();
        for (DynamicObject dynamicObject : detailInfo) {
            row = sheet.createRow(addRowIndex());
            for (int i = 0; i < arrays.length; i++) {
                if (!enableLegalPersonAssign && (i == 8 || i == 9)) {
                    continue;
                }
                SXSSFCell cell = row.createCell(i);
                // Each value is written as a string; a field that was never set yields whatever
                // getString returns for it.
                cell.setCellValue(dynamicObject.getString(arrays[i][1]));
            }
        }


        // Any failure while writing or uploading is only logged: no download action is sent, and
        // the user gets no message.
        try {
            String url = this.writeToFile(wb);
            IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
            service.addAction("download", url);
        } catch (Exception e) {
            logger.error("LicenseDetailListPlugin.exportExcel : e = " + e);
        }
    }

    /**
     * Returns the current index and then advances it, so consecutive calls give 0, 1, 2 and so on.
     */
    private int addRowIndex() {
        int index = this.getIndex();
        this.setIndex(index + 1);
        return index;
    }

    /**
     * Same query shape as LicDetailListDataProviderImpl.getData, but with inner joins to the
     * license, group and localized group name tables. Detail rows without them are therefore
     * dropped. Localized names use the JVM default locale rather than the request language. The
     * result is not paged or sorted, and type codes become display text.
     */
    public DynamicObjectCollection getLicDetailInfo() {
        DynamicObjectCollection col = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("lic_license"), null);
        // The SQL has no placeholders, so the parameter array is empty.
        Object[] obj = new Object[]{};
        StringBuilder sql = new StringBuilder();
        if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
            sql.append(" SELECT DISTINCT f.fid id, a.fgroupid groupid, pl.fname prodname,g.fproductversion prodversion,a.fgroupid id,f.fnumber groupnumber,e.fname groupname,f.ftype grouptype, ");
            sql.append(" a.ftotalcount totalcountlist,a.fassignedcount assignedcountlist,a.fremaincount remaincountlist,g.ftype licensetype,sum(d.fassignednum) legalassignedcount ");
            sql.append(" from t_lic_licensedetail a ");
            sql.append(" INNER JOIN t_lic_license g on g.fid = a.fid ");
            sql.append(" INNER JOIN t_lic_group f on f.fid = a.fgroupid ");
            sql.append(" LEFT JOIN t_lic_legalassign d on f.fid = d.fgroupid ");
            sql.append(" INNER JOIN t_lic_group_l e on e.fid = a.fgroupid and ");
            // The locale string goes straight into the SQL text to pick the localized group name
            // row.
            sql.append(String.format(" e.flocaleid = '%s' ", Locale.getDefault().toString()));
            sql.append(" left outer join t_lic_isvprod p on p.fid = g.fprodid ");
            sql.append(" left outer join t_lic_isvprod_l pl on pl.fid = p.fid and ");
            sql.append(String.format(" pl.flocaleid = '%s' ", Locale.getDefault().toString()));
            // GROUP BY is required because of the SUM over legal assignments. It collapses the
            // one-row-per-assignment fan-out from the left join back into one row per detail.
            sql.append(" group by f.fid,a.fgroupid,pl.fname,g.fproductversion,a.fgroupid,f.fnumber,e.fname ,f.ftype,a.ftotalcount,a.fassignedcount,a.fremaincount,g.ftype ");
        } else {
            sql.append(" SELECT DISTINCT f.fid id, a.fgroupid groupid, pl.fname prodname,g.fproductversion prodversion,a.fgroupid id,f.fnumber groupnumber,e.fname groupname,f.ftype grouptype, ");
            sql.append(" a.ftotalcount totalcountlist,a.fassignedcount assignedcountlist,a.fremaincount remaincountlist,g.ftype licensetype ");
            sql.append(" from t_lic_licensedetail a ");
            sql.append(" INNER JOIN t_lic_license g on g.fid = a.fid ");
            sql.append(" INNER JOIN t_lic_group f on f.fid = a.fgroupid ");
            sql.append(" INNER JOIN t_lic_group_l e on e.fid = a.fgroupid and ");
            sql.append(String.format(" e.flocaleid = '%s' ", Locale.getDefault().toString()));
            sql.append(" left outer join t_lic_isvprod p on p.fid = g.fprodid ");
            sql.append(" left outer join t_lic_isvprod_l pl on pl.fid = p.fid and ");
            sql.append(String.format(" pl.flocaleid = '%s' ", Locale.getDefault().toString()));
        }
        // Group names from LicenseGroupUtil take priority over the localized database name
        // whenever the group id is a key in this map.
        Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
        List<Map<String, Object>> dataList = DB.query(DBRoute.basedata, sql.toString(), obj, new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                List<Map<String, Object>> dataList = new ArrayList<>(10);
                while (rs.next()) {
                    Map<String, Object> dataInfo = new HashMap<>();
                    String groupId = rs.getString("groupid");
                    dataInfo.put("prodname", rs.getString("prodname"));
                    dataInfo.put("groupnumber", rs.getString("groupnumber"));
                    if (licenseGroup.containsKey(groupId)) {
                        dataInfo.put("groupname", licenseGroup.get(groupId));
                    } else {
                        dataInfo.put("groupname", rs.getString("groupname"));
                    }
                    dataInfo.put("grouptype", rs.getString("grouptype"));
                    // The total is kept as a raw object, so its numeric type survives. The
                    // assigned and remaining counts are read as strings.
                    dataInfo.put("totalcountlist", rs.getObject("totalcountlist"));
                    dataInfo.put("assignedcountlist", rs.getString("assignedcountlist"));
                    if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
                        // getInt returns 0 for SQL NULL, so a group with no legal assignments gets
                        // 0. For example, total 100 with no assignments gives a remaining count of
                        // 100, and total 100 with a sum of 30 gives 70.
                        dataInfo.put("legalassignedcount", rs.getInt("legalassignedcount"));
                        dataInfo.put("legalremaincount", rs.getInt("totalcountlist") - rs.getInt("legalassignedcount"));
                    }
                    dataInfo.put("remaincountlist", rs.getString("remaincountlist"));
                    dataInfo.put("licensetype", rs.getString("licensetype"));
                    dataInfo.put("id", rs.getString("id"));
                    dataList.add(dataInfo);
                }
                return dataList;
            }
        });
        // A null result is treated as empty: the page cache size becomes "0", and an empty
        // collection is returned.
        if (dataList == null) {
            getPageCache().put("size", "0");
            return col;
        }
        // This overwrites the same page cache key the grid provider writes, so after an export the
        // stored count reflects this query's rows.
        getPageCache().put("size", dataList.size() + "");
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> map = dataList.get(i);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("lic_license");
            dynamicObject.set("prodname", map.get("prodname"));
            dynamicObject.set("groupnumber", map.get("groupnumber"));
            dynamicObject.set("groupname", map.get("groupname"));
            //1:注册用户 其他:特性
            dynamicObject.set("grouptype", map.get("grouptype").equals("1") ? ResManager.loadKDString("注册用户", "LicenseDetailListPlugin_8", "bos-license-formplugin", new Object[0]) : ResManager.loadKDString("特性", "LicenseDetailListPlugin_9", "bos-license-formplugin", new Object[0]));
            dynamicObject.set("totalcountlist", map.get("totalcountlist"));
            //仅启用法人分配时填充法人分配相关字段
            if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
                dynamicObject.set("legalassignedcount", map.get("legalassignedcount"));
                dynamicObject.set("legalremaincount", map.get("legalremaincount"));
            }
            dynamicObject.set("assignedcountlist", map.get("assignedcountlist"));
            dynamicObject.set("remaincountlist", map.get("remaincountlist"));
            // License type "1" becomes the formal label; every other value becomes the temporary
            // label.
            dynamicObject.set("licensetype", map.get("licensetype").equals("1") ? ResManager.loadKDString("正式", "LicenseDetailListPlugin_10", "bos-license-formplugin", new Object[0]) : ResManager.loadKDString("临时", "LicenseDetailListPlugin_11", "bos-license-formplugin", new Object[0]));
            dynamicObject.set("id", map.get("id"));
            col.add(dynamicObject);
        }
        return col;
    }

    /**
     * Serializes the workbook to bytes and saves them in the temp file cache to get a temporary
     * URL. It then reads them back through that URL, uploads them to the attachment file service,
     * and returns the tenant's full attachment URL.
     */
    private String writeToFile(Workbook workbook) throws IOException {
        FileService service = FileServiceFactory.getAttachmentFileService();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        workbook.write(os);

        byte[] data = os.toByteArray();
        TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();

        LocalDate now = LocalDate.now();
        // The file name is a localized prefix plus the month and day as MMdd; for example, an
        // export on 5 March ends in "0305.xlsx".
        String fileName = ResManager.loadKDString("引出列表_许可分组_", "LicenseDetailListPlugin_7", "bos-license-formplugin", new Object[0]) + String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth()) + ".xlsx";

        String url = tempFile.saveAsUrl(fileName, data, data.length);
        RequestContext ctx = RequestContext.getOrCreate();
        // The random UUID makes each export's storage path unique, even when two exports share a
        // file name on the same day.
        String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), "83bfebc8000037ac", "18QCB4INQ9EO" + UUID.randomUUID().toString(), fileName);
        url = service.upload(new FileItem(fileName, path, tempFile.getInputStream(url)));


        return UrlService.getAttachmentFullUrl(url, ctx.getTenantId());
    }

    /**
     * Appends one grid column per arrays entry, in array order. The two legal-count fields are
     * matched by field name rather than by index and are left out when legal-person assignment is
     * disabled.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        for (String[] arr : arrays) {
            if (!enableLegalPersonAssign && (arr[1].equals(LEGALASSIGNEDCOUNT) || arr[1].equals(LEGALREMAINCOUNT))) {
                continue;
            }
            listColumns.add(createListColumn(arr));
        }
    }

    /**
     * The column key is "key" plus the field name, so each field in arrays gives a distinct key.
     * Only the groupname column is marked as sorted ascending.
     */
    public ListColumn createListColumn(String[] arr) {
        ListColumn listColumn = new ListColumn();
        listColumn.setCaption(new LocaleString(arr[0]));
        listColumn.setClassName("className");
        listColumn.setFieldName(arr[1]);
        listColumn.setKey("key" + arr[1]);
        listColumn.setTextAlign("left");
        listColumn.setWidth(new LocaleString("12%"));
        listColumn.setParentViewKey("gridview");
        listColumn.setListFieldKey(arr[1]);
        listColumn.setSeq(2);
        listColumn.setVisible(11);
        if (arr[1].equals("groupname")) {
            listColumn.setOrder(SortType.ASC.toString());
        }
        return listColumn;
    }

    /**
     * Cancelling the event stops a double-click on a row from doing anything.
     */
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
    }

    /**
     * Swapping in the custom provider makes the grid get its rows from the SQL below instead of
     * the default list query.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new LicDetailListDataProviderImpl());
    }

    /**
     * A non-static inner class, because it must reach the outer plugin's page cache to share the
     * row count.
     */
    class LicDetailListDataProviderImpl extends ListDataProvider {

        /**
         * Runs the full query, sorts every row by group name and returns only the slice from start
         * up to start + limit. For example, with 25 rows, start 20 and limit 10, it returns rows
         * 20 to 24. Type codes stay raw here, and left joins keep detail rows that lack a license,
         * group or localized name.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection col = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("lic_license"), null);
            // Localized group and product names are chosen by the current request's language name,
            // not the JVM locale.
            String langName = RequestContext.get().getLang().name();
            StringBuilder sql = new StringBuilder();
            if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
                sql.append(" SELECT DISTINCT f.fid id, a.fgroupid groupid, pl.fname prodname, a.fgroupid id,f.fnumber groupnumber,e.fname groupname,f.ftype grouptype, ");
                sql.append(" a.ftotalcount totalcountlist,a.fassignedcount assignedcountlist,a.fremaincount remaincountlist,g.ftype licensetype,sum(d.fassignednum) legalassignedcount ");
                sql.append(" from t_lic_licensedetail a ");
                sql.append(" left join t_lic_license g on g.fid = a.fid ");
                sql.append(" LEFT JOIN t_lic_group f on f.fid = a.fgroupid ");
                sql.append(" LEFT JOIN t_lic_legalassign d on f.fid = d.fgroupid ");
                sql.append(" LEFT JOIN t_lic_group_l e on e.fid = a.fgroupid and ");
                sql.append(String.format(" e.flocaleid = '%s' ", langName));
                sql.append(" left join t_lic_isvprod p on p.fid = g.fprodid ");
                sql.append(" left join t_lic_isvprod_l pl on pl.fid = p.fid and ");
                sql.append(String.format(" pl.flocaleid = '%s' ", langName));
                sql.append(" group by f.fid,a.fgroupid,pl.fname,g.fproductversion,a.fgroupid,f.fnumber,e.fname ,f.ftype,a.ftotalcount,a.fassignedcount,a.fremaincount,g.ftype ");
            } else {
                sql.append(" SELECT DISTINCT f.fid id, a.fgroupid groupid, pl.fname prodname, a.fgroupid id,f.fnumber groupnumber,e.fname groupname,f.ftype grouptype, ");
                sql.append(" a.ftotalcount totalcountlist,a.fassignedcount assignedcountlist,a.fremaincount remaincountlist,g.ftype licensetype ");
                sql.append(" from t_lic_licensedetail a ");
                sql.append(" left join t_lic_license g on g.fid = a.fid ");
                sql.append(" LEFT JOIN t_lic_group f on f.fid = a.fgroupid ");
                sql.append(" LEFT JOIN t_lic_group_l e on e.fid = a.fgroupid and ");
                sql.append(String.format(" e.flocaleid = '%s' ", langName));
                sql.append(" left join t_lic_isvprod p on p.fid = g.fprodid ");
                sql.append(" left join t_lic_isvprod_l pl on pl.fid = p.fid and ");
                sql.append(String.format(" pl.flocaleid = '%s' ", langName));
            }
            Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
            List<Map<String, Object>> dataList = DB.query(DBRoute.basedata, sql.toString(), new ResultSetHandler<List<Map<String, Object>>>() {
                @Override
                public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                    List<Map<String, Object>> dataList = new ArrayList<>(10);
                    while (rs.next()) {
                        Map<String, Object> dataInfo = new HashMap<>(8);
                        String groupId = rs.getString("groupid");
                        dataInfo.put("prodname", rs.getString("prodname"));
                        dataInfo.put("groupnumber", rs.getString("groupnumber"));
                        if (licenseGroup.containsKey(groupId)) {
                            dataInfo.put("groupname", licenseGroup.get(groupId));
                        } else {
                            dataInfo.put("groupname", rs.getString("groupname"));
                        }
                        dataInfo.put("grouptype", rs.getString("grouptype"));
                        dataInfo.put("totalcountlist", rs.getObject("totalcountlist"));
                        dataInfo.put("assignedcountlist", rs.getString("assignedcountlist"));
                        if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
                            dataInfo.put("legalassignedcount", rs.getInt("legalassignedcount"));
                            dataInfo.put("legalremaincount", rs.getInt("totalcountlist") - rs.getInt("legalassignedcount"));
                        }
                        dataInfo.put("remaincountlist", rs.getString("remaincountlist"));
                        dataInfo.put("licensetype", rs.getString("licensetype"));
                        dataInfo.put("id", rs.getString("id"));
                        dataList.add(dataInfo);
                    }
                    return dataList;
                }
            });
            // For a null result, both the stored size and the query result count are set to zero
            // before returning the empty collection.
            if (dataList == null) {
                LicenseDetailListPlugin.this.getPageCache().put("size", "0");
                int dataCount = 0;
                this.getQueryResult().setDataCount(dataCount);
                this.getQueryResult().setCollection(col);
                return col;
            }
            // The size must be stored before getDataCount is called further down, because that
            // method reads it back from the page cache.
            LicenseDetailListPlugin.this.getPageCache().put("size", dataList.size() + "");
            // Rows are sorted with Collator ordering for the Chinese locale. nullsLast puts rows
            // with no group name after all named rows.
            Comparator<Object> chineseComparator = Collator.getInstance(Locale.CHINESE);

            //按照groupname排序
            dataList.sort(new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> map1, Map<String, Object> map2) {
                    String text1 = (String) map1.get(GROUPNAME);
                    String text2 = (String) map2.get(GROUPNAME);

                    return Comparator.nullsLast(chineseComparator).compare(text1, text2);
                }
            });

            // The two bounds stop the loop at whichever comes first, the page end or the list end,
            // so a start past the last row returns an empty page.
            for (int i = start; i < start + limit && i < dataList.size(); i++) {
                Map<String, Object> map = dataList.get(i);
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("lic_license");
                dynamicObject.set(PRODNAME, map.get(PRODNAME));
                dynamicObject.set(GROUPNUMBER, map.get(GROUPNUMBER));
                dynamicObject.set(GROUPNAME, map.get(GROUPNAME));
                dynamicObject.set(GROUPTYPE, map.get(GROUPTYPE));
                dynamicObject.set(TOTALCOUNT, map.get(TOTALCOUNT));
                //动态创建字段 根据动态创建字段名 就算没查到值也返回null
                if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
                    dynamicObject.set(LEGALASSIGNEDCOUNT, map.get(LEGALASSIGNEDCOUNT));
                    dynamicObject.set(LEGALREMAINCOUNT, map.get(LEGALREMAINCOUNT));
                }

                dynamicObject.set(ASSIGNEDCOUNT, map.get(ASSIGNEDCOUNT));
                dynamicObject.set(REMAINCOUNT, map.get(REMAINCOUNT));
                dynamicObject.set(LICENSETYPE, map.get(LICENSETYPE));
                dynamicObject.set("id", map.get("id"));
                col.add(dynamicObject);
            }
            // This reads back the full row count just stored, not the page size, so the grid can
            // compute its page count.
            int dataCount = getDataCount();
            this.getQueryResult().setDataCount(dataCount);
            this.getQueryResult().setCollection(col);
            return col;
        }

        @Override
        public int getDataCount() {
            // Parses the page cache value written by getData or getLicDetailInfo; the key must
            // already be present, or parseInt fails.
            return Integer.parseInt(LicenseDetailListPlugin.this.getPageCache().get("size"));
        }

        @Override
        public int getRealCount() {
            return Integer.parseInt(LicenseDetailListPlugin.this.getPageCache().get("size"));
        }
    }

    /**
     * 选中一行获取模块列表
     *
     * @param evt
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // The module entry is cleared first, so rows from the previous selection disappear even
        // when no row is current.
        super.listRowClick(evt);
        getModel().deleteEntryData("modulesentry");
        ListSelectedRow listSelectedRow = evt.getCurrentListSelectedRow();
        if (listSelectedRow == null) {
            return;
        }
        // The row key is compared with t_lic_licensedetail.fgroupid here and with
        // t_lic_legalassign.fgroupid below, so it is used as a group id.
        Long licenseDetailId = (Long) listSelectedRow.getPrimaryKeyValue();
        String sql = "select lga.fbizappid fbizappid from t_lic_licensegroupapps lga INNER JOIN t_lic_licensedetail ld ON lga.fentryid = ld.fentryid WHERE ld.fgroupid = " + licenseDetailId + "";
        // Collects the application ids linked to this group's license details; the set removes
        // duplicates from several detail rows.
        Set<String> modules = DB.query(DBRoute.base, sql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> apps = new HashSet<>(16);
                while (rs.next()) {
                    apps.add(rs.getString("fbizappid"));
                }
                return apps;
            }
        });
        sql = "SELECT FID FROM T_META_BIZAPP ";
        // Reads every application id known to metadata, so that ids with no metadata entry are
        // skipped when the entry is filled.
        Set<String> bizapps = DB.query(DBRoute.meta, sql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> bizapps = new HashSet<>(16);
                while (rs.next()) {
                    bizapps.add(rs.getString("FID"));
                }
                return bizapps;
            }
        });
        // The entry is redrawn only when some application was found; otherwise it stays cleared
        // but is not refreshed.
        if (modules != null && !modules.isEmpty()) {
            for (String appId : modules) {
                if (!bizapps.contains(appId)) {
                    continue;
                }
                int row = getModel().createNewEntryRow("modulesentry");
                getModel().setValue("app", appId, row);
            }
            this.getView().updateView("modulesentry");
        }

        //展示对应的法人配置
        if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
            // The legal-person entry is cleared and refilled, and only while legal-person
            // assignment is enabled; one row is added per assignment record of the group.
            getModel().deleteEntryData(LEGALPERSONENTRY);
            DB.query(DBRoute.basedata, "select forgid,fassignednum,fusednum from t_lic_legalassign where fgroupid = " + licenseDetailId, k -> {
                while (k.next()) {
                    int curRow = getModel().createNewEntryRow(LEGALPERSONENTRY);
                    //法人公司
                    getModel().setValue("legalperson", k.getLong("forgid"), curRow);
                    //已分配数量
                    getModel().setValue("assignedcount", k.getLong("fassignednum"), curRow);
                    //已占用许可数量
                    getModel().setValue("usedcount", k.getLong("fusednum"), curRow);
                }
                // A single refresh after the loop redraws every added row at once.
                this.getView().updateView(LEGALPERSONENTRY);
                return true;
            });
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both filters are passed together, so only a license with a detail of group 252 and a
        // total count above 0 counts as existing.
        QFilter groupFilter = new QFilter("lic_licensedetail.group", "=", 252L);
        QFilter totalFilter = new QFilter("lic_licensedetail.totalcount", ">", 0);
        //不存在分组252的有效许可时隐藏配置按钮
        boolean exists = QueryServiceHelper.exists("lic_license", new QFilter[]{groupFilter, totalFilter});
        getView().setVisible(exists, new String[]{"btnconfig"});
        //初始化隐藏法人分配tab
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        String userId = RequestContext.get().getUserId();
        // The legal columns, the assign button and the assign tab are hidden when the feature is
        // off or the user id is neither "1" nor "3". Only within this branch are the two panels
        // shown, and only when the product version is "4.0"; in every other case their visibility
        // is left untouched.
        if (!enableLegalPersonAssign || (!"1".equals(userId) && !"3".equals(userId))) {
            //非管理员也不可见
            getView().setVisible(false, new String[]{"legalassignedcount", "legalremaincount", LEGALPERSONASSIGN, TABPAGE_ASSIGN});
            //检查是否为4.0
            getView().setVisible("4.0".equals(LicenseServiceHelper.getProductVersion()), new String[]{"detail_panel", "division_panel"});

        }

    }
}
