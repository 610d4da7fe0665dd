/*
 * Shows the progress of an administrative division update by polling a shared distributed cache,
 * then swaps the progress panel for a success or failure summary. The progress bar calls
 * onProgress repeatedly. Each call reads a "done_total" string from the cache, turns it into a
 * percentage and shows the done count. At exactly 100 it reads the update, insert and disable
 * counts plus any cached failed-row list. The failed rows go into a static list that the details
 * button later exports to Excel. Any parse or cache error stops the bar and shows the failure
 * title.
 */
package kd.bd.assistant.plugin.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.helper.CacheHelper;
import kd.bd.assistant.plugin.util.ExcelUtil;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 行政区划预置进度显示面板
 */
public class AdminDivisionPreProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private final static String UPDATE_SUC = "successall";
    private final static String INSERT_SUC = "successall1";
    private final static String DISABLE_SUC = "successall2";
    private final static String PROGRESS_PANEL = "importpanel";
    private final static String SUCCESS_PANEL = "successpanel";
    private final static String FAIL_PANEL = "failpanel";
    /**
     * Every progress, count and failed-row key below is read from, or removed from, this one
     * cache.
     */
    private final DistributeSessionlessCache cache = CacheHelper.getBdAdminCache();
    private final static String PROGRESS_BAR_AP = "progressbarap";
    private final static String HANDLE_COUNT = "handlecount";
    private final static String TITLE = "title";
    /**
     * Its value has the form "processed_total", for example "50_200".
     */
    private final static String PROGRESS_CACHE_KEY = "adminPreSetProgress";
    /**
     * Its value is a JSON list of failed rows, and it is read only once progress reaches 100.
     */
    private final static String NUMBER_CACHE_KEY = "adminPreSetRepeatNumbers";
    private final static String UNDERLINE = "_";
    /**
     * The UPDATE, INSERT and DISABLE cache keys hold counts as strings, and onProgress parses them
     * with Integer.parseInt.
     */
    private final static String UPDATE = "update";
    private final static String INSERT = "insert";
    private final static String DISABLE = "disable";
    private final static String PROJECT_NAME = "bos-bd-formplugin";
    private static final String BTN_DETAILS = "btndetails";
    private final static String FAILED = "failed";
    private final static String SUCCESS = "success";
    /**
     * Because the field is static, every instance of this plugin in the same JVM shares it. The
     * details button exports whatever list was stored last, or an empty list if none was stored.
     */
    private static List<List<String>> jsonString = new ArrayList<>();



    @Override
    public void registerListener(EventObject event) {
        addClickListeners(new String[]{BTN_DETAILS, "buttonap"});
        ProgressBar bar = this.getView().getControl(PROGRESS_BAR_AP);
        // Once started, the bar calls onProgress on this plugin again and again until stop is
        // called.
        bar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ProgressBar progress = this.getControl(PROGRESS_BAR_AP);
        // Starting the bar on new data makes polling begin as soon as the form opens.
        progress.start();
    }

    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control) evt.getSource()).getKey();
        if (BTN_DETAILS.equals(controlKey)) {
            // 导出错误数据excel的文件路径
            this.getView().openUrl(ExcelUtil.createExcel(jsonString, ResManager.loadKDString("同步失败_行政区划预置数据", "AdminDivisionPreProgressPlugin_2", PROJECT_NAME)));
        }
    }


    @Override
    public void onProgress(ProgressEvent evt) {
        ProgressBar progressbar = getControl(PROGRESS_BAR_AP);
        Label label = getControl(HANDLE_COUNT);
        Label title = getControl(TITLE);
        String cacheKey = (String) cache.get(PROGRESS_CACHE_KEY);
        String numbersCacheKey = (String) cache.get(NUMBER_CACHE_KEY);
        try {
            // A missing progress key counts as failure: the count shows 0 and polling stops.
            if (cacheKey == null) {
                title.setText(ResManager.loadKDString("更新失败", "AdminDivisionPreProgressPlugin_0", PROJECT_NAME));
                label.setText(BigDecimal.ZERO.toString());
                progressbar.stop();
                return;
            }
            String[] str = cacheKey.split(UNDERLINE);
            // Float division followed by truncation: "50_200" gives 50/200*100 = 25, and "199_200"
            // gives 99.5, which becomes 99. "0_0" gives NaN, which casts to 0. A string with no
            // underscore throws, and the catch block below handles it.
            int percent = (int) (Float.parseFloat(str[0]) / Float.parseFloat(str[1]) * 100);
            evt.setProgress(percent);
            label.setText(str[0]);
            // Only an exact 100 finishes the run, so 99.5% keeps polling.
            if (percent == 100) {
                // After removal, any later poll reads null and takes the failure branch.
                cache.remove(PROGRESS_CACHE_KEY);
                getView().setVisible(false,PROGRESS_PANEL);
                Map<String, Object> notHidden = new HashMap<>(4);
                notHidden.put("gr", 1);
                if (numbersCacheKey != null) {
                    //报错数据缓存
                    cache.remove(NUMBER_CACHE_KEY);
                    // Each element of the list counts as one failed row.
                    jsonString = SerializationUtils.fromJsonString(numbersCacheKey, List.class);
                    getView().setVisible(true,FAIL_PANEL);
                    Label successLabel = getControl(SUCCESS);
                    // Success count is the sum of the three counts minus the failures: 10 updates,
                    // 5 inserts, 2 disables and 3 failures give 14. A null or non-numeric count
                    // throws, and the failure title is shown.
                    int successNum = Integer.parseInt((String) cache.get(UPDATE)) + Integer.parseInt((String) cache.get(INSERT)) + Integer.parseInt((String) cache.get(DISABLE)) - jsonString.size();
                    successLabel.setText(String.valueOf(successNum));
                    Label failedLabel = getControl(FAILED);
                    failedLabel.setText(String.valueOf(jsonString.size()));
                    getView().updateControlMetadata(FAIL_PANEL, notHidden);

                } else {
                    getView().setVisible(true,SUCCESS_PANEL);
                    Label success = getControl(UPDATE_SUC);
                    // The labels show the raw cached count strings. These count keys are not
                    // removed here.
                    success.setText((String) cache.get(UPDATE));
                    Label success1 = getControl(INSERT_SUC);
                    success1.setText((String) cache.get(INSERT));
                    Label success2 = getControl(DISABLE_SUC);
                    success2.setText((String) cache.get(DISABLE));
                    getView().updateControlMetadata(SUCCESS_PANEL, notHidden);
                }

                title.setText(ResManager.loadKDString("更新成功", "AdminDivisionPreProgressPlugin_1", PROJECT_NAME));
                progressbar.stop();
            }
        } catch (Exception e) {
            cache.remove(PROGRESS_CACHE_KEY);
            progressbar.stop();
            label.setText(BigDecimal.ZERO.toString());
            title.setText(ResManager.loadKDString("更新失败", "AdminDivisionPreProgressPlugin_0", PROJECT_NAME));
        }
    }

}
