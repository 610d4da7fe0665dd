/*
 * Form plugin for a gated-launch app record. The prodnum combo is built from a shared product map,
 * which maps each product number to its app ids and their versions. Picking a product writes that
 * product's version and comma-joined app ids into the form. New records offer only products that
 * have no strategy yet. Loaded records list every product but lock the combo.
 */
package kd.bos.base.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.param.utils.GatedLaunchUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class GatedLaunchAppPlugin extends AbstractBasePlugIn {
	private static final String KEY_APP = "app";
	private static final String COMBO_PROD = "prodnum";

	private static Log log = LogFactory.getLog(GatedLaunchAppPlugin.class);

	/**
	 * Static, so every form instance shares it, and each initialize replaces it. setAppGroupView
	 * reads each inner map's keys as app ids and its values as versions.
	 */
	private static Map<String, Map<String, String>> appGroupMap;

	@Override
	public void initialize() {
		appGroupMap = parseGrayAppGroup();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		ComboEdit comboEdit = (ComboEdit) this.getControl(COMBO_PROD);

		// The first product without an existing strategy becomes the default; if none remain, the
		// combo stays empty and nothing is set.
		List<ComboItem> items = buildComboItems(true);
		comboEdit.setComboItems(items);

		if (!items.isEmpty()) {
			ComboItem comboItem = items.get(0);
			String initProdNum = comboItem.getValue();

			this.getModel().setValue(COMBO_PROD, initProdNum);
			setAppGroupView(initProdNum);
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		ComboEdit comboEdit = (ComboEdit) this.getControl(COMBO_PROD);

		// Lists every product so the saved value still matches an item, then disables the combo.
		List<ComboItem> items = buildComboItems();
		comboEdit.setComboItems(items);

		// 不允许更改产品编号
		this.getView().setEnable(false, COMBO_PROD);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (COMBO_PROD.equals(name)) {
			// Uses the new value of the first change entry.
			String prodNum = (String) e.getChangeSet()[0].getNewValue();
			setAppGroupView(prodNum);
		}
	}

	private List<ComboItem> buildComboItems() {
		return buildComboItems(false);
	}

	/**
	 * Example: if the map holds products A and B and listProdNum returns [A], only B is offered.
	 */
	private List<ComboItem> buildComboItems(boolean excludeExistStrategy) {
		if (excludeExistStrategy) {
			List<String> existProd = GatedLaunchUtils.listProdNum();
			return appGroupMap.keySet().stream().filter(k -> !existProd.contains(k)).map(k -> new ComboItem(new LocaleString(k), k))
					.collect(Collectors.toList());
		}
		return appGroupMap.keySet().stream().map(k -> new ComboItem(new LocaleString(k), k)).collect(Collectors.toList());
	}

	private void setAppGroupView(String prodNum) {
		getModel().beginInit();
		Map<String, String> map = appGroupMap.get(prodNum);
		// An unknown product yields an empty version and empty appids.
		if (map == null) {
			map = Collections.emptyMap();
		}
		// Example: {app1=v2, app2=v2} gives version "v2" and appids "app1,app2", in the map's
		// iteration order.
		String version = map.values().stream().findFirst().orElseGet(StringUtils::getEmpty);
		String appIds = String.join(",", map.keySet());
		getModel().setValue("version", version);
		getModel().setValue("appids", appIds);
		getModel().endInit();
		getView().updateView();
	}

	private Map<String, Map<String, String>> parseGrayAppGroup() {
		// A null group or a failed lookup leaves an empty map, so no products are offered.
		Map<String, Map<String, String>> res = Collections.EMPTY_MAP;
		try {
			Object grayAppGroup = GatedLaunchUtils.getGrayAppGroup();
			if (grayAppGroup != null) {
				res = (Map<String, Map<String, String>>) grayAppGroup;
			}
		} catch (Exception e) {
			log.error("get grayAppGroup error ", e);
		}
		return res;
	}

}
