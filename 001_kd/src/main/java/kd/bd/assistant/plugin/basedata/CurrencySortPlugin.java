/*
 * Loads every currency into an entry grid, ordered by sort code and then number, and lets the user
 * reorder the rows with top, up, down and bottom toolbar items. On OK it turns each row's position
 * into a zero-padded sort code, saves it on the currency records and closes the dialog. Closing
 * refreshes the parent currency list. The grid rows in the form model are the only shared state.
 * Up and down moves are left to the model, while top and bottom rebuild the whole grid from a
 * snapshot of its ids.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.map.HashedMap;

/**
 * 币别维护.排序界面
 */
public class CurrencySortPlugin extends AbstractFormPlugin {
    /**
     * Entity that is both loaded for the grid and saved with the new sort codes.
     */
    private final static String ENTITY_NAME = "bd_currency"; // 基础资料
    private final static String CURRENCYENTRY = "currencyentry";// 币别分录
    /**
     * The entry field under this key holds a currency reference: it is set from a currency id and
     * read back as a DynamicObject whose id is used.
     */
    private final static String CURRENCYNUMBER = "number";// 币别
    private final static String CURRENCYSORTCODE = "sortcode";// 排序
    private final static String BTN_OK = "btnok"; // 确定
    private final static String TOOLBAR = "toolbar";// 上移、下移
    // 置顶
    private final static String TOOLBAR_TOP = "tbl_top";
    // 上移
    private final static String TOOLBAR_UP = "tbl_up";
    // 下移
    private final static String TOOLBAR_DOWN = "tbl_down";
    // 置底
    private final static String TOOLBAR_BOTTOM = "tbl_bottom";

    @Override
    public void initialize() {
        // Registers the OK button and the toolbar so that click and itemClick receive their
        // events.
        this.addClickListeners(new String[]{BTN_OK});
        this.addItemClickListeners(new String[]{TOOLBAR});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The grid is filled once, when the form's new data is created.
        loadCurrencyFromDB();
    }

    /**
     * 从数据库加载币别数据
     */
    private void loadCurrencyFromDB() {
        // select id,sortcode from bd_currency order by sortcode,number
        DynamicObject[] currencys = BusinessDataServiceHelper.load(ENTITY_NAME, "id,sortcode", new QFilter[]{}, "sortcode asc,number asc");
        // Each loaded currency gets one new row in query order, so a row index is that currency's
        // current rank.
        if (currencys != null && currencys.length > 0) {
            for (int i = 0; i < currencys.length; i++) {
                int newModel = this.getModel().createNewEntryRow(CURRENCYENTRY);
                this.getModel().setValue(CURRENCYNUMBER, currencys[i].get("id"), newModel);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        int rowCount = this.getModel().getEntryRowCount(CURRENCYENTRY);
        // An empty grid has nothing to move, so no tip is shown either.
        if (rowCount <= 0) return;

        EntryGrid grid = this.getControl(CURRENCYENTRY);
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null || selectRows.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中需移动的币别。",
                    "CurrencySortPlugin_0", "bos-bd-formplugin", new Object[0]));
            return;
        }
        switch (itemKey) {
            case TOOLBAR_TOP:// 置顶
                // Start index 0 selects the top branch in setTopBottom.
                sort(CURRENCYENTRY, grid.getSelectRows(), 0);
                break;
            case TOOLBAR_UP:// 上移分录
                // Single-step moves are done by the model itself, with no rebuild of the grid.
                this.getModel().moveEntryRowsUp(CURRENCYENTRY, grid.getSelectRows());
                break;
            case TOOLBAR_DOWN:// 下移
                this.getModel().moveEntryRowsDown(CURRENCYENTRY, grid.getSelectRows());
                break;
            case TOOLBAR_BOTTOM:// 置底
                // Bottom start index: with 5 rows and 2 selected it is 3. setTopBottom only tests
                // this value against 0, so if every row is selected it is 0 and the top branch
                // runs, which gives the same order.
                sort(CURRENCYENTRY, grid.getSelectRows(), rowCount - selectRows.length);
                break;
            default:
                break;
        }
    }

    /**
     * 行排序
     *
     * @param entryName    分录实体
     */
    private void sort(String entryName, int[] selectRows, int startIndex) {
        if (selectRows == null || selectRows.length <= 0) return;

        //全部币别
        List<Long> currencyList = new ArrayList<>(this.getModel().getEntryRowCount(CURRENCYENTRY));
        // Takes a snapshot of every row's currency id before deleteEntryData clears the values.
        for(int i=0; i< this.getModel().getEntryRowCount(CURRENCYENTRY); i++) {
            currencyList.add(((DynamicObject)this.getModel().getValue(CURRENCYNUMBER, i)).getLong("id"));
        }
        //选中币别
        List<Long> selCurrencyList = new ArrayList<>(selectRows.length);
        for (int i=0; i< selectRows.length; i++) {
            // The selected ids keep the order of the selectRows array, and that order becomes
            // their order in the result.
            selCurrencyList.add(((DynamicObject)this.getModel().getValue(CURRENCYNUMBER, selectRows[i])).getLong("id"));
        }
        //清空币别分录
        this.getModel().deleteEntryData(CURRENCYENTRY);
        // Recreates as many empty rows as were cleared, and setTopBottom fills them by index.
        this.getModel().batchCreateNewEntryRow(CURRENCYENTRY, currencyList.size());
        //设置顺序
        setTopBottom(startIndex, currencyList, selCurrencyList);
    }

    /**
     * Fills the rebuilt rows with the selected ids and the rest in their old order. For rows
     * A,B,C,D with C and A selected, top gives C,A,B,D and bottom gives B,D,C,A. contains scans
     * the whole selected list for every row.
     */
    private void setTopBottom(int startIndex, List<Long> currencyList, List<Long> selCurrencyList) {
        if (startIndex == 0) {// top
            for (int i=0; i<selCurrencyList.size(); i++) {
                this.getModel().setValue(CURRENCYNUMBER, selCurrencyList.get(i), i);
            }
            int index = selCurrencyList.size();
            for (int i =0; i <currencyList.size(); i++) {
                if(!selCurrencyList.contains(currencyList.get(i))) {
                    this.getModel().setValue(CURRENCYNUMBER, currencyList.get(i), index);
                    index = index +1;
                }
            }
        } else {// bottom
            int index = 0;
            for (int i =0; i <currencyList.size(); i++) {
                if(!selCurrencyList.contains(currencyList.get(i))) {
                    this.getModel().setValue(CURRENCYNUMBER, currencyList.get(i), index);
                    index = index +1;
                }
            }
            for (int i=0; i<selCurrencyList.size(); i++) {
                // The selected ids go after the index unselected rows.
                this.getModel().setValue(CURRENCYNUMBER, selCurrencyList.get(i), i+index);
            }
        }
    }

    /*
     * 监听事件
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // The key is lower-cased before it is compared with the lower-case constant.
        String itemkey = control.getKey().toLowerCase();
        switch (itemkey) {
            case BTN_OK:// 确认按钮
                // Saves before closing, so beforeClosed refreshes the parent list with the new
                // order.
                save();
                getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 保存排序
     */
    private void save() {
        // Maps currency id, as a string, to its new sort code.
        Map<String, String> map = new HashedMap<String, String>();
        int rowCount = this.getModel().getEntryRowCount(CURRENCYENTRY);
        for (int i = 0; i < rowCount; i++) {
            String sortCode = null;
            // Pads to three digits: 7 becomes "007" and 42 becomes "042". From 100 on the plain
            // number is used, so string order matches row order up to 999.
            if (i < 100) {
                sortCode = "0" + String.valueOf(i);
                if (i < 10) {
                    sortCode = "0" + sortCode;
                }
            } else {
                sortCode = String.valueOf(i);
            }
            map.put(((DynamicObject) this.getModel().getValue(CURRENCYNUMBER, i)).getString("id"), sortCode);
        }

        // select id,sortcode from bd_currency
        DynamicObject[] currencys = BusinessDataServiceHelper.load(ENTITY_NAME, "id,sortcode", new QFilter[]{});
        // Loads every currency with no filter. An id that has no grid row finds no map entry, so
        // its sort code is set to null.
        if (currencys == null || currencys.length == 0) return;

        for (DynamicObject currency : currencys) {
            String id = currency.getString("id");
            String sortCode = map.get(id);
            currency.set(CURRENCYSORTCODE, sortCode);
        }
        // Saves all loaded currencies in one call.
        SaveServiceHelper.save(currencys);
    }

    /**
     * 弹窗关闭
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 获取主页面：币别列表页面
        ListView parentView = (ListView) this.getView().getParentView();
        // 刷新主页面
        parentView.refresh();
        // 重绘主页面：币别列表页面
        this.getView().sendFormAction(this.getView().getParentView());
    }

}
