/*
 * Holds a fixed table of user-related error and status texts, keyed by codes "M00001" to "M00074",
 * and hands lookups on to BaseMessageUtils. The static block fills the table once, when the class
 * is initialised, so it is complete before any getMessage call can run. All three lookup methods
 * pass the same shared map together with the caller's code and arguments. Some texts contain %s
 * placeholders, so callers must supply as many arguments as the chosen entry expects.
 */
package kd.bos.base.utils.msg;

import java.util.HashMap;
import java.util.Map;

/**
 * 人员相关错误提示定义内容
 */
public class UserMessage implements IBaseMessage {

    /**
     * Shared table for every lookup, and nothing here removes entries. An initial capacity of 200
     * gives HashMap a 256-slot table that resizes above 192 entries (0.75 load factor), so the 74
     * entries below never trigger a resize. Iteration order is not the insertion order.
     */
    private static final Map<String, MultiLangEnumBridge> messageMap = new HashMap<>(200);

    static {
        // Each code maps to a key that is one lower, so "M00001" goes with "UserMessage_0" and
        // "M00074" with "UserMessage_73". Every entry uses the same third argument,
        // "bos-org-common". Keys must stay unique, because a second put with an existing code
        // would silently replace the earlier entry.
        messageMap.put("M00001", new MultiLangEnumBridge("“类型”不能为空，请输入。", "UserMessage_0", "bos-org-common"));
        messageMap.put("M00002", new MultiLangEnumBridge("“类型”不存在，请修改。", "UserMessage_1", "bos-org-common"));
        messageMap.put("M00003", new MultiLangEnumBridge("选择“机器人”作为人员“类型”时，不能同时选择其他类型。","UserMessage_2", "bos-org-common"));
        messageMap.put("M00004", new MultiLangEnumBridge("“手机”和“邮箱”不能同时为空，请至少输入一项。","UserMessage_3", "bos-org-common"));
        // Takes one %s argument, the name of the field that clashed, so a caller must pass exactly
        // one value through the varargs overload.
        messageMap.put("M00005", new MultiLangEnumBridge("“%s”不能与超级管理员相同，请修改。","UserMessage_4", "bos-org-common"));
        messageMap.put("M00006", new MultiLangEnumBridge("“手机”只能包含数字、划线，并且不能以划线开头和结尾。","UserMessage_5", "bos-org-common"));
        messageMap.put("M00007", new MultiLangEnumBridge("“手机”格式不正确，国际区号支持最多4位数字，请重新输入。","UserMessage_6", "bos-org-common"));
        // Two %s placeholders, a lower and an upper digit count, filled in that order. For
        // example, the arguments 7 and 11 would give a range of "7~11".
        messageMap.put("M00008", new MultiLangEnumBridge("“手机”格式不正确，国际区号以外的号码支持%s~%s位数字，请修改。","UserMessage_7", "bos-org-common"));
        messageMap.put("M00009", new MultiLangEnumBridge("“手机”格式不正确，请修改。","UserMessage_8", "bos-org-common"));
        messageMap.put("M00010", new MultiLangEnumBridge("“用户名”不能包含空格，请修改。","UserMessage_9", "bos-org-common"));
        // Also takes two ordered arguments, the minimum and maximum character count for the user
        // name.
        messageMap.put("M00011", new MultiLangEnumBridge("“用户名”支持%s~%s个字符。","UserMessage_10", "bos-org-common"));
        messageMap.put("M00012", new MultiLangEnumBridge("“用户名”只能包含中文、字母、数字、下划线，并且不能以下划线开头和结尾。","UserMessage_11", "bos-org-common"));
        messageMap.put("M00013", new MultiLangEnumBridge("“身份证号”不能为空，请输入。","UserMessage_12", "bos-org-common"));
        messageMap.put("M00014", new MultiLangEnumBridge("“身份证号”位数不正确，请修改为15位或者18位。","UserMessage_13", "bos-org-common"));
        messageMap.put("M00015", new MultiLangEnumBridge("“身份证号”不正确，请修改。","UserMessage_14", "bos-org-common"));
        messageMap.put("M00016", new MultiLangEnumBridge("“邮箱”格式不正确，请修改。","UserMessage_15", "bos-org-common"));
        messageMap.put("M00017", new MultiLangEnumBridge("“生日”必须小于当前日期，请修改。","UserMessage_16", "bos-org-common"));
        messageMap.put("M00018", new MultiLangEnumBridge("根据“身份证号”获取生日失败，请确认“身份证号”是否正确。","UserMessage_17", "bos-org-common"));
        // Expects a row number first and a field name second, matching the order of the two %s
        // markers.
        messageMap.put("M00019", new MultiLangEnumBridge("第%s行的“%s”不能为空，请输入。","UserMessage_18", "bos-org-common"));
        messageMap.put("M00020", new MultiLangEnumBridge("部门信息第%s行的“部门”不能为空，请输入。","UserMessage_19", "bos-org-common"));
        messageMap.put("M00021", new MultiLangEnumBridge("部门信息第%s行的“职位”不能为空，请输入。","UserMessage_20", "bos-org-common"));
        messageMap.put("M00022", new MultiLangEnumBridge("部门信息第%s行的任职信息已存在，请修改“部门”或者“职位”。","UserMessage_21", "bos-org-common"));
        messageMap.put("M00023", new MultiLangEnumBridge("不能全部是“兼职”，请选择一个作为主职位。","UserMessage_22", "bos-org-common"));
        messageMap.put("M00024", new MultiLangEnumBridge("最多只能设置一个主职位，其他职位请设为“兼职”。","UserMessage_23", "bos-org-common"));
        messageMap.put("M00025", new MultiLangEnumBridge("第%s行的“联系方式”的“类型”不能为空，请输入。","UserMessage_24", "bos-org-common"));
        messageMap.put("M00026", new MultiLangEnumBridge("第%s行的“联系方式”不能为空，请输入。","UserMessage_25", "bos-org-common"));
        // The first argument is the row number; the second is the contact value or type that
        // already exists.
        messageMap.put("M00027", new MultiLangEnumBridge("第%s行的“联系方式”中的“%s”已存在，请修改。","UserMessage_26", "bos-org-common"));
        messageMap.put("M00028", new MultiLangEnumBridge("人员列表只允许对”职员“或者”机器人“类型的人员执行操作，其他人员请到”商务伙伴用户“列表处理。","UserMessage_27", "bos-org-common"));
        messageMap.put("M00029", new MultiLangEnumBridge("不允许修改”管理员“类型的人员。","UserMessage_28", "bos-org-common"));
        messageMap.put("M00030", new MultiLangEnumBridge("从云之家离职人员失败，原因是“%s”，请根据提示信息处理。","UserMessage_29", "bos-org-common"));
        messageMap.put("M00031", new MultiLangEnumBridge("“手机”已存在，请修改。","UserMessage_30", "bos-org-common"));
        messageMap.put("M00032", new MultiLangEnumBridge("“邮箱”已存在，请修改。","UserMessage_31", "bos-org-common"));
        messageMap.put("M00033", new MultiLangEnumBridge("同步人员到云之家失败，原因是“%s”，请根据提示信息处理。","UserMessage_32", "bos-org-common"));
        messageMap.put("M00034", new MultiLangEnumBridge("在云之家修改“手机号”失败，原因是“%s”，请根据提示信息处理。","UserMessage_33", "bos-org-common"));
        messageMap.put("M00035", new MultiLangEnumBridge("在云之家修改“邮箱”失败，原因是“%s”，请根据提示信息处理。","UserMessage_34", "bos-org-common"));
        messageMap.put("M00036", new MultiLangEnumBridge("在云之家删除负责人失败，原因是“%s”，请根据提示信息处理。","UserMessage_35", "bos-org-common"));
        messageMap.put("M00037", new MultiLangEnumBridge("在云之家新增负责人失败，原因是“%s”，请根据提示信息处理。","UserMessage_36", "bos-org-common"));
        messageMap.put("M00038", new MultiLangEnumBridge("系统参数“人员同步时不执行的操作”配置了不执行“%s”操作。","UserMessage_37", "bos-org-common"));
        // Unlike "M00038", which takes the operation name as an argument, this entry and the three
        // after it have no placeholder. They can be fetched with the single-argument getMessage.
        messageMap.put("M00039", new MultiLangEnumBridge("系统参数“人员同步时不执行的操作”配置了不执行“新增”操作。","UserMessage_38", "bos-org-common"));
        messageMap.put("M00040", new MultiLangEnumBridge("系统参数“人员同步时不执行的操作”配置了不执行“修改”操作。","UserMessage_39", "bos-org-common"));
        messageMap.put("M00041", new MultiLangEnumBridge("系统参数“人员同步时不执行的操作”配置了不执行“禁用”操作。","UserMessage_40", "bos-org-common"));
        messageMap.put("M00042", new MultiLangEnumBridge("系统参数“人员同步时不执行的操作”配置了不执行“启用”操作。","UserMessage_41", "bos-org-common"));
        // Has no placeholder, while "M00044" and "M00045" name the specific attribute inside the
        // text.
        messageMap.put("M00043", new MultiLangEnumBridge("系统参数“人员同步时不更新的属性”配置了不更新此属性。","UserMessage_42", "bos-org-common"));
        messageMap.put("M00044", new MultiLangEnumBridge("系统参数“人员同步时不更新的属性”配置了不更新“主职”属性。","UserMessage_43", "bos-org-common"));
        messageMap.put("M00045", new MultiLangEnumBridge("系统参数“人员同步时不更新的属性”配置了不更新“兼职”属性。","UserMessage_44", "bos-org-common"));
        messageMap.put("M00046", new MultiLangEnumBridge("同步人员信息发生异常，云之家组织信息为空，请重试或者联系云之家管理员处理。","UserMessage_45", "bos-org-common"));
        messageMap.put("M00047", new MultiLangEnumBridge("云之家人员信息为空，请重试或者先在云之家新增人员。","UserMessage_46", "bos-org-common"));
        messageMap.put("M00048", new MultiLangEnumBridge("任职部门不存在，请先同步组织信息。","UserMessage_47", "bos-org-common"));
        messageMap.put("M00049", new MultiLangEnumBridge("云之家公开码（openId）为空，请确认后手工禁用，或者在云之家先同步新增人员。","UserMessage_48", "bos-org-common"));
        messageMap.put("M00050", new MultiLangEnumBridge("“%s”不能与超级管理员相同，请先在云之家修改。","UserMessage_49", "bos-org-common"));
        messageMap.put("M00051", new MultiLangEnumBridge("“手机”和“邮箱”不能同时为空，请先在云之家修改。","UserMessage_50", "bos-org-common"));
        messageMap.put("M00052", new MultiLangEnumBridge("“手机”存在重复，请先在当前系统修改。","UserMessage_51", "bos-org-common"));
        messageMap.put("M00053", new MultiLangEnumBridge("“手机”存在重复，请先在云之家修改。","UserMessage_52", "bos-org-common"));
        messageMap.put("M00054", new MultiLangEnumBridge("“邮箱”存在重复，请先在当前系统修改。","UserMessage_53", "bos-org-common"));
        messageMap.put("M00055", new MultiLangEnumBridge("“邮箱”存在重复，请先在云之家修改。","UserMessage_54", "bos-org-common"));
        messageMap.put("M00056", new MultiLangEnumBridge("请选择您要发起沟通的人员。","UserMessage_55", "bos-org-common"));
        messageMap.put("M00057", new MultiLangEnumBridge("同步“钉钉”人员信息完成。","UserMessage_56", "bos-org-common"));
        messageMap.put("M00058", new MultiLangEnumBridge("同步“企业微信”人员信息完成。","UserMessage_57", "bos-org-common"));
        messageMap.put("M00059", new MultiLangEnumBridge("同步“WeLink”人员信息完成。","UserMessage_58", "bos-org-common"));
        // Two placeholders: the employee number comes first and the type name second.
        messageMap.put("M00060", new MultiLangEnumBridge("工号是“%s”的人员引用了数据，请先删除该人员的“%s”类型。", "UserMessage_59", "bos-org-common"));
        messageMap.put("M00061", new MultiLangEnumBridge("获取“企业微信”配置失败，请到“系统参数”进行配置。", "UserMessage_60", "bos-org-common"));
        messageMap.put("M00062", new MultiLangEnumBridge("获取“企业微信”的人员信息失败，请检查“系统参数”的配置是否正确。", "UserMessage_61", "bos-org-common"));
        messageMap.put("M00063", new MultiLangEnumBridge("获取“企业微信”的access_token失败，请检查“系统参数”的配置是否正确。", "UserMessage_62", "bos-org-common"));
        messageMap.put("M00064", new MultiLangEnumBridge("获取人员的云之家账号失败，请先执行“云之家差异对比”的“同步云之家账号”操作。", "UserMessage_63", "bos-org-common"));
        messageMap.put("M00065", new MultiLangEnumBridge("人员是“禁用”状态，请先启用。", "UserMessage_64", "bos-org-common"));
        messageMap.put("M00066", new MultiLangEnumBridge("只支持引入“职员”类型的人员，请将“类型”的值修改为“1”。", "UserMessage_65", "bos-org-common"));
        messageMap.put("M00067", new MultiLangEnumBridge("“工号”已存在，请修改。", "UserMessage_66", "bos-org-common"));
        // Takes one argument that names the organisation whose save operation must be run first.
        messageMap.put("M00068", new MultiLangEnumBridge("已选的“部门”未同步到云之家，请先执行一次行政组织“%s”的保存操作。", "UserMessage_67", "bos-org-common"));
        messageMap.put("M00069", new MultiLangEnumBridge("已选的“直接上级”未同步到云之家，请先执行一次人员“%s”的保存操作。", "UserMessage_68", "bos-org-common"));
        messageMap.put("M00070", new MultiLangEnumBridge("“类型”不正确，请填写内部人员类型的编码。", "UserMessage_69", "bos-org-common"));
        messageMap.put("M00071", new MultiLangEnumBridge("只允许对”内部人员“类型的人员执行操作，其他人员请在”商务伙伴用户“处理。", "UserMessage_70", "bos-org-common"));
        messageMap.put("M00072", new MultiLangEnumBridge("“机器人”类型的人员不支持引入操作，请在页面处理。", "UserMessage_71", "bos-org-common"));
        messageMap.put("M00073", new MultiLangEnumBridge("“人员”数据已不存在，请刷新重试。", "UserMessage_72", "bos-org-common"));
        // Last entry. A new message should continue the sequence, here "M00075" with
        // "UserMessage_74", so that codes and keys stay one apart.
        messageMap.put("M00074", new MultiLangEnumBridge("“类型”不允许修改，请重新输入。", "UserMessage_73", "bos-org-common"));
    }

    /**
     * For a call with one String argument, Java picks this fixed-arity overload over the varargs
     * one, because varargs methods are only considered when no fixed-arity match exists. It suits
     * entries without %s markers.
     */
    public static String getMessage(String code) {
        return BaseMessageUtils.getMessage(messageMap, code);
    }

    /**
     * Varargs form for entries with placeholders. The arguments are passed on in order, so their
     * order must match the order of the %s markers in the stored text, as in "M00008".
     */
    public static String getMessage(String code, Object... args) {
        return BaseMessageUtils.getMessage(messageMap, code, args);
    }

    /**
     * Passes objCode to the helper as a separate parameter, apart from the format arguments in
     * args, along with the same shared map.
     */
    public static String getMessageWithObj(String code, String objCode, Object... args) {
        return BaseMessageUtils.getMessageWithObj(messageMap, code, objCode, args);
    }

    /**
     * An instance method, although all the state is static. Every instance therefore prints the
     * same shared table.
     */
    @Override
    public String toString() {
        // Prints every code together with its entry, using HashMap's own string form. The order of
        // the pairs follows hash order, not code order.
        return messageMap.toString();
    }
}
