/*
 * Sets a new password for the user whose id comes in the "userId" custom parameter. Clicking
 * btn_psw runs setPassword, which first confirms the user exists in t_sec_user_u. It then checks
 * both inputs for whitespace, non-Latin characters and equality, and applies the user's password
 * strategy through verifyPwdByStrategy. On success the salted, encrypted password is saved with
 * the lock state and error count reset, the inputs are frozen, and a log entry is written.
 * showFieldTips marks one field as wrong while clearing the tip on its partner.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.FieldTip;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.utils.LoginUtils;
import kd.bos.permission.formplugin.util.RegexMatchUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

/**
 * 用户口令设置
 *
 */
public class UserPasswordSettingPlugin extends AbstractFormPlugin {
    private static final String BOS_PERMISSION_FORMPLUGIN = "bos-permission-formplugin";
    private static final String BUTTON_PWS = "btn_psw";
    private static final String PROPERTY_USERID = "userId";
    private static final String FIELD_NAME = "name";
    private static final String BOS_USER = "bos_user";
    private static final String FIELD_NEWPWS = "newpsw";
    private static final String FIELD_NEWPWSREPEAD = "newpswrepead";
    private static final String BUTTON_CANCEL ="btncancel";
    private static final String BUTTON_CLOSE = "btn_close";
    
    @Override
	public void afterCreateNewData(EventObject evt) {
		String userId = (String) this.getView().getFormShowParameter().getCustomParam(PROPERTY_USERID);

		this.getModel().setValue(FIELD_NAME, userId);
		// Close stays hidden until a password has been set; until then the form offers the set and
		// cancel buttons.
		this.getView().setVisible(Boolean.FALSE,BUTTON_CLOSE);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Three buttons are registered, but this class's click handler itself reacts only to
		// btn_psw.
		this.addClickListeners(BUTTON_PWS, BUTTON_CANCEL, BUTTON_CLOSE);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button button = (Button) source;
			String key = button.getKey();

			// The id is read on every click from the show parameter, not from the name field.
			String userId = (String) this.getView().getFormShowParameter().getCustomParam(PROPERTY_USERID);
			if (BUTTON_PWS.equals(key)) {
				setPassword(userId);
			}
		}
	}

	private void setPassword(String userId) {
		//判断当前选择用户数在"用户对象"中是否存在
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, BOS_USER);
		StringBuilder sql = new StringBuilder("select fid from t_sec_user_u where fid = ? ");
		// The map serves as a mutable holder because the anonymous handler cannot assign a local
		// variable; the flag starts false and turns true if the query returns any row.
		Map<String, Object> map = new HashMap<>(8);
		map.put("flag", Boolean.FALSE);
		DB.query(DBRoute.basedata, sql.toString(), new Object[] { Long.parseLong(userId) },new ResultSetHandler<Map<String,Object>>() {

			@Override
			public Map<String, Object> handle(ResultSet rs) throws Exception {
				while(rs.next()){
					//用户在"t_sec_user_u"中存在，行标计数器开关为true且不为空
					map.put("flag", Boolean.TRUE);
				}
				return map;
			}
        });
		// A user missing from t_sec_user_u stops the process before any input is validated.
		if(!Boolean.parseBoolean(map.get("flag").toString())){
			getView().showTipNotification(ResManager.loadKDString("用户数据异常，请联系管理员！",
	                "UserPasswordSettingPlugin_15",BOS_PERMISSION_FORMPLUGIN, new Object[0]));
			return;
		}
		
		Object newpsw = this.getModel().getValue(FIELD_NEWPWS);
		Object newpswrepead = this.getModel().getValue(FIELD_NEWPWSREPEAD);
		if (StringUtils.isNotBlank(newpsw)) {
//			判断新密码是否含有空格，中文，非法符号
			String pattern="\\s{1,}";
            String strNewPsw = newpsw.toString();
            // Splitting on whitespace runs catches inner and leading spaces: "ab cd" gives two
            // parts and " ab" gives "" and "ab". A trailing space as in "ab " yields just "ab", so
            // the trim comparison covers that case.
            String[] split = strNewPsw.split(pattern);
			if(split.length>1 || !strNewPsw.equals(strNewPsw.trim())){
				showFieldTips(FIELD_NEWPWS, ResManager.loadKDString("不能含有空格，中文，非法符号。",
		                "UserPasswordSettingPlugin_27",BOS_PERMISSION_FORMPLUGIN, new Object[0]),false);
				// Each error shows the tip on the offending field and clears any tip on the other
				// one.
				showFieldTips(FIELD_NEWPWSREPEAD,"",true);
				return;
			}
			pattern ="[^\\x00-\\xff]{1,}";
			// Any character above 0xFF (Chinese text, mixed or not) rejects the password.
			if(Pattern.compile(pattern).matcher(strNewPsw).find()){
				showFieldTips(FIELD_NEWPWS, ResManager.loadKDString("不能含有空格，中文，非法符号。",
		                "UserPasswordSettingPlugin_27",BOS_PERMISSION_FORMPLUGIN, new Object[0]),false);
				showFieldTips(FIELD_NEWPWSREPEAD,"",true);
				return;
			}

			// A blank confirmation is reported separately from a mismatch, and both are checked
			// only after the character rules pass.
			if (!StringUtils.isNotBlank(newpswrepead)) {
				showFieldTips(FIELD_NEWPWSREPEAD, ResManager.loadKDString("请确认密码。",
		                "UserPasswordSettingPlugin_28",BOS_PERMISSION_FORMPLUGIN, new Object[0]),false);
				showFieldTips(FIELD_NEWPWS,"",true);
				return;
			}
			if (StringUtils.isNotBlank(newpswrepead) && !StringUtils.equals(strNewPsw, newpswrepead.toString())) {
				showFieldTips(FIELD_NEWPWSREPEAD, ResManager.loadKDString("两次输入的新密码不相同。",
		                "UserPasswordSettingPlugin_29",BOS_PERMISSION_FORMPLUGIN, new Object[0]),false);
				showFieldTips(FIELD_NEWPWS,"",true);
				return;
			}

			Map<String, Object> verifyPwdResult = verifyPwdByStrategy(user, strNewPsw);
			// Strategy rules run last, after the format and confirmation checks; a failed result
			// shows its assembled msg as one notification.
			if (verifyPwdResult != null && !((boolean) verifyPwdResult.get("success"))) {
				getView().showTipNotification(verifyPwdResult.get("msg").toString());
				return;
			}
			
			// 密码加密
			String newPswStr = PasswordEncryptUtil.getEncryptePasswordWithSalt(strNewPsw);
			

//			修改密码成功后，设置密码有效期为当前时间、锁定状态为未锁定、本次登录失败次数为0
			user.set("password", newPswStr);
			user.set("psweffectivedate", new Date());
			user.set("islocked", "0");
			user.set("errcount", 0);
			// Saves through the user's own entity type, writing the changed password and status
			// fields.
			SaveServiceHelper.save(user.getDataEntityType(), new Object[]{user});
//			设置置灰按钮状态和界面提示信息
			this.getView().setEnable(Boolean.FALSE,FIELD_NEWPWS, FIELD_NEWPWSREPEAD);
			// Hiding set and cancel while showing close leaves closing as the only action after
			// success, so a second password cannot be submitted from this form.
			this.getView().setVisible(Boolean.FALSE, BUTTON_CANCEL, BUTTON_PWS);
			this.getView().setVisible(Boolean.TRUE, BUTTON_CLOSE);
			this.getView().showSuccessNotification(ResManager.loadKDString("设置密码成功。",
	                "UserPasswordSettingPlugin_3",BOS_PERMISSION_FORMPLUGIN, new Object[0]),2000);
//			添加操作日志
			PermFormCommonUtil.addLog(ResManager.loadKDString("设置密码",
	                "UserPasswordSettingPlugin_11",BOS_PERMISSION_FORMPLUGIN, new Object[0]), ResManager.loadKDString("设置密码成功！",
	                        "UserPasswordSettingPlugin_12",BOS_PERMISSION_FORMPLUGIN, new Object[0]), "bos_user");
			return;
		}
		// Reached only when the new password is blank; the confirmation field's tip is cleared.
		showFieldTips(FIELD_NEWPWS, ResManager.loadKDString("请填写密码",
                "UserPasswordSettingPlugin_4",BOS_PERMISSION_FORMPLUGIN, new Object[0]),false);
		showFieldTips(FIELD_NEWPWSREPEAD,"",true);
	}
	
	private void showFieldTips(String field,String tips, boolean isHidden) {
		// isHidden is passed to setSuccess: false shows the tip as an error, and true with an
		// empty tip clears it.
		FieldTip fieldTip = new FieldTip();  
        fieldTip.setFieldKey(field);  
        LocaleString ls = new LocaleString(tips);
        fieldTip.setTip(ls.getLocaleValue());
        fieldTip.setSuccess(isHidden);  
        getView().showFieldTip(fieldTip); 
	}

	/**
     * 获取用户的密码策略的实体数据
     *
     * @param user 用户参数
     * @return DynamicObject 动态实体数据
     */
    private DynamicObject getPswStrategyDynamicObject(DynamicObject user) {
        // A null user or a user without a strategy yields null, and verifyPwdByStrategy then skips
        // every strategy rule.
        if (Objects.isNull(user)) {
            return null;
        }
        //根据用户中的密码策略的id实体，在密码策略中获取密码策略的动态实体对象
        DynamicObject pswstrategy = user.getDynamicObject("pswstrategy");
        if (null != pswstrategy) {
            String pswstrategyId = pswstrategy.getString("id");
            String selectFields = "minlength,isletter,isnumber,isspecial,repeattimes,hascaseletter,weakpsw,logincheckstgy";
            QFilter pswstrategyIdFilter = new QFilter("id", "=", Long.valueOf(pswstrategyId));
            QFilter[] filters = {pswstrategyIdFilter};
            // Only the listed strategy fields are loaded, found by the numeric id of the user's
            // strategy reference.
            return BusinessDataServiceHelper.loadSingle("perm_pswstrategy", selectFields, filters);
        }
        return null;
    }

    /**
     * 根据密码策略校验密码
     *
     * @param user   用户动态对象
     * @param newpsw 新密码
     * @return Map<String, Object> 动态实体数据
     */
    private Map<String, Object> verifyPwdByStrategy(DynamicObject user, String newpsw) {
        // flag records whether every rule passed. tipMsg starts with a localized prefix and
        // collects failure messages, while tip lists the enabled composition requirements.
        boolean flag = true;
        StringBuilder tipMsg = new StringBuilder(ResManager.loadKDString("新密码",
                "UserPasswordSettingPlugin_13",BOS_PERMISSION_FORMPLUGIN, new Object[0]));
        DynamicObject pswstrategObject = getPswStrategyDynamicObject(user);
        if (Objects.nonNull(pswstrategObject)) {
//			保证tip不为空，构造StringBuilder
            StringBuilder tip = new StringBuilder();
//			密码最小长度
            int fminlength = pswstrategObject.getInt("minlength");
            // Length counts Java chars; e.g. with minlength 8 a 6-character password fails and the
            // length message with 8 and a trailing "," is appended.
            if (newpsw.length() < fminlength) {
                flag = false;
                StringBuilder temp = new StringBuilder(ResManager.loadKDString("长度不能小于",
                        "UserPasswordSettingPlugin_14",BOS_PERMISSION_FORMPLUGIN, new Object[0])).append(fminlength)
                        .append(ResManager.loadKDString("个字符",
                                "UserPasswordSettingPlugin_26",BOS_PERMISSION_FORMPLUGIN, new Object[0]));
                tipMsg.append(temp).append(",");
            }
//			密码是否必须包括数字
            boolean fisnumber = pswstrategObject.getBoolean("isnumber");
            if (fisnumber) {
                String regEx = "[0-9]";
                if (!RegexMatchUtils.regexMatch(regEx, newpsw)) {
                    flag = false;
                }
                // The requirement text is added whenever the rule is enabled, pass or fail, so tip
                // describes the full composition policy.
                tip.append(ResManager.loadKDString("需要包含数字",
                        "UserPasswordSettingPlugin_16",BOS_PERMISSION_FORMPLUGIN, new Object[0])).append('、');
            }
//			需要字母且需要区分大小写
            boolean hasCaseLetter = pswstrategObject.getBoolean("hascaseletter");
            boolean fisletter = pswstrategObject.getBoolean("isletter");
            if (fisletter) {
                if (hasCaseLetter) {
                    String regExLowerLetter = ".*?[a-z]+.*?";
                    String regExUpLetter = ".*?[A-Z]+.*?";
                    // With case sensitivity on, both the lowercase and the uppercase pattern must
                    // match; either miss clears flag.
                    if (!RegexMatchUtils.regexMatch(regExLowerLetter, newpsw) || !RegexMatchUtils.regexMatch(regExUpLetter, newpsw)) {
                        flag = false;
                    }
                    // The first requirement in tip gets the long "需要包含" phrase and later ones the
                    // short form, each followed by '、', e.g. digits then letters gives
                    // "需要包含数字、字母、".
                    if (tip != null && tip.length() > 0) {
                        tip.append(ResManager.loadKDString("大小写字母",
                                "UserPasswordSettingPlugin_17",BOS_PERMISSION_FORMPLUGIN, new Object[0])).append('、');
                    } else {
                        tip.append(ResManager.loadKDString("需要包含大小写字母",
                                "UserPasswordSettingPlugin_18",BOS_PERMISSION_FORMPLUGIN, new Object[0])).append('、');
                    }
//					仅仅需要字母
                } else {
                    String regEx = "[A-Za-z]";
                    if (!RegexMatchUtils.regexMatch(regEx, newpsw)) {
                        flag = false;
                    }
                    if (tip != null && tip.length() > 0) {
                        tip.append(ResManager.loadKDString("字母",
                                "UserPasswordSettingPlugin_19",BOS_PERMISSION_FORMPLUGIN, new Object[0])).append('、');
                    } else {
                        tip.append(ResManager.loadKDString("需要包含字母",
                                "UserPasswordSettingPlugin_20",BOS_PERMISSION_FORMPLUGIN, new Object[0])).append('、');
                    }
                }
            }
//			需要特殊字符
            boolean fisspecial = pswstrategObject.getBoolean("isspecial");
            if (fisspecial) {
//				中英文标点符号及转义字符
                String regEx = "[`~!@#$%^&*()_+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
                if (!RegexMatchUtils.regexMatch(regEx, newpsw)) {
                    flag = false;
                }
                if (tip != null && tip.length() > 0) {
                    tip.append(ResManager.loadKDString("特殊字符",
                            "UserPasswordSettingPlugin_21",BOS_PERMISSION_FORMPLUGIN, new Object[0])).append('、');
                } else {
                    tip.append(ResManager.loadKDString("需要包含特殊字符",
                            "UserPasswordSettingPlugin_22",BOS_PERMISSION_FORMPLUGIN, new Object[0])).append('、');
                }
            }
            // The requirement list is appended when any earlier check failed, including length
            // alone, so a short password with valid characters still gets the whole list after the
            // length message.
            if (!flag && tip != null && tip.length() > 0) {
                tipMsg.append(tip);
            }
//			判断新密码是否与原密码相同
            int frepeattimes = pswstrategObject.getInt("repeattimes");
            // The history and weak-password checks run only while flag is still true, so a failure
            // reports composition problems, a history match or a weak password, never two of these
            // groups.
            if (flag && frepeattimes > 0 && user.get("pswhisstr") != null) {
                String[] pswHisStrs = user.get("pswhisstr").toString().split(",");
                PasswordEncryptUtil.getEncryptePasswordWithSalt(newpsw);
                int currPswIndex = 0;
                for (int i = 0; i < frepeattimes; i++) {
                    // History entries are checked from the end, e.g. 3 entries and repeattimes 2
                    // check indexes 2 and 1. With 2 entries and repeattimes 4 the clamp gives 1,
                    // 0, 0, 0, so the first entry is rechecked rather than read past the array.
                    currPswIndex = pswHisStrs.length - 1 - i;
                    if (currPswIndex < 0) {
                        currPswIndex = 0;
                    }
                    // The plain new password is compared with each stored entry by
                    // LoginUtils.checkPassword; the first match ends the loop.
                    if (LoginUtils.checkPassword(newpsw,pswHisStrs[currPswIndex])) {
                        flag = false;
                        StringBuilder temp = new StringBuilder(ResManager.loadKDString("新密码不能与前",
                                "UserPasswordSettingPlugin_23",BOS_PERMISSION_FORMPLUGIN, new Object[0]))
                                .append(frepeattimes).append(ResManager.loadKDString("次旧密码一致",
                                        "UserPasswordSettingPlugin_24",BOS_PERMISSION_FORMPLUGIN, new Object[0]));
                        tipMsg.append(temp).append('。');
                        break;
                    }
                }
            }
//			判断是否可以把弱口令设置成新密码
            boolean fweakpsw = pswstrategObject.getBoolean("weakpsw");
            if (flag && fweakpsw) {
                // The plain password is matched for equality against the perm_weakpsw list.
                QFilter filter = new QFilter("psw", "=", newpsw);
                if (QueryServiceHelper.exists("perm_weakpsw", new QFilter[]{filter})) {
                    flag = false;
                    tipMsg.append(ResManager.loadKDString("不允许把弱口令设置成密码。",
                            "UserPasswordSettingPlugin_25",BOS_PERMISSION_FORMPLUGIN, new Object[0]));
                }
            }
        }
        Map<String, Object> result = new HashMap<>(8);
        if (tipMsg != null && tipMsg.length() > 0) {
            // The last character is replaced by "。", dropping a trailing ",", "、" or "。"; e.g. a
            // length failure plus a digit requirement yields the prefix, the length message, ","
            // and "需要包含数字", ending in "。".
            String msg = tipMsg.substring(0, tipMsg.length() - 1) + "。";
            result.put("msg", msg);
        }
        // success is always set. msg is also present on success whenever tipMsg is non-empty, so
        // callers must check success first.
        result.put("success", flag);
        return result;
    }
}
