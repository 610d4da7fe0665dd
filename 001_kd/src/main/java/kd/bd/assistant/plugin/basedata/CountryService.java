/*
 * Wraps AdminDivisionService.isSystem for the bd_country entity. It checks the issystem field by
 * id or by number and passes the int argument through unchanged.
 */
package kd.bd.assistant.plugin.basedata;

public class CountryService{
    private final AdminDivisionService adminDivisionService;
    public CountryService(){
        this.adminDivisionService = new AdminDivisionService();
    }

    public boolean isSystemFromId(String val,int no){
        return adminDivisionService.isSystem(val,"bd_country","id","issystem",no);
    }
    public boolean isSystemFromNumber(String val,int no){
        return adminDivisionService.isSystem(val,"bd_country","number","issystem",no);
    }
}
