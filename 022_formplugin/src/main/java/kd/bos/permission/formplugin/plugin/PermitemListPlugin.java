/*
 * Exports the selected permission items as a downloadable SQL script. Clicking the generate-SQL
 * toolbar item reads the list's selected primary keys and loads those records. It then writes a
 * comment header and appends, for each record, delete-then-insert statements for the item table
 * and its localized-name table. The UTF-8 bytes are saved to the temporary file cache, and the
 * returned URL is opened in the view.
 */
package kd.bos.permission.formplugin.plugin;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.StringUtils;

public class PermitemListPlugin extends AbstractListPlugin {

    /**
     * Only this toolbar item key triggers the export; this plugin ignores other item clicks.
     */
    private static final String BTN_GENSQL = "baritem_generatesql";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        if (BTN_GENSQL.equals(itemKey)) {
            BillList billList = getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // With no selected rows, nothing is generated or exported.
            if (selectedRows.isEmpty()) {
                return;
            }
            Object[] pkids = selectedRows.getPrimaryKeyValues();
            // The map is keyed by primary key, and the script emits the records in the map's
            // iteration order.
            Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(pkids, "perm_permitem");

            StringBuilder sb = new StringBuilder();
            sb.append("/*  creator：").append(RequestContext.get().getUserName()).append("\r\n");
            sb.append(ResManager.loadKDString(
                    "请将脚本交给基础服务组的同事放到预插数据目录中,切勿自行预置权限项，多谢配合！\r\n"
                            + "平台版本更新到3.005及以上后，业务部门可自行添加的业务权限项，权限项编码请不要使用QXX开头，务必选择业务操作及适用应用。脚本dbkey用basedata。\r\n",
                    "PermitemListPlugin_4", "bos-permission-formplugin"));
            sb.append("********************************************************************* \r\n");
            sb.append("*/ \r\n");
            for (DynamicObject obj : objs.values()) {
                String itemSql = generateSql(obj);
                if (StringUtils.isNotEmpty(itemSql)) {
                    sb.append(itemSql);
                }
            }
            exportSql(sb.toString().getBytes(StandardCharsets.UTF_8));
        }

    }

    /**
     * The temporary file cache stores the bytes under a fixed file name and returns a URL; opening
     * that URL delivers the file, and a success notice follows.
     */
    private void exportSql(byte[] sql) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("kd_X.X.X_bos_permitem.sql",
                sql, 5000);
        getView().openUrl(url);
        getView().showSuccessNotification(ResManager.loadKDString("导出成功!默认导出路径为C:\\Users\\用户名\\Downloads",
                "PermitemListPlugin_3", "bos-permission-formplugin"), 5000);
    }

    /**
     * Builds one record's block, in which each table gets a DELETE by the record's key before its
     * INSERT, so rerunning the script replaces rows instead of adding duplicates. Example: key K
     * yields DELETE FROM T_PERM_PERMITEM WHERE FID = 'K'; then INSERT ... VALUES ('K', number,
     * inheritmode, group, prepermitem_id, description, bizapp_id).
     */
    private String generateSql(DynamicObject obj) {
        String description = obj.getString("description");
        String bizAppId = obj.getString("bizapp_id");
        // An empty or missing description or app id is written as a single space.
        if (StringUtils.isEmpty(description)) {
            description = " ";
        }
        if (StringUtils.isEmpty(bizAppId)) {
            bizAppId = " ";
        }
        StringBuilder sql = new StringBuilder();
        // T_PERM_PERMITEM
        sql.append("DELETE FROM T_PERM_PERMITEM WHERE FID = '").append(obj.getPkValue()).append("';\r\n");
        sql.append(
                "INSERT INTO T_PERM_PERMITEM (FID, FNUMBER, FINHERITMODE, FGROUP, FPREPERMITEMID, FDESCRIPTION, FBIZAPPID) VALUES ('");
        sql.append(obj.getPkValue()).append("', '");
        sql.append(obj.getString("number")).append("', '");
        sql.append(obj.getString("inheritmode")).append("', '");
        sql.append(obj.getString("group")).append("', '");
        sql.append(obj.getString("prepermitem_id")).append("', '");
        sql.append(description).append("', '");
        sql.append(bizAppId).append("');\r\n");

        // T_PERM_PERMITEM_L
        sql.append("DELETE FROM T_PERM_PERMITEM_L WHERE FID = '").append(obj.getPkValue()).append("';\r\n");
        sql.append("INSERT INTO T_PERM_PERMITEM_L (FPKID, FID, FLOCALEID, FNAME) VALUES ('");
        // The localized row gets a newly generated key on every export, so two exports of the same
        // item differ in FPKID; the DELETE by FID before it keeps only one such row.
        sql.append(DBServiceHelper.genStringId()).append("', '");
        sql.append(obj.getPkValue()).append("', '");
        // Only the zh_CN name is written; no other locale rows are produced.
        sql.append("zh_CN', '");
        sql.append(obj.getString("name")).append("');");

        // A blank line separates each item's block in the script.
        sql.append("\r\n\r\n");
        return sql.toString();
    }
}
