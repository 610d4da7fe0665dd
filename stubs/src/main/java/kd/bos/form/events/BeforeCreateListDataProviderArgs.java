// Stand-in for the platform: BeforeCreateListDataProviderArgs.
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs {
    private kd.bos.mvc.list.ListDataProvider listDataProvider;

    public kd.bos.mvc.list.ListDataProvider getListDataProvider() { return listDataProvider; }
    public void setListDataProvider(kd.bos.mvc.list.ListDataProvider listDataProvider) { this.listDataProvider = listDataProvider; }
}
