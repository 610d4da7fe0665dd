/*
 * Imports one organization per call, and only in "new" mode. importData reads the row's org,
 * fullname, orgpattern and comment entries into an OrgParam, passes a one-element list to
 * OrgUnitServiceHelper.addByFullname, and returns the new id when the service reports success. The
 * languageTag field is set in importData before setOrgFullname and setDescription read it, so
 * those helpers depend on that order. Only the full-name step can stop the import early. Failures
 * are reported by appending an ImportLog and returning an empty list.
 */
package kd.bos.orgview.importdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgImportPlugin implements IImportPlugin
{
	/**
	 * Locale key used to pick one translation out of multilingual fullname and comment maps; it
	 * stays "" until importData sets it.
	 */
	private String languageTag = "";
	
	/**
	 * 数据导入
	 */
	@Override
	public List<Object> importData( Map<String, Object> data, Map<String, Object> option,
			List<ImportLogger.ImportLog> importlogs )
	{
		// Any import type other than "new", including a missing option, is rejected with a single
		// log entry and no ids.
		Object importtype = option.get("importtype");
		if (!"new".equals(importtype))
		{
			ImportLogger.ImportLog importLog = new ImportLogger.ImportLog(OrgMessage.getMessage("M00045")/*仅支持新增*/);
			importlogs.add(importLog);
			return new ArrayList<Object>(0);
		}
		
		//locale国际化
		RequestContext.get().getLang().getLocale();
		// toLanguageTag gives hyphenated tags such as "zh-CN". The replacement below turns this
		// into "zh_CN", the key form these helpers look up in multilingual maps.
		this.languageTag = RequestContext.get().getLang().getLocale().toLanguageTag();
		if (this.languageTag == null)
		{
			languageTag = "";
		} else
		{
			//将语言标签中的"-"替换为"_"
			languageTag = languageTag.replaceAll("-", "_");
		}
		
		//返回错误信息
		String errorMsg = "";
		
		//创建组织参数对象
		OrgParam orgParam = new OrgParam();
		
		//1. 设置组织属性并校验
		errorMsg = setOrgProperties(data, orgParam);
		
		//2. 设置组织全称并检查
		errorMsg = setOrgFullname(data, orgParam);
		// Only the full-name result is checked here; the property, pattern and description helpers
		// are not checked before the service call.
		if (StringUtils.isNotBlank(errorMsg))
		{
			ImportLogger.ImportLog importLog = new ImportLogger.ImportLog(errorMsg);
			importlogs.add(importLog);
			return new ArrayList<Object>(0);
		}
		
		//3. 设置组织模式
		errorMsg = setOrgPattern(data, orgParam);
		
		//4. 设置组织描述
		errorMsg = setDescription(data, orgParam);
		
		//5.导入组织参数到服务层
		List<OrgParam> paramList = new ArrayList<OrgParam>(1);
		// The service reports its outcome back on this same OrgParam, which is why success, id and
		// message are read from orgParam after the call.
		paramList.add(orgParam);
		
		//单笔数据的新增返回值
		OrgUnitServiceHelper.addByFullname(paramList);
		
		//6.生成返回值
		List<Object> idList = new ArrayList<Object>(1);
		// On success the list holds exactly one element, the id the service assigned.
		if (orgParam.isSuccess())
		{
			idList.add(orgParam.getId());
			return idList;
		}
		else if (importlogs != null)
		{
			// The service's own message becomes the log text, and the empty idList below signals
			// that nothing was created.
			ImportLogger.ImportLog importLog = new ImportLogger.ImportLog(orgParam.getMsg());
			importlogs.add(importLog);
		}
		
		return idList;
	}

	
	/**
	 * 组织属性赋值
	 * @param data
	 * @param orgParam
	 * @return 错误信息，空为没有错误。
	 */
	private String setOrgProperties(Map<String, Object> data, OrgParam orgParam)
	{
		// A blank or missing org entry leaves number, name and the property map untouched and is
		// not treated as an error.
		Object org = data.get("org");
		if (StringUtils.isBlank(org))
		{
			return "";
		}
		
		//设置组织属性
		Map<String, Object> orgMap = (Map<String, Object>)org;
		Map<String, Object> propertyMap = orgParam.getPropertyMap();
		for (Map.Entry<String, Object> orgEntry : orgMap.entrySet())
		{
			String orgProName = orgEntry.getKey();
			Object orgProValue = orgEntry.getValue();
			if ("importprop".equals(orgProName))
			{
				//忽略引用字段
				continue;
			} else if ("number".contains(orgProName))
			{
				orgParam.setNumber((orgProValue == null)?"":orgProValue.toString());
				continue;
			} else if ("name".equals(orgProName))
			{
				orgParam.setName((orgProValue == null)?"":orgProValue.toString());
				continue;
			} else
			{
				// The property map is created only when the OrgParam has none. It is sized to the
				// incoming map and attached to orgParam, so later puts reach the param.
				if (propertyMap == null)
				{
					//组织属性map为null时创建
					propertyMap = new HashMap<>(orgMap.size());
					orgParam.setPropertyMap(propertyMap);
				}
				propertyMap.put(orgProName, orgProValue);
			}
		}
		
		//手动将id置为0
		orgMap.put("id", "0");
		
		return "";
	}//~ setOrgProperties end
	
	/**
	 * 设置组织全称，国际化处理
	 * @param data
	 * @param orgParam
	 * @return
	 */
	private String setOrgFullname(Map<String, Object> data, OrgParam orgParam)
	{
		Object fullname = data.get("fullname");
		if (StringUtils.isBlank(fullname))
		{
			return "";
		}
		
		String localeFullname = "";
		// A plain string is used as-is. A map is treated as translations keyed by languageTag. Any
		// other type leaves localeFullname as "", and that "" is still stored.
		if (fullname instanceof String)
		{
			//单语模式
			localeFullname = fullname.toString();
			
		} else if (fullname instanceof Map)
		{
			//多语模式,多语POJO解析
			Map<String, Object> fullnameMap = (Map<String, Object>)fullname;
			// For example, with languageTag "zh_CN" the map {"zh_CN": "Head Office"} yields "Head
			// Office".
			Object importFullname = fullnameMap.get(languageTag);
			if (StringUtils.isBlank(importFullname))
			{
				// A missing translation for the current locale returns a formatted message, and
				// importData then aborts the import with that log entry.
				return OrgMessage.getMessage("M00046", languageTag);
			}
			localeFullname = importFullname.toString();
		}
		
		orgParam.setFullname(localeFullname);
		return "";
	}
	
	
	/**
	 * 设置组织模式
	 * @param data
	 * @param orgParam
	 * @return
	 */
	private String setOrgPattern(Map<String, Object> data, OrgParam orgParam)
	{
		Object orgPatternNumber = data.get("orgpattern");
		if (StringUtils.isBlank(orgPatternNumber))
		{
			return "";
		}
		// A string is taken directly as the pattern number; a map is resolved through its
		// importprop entry below.
		if (orgPatternNumber instanceof String)
		{
			// 字符串形式的组织模式编码
			orgParam.setOrgPatternNumber(String.valueOf(orgPatternNumber));

			return "";
		}
		// Values that are neither a string nor a map are ignored, so no pattern is set.
		if (!(orgPatternNumber instanceof Map))
		{
			return "";
		}
		
		//Map形式的组织模式，按importprop取编码或名称
		Map<String, Object> orgPatternMap = (Map<String, Object>)orgPatternNumber;
		Object patternImportprop = orgPatternMap.get("importprop");
		// An importprop of "number" sets the pattern number, "name" sets the pattern id, and any
		// other value sets neither.
		if ("number".equals(patternImportprop))
		{
			//编码取值
			Object patternNumber = orgPatternMap.get("number");
			orgParam.setOrgPatternNumber((patternNumber == null)?"":patternNumber.toString());
			
		} else if ("name".equals(patternImportprop))
		{
			//组织模式名称取值
			QFilter nameFilter = new QFilter("name", "=", orgPatternMap.get("name"));
			QFilter[] filters = new QFilter[]{nameFilter};
			// The name is matched exactly against bos_org_pattern through the cache. If nothing
			// matches, no pattern id is set and no error is returned.
			DynamicObject patternObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_pattern", filters);
			
			if (patternObj != null)
			{
				orgParam.setOrgPatternId(patternObj.getLong("id"));
			}
		}
		
		return "";
	}//~ setOrgPattern end
	
	
	/**
	 * 设置组织描述
	 * @param data
	 * @param orgParam
	 * @return
	 */
	private String setDescription(Map<String, Object> data, OrgParam orgParam)
	{
		Object description = data.get("comment");
		if (StringUtils.isBlank(description))
		{
			return "";
		}
		
		if (description instanceof String)
		{
			//单语模式
			orgParam.setDescription(description.toString());
			
		} else if (description instanceof Map)
		{
			//多语模式,多语POJO解析
			Map<String, Object> descMap = (Map<String, Object>)description;
			// Unlike the full name, a missing translation here is skipped silently and the
			// description stays unset.
			Object importDesc = descMap.get(languageTag);
			if (StringUtils.isNotBlank(importDesc))
			{
				orgParam.setDescription(importDesc.toString());
			}
		}
		
		return "";
	}//~ setDescription end
}
