/*
 * Fills in derived fields on person records and builds query filters over their user types. A
 * person's name is turned into full and abbreviated pinyin, and the full pinyin yields a unique
 * username. To find one, names already stored in bos_user are merged into a caller-supplied set,
 * and an increasing number is appended until the name is unused. A default avatar image is created
 * for people without one. User types live in two forms on the record, the "usertypes" collection
 * of entries holding fbasedataid and the comma-joined "usertype" id string. parseUserType brings
 * one form in line with the other, and the LIKE filters depend on that comma-joined format.
 */
package kd.bos.base.utils.user;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.image.ImageParam;
import kd.bos.base.utils.image.ImageUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.HZPinyin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 人员帮助类
 *
 */
public class UserUtils {

    /**
     * Private constructor blocks instantiation; every member is static.
     */
    private UserUtils() {

    }

    /** logger */
    private static Log logger = LogFactory.getLog(UserUtils.class);

    /**
     * Cap applied to the formatted full pinyin in getFullSpellByName.
     */
    public static final int LENGTH_LIMIT_FULL_PINYIN_ = 100;

    /**
     * Cap applied to the formatted abbreviated pinyin in getFirstSpellByName.
     */
    public static final int LENGTH_LIMIT_SIMPLE_PINYIN = 50;

    public static final int USERNAME_MIN_LENGTH = 1;

    /**
     * Longer pinyin is cut to this length before suffixing, and doGetUserNameByFullPinyin shortens
     * the base until base plus number fits within it.
     */
    public static final int USERNAME_MAX_LENGTH = 32;

    /**
     * Subfolder appended to the bos_user image folder to hold generated avatars.
     */
    public static final String FOLDER_AVATAR = "avatar";

    /**
     * usertype reached through a user reference, for filtering entities that point at a user
     * rather than the user itself.
     */
    private static final String USER_USERTYPE = "user.usertype";

    /**
     * 姓名转拼音
     *
     * @param userObj 人员DynamicObject数据
     * @param existsUserNames 已存在的userName，避免一次事务中重复
     */
    public static void transUserNamePinyin(DynamicObject userObj, Set<String> existsUserNames) {
        // A blank name leaves the record unchanged. Each of the three fields is filled only when
        // blank, so values already entered are kept.
        String name = userObj.getString("name");
        if (StringUtils.isBlank(name)) {
            return;
        }
        // 获取姓名全拼
        String fullPinyin = getFullSpellByName(name);

        // 设置全拼字段
        if (StringUtils.isBlank(userObj.get("fullpinyin"))) {
            userObj.set("fullpinyin", fullPinyin);
        }
        // 设置用户名字段
        if (StringUtils.isBlank(userObj.get("username"))) {
            // The username is derived from the freshly computed fullPinyin, not from the stored
            // fullpinyin field, so a manually entered full pinyin does not affect it. If the
            // pinyin conversion failed, fullPinyin is "" and the username becomes "".
            userObj.set("username", getUserNameByFormatedFullPinyin(userObj.getLong("id"), fullPinyin,
                existsUserNames));
        }
        // 如果简拼为空
        if (StringUtils.isBlank(userObj.get("simplepinyin"))) {
            userObj.set("simplepinyin", getFirstSpellByName(name));
        }
    }

    /**
     * 通过人员姓名获取全拼
     * 
     * @param name 姓名
     * @return 全拼
     */
    public static String getFullSpellByName(String name) {
        // Stays "" if the conversion throws, so callers always get a non-null string.
        String fullPinyin = "";
        try {
            fullPinyin = HZPinyin.getFullSpell(name, "");
            // Strips '^' and non-alphanumerics, then caps the result at 100 characters.
            fullPinyin = formatNameSpell(fullPinyin);
            if (fullPinyin.length() > LENGTH_LIMIT_FULL_PINYIN_) {
                fullPinyin = fullPinyin.substring(0, LENGTH_LIMIT_FULL_PINYIN_);
            }
        } catch (UnsupportedEncodingException e) {
            // The failure is only logged and "" is returned, so the caller sees an empty spelling
            // rather than an exception.
            logger.info("翻译人员姓名全拼失败：" + e.getMessage(), e);
        }
        return fullPinyin;
    }

    /**
     * 通过人员姓名获取简拼
     * 
     * @param name 姓名
     * @return 简拼
     */
    public static String getFirstSpellByName(String name) {
        String firstSpell = "";
        try {
            firstSpell = HZPinyin.getFirstSpell(name);
            // Same cleanup as the full spelling, capped at 50 characters.
            firstSpell = formatNameSpell(firstSpell);
            if (firstSpell.length() > LENGTH_LIMIT_SIMPLE_PINYIN) {
                firstSpell = firstSpell.substring(0, LENGTH_LIMIT_SIMPLE_PINYIN);
            }
        } catch (UnsupportedEncodingException e) {
            logger.info("翻译人员姓名简拼失败：" + e.getMessage(), e);
        }
        return firstSpell;
    }

    /**
     * 根据全拼生成用户名
     * 
     * @param fullPingyin 全拼
     * @param existsUserNames 已存在的userName，避免一次事务中重复
     * @return 用户名
     */
    public static String getUserNameByFullPinyin(long userId, String fullPingyin, Set<String> existsUserNames) {
        // Formats the spelling first, so raw input such as "Li Ming" becomes "LiMing" before the
        // name is made unique.
        return getUserNameByFormatedFullPinyin(userId, formatNameSpell(fullPingyin), existsUserNames);
    }

    /**
     * 根据全拼生成用户名
     * 
     * @param userId 人员ID
     * @param fullPingyin 已格式化的全拼
     * @param existsUserNames 已存在的userName，避免一次事务中重复
     * @return
     */
    public static String getUserNameByFormatedFullPinyin(long userId, String fullPingyin, Set<String> existsUserNames) {
        // Blank input returns "" without querying existing usernames.
        if (StringUtils.isBlank(fullPingyin)) {
            return "";
        }
        // 长度进行截取
        int length = fullPingyin.length();
        if (length > USERNAME_MAX_LENGTH) {
            // For example, a 40-character spelling keeps only its first 32 characters.
            fullPingyin = fullPingyin.substring(0, USERNAME_MAX_LENGTH);
        } else if (length < USERNAME_MIN_LENGTH) {
            // 默认user_+姓名全拼
            fullPingyin = "user_" + fullPingyin;
        }
        return doGetUserNameByFullPinyin(userId, fullPingyin, existsUserNames);
    }

    /**
     * Removes everything except letters and digits. Example: "Li Ming-2" becomes "LiMing2", and
     * blank input gives "".
     */
    public static String formatNameSpell(String fullPingyin) {
        if (StringUtils.isBlank(fullPingyin)) {
            return "";
        }
        // 多音字去掉^
        fullPingyin = fullPingyin.replace("^", "");
        // 其他非法字符删除
        fullPingyin = fullPingyin.replaceAll("[^a-z^A-Z^0-9]", "");
        return fullPingyin;
    }

    /**
     * Stored names that start with the base are added to the caller's set, which is therefore
     * mutated and accumulates names across calls in one batch. With a null set, the database names
     * are used only for this call. The chosen name is added to the set so a later call in the same
     * batch cannot pick it again.
     */
    private static String doGetUserNameByFullPinyin(long userId, String fullPingyin, Set<String> existsUserNames) {
        Set<String> dbUserNames = getExistsUserNames(userId, fullPingyin);
        if (existsUserNames == null) {
            existsUserNames = dbUserNames;
        } else {
            existsUserNames.addAll(dbUserNames);
        }
        // Number 0 means the bare base is tried first.
        String userName = addNumberToUserName(fullPingyin, fullPingyin, existsUserNames, 0);
        if (userName.length() > USERNAME_MAX_LENGTH) {
            // 加序号后超长，缩短全拼后重新生成
            fullPingyin = fullPingyin.substring(0, fullPingyin.length() - 1);
            return doGetUserNameByFullPinyin(userId, fullPingyin, existsUserNames);
        } else {
            existsUserNames.add(userName);
        }
        return userName;
    }

    /**
     * Returns every stored username beginning with the prefix, which covers all numbered variants
     * such as "liming", "liming1" and "liming12". The record with userId is skipped so a user
     * being re-saved does not collide with its own name.
     */
    public static Set<String> getExistsUserNames(long userId, String fullPingyin) {
        Set<String> existsUserNames = new HashSet<>();
        // 获取列表
        QFilter usernameFilter = QFilter.like("username", fullPingyin + "%");
        QFilter[] filters = new QFilter[] {usernameFilter};
        // Read through the business-data cache, keyed by primary key, loading only the username
        // property.
        Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache("bos_user", "username", filters);
        if (userObjMap != null && !userObjMap.isEmpty()) {
            // 遍历用户列表
            for (DynamicObject userObj : userObjMap.values()) {
                // 排除
                if (userId == (Long)userObj.getPkValue()) {
                    continue;
                }
                existsUserNames.add(userObj.getString("username"));
            }
        }
        return existsUserNames;
    }

    /**
     * Tries baseUserName + 1, + 2, and so on until the name is absent from the set. Example: with
     * {"li", "li1"} taken and base "li", the calls go "li" → "li1" → "li2", and "li2" is returned.
     * Each taken suffix adds one level of recursion.
     */
    private static String addNumberToUserName(String baseUserName, String newUserName, Set<String> existsUserNames,
        int number) {
        if (existsUserNames.contains(newUserName)) {
            int newNumber = number + 1;
            newUserName = baseUserName + newNumber;
            return addNumberToUserName(baseUserName, newUserName, existsUserNames, newNumber);
        }
        return newUserName;
    }

    /**
     * 创建用户头像
     * 
     * @param userObjList 用户行数据
     */
    public static void createAvatar(List<DynamicObject> userObjList) {
        if (CollectionUtils.isEmpty(userObjList)) {
            return;
        }
        // Converts to an array and delegates; null or empty lists do nothing.
        createAvatar(userObjList.toArray(new DynamicObject[userObjList.size()]));
    }

    /**
     * 创建用户头像
     * 
     * @param userObjArr 用户行数据
     */
    public static void createAvatar(DynamicObject[] userObjArr) {
        if (userObjArr == null || userObjArr.length == 0) {
            return;
        }
        // The folder is computed once for the whole batch.
        String userAvatarFolder = getUserImageAbstractFolder();
        // One try covers the whole loop, so an exception on one person stops processing of the
        // rest. People handled before it keep their new picturefield values, and the exception is
        // only logged.
        try {
            for (DynamicObject userObj : userObjArr) {
                String avatarPath = userObj.getString("picturefield");
                // Only people with no picture get a generated image. The path uses fullpinyin, so
                // transUserNamePinyin should run first to fill that field.
                if (StringUtils.isBlank(avatarPath)) {
                    // 缺省头像则创建
                    ImageParam imageParam = new ImageParam();
                    imageParam.setPath(createAvatarPath(userAvatarFolder, userObj));
                    imageParam.setWriting(getImageWriting(userObj.getString("name")));
                    imageParam.setCreateNewFileWhenExists(true);
                    ImageUtils.uploadImage(imageParam);
                    // Stores the uploaded image's path on the record; the caller is responsible
                    // for saving it.
                    userObj.set("picturefield", imageParam.getPath());
                }
            }
        } catch (Exception e) {
            logger.info("创建人员头像发生异常：" + e.getMessage(), e);
        }
    }

    /**
     * 获取人员图片抽象的文件夹
     *
     * @return
     */
    public static String getUserImageAbstractFolder() {
        String userAvatarFolder = ImageUtils.getImageAbstractFolder("bos_user");
        // Example: image folder F for bos_user gives "Favatar/", so F is expected to end with a
        // separator.
        userAvatarFolder += UserUtils.FOLDER_AVATAR + "/";
        return userAvatarFolder;
    }

    /**
     * 生成头像相对路径
     * 
     * @param userAvatarFolder 头像图片根目录
     * @param userObj 人员对象
     * @return
     */
    private static String createAvatarPath(String userAvatarFolder, DynamicObject userObj) {
        // Builds folder + fullpinyin + "-" + short UUID + ".png", so two people with the same
        // pinyin still get distinct files, for example "…/avatar/liming-<uuid>.png".
        StringBuilder path = new StringBuilder(userAvatarFolder);
        path.append(userObj.getString("fullpinyin"));
        path.append("-");
        path.append(BaseUtils.generateShortUUID());
        path.append(".png");
        return path.toString();
    }

    /**
     * 生成头像文字
     * 
     * @param name 用户姓名
     * @return 头像文字
     */
    private static String getImageWriting(String name) {
        // Picks the text drawn on the avatar: a blank name gives "".
        if (StringUtils.isBlank(name)) {
            return "";
        }
        // Spaces are removed first, so "Li Ming" is treated as "LiMing".
        String tempName = name.replace(" ", "");
        char[] chars = tempName.toCharArray();
        int len = chars.length;
        // One character (or none) is used as is.
        if (len < 2) {
            return tempName;
        }
        String lastChar = String.valueOf(chars[len - 1]);
        // Preference order is the last character if Chinese, then the first, then the second,
        // otherwise the first two characters. Example: "王小明" gives "明", and "Tom" gives "To".
        if (BaseUtils.isChinese(lastChar)) {
            return lastChar;
        }
        String fistChar = String.valueOf(chars[0]);
        if (BaseUtils.isChinese(fistChar)) {
            return fistChar;
        }
        String secondChar = String.valueOf(chars[1]);
        if (BaseUtils.isChinese(secondChar)) {
            return secondChar;
        }
        return fistChar + secondChar;
    }

    /**
     * 解析人员用户类型
     * 
     * @param userObj 人员对象
     */
    public static void parseUserType(DynamicObject userObj) {
        // Loads all enabled user types on every call; for batches, pass a preloaded map to the
        // two-argument overload instead.
        parseUserType(userObj, getAllUserType());
    }

    /**
     * 解析人员用户类型
     * 
     * @param userObj 人员对象
     * @param userTypeMap 用户类型<Long, DynamicObject>
     */
    public static void parseUserType(DynamicObject userObj, Map<Object, DynamicObject> userTypeMap) {
        // Works in one of two directions. A non-empty "usertypes" collection wins: the "usertype"
        // string is rebuilt from it, for example entries with ids 1 and 3 give "1,3", and the
        // existing string is ignored. Otherwise the string is parsed and the collection is filled
        // from it.
        if (userObj == null) {
            return;
        }
        if (userTypeMap == null) {
            userTypeMap = getAllUserType();
        }
        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        if (!CollectionUtils.isEmpty(userTypesCol)) {
            StringJoiner sj = new StringJoiner(",");
            for (DynamicObject userTypeEditObj : userTypesCol) {
                DynamicObject userTypeObj = userTypeEditObj.getDynamicObject("fbasedataid");
                if (userTypeObj != null) {
                    sj.add(userTypeObj.getPkValue().toString());
                }
            }
            userObj.set("usertype", sj.toString());
            return;
        }
        String paramUserTypeStr = userObj.getString("usertype");
        String[] paramUserTypeArr = paramUserTypeStr.split(",");

        List<Long> paramUserTypeList = new ArrayList<>(paramUserTypeArr.length);

        // Blank parts are skipped, so "2,,5" gives [2, 5]; a non-numeric part makes Long.valueOf
        // throw NumberFormatException.
        for (String userTypeId : paramUserTypeArr) {
            if (StringUtils.isNotBlank(userTypeId)) {
                paramUserTypeList.add(Long.valueOf(userTypeId));
            }
        }
        if (paramUserTypeList.isEmpty()) {
            // With no ids, a record loaded from the database is left untouched, while a new record
            // defaults to type id 1.
            if (userObj.getDataEntityState().getFromDatabase()) {
                return;
            }
            paramUserTypeList.add(Long.valueOf("1"));
        }
        // New entries are created with the collection's own element type so they can be added to
        // it.
        DynamicObjectType userTypesDynamicObjectType = userTypesCol.getDynamicObjectType();
        StringJoiner sj = new StringJoiner(",");

        // Ids missing from userTypeMap are dropped from both forms. Example: "1,99" where 99 is
        // not an enabled type yields one entry for 1 and usertype "1".
        for (Long userTypeId : paramUserTypeList) {
            DynamicObject userTypeObj = userTypeMap.get(userTypeId);
            if (userTypeObj != null) {
                DynamicObject userTypeEditObj = new DynamicObject(userTypesDynamicObjectType);
                userTypeEditObj.set("fbasedataid", userTypeObj);
                userTypesCol.add(userTypeEditObj);
                sj.add(Long.toString(userTypeId));
            }
        }
        userObj.set("usertype", sj.toString());
    }

    /**
     * 获取所有用户类型
     * 
     * @return Map<Object, DynamicObject>
     */
    public static Map<Object, DynamicObject> getAllUserType() {
        return getAllUserType(null, false);
    }

    /**
     * 获取所有用户类型
     * 
     * @param onlyVisible true：只获取可见 false：获取所有
     * @return Map<Object, DynamicObject>
     */
    public static Map<Object, DynamicObject> getAllUserType(String category, boolean onlyVisible) {
        // Only enabled types are loaded; category and visibility narrow the result only when
        // given. With onlyVisible false, hidden types are included too.
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        if (StringUtils.isNotBlank(category)) {
            enableFilter = enableFilter.and(new QFilter("category", "=", category));
        }
        if (onlyVisible) {
            enableFilter = enableFilter.and(new QFilter("isvisible", "=", Boolean.TRUE));
        }

        QFilter[] filters = new QFilter[] {enableFilter};
        // The returned map is keyed by primary key.
        return BusinessDataServiceHelper.loadFromCache("bos_usertype", filters);
    }

    /**
     * 获取所有用户类型ID
     * 
     * @param onlyVisible true：只获取可见 false：获取所有
     * @return List<Long>
     */
    public static List<Long> getAllUserTypeId(String category, boolean onlyVisible) {
        // An empty result gives an empty list; otherwise each map key is cast to Long.
        Map<Object, DynamicObject> userTypeObjMap = getAllUserType(category, onlyVisible);
        if (CollectionUtils.isEmpty(userTypeObjMap)) {
            return new ArrayList<>(0);
        }
        List<Long> userTypeIds = new ArrayList<>(userTypeObjMap.size());
        for (Map.Entry<Object, DynamicObject> entry : userTypeObjMap.entrySet()) {
            userTypeIds.add((Long)entry.getKey());
        }
        return userTypeIds;
    }

    /**
     * 获取用户类型的过滤器，判断字段“用户类型”包含“可见的用户类型”
     * 
     * @return
     */
    public static QFilter getVisibleUserTypeJoinFilter() {
        // A null category means visible types of every category.
        return getUserTypesLikeFilter(getUserTypeByCategory(null));
    }

    /**
     * 获取用户类型的过滤器，判断字段“用户类型”包含“该类别下可见的用户类型”
     * 
     * @return
     */
    public static QFilter getUserTypeJoinFilter(String category) {
        return getUserTypesLikeFilter(getUserTypeByCategory(category));
    }

    /**
     * 获取用户类型ID的列表
     * 
     * @param category 类别
     * @return List<Long>
     */
    public static List<Long> getUserTypeByCategory(String category) {
        // Only visibility (and optionally category) is filtered here; there is no enable
        // condition, unlike getAllUserType.
        QFilter visibleFilter = new QFilter("isvisible", "=", Boolean.TRUE);
        if (StringUtils.isNotBlank(category)) {
            QFilter categoryFilter = new QFilter("category", "=", category);
            visibleFilter = visibleFilter.and(categoryFilter);
        }
        QFilter[] filters = new QFilter[] {visibleFilter};
        Map<Object, DynamicObject> usertypeObjMap = BusinessDataServiceHelper.loadFromCache("bos_usertype", filters);
        if (CollectionUtils.isEmpty(usertypeObjMap)) {
            return new ArrayList<>(0);
        }
        List<Long> ids = new ArrayList<>(usertypeObjMap.size());
        for (DynamicObject usertypeObj : usertypeObjMap.values()) {
            ids.add(Long.valueOf(usertypeObj.getLong("id")));
        }
        return ids;
    }

    /**
     * 获取用户类型的过滤器，判断字段“用户类型”包含“用户类型”
     * 
     * @param userTypeId
     * @return
     */
    public static QFilter getUserTypeJoinFilter(long userTypeId) {
        return getUserTypeLikeFilter(Long.toString(userTypeId));
    }

    /**
     * 获取用户类型的过滤器，判断字段“用户类型”不等于“用户类型”
     * 
     * @param userTypeId
     * @return
     */
    public static QFilter getUserTypeJoinNotEqualsFilter(String userTypeId) {
        // Compares the whole comma-joined string, so a user whose usertype is "1,5" still passes a
        // != "1" test.
        return new QFilter("usertype", "!=", userTypeId);
    }

    /**
     * 获取用户类型的过滤器
     * 
     * @param userTypeId
     * @return
     */
    public static QFilter getUserTypeJoinNotEqualsFilter(long userTypeId) {
        return getUserTypeJoinNotEqualsFilter(Long.toString(userTypeId));
    }

    /**
     * 获取用户类型的过滤器，判断字段“用户类型”包含“用户类型列表”
     * 
     * @param userTypeIds
     * @return
     */
    public static QFilter getUserTypeJoinFilter(List<Long> userTypeIds) {
        return getUserTypesLikeFilter(userTypeIds);
    }

    /**
     * 获取用户类型的过滤器，判断字段“用户类型”包含“该类别下的用户类型列表”
     * 
     * @param category 类别
     * @param userTypeIds
     * @return
     */
    public static QFilter getUserTypeJoinFilter(String category, List<Long> userTypeIds) {
        // An empty id list gives an "id in ()" filter, which matches no row.
        if (CollectionUtils.isEmpty(userTypeIds)) {
            return new QFilter("id", "in", new ArrayList<>(0));
        }
        // Copies the list so retainAll does not change the caller's list. The result keeps only
        // ids that are also visible types of the category; if none remain, getUserTypesLikeFilter
        // returns a "usertype in ()" filter.
        List<Long> userTypeByCategory = new ArrayList<>(userTypeIds);
        if (StringUtils.isNotBlank(category)) {
            userTypeByCategory.retainAll(getUserTypeByCategory(category));
        }
        return getUserTypeJoinFilter(userTypeByCategory);
    }

    /**
     * 获取字段“用户类型”的LIKE过滤器
     * 
     * @param userTypeIds 用户类型列表
     * @return QFilter 过滤器
     */
    public static QFilter getUserTypesLikeFilter(List<Long> userTypeIds) {
        // A null list returns null, so callers must handle a null filter. An empty list returns a
        // filter that matches nothing. Otherwise the per-id filters are combined with OR, so a
        // record matches if it holds any of the ids.
        QFilter userTypeFilter = null;
        if (userTypeIds == null) {
            return null;
        }
        if (userTypeIds.isEmpty()) {
            userTypeFilter = new QFilter("usertype", "in", userTypeIds);
        } else {
            for (Long userTypeId : userTypeIds) {
                if (userTypeFilter == null) {
                    userTypeFilter = getUserTypeLikeFilter(Long.toString(userTypeId));
                } else {
                    userTypeFilter = userTypeFilter.or(getUserTypeLikeFilter(Long.toString(userTypeId)));
                }
            }
        }
        return userTypeFilter;
    }

    /**
     * 获取字段“用户类型”的LIKE过滤器
     * 
     * @param userTypeId 用户类型ID
     * @return QFilter 过滤器
     */
    public static QFilter getUserTypeLikeFilter(String userTypeId) {
        // Matches the id as a whole element of the comma-joined string: the id alone, first, last,
        // or in the middle. Example for id 5: "5", "5,7", "3,5" and "3,5,7" match, but "15,7" and
        // "3,15" do not, because a comma or the string boundary must surround the id.
        QFilter userTypeFilter = new QFilter("usertype", "=", userTypeId);
        userTypeFilter = userTypeFilter.or(QFilter.like("usertype", userTypeId + ",%"));
        userTypeFilter = userTypeFilter.or(QFilter.like("usertype", "%," + userTypeId));
        userTypeFilter = userTypeFilter.or(QFilter.like("usertype", "%," + userTypeId + ",%"));
        return userTypeFilter;
    }

    /**
     * 获取“用户类型”引用字段的LIKE过滤器
     * 
     * @param userTypeId 用户类型ID
     * @return QFilter 过滤器
     */
    public static QFilter getUserTypeRefLikeFilter(String userTypeId) {
        // Same four forms as getUserTypeLikeFilter, applied to the usertype of a referenced user.
        QFilter userTypeFilter = new QFilter(USER_USERTYPE, "=", userTypeId);
        userTypeFilter = userTypeFilter.or(QFilter.like(USER_USERTYPE, userTypeId + ",%"));
        userTypeFilter = userTypeFilter.or(QFilter.like(USER_USERTYPE, "%," + userTypeId));
        userTypeFilter = userTypeFilter.or(QFilter.like(USER_USERTYPE, "%," + userTypeId + ",%"));
        return userTypeFilter;
    }

    /**
     * 判断人员的用户类型是否属于某一类别
     *
     * @param userObj
     * @param category
     * @return
     */
    public static boolean checkUserTypeCategory(DynamicObject userObj, String category) {

        // Only the in-memory "usertypes" collection is read, not the "usertype" string, so the
        // collection must already be populated (see parseUserType).
        if (userObj == null || category == null) {
            return false;
        }

        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        if (CollectionUtils.isEmpty(userTypesCol)) {
            return false;
        }
        List<Object> userTypeIds = new ArrayList<>(userTypesCol.size());
        for (DynamicObject userTypeEditObj : userTypesCol) {
            DynamicObject userTypeObj = userTypeEditObj.getDynamicObject("fbasedataid");
            if (userTypeObj != null) {
                userTypeIds.add(userTypeObj.getPkValue());
            }
        }
        if (userTypeIds.isEmpty()) {
            return false;
        }
        // One exists query checks whether any of the person's type ids is a bos_usertype row with
        // the given category.
        QFilter idFilter = new QFilter("id", "in", userTypeIds);
        QFilter categoryFilter = new QFilter("category", "=", category);
        QFilter[] filters = new QFilter[] {idFilter, categoryFilter};
        return QueryServiceHelper.exists("bos_usertype", filters);
    }

    /**
     * 判断人员用户类型是否包含
     * 
     * @param userObj 人员对象
     * @param userTypeId 用户类型ID
     * @return boolean true：包含 false：不包含
     */
    public static boolean checkUserType(DynamicObject userObj, Long userTypeId) {
        // Checks only the in-memory "usertypes" collection. The match uses equals against each
        // referenced type's primary key, and a null argument returns false.
        if (userObj == null || userTypeId == null) {
            return false;
        }
        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        if (CollectionUtils.isEmpty(userTypesCol)) {
            return false;
        }
        for (DynamicObject userTypeEditObj : userTypesCol) {
            DynamicObject userTypeObj = userTypeEditObj.getDynamicObject("fbasedataid");
            if (userTypeObj != null && userTypeId.equals(userTypeObj.getPkValue())) {
                return true;
            }
        }
        return false;
    }
}
