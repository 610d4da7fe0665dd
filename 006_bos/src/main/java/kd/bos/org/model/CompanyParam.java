/*
 * Holds a legal entity's registration, contact and banking details as plain serializable fields.
 * Every field except the founding date is text, so amounts, codes and numbers keep exactly the
 * form they were entered in. No parsing or validation happens here.
 */
package kd.bos.org.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 法人组织的公司信息
 */
public class CompanyParam implements Serializable {
    /**
     * Fixed version ID for Java serialization; changing it makes previously serialized instances
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 公司名称
     */
    private String name;
    /**
     * 公司类型
     */
    private String type;
    /**
     * 统一社会信用代码
     */
    private String uniformSocialCreditCode;
    /**
     * 纳税登记号
     */
    private String taxRegNum;
    /**
     * 法定代表人
     */
    private String representative;
    /**
     * 注册资本
     */
    private String registeredCapital;
    /**
     * 成立日期
     */
    private Date establishmentDate;
    /**
     * 营业期限
     */
    private String businessTerm;
    /**
     * 经营范围
     */
    private String bizScope;
    /**
     * 地址
     */
    private String address;
    /**
     * 电话
     */
    private String phone;
    /**
     * 开户银行
     */
    private String depositBank;
    /**
     * 银行账号
     */
    private String bankAccount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Stored as given; no length or check-digit validation happens here.
     */
    public String getUniformSocialCreditCode() {
        return uniformSocialCreditCode;
    }

    public void setUniformSocialCreditCode(String uniformSocialCreditCode) {
        this.uniformSocialCreditCode = uniformSocialCreditCode;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public String getRepresentative() {
        return representative;
    }

    public void setRepresentative(String representative) {
        this.representative = representative;
    }

    /**
     * Kept as text, so no unit or number format is enforced here.
     */
    public String getRegisteredCapital() {
        return registeredCapital;
    }

    public void setRegisteredCapital(String registeredCapital) {
        this.registeredCapital = registeredCapital;
    }

    /**
     * Returns the stored Date itself, so a caller that changes it also changes this object.
     */
    public Date getEstablishmentDate() {
        return establishmentDate;
    }

    /**
     * Stores the given Date as it is, without making a copy.
     */
    public void setEstablishmentDate(Date establishmentDate) {
        this.establishmentDate = establishmentDate;
    }

    public String getBusinessTerm() {
        return businessTerm;
    }

    public void setBusinessTerm(String businessTerm) {
        this.businessTerm = businessTerm;
    }

    public String getBizScope() {
        return bizScope;
    }

    public void setBizScope(String bizScope) {
        this.bizScope = bizScope;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDepositBank() {
        return depositBank;
    }

    public void setDepositBank(String depositBank) {
        this.depositBank = depositBank;
    }

    /**
     * Kept as text, so leading zeros in an account number survive.
     */
    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }
}
