/*
 * Holds a fixed catalogue of user-facing messages keyed by ids of the form M plus five digits, and
 * looks them up on request. A static initializer fills one shared map with 66 entries. Each entry
 * pairs an id with a MultiLangEnumBridge built from a Chinese template, a resource key and the
 * group string bos-org-common. The three static lookup methods do no work themselves: each passes
 * that map, the requested id and any caller values to the matching BaseMessageUtils method, which
 * decides how an id is resolved and how values are used. The map is written only while the class
 * initializes, and lookups only read it.
 */
package kd.bos.base.utils.msg;

import java.util.HashMap;
import java.util.Map;

/**
 * 基础消息的多语言编号：M开头，后接数字编号
 */
public class BaseMessage implements IBaseMessage{

	/**
	 * Sized at 200 although only 66 ids are registered. A HashMap asked for 200 rounds its table
	 * up to 256 slots with a resize threshold of 192, so adding ids up to that count never
	 * rehashes. Keys are the M ids; putting an existing id again would replace the earlier bridge.
	 */
	private static final Map<String, MultiLangEnumBridge> messageMap = new HashMap<>(200);

	/**
	 * When called with only an id, Java picks this fixed-arity overload over the varargs one
	 * below, so templates without a %s slot, such as M00021, come through here.
	 */
	public static String getMessage(String messageId) {
		// Returns whatever BaseMessageUtils yields for this map and id; an id absent from the map
		// is handled there, not in this class.
		return BaseMessageUtils.getMessage(messageMap, messageId);
	}

	/**
	 * Meant for templates with %s slots, with values passed on in caller order. For example,
	 * M00001 has one slot, while M00008 and M00065 each have two.
	 */
	public static String getMessage(String messageId, Object... values) {
		return BaseMessageUtils.getMessage(messageMap, messageId, values);
	}

	/**
	 * Takes an extra fieldObj string besides the values and forwards both, unchanged, with the map
	 * to BaseMessageUtils.getMessageWithObj; how fieldObj shapes the result is set there.
	 */
	public static String getMessageWithObj(String messageId, String fieldObj, Object... values) {
		return BaseMessageUtils.getMessageWithObj(messageMap, messageId, fieldObj, values);
	}
	
	static {
		// Runs once when the class is first initialized, so the map is complete before any lookup
		// returns. Up to M00054 the resource key is the id number minus one, e.g. M00001 gets
		// BaseMessage_0 and M00054 gets BaseMessage_53.
		messageMap.put("M00001", new MultiLangEnumBridge("“%s”不能为空，请输入。", "BaseMessage_0", "bos-org-common"));
		messageMap.put("M00002", new MultiLangEnumBridge("“内码”不能为空，请输入。", "BaseMessage_1", "bos-org-common"));
		messageMap.put("M00003", new MultiLangEnumBridge("“编码”不能为空，请输入。", "BaseMessage_2", "bos-org-common"));
		messageMap.put("M00004", new MultiLangEnumBridge("“名称”不能为空，请输入。", "BaseMessage_3", "bos-org-common"));
		messageMap.put("M00005", new MultiLangEnumBridge("“%s”已存在，请修改。", "BaseMessage_4", "bos-org-common")); 
		messageMap.put("M00006", new MultiLangEnumBridge("“编码”已存在，请修改。", "BaseMessage_5", "bos-org-common"));
		messageMap.put("M00007", new MultiLangEnumBridge("“名称”已存在，请修改。", "BaseMessage_6", "bos-org-common"));
		messageMap.put("M00008", new MultiLangEnumBridge("“%s”不能包含“%s”，请修改。", "BaseMessage_7", "bos-org-common"));
		messageMap.put("M00009", new MultiLangEnumBridge("“编码”不能包含“%s”，请修改。", "BaseMessage_8", "bos-org-common"));
		messageMap.put("M00010", new MultiLangEnumBridge("“名称”不能包含“%s”，请修改。", "BaseMessage_9", "bos-org-common"));
		messageMap.put("M00011", new MultiLangEnumBridge("“%s”不能重复，请修改。", "BaseMessage_10", "bos-org-common")); 
		messageMap.put("M00012", new MultiLangEnumBridge("“编码”不能重复，请修改。", "BaseMessage_11", "bos-org-common"));
		messageMap.put("M00013", new MultiLangEnumBridge("“名称”不能重复，请修改。", "BaseMessage_12", "bos-org-common"));
		messageMap.put("M00014", new MultiLangEnumBridge("参数不能为空，请修改。", "BaseMessage_13", "bos-org-common"));
		messageMap.put("M00015", new MultiLangEnumBridge("“%s”参数不能为空，请修改。", "BaseMessage_14", "bos-org-common"));
		messageMap.put("M00016", new MultiLangEnumBridge("参数格式不正确，请修改。", "BaseMessage_15", "bos-org-common"));
		messageMap.put("M00017", new MultiLangEnumBridge("“%s”参数格式不正确，请修改。", "BaseMessage_16", "bos-org-common")); 
		messageMap.put("M00018", new MultiLangEnumBridge("自定义的“内码”已存在，请修改。", "BaseMessage_17", "bos-org-common"));
		messageMap.put("M00019", new MultiLangEnumBridge("自定义的“编码”已存在，请修改。", "BaseMessage_18", "bos-org-common"));
		messageMap.put("M00020", new MultiLangEnumBridge("请选择要执行的数据。", "BaseMessage_19", "bos-org-common"));
		messageMap.put("M00021", new MultiLangEnumBridge("保存成功。", "BaseMessage_20", "bos-org-common"));
		messageMap.put("M00022", new MultiLangEnumBridge("保存失败。", "BaseMessage_21", "bos-org-common"));
		messageMap.put("M00023", new MultiLangEnumBridge("检测到您有更改内容，是否不保存直接切换？若不保存，将丢失这些更改。", "BaseMessage_22", "bos-org-common"));
		messageMap.put("M00024", new MultiLangEnumBridge("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "BaseMessage_23", "bos-org-common"));
		messageMap.put("M00025", new MultiLangEnumBridge("已存在引用不允许删除，请先删除“%s”的“%s”字段引用的数据。", "BaseMessage_24", "bos-org-common"));
		messageMap.put("M00026", new MultiLangEnumBridge("请选择一条执行数据，不支持多选。", "BaseMessage_25", "bos-org-common"));
		messageMap.put("M00027", new MultiLangEnumBridge("保存历史记录失败，请检查历史表字段是否和元数据“%s”一致，或者执行保存元数据后重试。", "BaseMessage_26", "bos-org-common"));
		messageMap.put("M00028", new MultiLangEnumBridge("“%s”参数不能为空，请修改参数。", "BaseMessage_27", "bos-org-common")); 
		messageMap.put("M00029", new MultiLangEnumBridge("已完成搜索。", "BaseMessage_28", "bos-org-common"));
		messageMap.put("M00030", new MultiLangEnumBridge("搜索不到符合条件的数据。", "BaseMessage_29", "bos-org-common"));
		messageMap.put("M00031", new MultiLangEnumBridge("“%s”不能是“%s”，请修改。", "BaseMessage_30", "bos-org-common"));
		messageMap.put("M00032", new MultiLangEnumBridge("“编码”不能是“%s”，请修改。", "BaseMessage_31", "bos-org-common"));
		messageMap.put("M00033", new MultiLangEnumBridge("“名称”不能是“%s”，请修改。", "BaseMessage_32", "bos-org-common"));
		messageMap.put("M00034", new MultiLangEnumBridge("正在执行云之家差异对比任务，请稍后再执行。", "BaseMessage_33", "bos-org-common"));
		messageMap.put("M00035", new MultiLangEnumBridge("执行云之家差异对比任务时发生空指针异常。", "BaseMessage_34", "bos-org-common"));
		// M00036 has no %s slot and its text ends in a colon, unlike M00048 and M00061, which
		// carry a quoted %s slot inside the sentence.
		messageMap.put("M00036", new MultiLangEnumBridge("执行云之家差异对比任务时发生异常：", "BaseMessage_35", "bos-org-common"));
		messageMap.put("M00037", new MultiLangEnumBridge("云之家参数不能为空，请在系统参数里配置。", "BaseMessage_36", "bos-org-common"));
		messageMap.put("M00038", new MultiLangEnumBridge("获取云之家配置失败，请在系统参数里配置。", "BaseMessage_37", "bos-org-common"));
		messageMap.put("M00039", new MultiLangEnumBridge("执行差异对比失败，请修改云之家的系统参数“同步方向”为“从云之家同步组织人员”。", "BaseMessage_38", "bos-org-common"));
		messageMap.put("M00040", new MultiLangEnumBridge("同步云之家组织失败，详情请查看报告内容。", "BaseMessage_39", "bos-org-common"));
		messageMap.put("M00041", new MultiLangEnumBridge("同步云之家人员失败，详情请查看报告内容。", "BaseMessage_40", "bos-org-common"));
		messageMap.put("M00042", new MultiLangEnumBridge("“%s”不能为空，请选择。", "BaseMessage_41", "bos-org-common"));
		messageMap.put("M00043", new MultiLangEnumBridge("将根据云之家的数据，同步更新已选中的差异数据到当前系统。是否继续执行？", "BaseMessage_42", "bos-org-common"));
		messageMap.put("M00044", new MultiLangEnumBridge("将根据云之家的数据，同步更新全部差异对象。请确认是否继续执行？", "BaseMessage_43", "bos-org-common"));
		messageMap.put("M00045", new MultiLangEnumBridge("当前任务已不存在，请退出后重试。", "BaseMessage_44", "bos-org-common"));
		messageMap.put("M00046", new MultiLangEnumBridge("当前任务已过时，请退出后选择最新任务。", "BaseMessage_45", "bos-org-common"));
		messageMap.put("M00047", new MultiLangEnumBridge("当前任务的差异报告比较旧，是否继续同步更新全部差异数据到当前系统？", "BaseMessage_46", "bos-org-common"));
		messageMap.put("M00048", new MultiLangEnumBridge("执行数据更新时发生异常“%s”，请重试或者根据提示联系管理员处理。", "BaseMessage_47", "bos-org-common"));
		messageMap.put("M00049", new MultiLangEnumBridge("存在大量被封存的组织，以及被禁用的人员，是否继续执行更新？", "BaseMessage_48", "bos-org-common"));
		messageMap.put("M00050", new MultiLangEnumBridge("存在大量被封存的组织，请确认是否继续执行更新？", "BaseMessage_49", "bos-org-common"));
		messageMap.put("M00051", new MultiLangEnumBridge("存在大量被禁用的人员，请确认是否继续执行更新？", "BaseMessage_50", "bos-org-common"));
		messageMap.put("M00052", new MultiLangEnumBridge("执行成功。", "BaseMessage_51", "bos-org-common"));
		messageMap.put("M00053", new MultiLangEnumBridge("执行失败。", "BaseMessage_52", "bos-org-common"));
		messageMap.put("M00054", new MultiLangEnumBridge("异常数据无法自动更新，请根据提示手工处理。", "BaseMessage_53", "bos-org-common"));
		// M00055 repeats both the text and the key BaseMessage_38 of M00039, so the two ids point
		// at the same resource entry. From here on keys lag the id number by two, e.g. M00056 gets
		// BaseMessage_54.
		messageMap.put("M00055", new MultiLangEnumBridge("执行差异对比失败，请修改云之家的系统参数“同步方向”为“从云之家同步组织人员”。", "BaseMessage_38", "bos-org-common"));
		messageMap.put("M00056", new MultiLangEnumBridge("执行此操作将只生成数据差异报告，需要打开报告执行同步更新。是否继续执行？", "BaseMessage_54", "bos-org-common"));
		messageMap.put("M00057", new MultiLangEnumBridge("执行此操作将生成数据差异报告，并且根据云之家的数据同步更新到当前系统。是否继续执行？", "BaseMessage_55", "bos-org-common"));
		messageMap.put("M00058", new MultiLangEnumBridge("“内码”为“%s”的数据已不存在。", "BaseMessage_56", "bos-org-common"));
		messageMap.put("M00059", new MultiLangEnumBridge("执行操作完成，返回结果为空。", "BaseMessage_57", "bos-org-common"));
		messageMap.put("M00060", new MultiLangEnumBridge("发生了空指针异常，请重试或者根据提示联系管理员处理。", "BaseMessage_58", "bos-org-common"));
		messageMap.put("M00061", new MultiLangEnumBridge("发生了异常“%s”，请重试或者根据提示联系管理员处理。", "BaseMessage_59", "bos-org-common"));
		messageMap.put("M00062", new MultiLangEnumBridge("数据已不存在，请刷新重试。", "BaseMessage_60", "bos-org-common"));
		messageMap.put("M00063", new MultiLangEnumBridge("请至少选择一行“未同步”的数据。", "BaseMessage_61", "bos-org-common"));
		messageMap.put("M00064", new MultiLangEnumBridge("正在加载...", "BaseMessage_62", "bos-org-common"));
		messageMap.put("M00065", new MultiLangEnumBridge("您没有“%s”的“%s”操作的功能权限。", "BaseMessage_63", "bos-org-common"));
		// The last id, M00066, takes two values for the ends of a reserved integer range and uses
		// key BaseMessage_64, the highest key in the map.
		messageMap.put("M00066", new MultiLangEnumBridge("%s到%s的整数是系统预留“编码”，请重新输入。", "BaseMessage_64", "bos-org-common"));
	}

	@Override
	public String toString() {
		// Reads the static map through this, which Java compiles to the same static access. The
		// result is the HashMap's own listing of every id and bridge, in iteration order, which
		// need not follow the id numbers.
		return this.messageMap.toString();
	}


}
