/*
 * Builds the list filters for a tree-and-list page: each getFilterBy method turns a selected
 * cloud, app or form into a QFilter on bizobjectid, sets its serialized form as the list's fixed
 * filter and returns the same string. afterTreeNodeClick can then put that string into the page
 * cache and the list query before refreshing. The cloud and app variants read form numbers from
 * the metadata database and exclude blacklisted apps or forms using strings from
 * StandradSettingUtil. The search methods find clouds, apps and forms by localized name, or step
 * from a form to its app and from an app to its cloud. They return keys prefixed 1_split_,
 * 2_split_ or 3_split_ for cloud, app and form respectively.
 */
package kd.bos.coderule.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IPageCache;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class TreeListQueryUtil {
	/**
	 * 树形列表单击事件 设置节点id
	 * @param pageCache
	 * @param billList
	 * @param filterString
	 */
	public static void afterTreeNodeClick(IPageCache pageCache, BillList billList, String filterString) {
		pageCache.put("curbizobjectid", filterString);
		FilterParameter fParameter = new FilterParameter();
		fParameter.setQFilter(filterString);
		billList.setQueryFilterParameter(fParameter);
		// The current selection is cleared unless the page cache holds some value under able.
		if(pageCache.get("able")==null) {
			billList.clearSelection();
		}
		// Ordering is fixed to id before refresh reloads the rows under the new filter.
		billList.setOrderBy("id");
		billList.refresh();
		
	}
	/**
	 * 根据云节点私有云id获取过滤条件
	 * @param billList
	 * @param trueId
	 * @return
	 */
	public static String getFilterByCloud(BillList billList,String trueId) {
		// Selects the numbers of non-template forms related to visible apps of the given cloud;
		// the where conditions on c also drop forms with no related app, so the left joins behave
		// as inner joins.
		String sql="select a.fnumber from t_meta_entitydesign a left join t_meta_bizunitrelform b on a.fid = b.fformid  left join t_meta_bizapp c on b.fbizappid = c.fid where c.fbizcloudid = ?"
				+ "\tand  c.fvisible = '1' and a.fistemplate = '0' ";
		// The blacklist string is spliced into the SQL text as the body of not in (...); it is
		// used only when non-blank, since an empty string would leave not in () in the statement.
		String appBlacklist=StandradSettingUtil.getBlackListIdsAtApp();
		if(StringUtils.isNotBlank(appBlacklist)) {
			sql="select a.fnumber from t_meta_entitydesign a left join t_meta_bizunitrelform b on a.fid = b.fformid  left join t_meta_bizapp c on b.fbizappid = c.fid where c.fbizcloudid = ?"
					+ "\tand  c.fvisible = '1' and a.fistemplate = '0' and c.fid not in ("+appBlacklist+")";
		}
		// trueId binds the single placeholder c.fbizcloudid = ?.
		String[] filters= new String[] {trueId};
		List<String> formIdList = DB.query(DBRoute.meta, sql, filters, new ResultSetHandler<List<String>>() {  
		            @Override  
		            public List<String> handle(ResultSet rs) throws SQLException {  
		                List<String> result = new ArrayList<>(10000);  
		                while (rs.next()) {
		                	result.add(rs.getString("fnumber"));  
		                }  
		                return result;  
		            }
		        });  
		// Every form number found becomes a value of one in filter on bizobjectid; the same
		// serialized string is set on the list and returned.
		QFilter f1 = new QFilter("bizobjectid", "in", formIdList);
		String filterString = f1.toSerializedString();
		billList.setListFilter(f1.toSerializedString());
		return filterString;
	}
	/**
	 * 根据业务应用id获取过滤条件
	 * 只取根节点下
	 * @param billList
	 * @param trueId
	 * @return
	 */
	public static String getFilterByApp(BillList billList,String trueId) {
		// The in clause opens with one placeholder for trueId, and the loop adds one more for each
		// extension app.
		StringBuilder sql=new StringBuilder("select a.fnumber from t_meta_entitydesign a left join t_meta_bizunitrelform b on a.fid = b.fformid where a.fistemplate = '0' "
				+ "and b.fbizappid in (?");
		List<String> allExtAppId = TreeListUtil.getAllExtAppId(trueId);
		String[] filters= new String[allExtAppId.size()+1];
		// Example: two extension ids e1, e2 give "in (? ,?  ,?  )" with parameters trueId, e1, e2,
		// so placeholders and values stay in step.
		for (int i = 0; i < allExtAppId.size()+1; i++) {
			if(i==0) {
				filters[0]=trueId;
			} else {
				sql.append(" ,? ");
				filters[i]=allExtAppId.get(i-1);
			}
		}
		sql.append(" ) ");
		// Form numbers blacklisted for this app are spliced into the SQL as not in, and only when
		// the string is non-blank.
		String entityNumBlacklist=StandradSettingUtil.getBlackListNumbersAtEntity(trueId);
		if(StringUtils.isNotBlank(entityNumBlacklist)) {
			sql.append(" and a.fnumber not in (").append(entityNumBlacklist).append(')');
		}
		List<String> formIdList = DB.query(DBRoute.meta, sql.toString(), filters, new ResultSetHandler<List<String>>() {  
            @Override  
            public List<String> handle(ResultSet rs) throws SQLException {  
                List<String> result = new ArrayList<>(10000);  
                while (rs.next()) {  
                	result.add(rs.getString("fnumber")); 
                }  
                return result;  
            }
        });  
		QFilter f1 = new QFilter("bizobjectid", "in", formIdList);
		String filterString = f1.toSerializedString();
		billList.setListFilter(f1.toSerializedString());
		return filterString;
	}
	/**
	 * 根据具体的节点id获取过滤条件
	 * @param billList
	 * @param trueId
	 * @return
	 */
	public static String getFilterByForm(BillList billList,String trueId) {
		// Filters the list to the single business object whose number TreeListUtil reports for
		// this node id.
		Map<String, String> map=TreeListUtil.getBizObjectById(trueId);
		QFilter f1 = new QFilter("bizobjectid", "=", map.get("number"));
		String filterString = f1.toSerializedString();
		billList.setListFilter(f1.toSerializedString());
		return filterString;
	}
	
	/**
	 * 根据名称查询私有云
	 * @param name
	 * @return
	 */
	public static List<String> searchCloudByName(String name) {
		if(StringUtils.isBlank(name)) {
			return new ArrayList<String>(0);
		}
		// Underscores become /_ so they match literally under the escape '/' clause below; "a_b"
		// is then bound as "%a/_b%" for a contains match.
		name =name.replaceAll("_","/_");
		// The request language name is concatenated into the SQL so that only names in the current
		// locale are matched.
		String localeid = RequestContext.get().getLang().name();
		StringBuilder sql =new StringBuilder();
		sql.append("select a.fid, al.fname ");
		sql.append(" from t_meta_bizcloud a ");
		sql.append(" inner join t_meta_bizcloud_l al ");
		sql.append(" on a.fid = al.fid ");
		sql.append(" where al.flocaleid = '").append(localeid).append("' ");
		sql.append(" and al.fname like ? escape '/'");
		sql.append(" order by a.fid asc");
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fname", java.sql.Types.VARCHAR,"%"+name+"%");
		return DB.query(DBRoute.meta,sql.toString(),params,rs -> {
			List<String> result = new ArrayList<String>(8);
			while(rs.next()) {
				String id = rs.getString(1);
				if(StringUtils.isBlank(id)) {continue;}
				// Blank ids are skipped, and each cloud becomes a 1_split_ key, the same form that
				// searchCloudIdByAppId returns.
				result.add("1_split_"+id);
			}
			return result;
		});
	}
	/**
	 * 根据名称查询业务应用
	 * @param name
	 * @return
	 */
	public static List<String> searchBizappByName(String name) {
		if(StringUtils.isBlank(name)) {
			return new ArrayList<String>(0);
		}
		name =name.replaceAll("_","/_");
		String localeid = RequestContext.get().getLang().name();
		StringBuilder sql =new StringBuilder();
		sql.append("select a.fid, A.FMASTERID, al.fname ");
		sql.append(" from t_meta_bizapp a ");
		sql.append(" inner join t_meta_bizapp_l al ");
		sql.append(" on a.fid = al.fid ");
		sql.append(" where al.flocaleid = '").append(localeid).append("' ");
		sql.append(" and al.fname like ? escape '/'");
		sql.append(" order by a.fbizcloudid, a.fid asc");
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fname", java.sql.Types.VARCHAR,"%"+name+"%");
		return DB.query(DBRoute.meta,sql.toString(),params,rs -> {
			// A LinkedHashSet keeps the fbizcloudid, fid order while dropping repeated keys, which
			// arise when several apps share one master id.
			Set<String> result = new LinkedHashSet<String>(8);
			while(rs.next()) {
				String id = rs.getString(1);
				if(StringUtils.isBlank(id)) {continue;}
				String masterid = rs.getString(2);
				// The master id is preferred over the row's own id, so apps sharing a master
				// collapse into one 2_split_ key.
				if(StringUtils.isNotBlank(masterid)) {
					result.add("2_split_"+masterid);
				} else {
					result.add("2_split_"+id);
				}
			}
			return new ArrayList<String>(result);
		});
	}
	/**
	 * 根据名称查询业务实体
	 * @param name
	 * @return
	 */
	public static List<String> searchEntityByName(String name) {
		if(StringUtils.isBlank(name)) {
			return new ArrayList<String>(0);
		}
		name =name.replaceAll("_","/_");
		String localeid = RequestContext.get().getLang().name();
		StringBuilder sql =new StringBuilder();
		sql.append("select a.fid, A.FMASTERID, al.fname ");
		sql.append(" from t_meta_formdesign a ");
		sql.append(" inner join t_meta_formdesign_l al ");
		sql.append(" on a.fid = al.fid ");
		sql.append(" where al.flocaleid = '").append(localeid).append("' ");
		sql.append(" and al.fname like ? escape '/'");
		sql.append(" order by a.fbizappid, a.fid asc");
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fname", java.sql.Types.VARCHAR,"%"+name+"%");
		return DB.query(DBRoute.meta,sql.toString(),params,rs -> {
			// Forms use the same master-id preference with prefix 3_split_, but they are collected
			// in a plain list, so forms sharing a master id yield repeated keys.
			List<String> result = new ArrayList<String>(8);
			while(rs.next()) {
				String id = rs.getString(1);
				if(StringUtils.isBlank(id)) {continue;}
				String masterid = rs.getString(2);
				if(StringUtils.isNotBlank(masterid)) {
					result.add("3_split_"+masterid);
				} else {
					result.add("3_split_"+id);
				}
			}
			return result;
		});
	}
	/**
	 * 根据id获取所在私有云id
	 * @param appId
	 * @return
	 */
	public static String searchCloudIdByAppId(String appId) {
		// Blank input returns an empty string, as does an app with no row or with a blank cloud
		// id.
		if(StringUtils.isBlank(appId)) {
			return "";
		}
		
		StringBuilder sql =new StringBuilder();
		sql.append("select fid, fbizcloudid");
		sql.append(" from t_meta_bizapp");
		sql.append(" where fid = ? ");
		return DB.query(DBRoute.meta,sql.toString(),new Object[] {appId},rs -> {
			String result = "";
			// When several rows match, the last non-blank cloud id read wins.
			while(rs.next()) {
				String bizcloudid = rs.getString(2);
				if(StringUtils.isBlank(bizcloudid)) {continue;}
				result = "1_split_"+bizcloudid;
			}
			return result;
		});
	}
	/**
	 * 根据实体id获取所在私有应用id业务应用id
	 * @param entityId
	 * @return
	 */
	public static String searchAppIdByEntityId(String entityId) {
		if(StringUtils.isBlank(entityId)) {
			return "";
		}
		
		StringBuilder sql =new StringBuilder();
		sql.append("select fformid, fbizappid");
		sql.append(" from t_meta_bizunitrelform");
		sql.append(" where fformid = ? ");
		// Same shape as searchCloudIdByAppId, reading from the form relation table; if a form is
		// related to several apps, the last non-blank app id in the query's unordered result wins.
		return DB.query(DBRoute.meta,sql.toString(),new Object[] {entityId},rs -> {
			String result = "";
			while(rs.next()) {
				String bizappid = rs.getString(2);
				if(StringUtils.isBlank(bizappid)) {continue;}
				result = "2_split_"+bizappid;
			}
			return result;
		});
	}
	
}
