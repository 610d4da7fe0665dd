/*
 * Before the upgrade SQL runs, makes stored avatar paths relative by removing the image server
 * base URL from bos_user picturefield values. Matching users are loaded in ascending id order, up
 * to 500 at a time, edited in memory and saved batch by batch until a query returns nothing. An
 * exception stops the loop and is returned as a failed result.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

/**
 * 升级头像为相对路径
 */
public class UserAvatarUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(UserAvatarUpgradeService.class);

    /**
     * Upper bound on users loaded and saved per round trip.
     */
    private static final int BATCH_SIZE = 500;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String itr, String dbrouteKey, String sqlFileName) {
        logger.info("UserAvatarUpgradeService.start");
        UpgradeResult result = new UpgradeResult();
        try {
            String imageServerUrl = UrlService.getImageFullUrl("");
            // Dropping the trailing slash keeps the leading slash on the stored path: a base of X/
            // becomes X, so X/p/1.png becomes /p/1.png.
            if (imageServerUrl.endsWith("/")) {
                imageServerUrl = imageServerUrl.substring(0, imageServerUrl.length() - 1);
            }

            logger.info("imageServerUrl: " + imageServerUrl);
            QFilter filter = new QFilter("picturefield", "like", "%" + imageServerUrl + "%");
            // The loop ends only when a query returns no rows. Batches are paged by id, so rows
            // that still match once saved are not loaded again.
            Object lastId = null;
            while (true) {
                QFilter[] filters = lastId == null ? new QFilter[]{filter}
                        : new QFilter[]{filter, new QFilter("id", ">", lastId)};
                DynamicObject[] userDatas =
                        BusinessDataServiceHelper.load("bos_user", "id, picturefield", filters, "id asc", BATCH_SIZE);
                if(userDatas == null || userDatas.length == 0) {
                    break;
                }
                for(DynamicObject userData : userDatas) {
                    // Every loaded value matched the LIKE filter, so it contains the URL.
                    // replaceFirst removes the first occurrence wherever it sits, not only at the
                    // start.
                    String picturePath = userData.getString("picturefield");
                    // The URL is quoted, so replaceFirst takes its characters literally.
                    userData.set("picturefield", picturePath.replaceFirst(java.util.regex.Pattern.quote(imageServerUrl), ""));

                }
                // This is read before saving. Because rows are ordered by id ascending, the last
                // element holds the batch's largest id, which is the lower bound for the next
                // query.
                lastId = userDatas[userDatas.length - 1].get("id");
                // Each batch is saved on its own, and this method does not undo batches saved
                // before a later failure.
                SaveServiceHelper.update(userDatas);
            }
            result.setSuccess(true);
            result.setLog("UserAvatarUpgradeService data update success");
        } catch (Exception e) {
            logger.error("UserAvatarUpgradeService--beforeExecuteSqlWithResult", e);
            result.setErrorInfo(e.getMessage());
            result.setLog(e.getMessage());
            result.setSuccess(false);
        }
        logger.info("UserAvatarUpgradeService.end");
        return result;
    }
}
