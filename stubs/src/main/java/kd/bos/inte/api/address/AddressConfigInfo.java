// Stand-in for the platform: an address format (name, countries, field structure and layout) to commit.
package kd.bos.inte.api.address;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class AddressConfigInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private ILocaleString addressName;
    private String addressNumber;
    private List<Long> countryIds = new ArrayList<>();
    private int level;
    private Boolean admindivison = Boolean.FALSE;
    private Boolean defaultFormat = Boolean.FALSE;
    private List<AddressConfigStruct> addressConfigStructs = new ArrayList<>();
    private List<AddressConfigFormat> addressConfigFormats = new ArrayList<>();

    public ILocaleString getAddressName() {
        return addressName;
    }

    public void setAddressName(ILocaleString addressName) {
        this.addressName = addressName;
    }

    public String getAddressNumber() {
        return addressNumber;
    }

    public void setAddressNumber(String addressNumber) {
        this.addressNumber = addressNumber;
    }

    public List<Long> getCountryIds() {
        return countryIds;
    }

    public void setCountryIds(List<Long> countryIds) {
        this.countryIds = countryIds;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Boolean getAdmindivison() {
        return admindivison;
    }

    public void setAdmindivison(Boolean admindivison) {
        this.admindivison = admindivison;
    }

    public Boolean getDefaultFormat() {
        return defaultFormat;
    }

    public void setDefaultFormat(Boolean defaultFormat) {
        this.defaultFormat = defaultFormat;
    }

    public List<AddressConfigStruct> getAddressConfigStructs() {
        return addressConfigStructs;
    }

    public void setAddressConfigStructs(List<AddressConfigStruct> addressConfigStructs) {
        this.addressConfigStructs = addressConfigStructs;
    }

    public List<AddressConfigFormat> getAddressConfigFormats() {
        return addressConfigFormats;
    }

    public void setAddressConfigFormats(List<AddressConfigFormat> addressConfigFormats) {
        this.addressConfigFormats = addressConfigFormats;
    }

    /**
     * How one field is entered: shown, required, on a new line (each 0 or 1), its length and label.
     */
    public static class AddressConfigStruct implements Serializable {
        private static final long serialVersionUID = 1L;

        private AddressFieldEnum fieldNumber;
        private int show;
        private int mustInput;
        private int newLine;
        private AddressFieldLengthEnum fieldLength = AddressFieldLengthEnum.SHORTFIELD;
        private String defineTag;

        public AddressFieldEnum getFieldNumber() {
            return fieldNumber;
        }

        public void setFieldNumber(AddressFieldEnum fieldNumber) {
            this.fieldNumber = fieldNumber;
        }

        public int getShow() {
            return show;
        }

        public void setShow(int show) {
            this.show = show;
        }

        public int getMustInput() {
            return mustInput;
        }

        public void setMustInput(int mustInput) {
            this.mustInput = mustInput;
        }

        public int getNewLine() {
            return newLine;
        }

        public void setNewLine(int newLine) {
            this.newLine = newLine;
        }

        public AddressFieldLengthEnum getFieldLength() {
            return fieldLength;
        }

        public void setFieldLength(AddressFieldLengthEnum fieldLength) {
            this.fieldLength = fieldLength;
        }

        public String getDefineTag() {
            return defineTag;
        }

        public void setDefineTag(String defineTag) {
            this.defineTag = defineTag;
        }
    }

    /**
     * How one field appears in the combined address text: included, new line, trailing blank (each
     * 0 or 1), prefix, suffix and the attribute that replaces the raw value.
     */
    public static class AddressConfigFormat implements Serializable {
        private static final long serialVersionUID = 1L;

        private AddressFieldEnum fieldNumber;
        private int include;
        private int newLine;
        private int containblank;
        private String prefix;
        private String suffix;
        private AddressAttr addressAttrReplace = new AddressAttr();

        public AddressFieldEnum getFieldNumber() {
            return fieldNumber;
        }

        public void setFieldNumber(AddressFieldEnum fieldNumber) {
            this.fieldNumber = fieldNumber;
        }

        public int getInclude() {
            return include;
        }

        public void setInclude(int include) {
            this.include = include;
        }

        public int getNewLine() {
            return newLine;
        }

        public void setNewLine(int newLine) {
            this.newLine = newLine;
        }

        public int getContainblank() {
            return containblank;
        }

        public void setContainblank(int containblank) {
            this.containblank = containblank;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public AddressAttr getAddressAttrReplace() {
            return addressAttrReplace;
        }

        public void setAddressAttrReplace(AddressAttr addressAttrReplace) {
            this.addressAttrReplace = addressAttrReplace;
        }
    }

    /**
     * An address attribute (cts_address_attr) named by its number.
     */
    public static class AddressAttr implements Serializable {
        private static final long serialVersionUID = 1L;

        private String number;

        public AddressAttr() {
        }

        public AddressAttr(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
    }
}
