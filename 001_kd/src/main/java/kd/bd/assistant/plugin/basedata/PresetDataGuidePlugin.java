/*
 * Drives the guide form shown for a preset data source, whose entity number arrives as the custom
 * param "source". When the form is created it loads the newest version and its guide text for the
 * current locale, and stores the version id in the page cache. If the next-newest version is not
 * yet updated, it appends a red warning and caches that version as JSON. Confirm then opens the
 * history list modally when that cache is set, or otherwise opens the preset data list in a new
 * tab and closes. closedCallBack closes this form when the history list returns true.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 预置数据版本更新指引插件
 *
 */
public class PresetDataGuidePlugin extends AbstractFormPlugin {

    private static final String CONFIRM = "confirm";
    private static final String CONTENT = "content";
    private static final String SOURCE = "source";
    private static final String GUIDE_INFO = "guideInfo";
    private static final String VERSION_ID = "versionId";
    private static final String BD_PRE_DATA_VERSION = "bd_predata_version";
    private static final String HISTORY_CALL_BACK = "historyCallBack";
    private static final String LAST_UN_UPDATE_VERSION_CACHE = "lastUnUpdateVersion";
    private static final String BD_PRESET_HISTORY_ENTITY = "bd_preset_list_history";
    private static final String P_STYLE_COLOR_RED = "<p style=\"color: red\">";
    private static final String P = "</p>";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(CONFIRM);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String source = (String) this.getView().getFormShowParameter().getCustomParam(SOURCE);
        Map<String, String> versionInfo = this.getLatestVersionInfo(source);
        String versionId = versionInfo.get(VERSION_ID);
        // The id is kept for confirm, which hands it to the preset list; it is null when the
        // source has no version row.
        this.getPageCache().put(VERSION_ID, versionId);
        Html info = this.getView().getControl(CONTENT);
        String guideInfo = versionInfo.get(GUIDE_INFO);
        List<DynamicObject> versions = this.getAllPreVersionsBySource(source);
        // The versions are ordered newest first, so this is the first version after excluding the
        // latest one by id, which is usually the version before it; it counts only when it has not
        // been updated.
        Optional<DynamicObject> lastUnUpdateVersion = versions.stream().filter(dy -> {
            String pk = dy.getPkValue().toString();
            return !pk.equals(versionId);
        }).findFirst().filter(dy -> !dy.getBoolean("isupdate"));
        if (lastUnUpdateVersion.isPresent()) {
            guideInfo += String.format(
                    ResManager.loadKDString("%s检测到您未使用上个版本的预置数据，请查看历史版本更新说明。%s", "PresetDataGuidePlugin_0", "bos-bd-formplugin"),
                    P_STYLE_COLOR_RED, P);
            // The whole row is cached as JSON because the page cache holds strings, and confirm
            // reads its createtime back from it.
            this.getPageCache().put(LAST_UN_UPDATE_VERSION_CACHE, SerializationUtils.toJsonString(lastUnUpdateVersion.get()));
        }
        info.setConent(guideInfo);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (CONFIRM.equals(key)) {
            confirm();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // PresetDataHistoryPlugin returns Boolean.TRUE on its confirm, so this form closes once
        // the user moves on from the history list; a null return, for example after closing the
        // history list without confirming, keeps it open.
        if (returnData != null && (boolean) returnData) {
            this.getView().close();
        }
    }

    @SuppressWarnings("unchecked")
    private void confirm() {
        String source = (String) this.getView().getFormShowParameter().getCustomParam(SOURCE);
        // 判断数据来源
        if (source == null) {
            // Without a source, neither target form can be chosen, so nothing opens.
            return;
        }
        // 判断是否存在最近未更新的版本
        String lastUnUpdateVerJson = this.getPageCache().get(LAST_UN_UPDATE_VERSION_CACHE);
        // 存在时跳到历史版本更新说明列表
        if (!StringUtils.isEmpty(lastUnUpdateVerJson)) {
            // The map is keyed by property name, so VERSION_COLUMN ("createtime") picks out the
            // unupdated version's timestamp.
            Map<String, Object> lastUnUpdateMap = (Map<String, Object>) SerializationUtils.fromJsonString(lastUnUpdateVerJson, Map.class);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(BD_PRESET_HISTORY_ENTITY);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The history list uses this timestamp as an upper bound on createtime.
            parameter.setCustomParam(PresetDataGuideService.VERSION_TIMESTAMP, lastUnUpdateMap.get(PresetDataGuideService.VERSION_COLUMN));
            parameter.setCloseCallBack(new CloseCallBack(this, HISTORY_CALL_BACK));
            this.getView().showForm(parameter);
            // Returning here skips the preset list; it is opened later by the history list's own
            // confirm.
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        // An unknown source yields an empty form id.
        String billFormId = PresetDataGuideService.getPreSetFormId(source);
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam(VERSION_ID, this.getPageCache().get(VERSION_ID));
        // The list is shown from the parent view because this form is closed right after.
        this.getView().getParentView().showForm(parameter);
        // showForm was called on the parent view, so that view's queued actions are sent here,
        // before this form closes.
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }


    private Map<String, String> getLatestVersionInfo(String source) {
        // The locale string binds flocaleid, so the guide text comes in the user's language.
        String lang = Lang.get().getLocale().toString();
        HashMap<String, String> result = new HashMap<>(16);
        if (StringUtils.isEmpty(source)) {
            return result;
        }
        // TOP 1 with fcreatetime DESC picks the newest version, and the LEFT JOIN keeps it even
        // when no localized row exists, leaving the guide text null.
        String sql = "SELECT TOP 1 p.fid, pl.fguideinfo FROM t_bd_preset_version p " +
                "LEFT JOIN t_bd_preset_version_l pl ON p.fid = pl.fid and pl.flocaleid = ? " +
                "WHERE p.fsource = ? ORDER BY p.fcreatetime DESC";
        return DB.query(DBRoute.basedata, sql, new Object[]{lang, source}, rs -> {
            // TOP 1 means this body runs at most once; with no rows the map stays empty.
            while (rs.next()) {
                result.put(VERSION_ID, rs.getString(1));
                result.put(GUIDE_INFO, rs.getString(2));
            }
            return result;
        });
    }

    private List<DynamicObject> getAllPreVersionsBySource(String source) {
        List<DynamicObject> versions = new ArrayList<>();
        if (StringUtils.isEmpty(source)) {
            return versions;
        }
        // 构建过滤条件
        QFilter sourceFilter = new QFilter(SOURCE, "=", source);
        // 查询 predataversion 表
        DynamicObject[] preDataVersionArray = BusinessDataServiceHelper.load(BD_PRE_DATA_VERSION, "id,createtime,isupdate", sourceFilter.toArray(), "createtime desc");
        // 判断集合里是否有元素
        if (preDataVersionArray.length > 0) {
            // Arrays.asList gives a fixed-size view over the loaded array.
            versions = Arrays.asList(preDataVersionArray);
        }
        return versions;
    }

}
