/*
 * Form plugin for a fixed-date holiday, given as a month and a day, with an optional postponement
 * rule for each weekday. Each weekday checkbox enables a matching day-count combo, and the day
 * combo offers as many days as the chosen month allows. On save it writes a text label for the
 * holiday. It also encodes each checked weekday that has a count as the weekday code followed by
 * the count, joined with commas into extendrules. Rules whose target weekday is itself postponed
 * are rejected. Binding decodes that text back into checkboxes and combos.
 */
package kd.bd.assistant.plugin.calendar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.assistant.plugin.calendar.enums.Week;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 固定日插件.
 *
 */
public class FixedDateFormPlugin extends AbstractFormPlugin {

    private static final String EXTEND_RULES = "extendrules";

    /**
     * Months with 31 days, compared against the month field's string value.
     */
    private static final Set<String> BIG_MONTH = new HashSet<>(Arrays.asList("1", "3", "5", "7", "8", "10", "12"));

    private static final List<String> DAY_OF_MONTH_LIST = Arrays.asList("1", "2", "3", "4", "5", "6", "7",
            "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25",
            "26", "27", "28", "29", "30", "31");

    private static final String COMBO_FIELD1 = "combofield1";
    private static final String COMBO_FIELD2 = "combofield2";
    private static final String COMBO_FIELD3 = "combofield3";
    private static final String COMBO_FIELD4 = "combofield4";
    private static final String COMBO_FIELD5 = "combofield5";
    private static final String COMBO_FIELD6 = "combofield6";
    private static final String COMBO_FIELD7 = "combofield7";

    /**
     * Maps each weekday value, which is also the key of its checkbox field, to its day-count
     * combo. The key set drives every loop over weekdays. Because this is a HashMap, the order of
     * rules in extendrules follows hash order, not weekday order.
     */
    private static Map<String, String> extendRules = new HashMap<>();

    static {
        extendRules.put(Week.MONDAY.getValue(), COMBO_FIELD1);
        extendRules.put(Week.TUESDAY.getValue(), COMBO_FIELD2);
        extendRules.put(Week.WEDNESDAY.getValue(), COMBO_FIELD3);
        extendRules.put(Week.THURSDAY.getValue(), COMBO_FIELD4);
        extendRules.put(Week.FRIDAY.getValue(), COMBO_FIELD5);
        extendRules.put(Week.SATURDAY.getValue(), COMBO_FIELD6);
        extendRules.put(Week.SUNDAY.getValue(), COMBO_FIELD7);
    }

    @Override
    public void afterBindData(EventObject e) {
        // All seven combos start disabled, whatever the stored rules are.
        this.getView().setEnable(Boolean.FALSE, getComboField());

        ComboEdit month = (ComboEdit) this.getControl("month");
        month.setMustInput(true);
        ComboEdit dayOfMonth = (ComboEdit) this.getControl("dayofmonth");
        dayOfMonth.setMustInput(true);

        Object monthValue = this.getModel().getValue("month");
        if (monthValue != null) {
            setDayComboItem(monthValue.toString());
        }

        String rules = (String) this.getModel().getValue(EXTEND_RULES);
        if (StringUtils.isNotBlank(rules)) {
            String[] split = rules.split(",");
            for (String rule : split) {
                // Each rule is decoded by position: the first character is the weekday code and
                // the next two are the count. Example: 602 gives code 6 and count 02. A code whose
                // weekday has no combo is skipped.
                String value = Week.getValueByCode(Integer.parseInt(rule.substring(0, 1)));
                String combo = extendRules.get(value);
                if (combo != null) {
                    this.getModel().setValue(value, Boolean.TRUE);
                    this.getModel().setValue(combo, rule.substring(1, 3));
                }
            }
        }
    }

    private void setDayComboItem(String month) {
        ComboEdit dayOfMonth = (ComboEdit) this.getControl("dayofmonth");
        List<ComboItem> comboItems = new ArrayList<>(42);
        // The label is the day padded to two digits and the value is the plain day string, for
        // example label 05 with value 5.
        for (int i = 0; i < getDayComboItemSize(month); i++) {
            String formatMonth = this.formatMonth(DAY_OF_MONTH_LIST.get(i));
            comboItems.add(new ComboItem(new LocaleString(formatMonth), DAY_OF_MONTH_LIST.get(i)));
        }
        dayOfMonth.setComboItems(comboItems);
    }

    private int getDayComboItemSize(String month) {
        int length = 0;
        // Worked values: month 4 gives 31-1 = 30 days, month 2 gives 31-2 = 29, and a 31-day month
        // or a blank month gives all 31.
        if (!StringUtils.isBlank(month) && !BIG_MONTH.contains(month)) {
            length = DAY_OF_MONTH_LIST.size() - 1;
            if (2 == Integer.parseInt(month)) {
                length = DAY_OF_MONTH_LIST.size() - 2;
            }
            return length;
        }
        return DAY_OF_MONTH_LIST.size();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is used.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("month".equals(name)) {
            // A cleared month arrives as null, which counts as blank and brings back all 31 days.
            setDayComboItem((String) newValue);
        }
        if (getWeek().contains(name)) {
            String comboField = extendRules.get(name);
            // Unchecking a weekday also empties its combo so an old count is not saved; the
            // combo's enabled state then follows the checkbox.
            if (!(Boolean) newValue) {
                this.getModel().setValue(comboField, null);
            }
            this.getView().setEnable((Boolean) newValue, new String[] {comboField});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOp = (FormOperate) args.getSource();
        String operateKey = formOp.getOperateKey();
        if ("save".equals(operateKey)) {
            // 聚合日期
            String month = (String) this.getModel().getValue("month");
            String dayOfMonth = (String) this.getModel().getValue("dayofmonth");
            // With the default texts, month 3 and day 15 give 3月15日.
            this.getModel().setValue("holiday", month + ResManager.loadKDString("月", "FixedDateFormPlugin_0", "bos-bd-formplugin", new Object[0]) + dayOfMonth + ResManager.loadKDString("日", "FixedDateFormPlugin_1", "bos-bd-formplugin", new Object[0]));

            // 设置顺延规则
            List<String> selectedWeek = new ArrayList<>();
            List<String> calculateRules = new ArrayList<>();
            List<String> rules = new ArrayList<>(8);
            for (String week : getWeek()) {
                // A weekday is encoded only if its box is checked and its combo holds a non-blank
                // count.
                boolean value = (Boolean) this.getModel().getValue(week);
                String rule = (String) this.getModel().getValue(extendRules.get(week));
                if (value && StringUtils.isNotBlank(rule)) {
                    selectedWeek.add(week);
                    calculateRules.add(getCal(rules, week, rule));
                }
            }
            // An overlap means some postponed weekday is also the target of a rule, for example
            // one day pushed onto another day that is itself pushed. In that case the save is
            // stopped with an error.
            if (!Collections.disjoint(selectedWeek, calculateRules)) {
                throw new KDBizException(ResManager.loadKDString("顺延规则存在重叠，请检查顺延规则。", "FixedDateFormPlugin_2", "bos-bd-formplugin", new Object[0]));
            }
            // The encoded rules are joined with commas, for example 602,701.
            this.getModel().setValue(EXTEND_RULES, StringUtils.join(rules.toArray(), ","));
        }
    }

    private String getCal(List<String> rules, String week, String rule) {
        // Appends the code and count to rules as a side effect and returns the target weekday
        // value. Example: code 6 with count 02 gives (6+2)%7 = 1. Code 5 with count 02 gives 0,
        // which is shifted to 7, so non-negative counts always land in 1..7.
        int code = Week.get(week).getCode();
        rules.add(code + rule);
        int cal = (code + Integer.parseInt(rule)) % 7;
        if (cal <= 0) {
            cal += 7;
        }
        return Week.getValueByCode(cal);
    }

    private static Set<String> getWeek() {
        return extendRules.keySet();
    }

    private static String[] getComboField() {
        return extendRules.values().toArray(new String[0]);
    }

    /**
     * Pads the number to two digits, so 7 becomes 07; it is used for the day labels.
     */
    private String formatMonth(String month) {
        return String.format("%02d", Integer.parseInt(month));
    }

}
