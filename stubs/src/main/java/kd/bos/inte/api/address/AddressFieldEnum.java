// Stand-in for the platform: the address fields; a lower-cased name is the field's preconfig number.
package kd.bos.inte.api.address;

public enum AddressFieldEnum {
    STREET1,
    STREET2,
    HOUSENUM,
    HOUSENUM2,
    BUILDING,
    FLOOR,
    ROOMNUM,
    POSTCODE1,
    POSTCODE2,
    POSTCODE3,
    POSTCODEEXT,
    POBOX,
    ADDRESS1,
    ADDRESS2,
    ADDRESS3,
    ADDRESS4,
    ADDRESS5,
    DETAIL,
    COUNTRYID,
    ADMINDIVISION1,
    ADMINDIVISION2,
    ADMINDIVISION3,
    ADMINDIVISION4,
    ADMINDIVISION5,
    ADMINDIVISION6
}
