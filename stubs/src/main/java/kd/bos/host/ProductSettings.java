// Stand-in for the platform: the product settings: what the product hides, from the rows of t_host_blacklist (type, owner, value).
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.product.ProductSettingService;

public class ProductSettings implements ProductSettingService {

    /** The values of the type (for the owner, when given). */
    static List<String> values(String type, String owner) {
        return DB.query(DBRoute.meta, "SELECT fvalue FROM t_host_blacklist WHERE ftype = ?" + (owner == null ? "" : " AND fowner = ?") + " ORDER BY fvalue",
                owner == null ? new Object[] {type} : new Object[] {type, owner}, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                    return list;
                });
    }

    @Override
    public List<String> getFormDisVisitField(String formNum) {
        return values("field", formNum);
    }

    @Override
    public List<String> getCloudIdBlackList() {
        return values("cloud", null);
    }

    @Override
    public List<String> getAppIdBlackList() {
        return values("app", null);
    }

    @Override
    public List<String> getFormBlackList() {
        return values("form", null);
    }

    @Override
    public List<String> getFormBlackListByAppId(String appId) {
        return values("form", appId);
    }

    @Override
    public List<String> getFormIdBlackListByAppId(String appId) {
        return values("formid", appId);
    }
}
