// Stand-in for the platform: a third-party (ISV) product of the licence.
package kd.bos.license.api.bean;

import java.io.Serializable;

public class ISVProdInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String prodNumber;
    private String prodName;
    private String isvNumber;
    private String isvName;
    private String version;

    public String getProdNumber() { return prodNumber; }
    public void setProdNumber(String prodNumber) { this.prodNumber = prodNumber; }
    public String getProdName() { return prodName; }
    public void setProdName(String prodName) { this.prodName = prodName; }
    public String getIsvNumber() { return isvNumber; }
    public void setIsvNumber(String isvNumber) { this.isvNumber = isvNumber; }
    public String getIsvName() { return isvName; }
    public void setIsvName(String isvName) { this.isvName = isvName; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    @Override
    public String toString() {
        return isvNumber + "/" + prodNumber + " " + version;
    }
}
