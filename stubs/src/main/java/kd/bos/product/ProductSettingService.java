// Stand-in for the platform: the product settings service contract (black-listed form fields).
package kd.bos.product;

public interface ProductSettingService {
    /** The fields of the form the standard product's black list forbids. */
    java.util.List<String> getFormDisVisitField(String formNum);

    /** The clouds the product hides. */
    java.util.List<String> getCloudIdBlackList();

    /** The apps the product hides. */
    java.util.List<String> getAppIdBlackList();

    /** The numbers of every form the product hides. */
    java.util.List<String> getFormBlackList();

    /** The numbers of the app's forms the product hides. */
    java.util.List<String> getFormBlackListByAppId(String appId);

    /** The ids of the app's forms the product hides. */
    java.util.List<String> getFormIdBlackListByAppId(String appId);
}
