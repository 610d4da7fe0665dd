/*
 * Decides whether the admin control scheme form may open. A FormShowParam_ShowForSpecialUser
 * parameter of "true" skips every check, and a non-empty formShowParm_show_unableInfo cancels
 * opening with that text as the message. Otherwise only users for whom PermCommonUtil.isCosmicUser
 * returns true may open it.
 */
package kd.bos.permission.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;

/**
 * 管理控制策略界面插件
 */
public class AdminSchemePlugin extends AbstractFormPlugin {
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// 传入FormShowParam_ShowForSpecialUser为true时，不判断是否为cosmic用户
		String showFormSpecial = (String) e.getFormShowParameter()
				.getCustomParam("FormShowParam_ShowForSpecialUser");
		// Only the exact string "true" skips the checks; any other value, or no parameter at all,
		// falls through to them.
		if ("true".equals(showFormSpecial)) {
			return;
		}

		String unableShowInfo = (String) e.getFormShowParameter()
				.getCustomParam("formShowParm_show_unableInfo");
		if (StringUtils.isNotEmpty(unableShowInfo)) {
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);
			return;
		}
		// 仅允许cosmic用户访问
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		if (!PermCommonUtil.isCosmicUser(userId)) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前用户不是cosmic，不能使用此功能", "none_cosmic",
					"bos-permission-formplugin"));
		}
	}

}
