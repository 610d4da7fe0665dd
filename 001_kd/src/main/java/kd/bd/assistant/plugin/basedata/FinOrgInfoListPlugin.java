/*
 * Tree-list plugin for financial institution records that limits city filters, sorts rows and
 * rewrites logo paths into real paths as pages load. The batchresin and singleresin operations
 * open a bd_bebank list dialog under the KEY_RESIN callback. When it closes with a selection, a
 * lookup view forwards that selection to its parent and closes, and otherwise the list refreshes.
 * On the first bind of a non-lookup page, it counts enabled type "0" rows with no bank category
 * and offers to filter to them. The page-cache key KEY_BANKCATE records that this prompt was
 * already shown, and the tree refresh button removes it.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bd.assistant.plugin.helper.FinPicHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.CodeRuleServiceHelper;

public class FinOrgInfoListPlugin extends StandardTreeListPlugin {
	public static final String TBL_SETCATE = "tblsetcate";
	public static final String TBL_FINTYPE = "tblfinorgtype";
	public static final String TBL_RESIN_BANK = "tblresin";
	/**
	 * Close-callback id that links the bd_bebank dialog to closedCallBack.
	 */
	public static final String KEY_RESIN = "KEY_RESIN";
	/**
	 * Serves both as the page-cache key that marks the prompt as shown and as the confirm-dialog
	 * callback id.
	 */
	public static final String KEY_BANKCATE = "KEY_BANKCATE";

	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		CommonFilterColumn filterCol = (CommonFilterColumn) args.getSource();
		// The filter column matches on city.number and the F7 picker below on city.id, but both
		// are narrowed by the same level-2 filter.
		if ("city.number".equals(filterCol.getFieldName())) {
			args.getQFilters().add(getCityFilter());
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		if ("city.id".equals(fieldName)) {
			args.getQfilters().add(getCityFilter());
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BillList billList = (BillList) this.getControl("billlistap");
		// Produces "number, name": rows are sorted by number first, and name breaks ties.
		String orderBy = String.format("%s, %s", "number", "name");
		billList.setOrderBy(orderBy);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {

		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		if (StringUtils.equals("tblrefresh", itemKey)) {
			// 点树刷新，移除过滤
			this.getPageCache().remove(KEY_BANKCATE);
		}
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Wraps the default provider so that each fetched page is post-processed before display.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection dataList = super.getData(start, limit);
				if (dataList.isEmpty()) {
					return dataList;
				}
				// Only the first row's entity type is checked; if it has no logo property, the
				// whole page is returned untouched.
				if (!dataList.get(0).getDataEntityType().getProperties().containsKey("logo"))
					return dataList;
				for (DynamicObject data : dataList) {
					String logo = data.getString("logo");
					// Null or empty logos are left as stored, and only non-empty paths go through
					// FinPicHelper.getRealPath.
					if (StringUtils.isNotEmpty(logo)) {
						data.set("logo", FinPicHelper.getRealPath(logo));
					}
				}
				return dataList;
			}
		});
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String opKey = afterDoOperationEventArgs.getOperateKey();
		if (StringUtils.equals(opKey, "batchresin")) {
			ORM orm = ORM.create();
			DynamicObject finOrgInfo = orm.newDynamicObject("bd_finorginfo");
			// A blank new object is passed only to test whether a coding rule exists. The batch
			// path is blocked without one, while singleresin opens the dialog regardless.
			boolean exist = CodeRuleServiceHelper.isExist("bd_finorginfo", finOrgInfo, null);
			if (!exist) {
				this.getView().showTipNotification(ResManager.loadKDString("请先设置编码规则", "FinOrgInfoListPlugin_0", "bos-bd-formplugin", new Object[0]));
			} else {
				showResInDialog(true);
			}
		} else if (StringUtils.equals(opKey, "singleresin")) {
			showResInDialog(false);
		} else if (StringUtils.equals(opKey, "showbankcate")) {
			ListShowParameter showPara = new ListShowParameter();
			showPara.setBillFormId("bd_bankcgsetting");
			showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showPara);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String isFilterBankCate = this.getPageCache().get(KEY_BANKCATE);
		ListShowParameter sp = (ListShowParameter) this.getView().getFormShowParameter();
		// Tree 没有过滤过的 && 不是 lookup 进入的
		if (isFilterBankCate == null && !sp.isLookUp()) {
			// 第一次打开
			this.getPageCache().put(KEY_BANKCATE, "");
			// 只在主页面维护
			ORM orm = ORM.create();
			// Counts the same rows that confirmCallBack later filters the list to, so the number
			// in the message matches the filtered list.
			int count = orm.count("bd_finorginfo", "bd_finorginfo", new QFilter[] {getNonBankCateFilter()});
			if (count > 0) {
				// 银行类别为空
				this.getView()
						.showConfirm(String.format(ResManager.loadKDString("%d条合作金融机构没有维护“银行类别”，会影响数据过滤和统计，立刻进行维护？",
								"FinOrgInfoListPlugin_1", "bos-bd-formplugin", new Object[0]), count),
								MessageBoxOptions.YesNo, new ConfirmCallBackListener(KEY_BANKCATE, this));
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		// Only a Yes on this particular confirm acts, and No leaves the list unfiltered.
		if (StringUtils.equals(KEY_BANKCATE, callBackId) && event.getResult().equals(MessageBoxResult.Yes)) {
			BillList list = (BillList) this.getControl("billlistap");
			// 银行类别为空的过滤
			list.setFilter(getNonBankCateFilter());
			list.refresh();
		}
	}

	private QFilter getCityFilter() {
		return new QFilter("level", "=", Integer.valueOf(2));
	}
	
	private QFilter getNonBankCateFilter(){
		// A bank_cate of 0 counts as "no bank category", and only enabled institutions of type "0"
		// are included.
		return new QFilter("bank_cate", "=", Long.valueOf(0L))
				.and(new QFilter("finorgtype.type", "=", "0"))
				.and(new QFilter("enable", "=", Boolean.TRUE));
	}
	
	  /**
	   * isMultiSelect is true for batchresin and false for singleresin.
	   */
	  private void showResInDialog(boolean isMultiSelect) {
	    ListShowParameter showPara = ShowFormHelper.createShowListForm("bd_bebank", isMultiSelect);

	    showPara.setCloseCallBack(new CloseCallBack(this, KEY_RESIN));

	    // 固定弹窗尺寸
	    StyleCss css = new StyleCss();
	    css.setWidth("1440px");
	    css.setHeight("650px");
	    showPara.getOpenStyle().setInlineStyleCss(css);
	    // Passes the "resin" flag to the opened bd_bebank list as a custom parameter.
	    showPara.setCustomParam("resin", Boolean.TRUE);
	    this.getView().showForm(showPara);
	  }

	  @Override
	  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
	    super.closedCallBack(closedCallBackEvent);
	    String actionId = closedCallBackEvent.getActionId();
	    if (StringUtils.equals(actionId, KEY_RESIN)) {
	      Object returnData = closedCallBackEvent.getReturnData();
	      // A null return means the dialog closed without a selection, so nothing is forwarded or
	      // refreshed.
	      if (returnData == null) {
	        return;
	      }
	      ListShowParameter sp = (ListShowParameter) this.getView().getFormShowParameter();
	      // lookup 进入时把选择结果返回给父页面
	      if (sp.isLookUp()) {
	        this.getView().returnDataToParent(returnData);
	        this.getView().close();
	      } else {
	        this.getView().invokeOperation("refresh");
	      }
	    }
	  }

}
