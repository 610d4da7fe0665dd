/*
 * Holds a fixed table of organisation-management user messages, keyed by codes M00001 to M00144,
 * and offers lookups over it. A static initializer fills messageMap once, when the class is
 * initialized, so the lookup methods see the complete table on first use and need no setup call.
 * Each lookup method hands messageMap and the caller's arguments to BaseMessageUtils, which
 * resolves the text; this class only owns the data. Instances carry no state of their own, and
 * toString just prints the shared map.
 */
package kd.bos.base.utils.msg;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前组件的常量管理池<br>
 * 规则：key以M00xxx为格式。<br>
 */
public class OrgMessage implements IBaseMessage {
    /**
     * The initial capacity of 200 is above the 144 entries added below. HashMap rounds 200 up to a
     * table of 256, which at the default 0.75 load factor has a resize threshold of 192, so
     * filling the table never triggers a rehash. Appending more than 48 further codes would cross
     * that threshold and cause one resize. The shown code writes to this map only inside the
     * static block.
     */
    private static final Map<String, MultiLangEnumBridge> messageMap = new HashMap<>(200);
    static {
        // Every entry has the same shape: key M000k, a Chinese default text, resource id
        // OrgMessage_(k-1) and the group bos-org-common. For example, M00001 pairs with
        // OrgMessage_0 and M00144 with OrgMessage_143. Keep that offset of one when appending a
        // code. Never reuse a key, because HashMap.put silently replaces the earlier entry and its
        // text would vanish without any error.
        messageMap.put("M00001", new MultiLangEnumBridge(
                "“职能类型”不能为空，请输入。", "OrgMessage_0",
                "bos-org-common"));
        messageMap.put("M00002", new MultiLangEnumBridge(
                "“视图方案”不能为空，请输入。", "OrgMessage_1",
                "bos-org-common"));
        messageMap.put("M00003", new MultiLangEnumBridge(
                "“上级组织”不能为空，请输入。", "OrgMessage_2",
                "bos-org-common"));
        messageMap.put("M00004", new MultiLangEnumBridge(
                "“上级业务单元”不能为空，请输入。", "OrgMessage_3",
                "bos-org-common"));
        messageMap.put("M00005", new MultiLangEnumBridge(
                "“长名称”不能为空，请输入。", "OrgMessage_4",
                "bos-org-common"));
        messageMap.put("M00006", new MultiLangEnumBridge(
                "“长名称”已存在，请修改。", "OrgMessage_5",
                "bos-org-common"));
        messageMap.put("M00007", new MultiLangEnumBridge(
                "“长名称”格式不正确，上下级之间请使用下横线“_”分隔。", "OrgMessage_6",
                "bos-org-common"));
        messageMap.put("M00008", new MultiLangEnumBridge(
                "组织是“封存”状态时不允许修改，请先执行“解封”操作。", "OrgMessage_7",
                "bos-org-common"));
        messageMap.put("M00009", new MultiLangEnumBridge(
                "“上级组织”是“封存”状态时不允许修改，请先执行“解封”操作。", "OrgMessage_8",
                "bos-org-common"));
        messageMap.put("M00010", new MultiLangEnumBridge(
                "“上级组织”不存在，请修改。", "OrgMessage_9",
                "bos-org-common"));
        messageMap.put("M00011", new MultiLangEnumBridge(
                "“上级组织”不能是当前组织本身，请修改。", "OrgMessage_10",
                "bos-org-common"));
        messageMap.put("M00012", new MultiLangEnumBridge(
                "“上级组织”不能是当前组织的下级，请修改。", "OrgMessage_11",
                "bos-org-common"));
        messageMap.put("M00013", new MultiLangEnumBridge(
                "“上级组织”必须是管控单元，请修改。", "OrgMessage_12",
                "bos-org-common"));
        // This is the first text with a %s marker, a slot for a value the caller supplies, here
        // the place where the parent is missing. Texts like this go through the params overload of
        // getMessage. Fixed texts such as M00001 to M00013 have no slot.
        messageMap.put("M00014", new MultiLangEnumBridge(
                "上级组织在“%s”中不存在，请修改或者先新增上级组织。", "OrgMessage_13",
                "bos-org-common"));
        messageMap.put("M00015", new MultiLangEnumBridge(
                "“视图方案”预置数据为空，请联系管理员执行初始化操作。", "OrgMessage_14",
                "bos-org-common"));
        messageMap.put("M00016", new MultiLangEnumBridge(
                "“视图方案”不存在，请修改。", "OrgMessage_15",
                "bos-org-common"));
        messageMap.put("M00017", new MultiLangEnumBridge(
                "“视图方案”是“禁用”状态，请先执行“启用”操作。", "OrgMessage_16",
                "bos-org-common"));
        messageMap.put("M00018", new MultiLangEnumBridge(
                "“组织形态”预置数据为空，请联系管理员执行初始化操作。", "OrgMessage_17",
                "bos-org-common"));
        messageMap.put("M00019", new MultiLangEnumBridge(
                "“组织形态”不存在，请修改。", "OrgMessage_18",
                "bos-org-common"));
        messageMap.put("M00020", new MultiLangEnumBridge(
                "“组织形态”是“禁用”状态，请先执行“启用”操作。", "OrgMessage_19",
                "bos-org-common"));
        messageMap.put("M00021", new MultiLangEnumBridge(
                "已存在一个根组织，不能重复添加，请设置“上级组织”。", "OrgMessage_20",
                "bos-org-common"));
        // M00022 and M00023 each take one value: the code that failed to resolve, for a function
        // type and for a view scheme respectively.
        messageMap.put("M00022", new MultiLangEnumBridge(
                "“编码”是“%s”的“职能类型”不存在，请修改。", "OrgMessage_21",
                "bos-org-common"));
        messageMap.put("M00023", new MultiLangEnumBridge(
                "“编码”是“%s”的“视图方案”不存在，请修改。", "OrgMessage_22",
                "bos-org-common"));
        // M00024 to M00026 report failed calls to an external organisation directory. The single
        // %s carries the error text that the call returned, so callers pass that text rather than
        // a field name.
        messageMap.put("M00024", new MultiLangEnumBridge(
                "更新云之家组织“名称”时发送错误“%s”，请根据提示信息处理。", "OrgMessage_23",
                "bos-org-common"));
        messageMap.put("M00025", new MultiLangEnumBridge(
                "根据长名称从云之家获取组织信息时发送错误“%s”，请根据提示信息处理。", "OrgMessage_24",
                "bos-org-common"));
        messageMap.put("M00026", new MultiLangEnumBridge(
                "根据长名称新增组织到云之家时发送错误“%s”，请根据提示信息处理。", "OrgMessage_25",
                "bos-org-common"));
        messageMap.put("M00027", new MultiLangEnumBridge(
                "已存在“编码“为”%s“的相同组织，请修改“名称”或者“上级组织”。", "OrgMessage_26",
                "bos-org-common"));
        // Unlike the error texts around it, M00028 is phrased as a yes/no question, as are M00030,
        // M00031 and M00040. These suit a confirmation prompt rather than a validation failure.
        messageMap.put("M00028", new MultiLangEnumBridge(
                "已存在“编码“为”%s“的相同行政组织，是否根据该组织创建业务单元？", "OrgMessage_27",
                "bos-org-common"));
        messageMap.put("M00029", new MultiLangEnumBridge(
                "组织存在下级，移除“%s”职能类型失败。", "OrgMessage_28",
                "bos-org-common"));
        messageMap.put("M00030", new MultiLangEnumBridge(
                "当前系统不支持根据已创建的业务单元设置为行政组织，确定不根据行政组织快速新增吗？", "OrgMessage_29",
                "bos-org-common"));
        messageMap.put("M00031", new MultiLangEnumBridge(
                "业务单元是极其重要的基础资料，删除当前记录后，将无法恢复，确认要删除当前记录吗？", "OrgMessage_30",
                "bos-org-common"));
        messageMap.put("M00032", new MultiLangEnumBridge(
                "存在空的协作关系，请删除标记的受托业务单元，或者新增对应的委托业务单元。", "OrgMessage_31",
                "bos-org-common"));
        messageMap.put("M00033", new MultiLangEnumBridge(
                "存在空的协作关系，请删除标记的委托业务单元，或者新增对应的受托业务单元。", "OrgMessage_32",
                "bos-org-common"));
        messageMap.put("M00034", new MultiLangEnumBridge(
                "不支持批量新增，请从左边列表选中一个受托方。", "OrgMessage_33",
                "bos-org-common"));
        messageMap.put("M00035", new MultiLangEnumBridge(
                "不支持批量新增，请从左边列表选中一个委托方。", "OrgMessage_34",
                "bos-org-common"));
        messageMap.put("M00036", new MultiLangEnumBridge(
                "请选择一个受托方。", "OrgMessage_35",
                "bos-org-common"));
        messageMap.put("M00037", new MultiLangEnumBridge(
                "请选择一个委托方。", "OrgMessage_36",
                "bos-org-common"));
        messageMap.put("M00038", new MultiLangEnumBridge(
                "请先选择业务协作关系。", "OrgMessage_37",
                "bos-org-common"));
        messageMap.put("M00039", new MultiLangEnumBridge(
                "系统预置的业务协作类型不允许删除。", "OrgMessage_38",
                "bos-org-common"));
        messageMap.put("M00040", new MultiLangEnumBridge(
                "删除业务协作类型后，将同时删除配置的协作关系，并且无法恢复，确认要删除当前记录吗？", "OrgMessage_39",
                "bos-org-common"));
        // M00041 takes the numeric limit on custom function types as its one value.
        messageMap.put("M00041", new MultiLangEnumBridge(
                "自定义职能类型的数量已超出“%s”的限制。", "OrgMessage_40",
                "bos-org-common"));
        messageMap.put("M00042", new MultiLangEnumBridge(
                "获取行政组织根组织，请检查行政组织架构，或者尝试退出并重新打开当前页面。", "OrgMessage_41",
                "bos-org-common"));
        messageMap.put("M00043", new MultiLangEnumBridge(
                "选中的“%s”不是行政组织，不允许移除。", "OrgMessage_42",
                "bos-org-common"));
        // M00044 has two %s markers, filled in order: first the organisation being removed, then
        // the place it must first be removed from.
        messageMap.put("M00044", new MultiLangEnumBridge(
                "组织“%s”已经被其他业务组织引用，不允许移除，请先从“%s”移除。", "OrgMessage_43",
                "bos-org-common"));
        messageMap.put("M00045", new MultiLangEnumBridge(
                "行政组织的引入不支持更新数据，请执行新增或者在页面修改数据", "OrgMessage_44",
                "bos-org-common"));
        // The %s here sits inside the literal fullname.%s, so the value passed completes that
        // field name for the current language rather than standing alone as a word.
        messageMap.put("M00046", new MultiLangEnumBridge(
                "当前系统语言的长名称“fullname.%s”不能为空。", "OrgMessage_45",
                "bos-org-common"));
        messageMap.put("M00047", new MultiLangEnumBridge(
                "组织排序方案不是”排序码“，请修改系统参数的”组织列表排序方案“。", "OrgMessage_46",
                "bos-org-common"));
        messageMap.put("M00048", new MultiLangEnumBridge(
                "请从左侧组织架构树选择一个存在下级的组织。", "OrgMessage_47",
                "bos-org-common"));
        messageMap.put("M00049", new MultiLangEnumBridge(
                "您没有当前组织的排序权限，请联系上级管理员处理。", "OrgMessage_48",
                "bos-org-common"));
        // M00050 to M00053 are two success/failure pairs, one for sealing and one for unsealing,
        // and none of them has a marker.
        messageMap.put("M00050", new MultiLangEnumBridge(
                "封存成功。", "OrgMessage_49",
                "bos-org-common"));
        messageMap.put("M00051", new MultiLangEnumBridge(
                "封存失败。", "OrgMessage_50",
                "bos-org-common"));
        messageMap.put("M00052", new MultiLangEnumBridge(
                "解封成功。", "OrgMessage_51",
                "bos-org-common"));
        messageMap.put("M00053", new MultiLangEnumBridge(
                "解封失败。", "OrgMessage_52",
                "bos-org-common"));
        messageMap.put("M00054", new MultiLangEnumBridge(
                "“编码”是整数时，不能小于%s，请重新输入。", "OrgMessage_53",
                "bos-org-common"));
        messageMap.put("M00055", new MultiLangEnumBridge(
                "云之家组织异常，上级组织不存在。请在云之家管理中心修复该数据。", "OrgMessage_54",
                "bos-org-common"));
        // M00056 to M00060 each name one fixed operation that the sync setting skips. M00061 is
        // the same sentence with the operation left as %s, for operations not covered by these
        // five.
        messageMap.put("M00056", new MultiLangEnumBridge(
                "系统参数“组织同步时不执行的操作”配置了不执行“新增”操作。", "OrgMessage_55",
                "bos-org-common"));
        messageMap.put("M00057", new MultiLangEnumBridge(
                "系统参数“组织同步时不执行的操作”配置了不执行“修改”操作。", "OrgMessage_56",
                "bos-org-common"));
        messageMap.put("M00058", new MultiLangEnumBridge(
                "系统参数“组织同步时不执行的操作”配置了不执行“封存”操作。", "OrgMessage_57",
                "bos-org-common"));
        messageMap.put("M00059", new MultiLangEnumBridge(
                "系统参数“组织同步时不执行的操作”配置了不执行“解封”操作。", "OrgMessage_58",
                "bos-org-common"));
        messageMap.put("M00060", new MultiLangEnumBridge(
                "系统参数“组织同步时不执行的操作”配置了不执行“移动”操作。", "OrgMessage_59",
                "bos-org-common"));
        messageMap.put("M00061", new MultiLangEnumBridge(
                "系统参数“组织同步时不执行的操作”配置了不执行“%s”操作。", "OrgMessage_60",
                "bos-org-common"));
        messageMap.put("M00062", new MultiLangEnumBridge(
                "从云之家获取的组织信息为空。", "OrgMessage_61",
                "bos-org-common"));
        messageMap.put("M00063", new MultiLangEnumBridge(
                "新增根组织到当前系统。", "OrgMessage_62",
                "bos-org-common"));
        messageMap.put("M00064", new MultiLangEnumBridge(
                "根组织的云之家公开码不一致，为防止因为云之家参数配置的“工作圈EID”不正确导致数据同步出错，需要您确认参数无误后执行一键同步，并再次执行差异对比。", "OrgMessage_63",
                "bos-org-common"));
        messageMap.put("M00065", new MultiLangEnumBridge(
                "根组织的名称不一致，为防止因为云之家参数配置的“工作圈EID”不正确导致数据同步出错，需要您确认参数无误后执行一键同步，并再次执行差异对比。", "OrgMessage_64",
                "bos-org-common"));
        messageMap.put("M00066", new MultiLangEnumBridge(
                "云之家组织异常，名称为空。请在云之家管理中心修复该数据。", "OrgMessage_65",
                "bos-org-common"));
        messageMap.put("M00067", new MultiLangEnumBridge(
                "请在云之家管理中心修复该数据。", "OrgMessage_66",
                "bos-org-common"));
        messageMap.put("M00068", new MultiLangEnumBridge(
                "组织未同步云之家的内码，请在行政组织列表执行“封存”操作，或者在云之家新增该组织。", "OrgMessage_67",
                "bos-org-common"));
        messageMap.put("M00069", new MultiLangEnumBridge(
                "当前系统存在云之家内码重复的组织，请在“行政组织”封存重复的组织。", "OrgMessage_68",
                "bos-org-common"));
        messageMap.put("M00070", new MultiLangEnumBridge(
                "云之家组织异常，长名称重复，请在云之家管理中心修复该数据。", "OrgMessage_69",
                "bos-org-common"));
        messageMap.put("M00071", new MultiLangEnumBridge(
                "当前系统组织异常，长名称重复，请在“行政组织”修改重复组织的名称或者上级。", "OrgMessage_70",
                "bos-org-common"));
        messageMap.put("M00072", new MultiLangEnumBridge(
                "同步更新到当前系统后，会存在重复的组织，请在“行政组织”修改重复组织的名称或者上级。", "OrgMessage_71",
                "bos-org-common"));
        messageMap.put("M00073", new MultiLangEnumBridge(
                "执行移动后会与当前系统的封存组织重复，请在“行政组织”修改重复组织的名称或者上级。", "OrgMessage_72",
                "bos-org-common"));
        messageMap.put("M00074", new MultiLangEnumBridge(
                "“名称”修改后会与当前系统的封存组织重复，请在“行政组织”修改重复组织的名称或者上级。", "OrgMessage_73",
                "bos-org-common"));
        // M00075 takes the exception text from a failed call to a registered organisation check
        // service as its one value.
        messageMap.put("M00075", new MultiLangEnumBridge(
                "：调用组织校验服务失败，请检查注册的组织校验服务是否正确（异常信息：%s）。", "OrgMessage_74",
                "bos-org-common"));
        messageMap.put("M00076", new MultiLangEnumBridge(
                "内码为“%s”的组织已不存在或者非行政组织。", "OrgMessage_75",
                "bos-org-common"));
        messageMap.put("M00077", new MultiLangEnumBridge(
                "“%s”：组织已经是“封存”状态。", "OrgMessage_76",
                "bos-org-common"));
        messageMap.put("M00078", new MultiLangEnumBridge(
                "根组织不允许封存。", "OrgMessage_77",
                "bos-org-common"));
        // M00079 to M00084 come in pairs. The odd code reports a reference to the organisation
        // itself, and the even code after it reports a reference to one of its subordinates. Both
        // codes in a pair take the same number of markers: two, one and two.
        messageMap.put("M00079", new MultiLangEnumBridge(
                "“%s”的任职部门引用了编码为“%s”的组织。", "OrgMessage_78",
                "bos-org-common"));
        messageMap.put("M00080", new MultiLangEnumBridge(
                "“%s”的任职部门引用了编码为“%s”的下级组织。", "OrgMessage_79",
                "bos-org-common"));
        messageMap.put("M00081", new MultiLangEnumBridge(
                "“业务单元分配部门”引用了组织“%s”。", "OrgMessage_80",
                "bos-org-common"));
        messageMap.put("M00082", new MultiLangEnumBridge(
                "“业务单元分配部门”引用了下级组织“%s”。", "OrgMessage_81",
                "bos-org-common"));
        messageMap.put("M00083", new MultiLangEnumBridge(
                "“业务单元间协作”中的“%s”引用了组织“%s”。", "OrgMessage_82",
                "bos-org-common"));
        messageMap.put("M00084", new MultiLangEnumBridge(
                "“业务单元间协作”中的“%s”引用了下级组织“%s”。", "OrgMessage_83",
                "bos-org-common"));
        messageMap.put("M00085", new MultiLangEnumBridge(
                "组织已不存在或者非行政组织。", "OrgMessage_84",
                "bos-org-common"));
        messageMap.put("M00086", new MultiLangEnumBridge(
                "云之家解封组织返回失败信息“%s”，请根据提示信息处理。", "OrgMessage_85",
                "bos-org-common"));
        messageMap.put("M00087", new MultiLangEnumBridge(
                "组织“%s”是“封存”状态不允许修改，请先解封。", "OrgMessage_86",
                "bos-org-common"));
        messageMap.put("M00088", new MultiLangEnumBridge(
                "不允许直接删除组织，如需删除，请联系管理员处理。", "OrgMessage_87",
                "bos-org-common"));
        messageMap.put("M00089", new MultiLangEnumBridge(
                "行政组织不允许删除，请执行“封存”操作。", "OrgMessage_88",
                "bos-org-common"));
        messageMap.put("M00090", new MultiLangEnumBridge(
                "组织已经是“禁用”状态。", "OrgMessage_89",
                "bos-org-common"));
        messageMap.put("M00091", new MultiLangEnumBridge(
                "组织已经是“启用”状态。", "OrgMessage_90",
                "bos-org-common"));
        messageMap.put("M00092", new MultiLangEnumBridge(
                "上级组织不在编码为“%s”的视图方案中，请先添加或者修改上级。", "OrgMessage_91",
                "bos-org-common"));
        messageMap.put("M00093", new MultiLangEnumBridge(
                "%s：组织已是“解封”状态。", "OrgMessage_92",
                "bos-org-common"));
        messageMap.put("M00094", new MultiLangEnumBridge(
                "%s：上级组织是“封存”状态，请先解封上级。", "OrgMessage_93",
                "bos-org-common"));
        messageMap.put("M00095", new MultiLangEnumBridge(
                "当前层级下已存在和“%s”重名的组织，请修改名称，或者修改上级组织。", "OrgMessage_94",
                "bos-org-common"));
        // M00096 takes three markers, filled in order: an organisation, the place where the clash
        // occurs, and the organisation whose name should change.
        messageMap.put("M00096", new MultiLangEnumBridge(
                "“%s”在“%s”中已存在相同的下级组织，请修改“%s”的名称，或者修改上级组织。", "OrgMessage_95",
                "bos-org-common"));
        messageMap.put("M00097", new MultiLangEnumBridge(
                "“业务单元”的根组织不允许修改上级。", "OrgMessage_96",
                "bos-org-common"));
        messageMap.put("M00098", new MultiLangEnumBridge(
                "“行政组织”的根组织不允许修改上级。", "OrgMessage_97",
                "bos-org-common"));
        messageMap.put("M00099", new MultiLangEnumBridge(
                "“上级组织”未添加到相应视图方案，请先添加或者修改上级。", "OrgMessage_98",
                "bos-org-common"));
        messageMap.put("M00100", new MultiLangEnumBridge(
                "内码为“%s”的上级组织不在编码为“%s”的视图方案中，请先添加或者修改上级。", "OrgMessage_99",
                "bos-org-common"));
        messageMap.put("M00101", new MultiLangEnumBridge(
                "设置组织为“管控单元”失败，请先设置内码为“%s”的上级组织为“管控单元”。", "OrgMessage_100",
                "bos-org-common"));
        messageMap.put("M00102", new MultiLangEnumBridge(
                "请先添加内码为“%s”的组织到“%s”视图方案中。", "OrgMessage_101",
                "bos-org-common"));
        // M00103 and M00109 mirror each other for adding and removing. Each takes three values:
        // the organisation, the custom target, and the view it must first be added to or removed
        // from.
        messageMap.put("M00103", new MultiLangEnumBridge(
                "添加组织“%s”到自定义的“%s”失败，请先添加到“%s”。", "OrgMessage_102",
                "bos-org-common"));
        messageMap.put("M00104", new MultiLangEnumBridge(
                "上级组织必须是“管控单元”。", "OrgMessage_103",
                "bos-org-common"));
        messageMap.put("M00105", new MultiLangEnumBridge(
                "添加组织到“%s”失败，单组织企业模式只允许视图方案存在一个组织，请修改组织管理模式。", "OrgMessage_104",
                "bos-org-common"));
        messageMap.put("M00106", new MultiLangEnumBridge(
                "组织数据异常，组织结构数据不存在，请后台清理脏数据。", "OrgMessage_105",
                "bos-org-common"));
        messageMap.put("M00107", new MultiLangEnumBridge(
                "组织存在其他业务职能类型的视图方案，从业务单元移除失败，请先从其他业务视图全部移除。", "OrgMessage_106",
                "bos-org-common"));
        messageMap.put("M00108", new MultiLangEnumBridge(
                "组织不是根据行政组织创建，不允许从业务单元移除。", "OrgMessage_107",
                "bos-org-common"));
        messageMap.put("M00109", new MultiLangEnumBridge(
                "组织“%s”从自定义的“%s”移除失败，请先从“%s”移除。", "OrgMessage_108",
                "bos-org-common"));
        messageMap.put("M00110", new MultiLangEnumBridge(
                "组织从“%s”中移除失败，“基础数据管控策略”中的“%s”引用了组织。", "OrgMessage_109",
                "bos-org-common"));
        messageMap.put("M00111", new MultiLangEnumBridge(
                "组织从“%s”中移除失败，“业务单元间协作”中的“%s”引用了组织。", "OrgMessage_110",
                "bos-org-common"));
        messageMap.put("M00112", new MultiLangEnumBridge(
                "组织协作类型或受托组织不能为空，请设置参数。", "OrgMessage_111",
                "bos-org-common"));
        messageMap.put("M00113", new MultiLangEnumBridge(
                "组织协作类型或委托组织不能为空，请设置参数。", "OrgMessage_112",
                "bos-org-common"));
        messageMap.put("M00114", new MultiLangEnumBridge(
                "数据不存在，根据内码“%s”获取应用编码失败。", "OrgMessage_113",
                "bos-org-common"));
        messageMap.put("M00115", new MultiLangEnumBridge(
                "数据不存在，根据编码“%s”获取应用信息失败。", "OrgMessage_114",
                "bos-org-common"));
        messageMap.put("M00116", new MultiLangEnumBridge(
                "上级组织不存在，请修改或者先新增“%s”。", "OrgMessage_115",
                "bos-org-common"));
        messageMap.put("M00117", new MultiLangEnumBridge(
                "生成组织结构数据失败，请确认参数是否正确。", "OrgMessage_116",
                "bos-org-common"));
        messageMap.put("M00118", new MultiLangEnumBridge(
                "内码是“%s”的组织不存在，新增根组织到“%s”失败。", "OrgMessage_117",
                "bos-org-common"));
        messageMap.put("M00119", new MultiLangEnumBridge(
                "组织数据异常，上级组织在“编码”是“%s”的视图方案中不存在。", "OrgMessage_118",
                "bos-org-common"));
        // M00120 takes four values in order: the organisation, its old position, its new position
        // and the failure reason. M00141 further down is a five-marker variant of the same move
        // error.
        messageMap.put("M00120", new MultiLangEnumBridge(
                "组织“%s”从“%s”移动到“%s”失败：%s", "OrgMessage_119",
                "bos-org-common"));
        messageMap.put("M00121", new MultiLangEnumBridge(
                "修改云之家组织的上级失败，原因是“%s”，请根据提示信息处理。", "OrgMessage_120",
                "bos-org-common"));
        messageMap.put("M00122", new MultiLangEnumBridge(
                "根组织不存在，请修改。", "OrgMessage_121",
                "bos-org-common"));
        messageMap.put("M00123", new MultiLangEnumBridge(
                "同步组织到云之家失败，原因是“%s”，请根据提示信息处理。", "OrgMessage_122",
                "bos-org-common"));
        messageMap.put("M00124", new MultiLangEnumBridge(
                "删除云之家组织失败，原因是“%s”，请根据提示信息处理。", "OrgMessage_123",
                "bos-org-common"));
        messageMap.put("M00125", new MultiLangEnumBridge(
                "修改云之家组织失败，原因是“%s”，请根据提示信息处理。", "OrgMessage_124",
                "bos-org-common"));
        messageMap.put("M00126", new MultiLangEnumBridge(
                "云之家已存在相同长名称的组织，请修改名称或者上级。", "OrgMessage_125",
                "bos-org-common"));
        messageMap.put("M00127", new MultiLangEnumBridge(
                "组织长名称异常，请在修改保存一次名称后重试。", "OrgMessage_126",
                "bos-org-common"));
        messageMap.put("M00128", new MultiLangEnumBridge(
                "获取组织的云之家内码失败，请先执行“云之家差异对比”同步数据。", "OrgMessage_127",
                "bos-org-common"));
        messageMap.put("M00129", new MultiLangEnumBridge(
                "禁用失败，请先封存相应行政组织。", "OrgMessage_128",
                "bos-org-common"));
        messageMap.put("M00130", new MultiLangEnumBridge(
                "禁用失败，请先从“%s”移除组织。", "OrgMessage_129",
                "bos-org-common"));
        messageMap.put("M00131", new MultiLangEnumBridge(
                "删除失败，请先删除下级，或者移动下级组织到新的上级。", "OrgMessage_130",
                "bos-org-common"));
        messageMap.put("M00132", new MultiLangEnumBridge(
                "在“%s”已存在一个根组织，不能重复添加，请设置“上级组织”。", "OrgMessage_131",
                "bos-org-common"));
        messageMap.put("M00133", new MultiLangEnumBridge(
                "存在引用不允许删除，请先从“%s”的业务管理视图中移除名称是“%s”的组织。", "OrgMessage_132",
                "bos-org-common"));
        // M00134 to M00136 are permission denials for the seal, unseal and sort operations on
        // administrative organisations, and none of them has a marker.
        messageMap.put("M00134", new MultiLangEnumBridge(
                "您没有“行政组织”的“封存”操作的功能权限。", "OrgMessage_133",
                "bos-org-common"));
        messageMap.put("M00135", new MultiLangEnumBridge(
                "您没有“行政组织”的“解封”操作的功能权限。", "OrgMessage_134",
                "bos-org-common"));
        messageMap.put("M00136", new MultiLangEnumBridge(
                "您没有“行政组织”的“排序”操作的功能权限。", "OrgMessage_135",
                "bos-org-common"));
        // M00137 and M00138 each take one value: the maximum length of the long code field and of
        // the long name field respectively.
        messageMap.put("M00137", new MultiLangEnumBridge(
                "“长编码”的长度超过了“%s”，请减少“编码”字数，或者联系管理员增加“长编码”的字段长度。", "OrgMessage_136",
                "bos-org-common"));
        messageMap.put("M00138", new MultiLangEnumBridge(
                "“长名称”的长度超过了“%s”，请减少“名称”字数，或者联系管理员增加“长名称”的字段长度。", "OrgMessage_137",
                "bos-org-common"));
        messageMap.put("M00139", new MultiLangEnumBridge(
                "%s：在“%s”中，不允许相同层级下存在重名组织，请修改名称。", "OrgMessage_138",
                "bos-org-common"));
        // M00140 is a progress notice rather than an error, and it has no markers.
        messageMap.put("M00140", new MultiLangEnumBridge(
                "正在切换职能类型，请稍等...", "OrgMessage_139",
                "bos-org-common"));
        // This text has five markers, filled in order: the organisation, a qualifier placed before
        // 的, the source, the target and the failure reason. The second marker has no quotation
        // marks around it, so its value appears inline in the sentence.
        messageMap.put("M00141", new MultiLangEnumBridge(
                "“%s”从%s的“%s”移动到“%s”失败：%s", "OrgMessage_140",
                "bos-org-common"));
        messageMap.put("M00142", new MultiLangEnumBridge(
                "请先选择一个组织添加为当前视图的根组织。", "OrgMessage_141",
                "bos-org-common"));
        messageMap.put("M00143", new MultiLangEnumBridge(
                "%s：在“%s”中，不允许相同层级下存在重名组织，请修改“%s”名称。", "OrgMessage_142",
                "bos-org-common"));
        // This is the last entry. M00139, M00143 and M00144 state the same rule against duplicate
        // names at one level. M00139 takes two values, M00143 adds a third naming the organisation
        // to rename, and M00144 is M00143 without its leading marker, so it takes two.
        messageMap.put("M00144", new MultiLangEnumBridge(
                "在“%s”中，不允许相同层级下存在重名组织，请修改“%s”名称。", "OrgMessage_143",
                "bos-org-common"));
    }

    /**
     * This is the single-code lookup for texts without markers. It and the two overloads below all
     * resolve against the same static messageMap through BaseMessageUtils, so the result for an
     * unknown code depends on that helper and not on this class.
     */
    public static String getMessage(String code) {
        return BaseMessageUtils.getMessage(messageMap, code);
    }

    /**
     * This is the varargs overload for texts with %s markers. Pass values in the order the markers
     * appear, since each text above fixes that order; for example, M00044 expects the organisation
     * before the place.
     */
    public static String getMessage(String code, Object... params) {
        return BaseMessageUtils.getMessage(messageMap, code, params);
    }

    /**
     * Passes an extra fieldObj string to BaseMessageUtils alongside the code and params. How
     * fieldObj is combined with the text is decided in that helper, not here.
     */
    public static String getMessageWithObj(String code, String fieldObj, Object... params) {
        return BaseMessageUtils.getMessageWithObj(messageMap, code, fieldObj, params);
    }

    /**
     * Prints the whole shared table rather than anything tied to this instance, since the class
     * has no instance fields. HashMap iteration order is not insertion order, so the codes will
     * not appear in sequence from M00001 upward.
     */
    @Override
    public String toString() {
        return messageMap.toString();
    }

}
