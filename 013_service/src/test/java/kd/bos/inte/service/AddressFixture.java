/*
 * info only fills an AddressConfigInfo and touches no table, so a test can call it alone to build
 * a variant, such as a non-default one. config first seeds every row the format refers to: the
 * country, the two divisions, the division attribute and the presets. It then commits info(true)
 * through the service and hands back the new id. All these inserts use fixed ids, so calling
 * config twice without a reset inserts the same ids again.
 */
package kd.bos.inte.service;

import static kd.bos.inte.service.InteTestData.sql;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.inte.api.IInteService;
import kd.bos.inte.api.address.AddressCommitResult;
import kd.bos.inte.api.address.AddressConfigInfo;
import kd.bos.inte.api.address.AddressFieldEnum;
import kd.bos.inte.api.address.AddressFieldLengthEnum;

/** China with two levels of divisions, the address field presets, and a default format: country, divisions (the second by its code), then "No. " street 1. */
final class AddressFixture {
    /**
     * The preset field numbers in sequence order. Entry i is stored with id 300 + i and sequence i
     * + 1, so "countryid" gets 300 and 1, and "detail", the 21st entry, gets 320 and 21.
     */
    private static final String[] PRESETS = {"countryid", "admindivision1", "admindivision2", "street1", "street2", "housenum",
        "housenum2", "building", "floor", "roomnum", "postcode1", "postcode2", "postcode3", "postcodeext", "pobox",
        "address1", "address2", "address3", "address4", "address5", "detail"};

    private AddressFixture() {
    }

    static AddressConfigInfo info(boolean isDefault) {
        AddressConfigInfo info = new AddressConfigInfo();
        info.setAddressName(new LocaleString("China format"));
        info.setAddressNumber("CN");
        info.setCountryIds(List.of(86L));
        info.setLevel(2);
        info.setAdmindivison(Boolean.TRUE);
        info.setDefaultFormat(isDefault);
        List<AddressConfigInfo.AddressConfigStruct> structs = new ArrayList<>();
        // All three fields are shown and short. Only street 1 gets mustInput 5, while both
        // divisions get 0.
        for (AddressFieldEnum f : new AddressFieldEnum[] {AddressFieldEnum.ADMINDIVISION1, AddressFieldEnum.ADMINDIVISION2, AddressFieldEnum.STREET1}) {
            AddressConfigInfo.AddressConfigStruct s = new AddressConfigInfo.AddressConfigStruct();
            s.setFieldNumber(f);
            s.setShow(1);
            s.setMustInput(f == AddressFieldEnum.STREET1 ? 5 : 0);
            s.setFieldLength(AddressFieldLengthEnum.SHORTFIELD);
            structs.add(s);
        }
        info.setAddressConfigStructs(structs);
        List<AddressConfigInfo.AddressConfigFormat> formats = new ArrayList<>();
        // The country leads the format although it has no struct entry above. Every part has
        // include and containblank set to 1, and only street 1 carries a prefix.
        for (AddressFieldEnum f : new AddressFieldEnum[] {AddressFieldEnum.COUNTRYID, AddressFieldEnum.ADMINDIVISION1, AddressFieldEnum.ADMINDIVISION2, AddressFieldEnum.STREET1}) {
            AddressConfigInfo.AddressConfigFormat fm = new AddressConfigInfo.AddressConfigFormat();
            fm.setFieldNumber(f);
            fm.setInclude(1);
            fm.setContainblank(1);
            fm.setPrefix(f == AddressFieldEnum.STREET1 ? "No. " : "");
            fm.setSuffix("");
            // The second division is printed through the "divisioncode" attribute, which config
            // seeds as the admindivision column "number".
            if (f == AddressFieldEnum.ADMINDIVISION2) {
                fm.setAddressAttrReplace(new AddressConfigInfo.AddressAttr("divisioncode"));
            }
            formats.add(fm);
        }
        info.setAddressConfigFormats(formats);
        return info;
    }

    /** Seeds the base data and commits the default format through the service; returns its id. */
    static long config(IInteService service) {
        // Shenzhen (1002) is a level-2 child of Guangdong (1001), both under country 86. This
        // matches the two levels and the country id that info sets.
        sql("INSERT INTO t_bd_country (fid, fnumber, fname) VALUES (86, 'CN', 'China')");
        sql("INSERT INTO t_bd_admindivision (fid, fnumber, fname, flevel, fparentid, fcountryid) VALUES (1001, 'GD', 'Guangdong', 1, 0, 86)");
        sql("INSERT INTO t_bd_admindivision (fid, fnumber, fname, flevel, fparentid, fcountryid) VALUES (1002, 'SZ', 'Shenzhen', 2, 1001, 86)");
        sql("INSERT INTO t_cts_address_attr (fid, fnumber, ftype, fcolumnname) VALUES (400, 'divisioncode', 'admindivision', 'number')");
        for (int i = 0; i < PRESETS.length; i++) {
            sql("INSERT INTO t_cts_addresspreconfig (fid, fnumber, fseq) VALUES (?, ?, ?)", 300 + i, PRESETS[i], i + 1);
        }
        // A failed commit becomes an exception carrying the service's message, so the calling test
        // stops there instead of going on without an id.
        AddressCommitResult r = service.commitAddressConfig(info(true));
        if (!r.getSuccess()) {
            throw new IllegalStateException(String.valueOf(r.getErrorMsg()));
        }
        return r.getId();
    }
}
