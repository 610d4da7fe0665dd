// Stand-in for the platform: a text message to phones.
package kd.bos.message.api;

import java.io.Serializable;
import java.util.List;

public class ShortMessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String countryCode;
    private List<String> phone;
    private String signature;
    private String message;

    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public List<String> getPhone() { return phone; }
    public void setPhone(List<String> phone) { this.phone = phone; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
