/*
 * Extends the business-data contract with entity identifiers for org view, org unit and user
 * records. It also names the map keys under which ERP organisation, user, user-organisation,
 * supplier and supplier-contact data are returned.
 */
package kd.bos.org.yunzhijia.diff;

public interface IGetErpData extends IGetBizData {

    final String ENTITY_ORGVIEW = "bos_orgviewdata";
    final String ENTITY_ORGUNIT = "bos_org";
    final String ENTITY_USER = "bos_user";


    final String KEY_ERP_ORG = "erp_org";

    final String KEY_ERP_USER = "erp_user";

    final String KEY_ERP_USER_ORG = "erp_user_org";

    final String KEY_ERP_SUPPLIER = "erp_supplier";

    final String KEY_ERP_SUPPLIER_CONTACT = "erp_supplier_contact";
}
