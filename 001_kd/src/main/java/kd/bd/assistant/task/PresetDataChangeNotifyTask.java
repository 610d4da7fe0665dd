/*
 * Sends a one-time message-center notice when the newest preset-data version record for countries
 * or for administrative divisions is neither flagged as updated nor already notified. execute
 * builds a form link for each of the two sources from the domain context URL, then calls
 * handleDataChangeNotify once per source. getTitle, getContent and getTag supply the localized
 * title, body and tag for that source. After a send, the is_send_to_admin flag is saved on the
 * record, which makes later runs skip it. Any failure in execute is caught and logged rather than
 * passed to the scheduler.
 */
package kd.bd.assistant.task;

import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 预置数据变更提醒任务
 */
public class PresetDataChangeNotifyTask extends AbstractTask {
    /**
     * Written to only when execute catches a failure.
     */
    private static Log log = LogFactory.getLog(PresetDataChangeNotifyTask.class);
    private static final String BD_COUNTRY = "bd_country";
    private static final String BD_ADMINDIVISION = "bd_admindivision";
    private static final String IS_SEND_TO_ADMIN = "is_send_to_admin";
    private static final String IS_UPDATE = "isupdate";
    private static final String SOURCE = "source";
    /**
     * Holds version records per source. handleDataChangeNotify filters this entity by source and
     * orders it by createtime descending.
     */
    private static final String BD_PREDATA_VERSION = "bd_predata_version";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Catching Throwable around both calls means a failure for countries also skips the
        // administrative-division check, and the scheduler still sees the run as finished.
        try {
            String clientUrl = UrlService.getDomainContextUrl();
            // The country link opens a form, while the administrative-division link opens the list
            // view of that entity.
            String countryUrl = clientUrl + "/index.html?formId=bd_country_form";
            String adminDivisionUrl = clientUrl + "/index.html?formId=bd_admindivision&list_formId=bd_admindivisionlist&type=list";

            // 国家地区基础资料任务通知任务
            handleDataChangeNotify(BD_COUNTRY, countryUrl);
            // 行政区划基础资料任务通知任务
            handleDataChangeNotify(BD_ADMINDIVISION, adminDivisionUrl);
        } catch (Throwable e) {
            log.error("preset data change notify task failed:" + e);
        }
    }

    /**
     * The load is capped at one row and ordered newest first, so only the latest version record
     * for the source decides whether a message goes out.
     */
    private static void handleDataChangeNotify(String source, String url) {
        QFilter sourceFilter = new QFilter(SOURCE, "=", source);
        DynamicObject[] dyListArray = BusinessDataServiceHelper.load(BD_PREDATA_VERSION, "id,isupdate,is_send_to_admin", new QFilter[]{sourceFilter},
                "createtime desc", 1);
        if (dyListArray != null && dyListArray.length > 0) {
            Boolean isUpdate = dyListArray[0].getBoolean(IS_UPDATE);
            Boolean isSendToAdmin = dyListArray[0].getBoolean(IS_SEND_TO_ADMIN);
            // Either flag being true stops the method. A message is sent only when the latest
            // record is marked neither updated nor sent.
            if (isUpdate || isSendToAdmin) {
                return;
            }
            MessageInfo info = new MessageInfo();
            info.setTitle(getTitle(source));
            info.setContent(getContent(source));
            // The recipient is fixed to the single user id 1.
            info.setUserIds(Collections.singletonList(1L));
            info.setType("message");
            info.setMessageTag(getTag(source));
            // Using the source as the entity number ties the message to the country or
            // administrative-division entity.
            info.setEntityNumber(source);
            info.setContentUrl(url);
            MessageCenterServiceHelper.sendMessage(info);
            // The array holds at most one record because of the load limit.
            for (DynamicObject dy : dyListArray) {
                dy.set(IS_SEND_TO_ADMIN, "1");
            }
            // The save runs after the send. If sending throws, the flag stays unset and the next
            // run tries again.
            BusinessDataServiceHelper.save(dyListArray[0].getDataEntityType(), dyListArray);
        }
    }

    /**
     * The switch has no default, so a source other than the two constants yields an empty title.
     * getContent behaves the same way.
     */
    private static String getTitle(String source) {
        String title = "";
        switch (source) {
            case BD_COUNTRY:
                title = ResManager.loadKDString("国家地区预置数据有更新", "PresetDataChangeNotifyTask_0", "bos-bd-formplugin");
                break;
            case BD_ADMINDIVISION:
                title = ResManager.loadKDString("行政区划预置数据有更新", "PresetDataChangeNotifyTask_1", "bos-bd-formplugin");
                break;
        }
        return title;
    }

    private static String getContent(String source) {
        String content = "";
        switch (source) {
            case BD_COUNTRY:
                content = ResManager.loadKDString("国家地区预置数据有更新。", "PresetDataChangeNotifyTask_2", "bos-bd-formplugin");
                break;
            case BD_ADMINDIVISION:
                content = ResManager.loadKDString("行政区划预置数据有更新。", "PresetDataChangeNotifyTask_3", "bos-bd-formplugin");
                break;
        }
        return content;
    }

    /**
     * For an unknown source, the returned LocaleString is left without any locale value.
     */
    private static ILocaleString getTag(String source) {
        ILocaleString string = new LocaleString();
        switch (source) {
            case BD_COUNTRY:
                string.setLocaleValue(ResManager.loadKDString("国家地区", "PresetDataChangeNotifyTask_4", "bos-bd-formplugin"));
                break;
            case BD_ADMINDIVISION:
                string.setLocaleValue(ResManager.loadKDString("行政区划", "PresetDataChangeNotifyTask_5", "bos-bd-formplugin"));
                break;
        }
        return string;
    }
}
