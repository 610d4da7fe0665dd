// Stand-in for the platform: a product group of a cloud user and whether it is valid.
package kd.bos.license.api.bean;

import java.io.Serializable;

public class ProductGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private String group;
    private boolean valid;

    public ProductGroup() {
    }

    public ProductGroup(String group) {
        this.group = group;
    }

    public String getGroup() { return group; }
    public void setGroup(String group) { this.group = group; }
    public boolean isValid() { return valid; }
    public void setValid(boolean valid) { this.valid = valid; }
}
