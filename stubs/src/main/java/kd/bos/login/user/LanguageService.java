// Stand-in for the platform: the languages enabled for an account, read from the enabled-language table.
package kd.bos.login.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.login.model.Language;

public class LanguageService {

    public static List<Language> getAllLanguage(Account account) {
        return DB.query(DBRoute.base, "SELECT fnumber, fname FROM t_int_enabledlanguagenew WHERE fenabledlang = '1'", null, rs -> {
            List<Language> list = new ArrayList<>();
            while (rs.next()) {
                list.add(new Language(rs.getString(1), rs.getString(2)));
            }
            return list;
        });
    }
}
