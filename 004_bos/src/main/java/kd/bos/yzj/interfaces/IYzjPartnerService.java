/*
 * Declares the partner sync contract and its endpoint paths. The public-cloud service passes each
 * path to a YzjData before posting or batch-fetching.
 */
package kd.bos.yzj.interfaces;

import java.util.Map;

import kd.bos.yzj.model.YzjData;

/**
 * 云之家伙伴同步接口
 *
 * @see kd.bos.yzj.interfaces.IYzjService
 */
public interface IYzjPartnerService extends IYzjService {

    /**
     * edit posts the caller-supplied params to this path and parses the JSON reply into a map.
     */
    String YZJ_PARTNER_EDIT = "/openaccess/input/company/edit";
    String YZJ_PARTNER_OPERATION = "/openaccess/input/company/operation";
    String YZJ_PARTNER_GETALL = "/openaccess/input/company/getSuppliers";
    String YZJ_PARTNER_CHARGE = "/openaccess/input/company/getSuppliersCharge";
    String YZJ_PARTNER_CONTACT = "/openaccess/input/company/getSuppliersContacts";
    /**
     * Unlike the other partner paths, this one sits under /gateway. The public-cloud service posts
     * only an accessToken parameter to it.
     */
    String YZJ_PARTNER_NOTIFY = "/gateway/open/linkspace/spaceBizPartner/notifyPull";

    /**
     * 编辑伙伴接口
     *
     * @param params 参数
     * @return 伙伴
     */
    Map<String, Object> edit(Map<String, Object> params);

    /**
     * 停用启用伙伴
     */
    void operation(Map<String, Object> params);

    /**
     * 获取所有伙伴列表
     */
    YzjData getAll();

    /**
     * 获取资料负责人
     */
    YzjData getChargeById(String id);

    /**
     * 根据id获取联系人
     */
    YzjData getContactById(String id);

    /**
     * 云之家启用生态圈后通知业务伙伴变更为新的基础资料的接口
     */
    YzjData notifySpaceBizPartner();
}
