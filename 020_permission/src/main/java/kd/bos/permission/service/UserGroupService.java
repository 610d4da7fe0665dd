/*
 * Stores and reads two kinds of relation rows: user-to-group memberships (bos_usergroupstaff) and
 * group-to-group inheritance links (perm_usrgrp_inh). The four write methods share one pattern.
 * Each validates its arguments, runs inside TX.required(), confirms ids through loadFromCache and
 * keeps only ids that exist, then deletes (cancel), deletes and re-inserts (replace) or inserts
 * only missing rows (add), as chosen by AssignModEnum. Each reports failures through its boolean
 * result and the text it appends to processInfo. The inheritance writers first take a two-way
 * snapshot of the graph from getAllInheritInfo and skip any new link that existCircularInheritance
 * says would close a loop. On the read side, searchDB loads all inheritance rows and
 * getAllParentOrChildrenGroup walks them for ancestors or descendants; getAllUsersIdByUsrGrpId and
 * getAllRelativeGroup build on that walk, and initTree draws groups and their inherited children
 * into a TreeView.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 用户组相关业务接口类
 *
 */
public class UserGroupService {
    /**
     * Membership entity: each row links one user to one user group, and every membership written
     * or deleted by the assign methods is a row of this type.
     */
    public static final String  USERGROUPREL_MAIN_ENTITY_TYPE                   = "bos_usergroupstaff";

    public static final String  USERGROUPREL_PROP_USER                          = "user";
    /**
     * The _id forms read the referenced key straight from rows loaded with only the reference
     * property, as the add branches do when they subtract existing pairs.
     */
    public static final String  USERGROUPREL_PROP_USER_ID                       = "user_id";
    public static final String  USERGROUPREL_PROP_USERGROUP                     = "usergroup";
    public static final String  USERGROUPREL_PROP_USERGROUP_ID                  = "usergroup_id";

    /**
     * Inheritance entity: each row says that the group in children inherits the group in parent,
     * and together the rows form the directed graph checked for cycles.
     */
    public static final String  USERGROUP_INH_MAIN_ENTITY_TYPE                  = "perm_usrgrp_inh";

    public static final String  USERGROUP_INH_PROP_PARENT                        = "parent";
    public static final String  USERGROUP_INH_PROP_CHILDREN                      = "children";
    public static final String  USERGROUP_INH_PROP_PARENT_ID                     = "parent_id";
    public static final String  USERGROUP_INH_PROP_CHILDREN_ID                   = "children_id";
    /**
     * Both fields are filled on every inserted inheritance row, with the current request user's id
     * and the current time.
     */
    public static final String  USERGROUP_INH_PROP_CREATERFIELD                  = "createrfield";
    public static final String  USERGROUP_INH_PROP_CREATEDATEFIELD               = "createdatefield";

    public static final String  USERGROUP_MAIN_ENTITY_TYPE                      = "bos_usergroup";
    public static final String  USERGROUP_PROP_USER                           = "user";
    public static final String  USERGROUP_PROP_USERGROUP                        = "usergroup";

    public static final String  USER_MAIN_ENTITY_TYPE                           = "bos_user";


    /**
     * Depth cap for existCircularInheritance: once nesting reaches this count the search stops and
     * reports no cycle, so longer chains are not examined.
     */
    public static final int    RECURSIVE_MAX_LEVEL                             = 100;

    private static final Log   logger  = LogFactory.getLog(UserGroupService.class);


    /**
      * 将用户指定给多个用户组
      *
      * @param userId          用户id
      * @param userGroupIds    要指定的用户组的id列表。清除时该参数可为空
      * @param mode            操作指定，新增/替换/清除用户与用户组之间的关系
      * @param processInfo     错误信息（执行失败时的原因）
      * 
      * @return 执行成功 true
      */
    public static boolean userAssignUserGroups(Long userId, List<Long> userGroupIds, AssignModEnum mode, StringBuilder processInfo){
        // A null processInfo is replaced by a local builder, so messages are still written but the
        // caller never sees them; text is appended, so a reused builder keeps its earlier
        // messages.
        if ( processInfo == null ){
            processInfo = new StringBuilder();
        }
        // Zero is rejected the same way as null and never reaches the database.
        if ( userId == null || userId == 0L ){
            processInfo.append( "userId can't be null or 0L" );
            return false;
        }
        if ( mode == null ){
            processInfo.append( "mode can't be null" );
            return false;
        }
        // 当操作模式不为取消，且userGroupIds为空时，直接返回
        boolean userGroupIdsIsEmpty = userGroupIds == null || userGroupIds.isEmpty();
        // Only cancel mode accepts an empty list, where it means every group of this user; add and
        // replace fail here before any transaction is opened.
        if ( AssignModEnum.ASSIGNMODE_CANCEL != mode && userGroupIdsIsEmpty ){
            processInfo.append( "userGroupIds can't be null or empty when it isn't cancel mode" );
            return false;
        }

        // All reads and writes below share one transaction; early returns that come before any
        // write leave nothing to undo, and the catch block marks rollback so a delete followed by
        // a failing save is not kept.
        try ( TXHandle h = TX.required() ){
            try {
                // 首先验证用户Id是否存在
                Map< Object, DynamicObject > userMapLoadFromCache = BusinessDataServiceHelper.loadFromCache(
                        new Object[]{ userId }, USER_MAIN_ENTITY_TYPE );
                // loadFromCache keyed by id yields no entry for an unknown id, so an empty map
                // means the user does not exist.
                if ( userMapLoadFromCache == null || userMapLoadFromCache.isEmpty() ){
                    processInfo.append( "userId doesn't exist" );
                    return false;
                }

                // 如果是取消模式且用户组集合为空，删除该用户与所有用户组之间的关系
                if ( AssignModEnum.ASSIGNMODE_CANCEL == mode && userGroupIdsIsEmpty ){
                    // Removes every membership row of the user whatever group it points to.
                    DeleteServiceHelper.delete( USERGROUPREL_MAIN_ENTITY_TYPE, new QFilter[]{ new QFilter( USERGROUPREL_PROP_USER,
                            "=", userId ) } );
                    return true;
                }
                // 走到这里用户组集合必然有数据
                assert userGroupIds != null;
                // 获取用户组集合在db中存在的用户组的id，取消，新增，替换时都只操作存在的用户组
                Map< Object, DynamicObject > userGroupMapLoadFromCache = BusinessDataServiceHelper.loadFromCache(
                        userGroupIds.toArray(), USERGROUP_MAIN_ENTITY_TYPE );
                // Unknown group ids are dropped without error; the call fails only when none
                // exist. Example: [3, 4, 99] with 99 missing carries on with {3, 4}.
                if ( userGroupMapLoadFromCache == null || userGroupMapLoadFromCache.isEmpty() ){
                    processInfo.append( "all userGrpupIds don't exist" );
                    return false;
                }
                // The cache map's keys form the working set, so duplicates in userGroupIds
                // collapse here; the add branch later removes already assigned ids from this set.
                Set< Object > userGroupIdsExistInDB = userGroupMapLoadFromCache.keySet();
                // 若模式为取消，则直接删除该用户与存在db中的用户组之间的关系
                if ( AssignModEnum.ASSIGNMODE_CANCEL == mode ){
                    // Deletes only rows matching both this user and an existing listed group;
                    // listed groups with no row for the user are ignored without error.
                    DeleteServiceHelper.delete( USERGROUPREL_MAIN_ENTITY_TYPE, new QFilter[]{ new QFilter(
                            USERGROUPREL_PROP_USER,
                            "=", userId ), new QFilter( USERGROUPREL_PROP_USERGROUP, "in", userGroupIdsExistInDB ) } );
                    return true;
                }
                // 若模式为替换，则先将用户原有所有关系删除，然后再插入所要求的所有关系
                else if ( AssignModEnum.ASSIGNMODE_REPLACE == mode ){
                    // Replace first removes all of the user's memberships, including groups not in
                    // the list, then inserts one row per existing listed group; an exception in
                    // save rolls both steps back.
                    DeleteServiceHelper.delete( USERGROUPREL_MAIN_ENTITY_TYPE, new QFilter[]{ new QFilter(
                            USERGROUPREL_PROP_USER,
                            "=", userId ) } );
                    List< DynamicObject > forAddObjs = new ArrayList<>( 8 );
                    for ( Object userGroupId : userGroupIdsExistInDB ){
                        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(
                                USERGROUPREL_MAIN_ENTITY_TYPE );
                        newObj.set( USERGROUPREL_PROP_USERGROUP, userGroupId );
                        newObj.set( USERGROUPREL_PROP_USER, userId );
                        forAddObjs.add( newObj );
                    }
                    // All new rows go to the database in a single batched save.
                    SaveServiceHelper.save( forAddObjs.toArray( new DynamicObject[forAddObjs.size()] ) );
                    return true;
                }
                // 若是新增，查询当前用户已经分配的用户组，将要分配的用户组与已经分配的用户组取差集，然后将剩余用户组插入数据库

                // 查询userId和用户组存在关系的对象，只读usergroup属性
                DynamicObject[] existUserIdAndUserGroupRelObjs = BusinessDataServiceHelper
                        .load( USERGROUPREL_MAIN_ENTITY_TYPE, USERGROUPREL_PROP_USERGROUP, new QFilter[]{
                        new QFilter( USERGROUPREL_PROP_USER, "=", userId ),
                        new QFilter( USERGROUPREL_PROP_USERGROUP, "in", userGroupIdsExistInDB ) } );

                // 若所有用户组都已分配，无需再分配，直接返回
                if ( existUserIdAndUserGroupRelObjs != null && existUserIdAndUserGroupRelObjs.length == userGroupIdsExistInDB
                        .size() ){
                    // A request whose every pair already exists returns false even though the
                    // stored state already matches; only the processInfo text tells this case
                    // apart from a real failure.
                    processInfo.append( "all userGroups have been assigned" );
                    return false;
                }

                if ( existUserIdAndUserGroupRelObjs != null ){
                    for ( DynamicObject existUserGroupObj : existUserIdAndUserGroupRelObjs ){
                        // Subtracts groups the user already has, so only missing pairs are
                        // inserted. Example: existing set {3, 4, 5} with rows for 3 and 5 leaves
                        // {4}, and one row is saved.
                        userGroupIdsExistInDB.remove( existUserGroupObj.getLong( USERGROUPREL_PROP_USERGROUP_ID ) );
                    }
                }
                // 去掉已分配的用户组后若为空，不需要再执行插入
                if ( userGroupIdsExistInDB.isEmpty() ){
                    // Second guard for when the row count differed from the set size but every id
                    // was still removed, for example when one pair has more than one row.
                    processInfo.append( "all userGroups have been assigned" );
                    return false;
                }
                List< DynamicObject > forAddObjs = new ArrayList<>( 8 );
                for ( Object userGroupId : userGroupIdsExistInDB ){
                    DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(
                            USERGROUPREL_MAIN_ENTITY_TYPE );
                    newObj.set( USERGROUPREL_PROP_USERGROUP, userGroupId );
                    newObj.set( USERGROUPREL_PROP_USER, userId );
                    forAddObjs.add( newObj );
                }
                // Saves only the missing pairs; pairs that already existed are left untouched.
                SaveServiceHelper.save( forAddObjs.toArray( new DynamicObject[forAddObjs.size()] ) );

                return true;
            } catch ( Exception e ){
                // On this path processInfo gets no text and the cause is only logged; marking
                // rollback undoes any delete or save already done in the transaction.
                logger.error( "userAssignUserGroup exception", e );
                h.markRollback();
                return false;
            }
        }
    }

    /**
      * 将用户组指定给多个用户
      *
      * @param userGroupId     用户组id
      * @param userIds         要指定的用户id列表。清除时该参数可为空
      * @param mode            操作指定，新增/替换/清除用户组与用户之间的关系
      * @param processInfo     错误信息（执行失败时的原因）
      * 
      * @return 执行成功 true
      */
    public static boolean userGroupAssignUsers(Long userGroupId, List< Long > userIds, AssignModEnum mode, StringBuilder processInfo){
        // Same validation and mode handling as userAssignUserGroups with the roles swapped: the
        // group is fixed and the list holds users.
        if ( processInfo == null ){
            processInfo = new StringBuilder();
        }
        if ( userGroupId == null || userGroupId == 0L ){
            processInfo.append( "userGroupId can't be null or 0L" );
            return false;
        }
        if ( mode == null ){
            processInfo.append( "mode can't be null" );
            return false;
        }
        boolean userIdsIsEmpty = userIds == null || userIds.isEmpty();
        if ( AssignModEnum.ASSIGNMODE_CANCEL != mode && userIdsIsEmpty ){
            processInfo.append( "userIds can't be null or empty when it is not cancel mode" );
            return false;
        }
        try ( TXHandle h = TX.required() ){
            try {
                // 首先验证用户组Id是否存在
                Map< Object, DynamicObject > userGroupMapLoadFromCache = BusinessDataServiceHelper.loadFromCache(
                        new Object[]{ userGroupId }, USERGROUP_MAIN_ENTITY_TYPE );
                // An empty map from loadFromCache means the group id is unknown, so nothing is
                // changed.
                if ( userGroupMapLoadFromCache == null || userGroupMapLoadFromCache.isEmpty() ){
                    processInfo.append( "userGroupId doesn't exist" );
                    return false;
                }
                // 如果是取消模式且userIds集合为空，删除与当前用户组有关系的所有用户
                if ( AssignModEnum.ASSIGNMODE_CANCEL == mode && userIdsIsEmpty ){
                    // Removes every membership of this group whatever user it points to.
                    DeleteServiceHelper.delete( USERGROUPREL_MAIN_ENTITY_TYPE, new QFilter[]{ new QFilter(
                            USERGROUPREL_PROP_USERGROUP, "=", userGroupId ) } );
                    return true;
                }
                // 走到这里用户集合必然有数据
                assert userIds != null;
                // 获取用户集合在db中存在的用户的id
                Map< Object, DynamicObject > userMapLoadFromCache = BusinessDataServiceHelper.loadFromCache(
                        userIds.toArray(), USER_MAIN_ENTITY_TYPE );
                // Unknown user ids are dropped without error; the call fails only when none of
                // them exist.
                if ( userMapLoadFromCache == null || userMapLoadFromCache.isEmpty() ){
                    processInfo.append( "all userIds don't exist" );
                    return false;
                }
                Set< Object > userIdsExistInDB = userMapLoadFromCache.keySet();
                // 若模式为取消，则删除userGroupId与存在db中的用户之间的关系
                if ( AssignModEnum.ASSIGNMODE_CANCEL == mode ){
                    // Deletes only rows linking this group to an existing listed user.
                    DeleteServiceHelper.delete( USERGROUPREL_MAIN_ENTITY_TYPE, new QFilter[]{ new QFilter(
                            USERGROUPREL_PROP_USERGROUP,
                            "=", userGroupId ), new QFilter( USERGROUPREL_PROP_USER, "in", userIdsExistInDB ) } );
                    return true;
                }
                // 若模式为替换，则先将userGroupId所有原有关系删除，然后再插入所要求的所有关系
                else if ( AssignModEnum.ASSIGNMODE_REPLACE == mode ){
                    // Replace clears all current members of the group, including users not in the
                    // list, before inserting one row per existing listed user.
                    DeleteServiceHelper.delete( USERGROUPREL_MAIN_ENTITY_TYPE, new QFilter[]{ new QFilter(
                            USERGROUPREL_PROP_USERGROUP,
                            "=", userGroupId ) } );
                    List< DynamicObject > forAddObjs = new ArrayList<>( 8 );
                    for ( Object userId : userIdsExistInDB ){
                        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(
                                USERGROUPREL_MAIN_ENTITY_TYPE );
                        newObj.set( USERGROUPREL_PROP_USERGROUP, userGroupId );
                        newObj.set( USERGROUPREL_PROP_USER, userId );
                        forAddObjs.add( newObj );
                    }
                    SaveServiceHelper.save( forAddObjs.toArray( new DynamicObject[forAddObjs.size()] ) );
                    return true;
                }
                // 若是新增，查询当前用户组已经分配的用户，将要分配的用户与已经分配的用户取差集，然后将剩余用户插入数据库

                // 查询userGroupId和userId存在关系的对象，只读user属性
                DynamicObject[] existUserIdAndUserGroupRelObjs = BusinessDataServiceHelper
                        .load( USERGROUPREL_MAIN_ENTITY_TYPE, USERGROUPREL_PROP_USER, new QFilter[]{
                        new QFilter( USERGROUPREL_PROP_USER, "in", userIdsExistInDB ),
                        new QFilter( USERGROUPREL_PROP_USERGROUP, "=", userGroupId ) } );

                // 若所有用户都已分配，无需再分配，直接返回
                if ( existUserIdAndUserGroupRelObjs != null && existUserIdAndUserGroupRelObjs.length == userIdsExistInDB
                        .size() ){
                    // Returns false when every existing listed user already belongs to the group;
                    // nothing is written.
                    processInfo.append( "all userIdsExistInDB have been assigned" );
                    return false;
                }

                if ( existUserIdAndUserGroupRelObjs != null ){
                    for ( DynamicObject existUserObj : existUserIdAndUserGroupRelObjs ){
                        // Each loaded row's user id is taken out of the working set, leaving only
                        // users with no row for this group.
                        userIdsExistInDB.remove( existUserObj.get( USERGROUPREL_PROP_USER_ID ) );
                    }
                }
                // 如果当前已经全部分配，直接返回
                if ( userIdsExistInDB.isEmpty() ){
                    // Covers the case where the counts differed but every id was still removed.
                    processInfo.append( "all userIdsExistInDB have been assigned" );
                    return false;
                }
                List< DynamicObject > forAddObjs = new ArrayList<>( 8 );
                for ( Object userId : userIdsExistInDB ){
                    DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(
                            USERGROUPREL_MAIN_ENTITY_TYPE );
                    newObj.set( USERGROUPREL_PROP_USERGROUP, userGroupId );
                    newObj.set( USERGROUPREL_PROP_USER, userId );
                    forAddObjs.add( newObj );
                }
                SaveServiceHelper.save( forAddObjs.toArray( new DynamicObject[forAddObjs.size()] ) );

                return true;
            } catch ( Exception e ){
                // The cause goes only to the log; rollback undoes any delete or save already made
                // in this transaction.
                logger.error( "userGroupAssignUser exception", e );
                h.markRollback();
                return false;
            }
        }
    }

    /**
     * 设置用户组继承关系。childUserGroupId继承parentUserGroupIds中的用户组
     *
     * @param childUserGroupId          继承别人的用户组（子用户组）id
     * @param parentUserGroupIds        要继承的用户组的id列表。新增和替换模式下必传，清除时可以为空
     * @param mode                      操作模式，新增/替换/清除用户组之间的继承关系
     * @param processInfo               错误信息
     * 
     * @return 执行成功 true
     */
    public static boolean userGroupInherit(Long childUserGroupId, List< Long > parentUserGroupIds, AssignModEnum mode,
                                           StringBuilder processInfo){
        // Validation mirrors the assign methods; here the list holds the parents that
        // childUserGroupId will inherit.
        if ( processInfo == null ){
            processInfo = new StringBuilder();
        }
        if ( childUserGroupId == null || childUserGroupId == 0L ){
            processInfo.append( "childUserGroupId can't be null or 0L" );
            return false;
        }
        if ( mode == null ){
            processInfo.append( "mode can't be null" );
            return false;
        }
        boolean parentGroupIdsIsEmpty = parentUserGroupIds == null || parentUserGroupIds.isEmpty();
        if ( AssignModEnum.ASSIGNMODE_CANCEL != mode && parentGroupIdsIsEmpty ){
            processInfo.append( "parentGroupIds can't be null or empty when it isn't cancel mode" );
            return false;
        }
        // The current request user's id is read once, before the transaction, and written as
        // creator on every inserted row.
        Long userId = Long.valueOf( RequestContext.get().getUserId() );
        try ( TXHandle h = TX.required() ){
            try {
                // 校验childUserGroupId是否存在
                Map< Object, DynamicObject > childUserGroupMapLoadFromCache = BusinessDataServiceHelper.loadFromCache(
                        new Object[]{ childUserGroupId }, USERGROUP_MAIN_ENTITY_TYPE);
                if ( childUserGroupMapLoadFromCache == null || childUserGroupMapLoadFromCache.isEmpty() ){
                    processInfo.append("childUserGroupId doesn't exist");
                    return false;
                }
                // 如果是取消模式且parentUserGroupIds集合为空，则将childUserGroupId原有的所有继承关系删除
                if ( AssignModEnum.ASSIGNMODE_CANCEL == mode && parentGroupIdsIsEmpty ){
                    // Removes every row where this group is the child, that is all its parents;
                    // rows where it is the parent stay.
                    DeleteServiceHelper
                            .delete(USERGROUP_INH_MAIN_ENTITY_TYPE,
                                    new QFilter[]{new QFilter(USERGROUP_INH_PROP_CHILDREN, "=", childUserGroupId)});
                    return true;
                }
                // 走到这里parentUserGroupIds集合必然有数据
                assert parentUserGroupIds != null;
                // 查询parentUserGroupIds在db中存在的用户组（取消，新增，替换时都只操作存在db中的数据）
                Map< Object, DynamicObject > parentGroupMapLoadFromCache = BusinessDataServiceHelper.loadFromCache(
                        parentUserGroupIds.toArray(), USERGROUP_MAIN_ENTITY_TYPE);
                // Unknown parent ids are dropped; the call fails only when none exist.
                if ( parentGroupMapLoadFromCache == null || parentGroupMapLoadFromCache.isEmpty() ){
                    processInfo.append("all parentGroupIds don't exist");
                    return false;
                }
                Set< Object > parentUserGroupIdsExistInDB = parentGroupMapLoadFromCache.keySet();
                // 如果是取消模式，则删除childUserGroupId对存在db中的上级的继承关系
                if ( AssignModEnum.ASSIGNMODE_CANCEL == mode ){
                    // Deletes only links from this child to existing listed parents.
                    DeleteServiceHelper.delete( USERGROUP_INH_MAIN_ENTITY_TYPE, new QFilter[]{ new QFilter(
                            USERGROUP_INH_PROP_CHILDREN, "=", childUserGroupId ), new QFilter(
                            USERGROUP_INH_PROP_PARENT, "in", parentUserGroupIdsExistInDB ) } );
                    return true;
                }
                // 获取所有原有的上下级关系
                Object[] allInheritInfo = getAllInheritInfo();
                // 如果是替换模式，先删除childUserGroupId的所有继承关系，然后将所有要继承的上级插入数据库
                if ( AssignModEnum.ASSIGNMODE_REPLACE == mode ){
                    // The delete runs before the cycle checks, while the snapshot above still
                    // holds the links being replaced.
                    DeleteServiceHelper.delete( USERGROUP_INH_MAIN_ENTITY_TYPE, new QFilter[]{ new QFilter(
                            USERGROUP_INH_PROP_CHILDREN, "=", childUserGroupId ) } );

                    List< DynamicObject > forAddObjs = new ArrayList<>( 8 );
                    int notProperIdCount = 0;
                    for ( Object parentUserGroupId : parentUserGroupIdsExistInDB){
                        // 利用递归方法判断是否形成环
                        if (existCircularInheritance(allInheritInfo, childUserGroupId, (Long) parentUserGroupId, true)){
                            // With isInherit true the check asks whether the parent equals the
                            // child or already descends from it. Such a parent is counted and
                            // skipped rather than failing the whole call.
                            notProperIdCount++;
                            continue;
                        }
                        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(
                                USERGROUP_INH_MAIN_ENTITY_TYPE);
                        newObj.set(USERGROUP_INH_PROP_PARENT, parentUserGroupId);
                        newObj.set(USERGROUP_INH_PROP_CHILDREN, childUserGroupId);
                        newObj.set(USERGROUP_INH_PROP_CREATERFIELD, userId);
                        newObj.set(USERGROUP_INH_PROP_CREATEDATEFIELD, new Date());
                        forAddObjs.add(newObj);
                    }
                    // When every parent is rejected, rollback undoes the delete above, so the
                    // child keeps its old parents and false is returned.
                    if (notProperIdCount == parentUserGroupIdsExistInDB.size()){
                        processInfo.append("all parentUserGroupIdsExistInDB may cause circular Inheritance");
                        h.markRollback();
                        return false;
                    }
                    // A partial rejection still returns true; callers must read processInfo to
                    // learn that some parents were skipped.
                    if (notProperIdCount > 0){
                        processInfo.append("some parentUserGroupIdsExistInDB may cause circular Inheritance");
                    }
                    // Skips the save when the list is empty, which cannot happen once the
                    // all-rejected case has returned.
                    if (forAddObjs != null && !forAddObjs.isEmpty()) {
                        SaveServiceHelper.save(forAddObjs.toArray(new DynamicObject[forAddObjs.size()]));
                    }
                    return true;
                }
                // 如果是新增模式，查询已经存在的上下级关系，只插入db中不存在的关系
                DynamicObject[] existInheritRelObjs = BusinessDataServiceHelper
                        .load( USERGROUP_INH_MAIN_ENTITY_TYPE, USERGROUP_INH_PROP_PARENT, new QFilter[]{
                        new QFilter( USERGROUP_INH_PROP_CHILDREN, "=", childUserGroupId ),
                        new QFilter( USERGROUP_INH_PROP_PARENT, "in", parentUserGroupIdsExistInDB ) } );
                // 若所有上级都已继承，无需再插入，直接返回
                if ( existInheritRelObjs != null && existInheritRelObjs.length == parentUserGroupIdsExistInDB.size() ){
                    // Add mode returns false with nothing written when every existing listed
                    // parent is already inherited.
                    processInfo.append( "all parentUserGroupIdsExistInDB have been inherited" );
                    return false;
                }

                if ( existInheritRelObjs != null ){
                    for ( DynamicObject existUserGroupObj : existInheritRelObjs ){
                        // Removes parents already linked, so only new links are cycle-checked and
                        // inserted.
                        parentUserGroupIdsExistInDB.remove( existUserGroupObj.get( USERGROUP_INH_PROP_PARENT_ID ) );
                    }
                }
                // 如果当前已经全部插入，直接返回
                if ( parentUserGroupIdsExistInDB.isEmpty() ){
                    // Covers the case where the counts differed but every id was still removed.
                    processInfo.append( "all parentUserGroupIdsExistInDB have been inherited" );
                    return false;
                }

                List< DynamicObject > forAddObjs = new ArrayList<>( 8 );
                int notProperIdCount = 0;
                for ( Object parentUserGroupId : parentUserGroupIdsExistInDB ){
                    // 利用递归方法判断是否形成环
                    if (existCircularInheritance(allInheritInfo, childUserGroupId, (Long) parentUserGroupId, true)){
                        // A rejected parent is counted and skipped; the remaining parents are
                        // still inserted.
                        notProperIdCount++;
                        continue;
                    }
                    DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(
                            USERGROUP_INH_MAIN_ENTITY_TYPE );
                    newObj.set( USERGROUP_INH_PROP_CHILDREN, childUserGroupId );
                    newObj.set( USERGROUP_INH_PROP_PARENT, parentUserGroupId );
                    newObj.set( USERGROUP_INH_PROP_CREATERFIELD, userId );
                    newObj.set( USERGROUP_INH_PROP_CREATEDATEFIELD, new Date() );
                    forAddObjs.add( newObj );
                }
                // Nothing has been written in add mode yet, so returning false here needs no
                // rollback.
                if (notProperIdCount == parentUserGroupIdsExistInDB.size()){
                    processInfo.append("all parentUserGroupIdsExistInDB may cause circular Inheritance");
                    return false;
                }
                if (notProperIdCount > 0){
                    processInfo.append("some parentUserGroupIdsExistInDB may cause circular Inheritance");
                }
                // Saves the new links for the parents that passed the cycle check.
                SaveServiceHelper.save( forAddObjs.toArray( new DynamicObject[forAddObjs.size()] ) );

                return true;
            } catch ( Exception e ){
                // Any exception marks rollback, which also undoes a replace-mode delete;
                // processInfo is left untouched.
                logger.error( "userGroupInherit() exception", e );
                h.markRollback();
                return false;
            }
        }
    }

    /**
     * @return Object[] （用户组关系信息），数组中放的是两个Map<Long, Set<Long>> 类型的数据，前者存放各用户组的上级，后者存放各用户组的下级。
     * key是用户组id，Set存放的是相关的（父级用户组或子级用户组）用户组id
     */
    public static Object[] getAllInheritInfo(){
        // Loads every inheritance row through the cache, with no filter, and indexes the rows both
        // ways. Example: rows (parent 10, child 20) and (parent 10, child 30) give inheritMap
        // {20:{10}, 30:{10}} and beInheritedMap {10:{20, 30}}. Callers cast elements 0 and 1 back
        // to maps, so the array order is part of the contract.
        Map< Object, DynamicObject > allInheritData = BusinessDataServiceHelper
                .loadFromCache( USERGROUP_INH_MAIN_ENTITY_TYPE, null);
        Map< Long, Set< Long > > inheritMap = new HashMap<>();
        Map< Long, Set< Long > > beInheritedMap = new HashMap<>();
        for (DynamicObject userGroupInheritDObj : allInheritData.values()){
            Long parentId = userGroupInheritDObj.getLong(USERGROUP_INH_PROP_PARENT_ID);
            Long childId = userGroupInheritDObj.getLong(USERGROUP_INH_PROP_CHILDREN_ID);
            // A HashSet per key collapses repeated rows for the same pair.
            inheritMap.computeIfAbsent( childId, k -> new HashSet<>() ).add( parentId );
            beInheritedMap.computeIfAbsent( parentId, k -> new HashSet<>() ).add( childId );
        }
        return new Object[]{ inheritMap, beInheritedMap };
    }

    /**
     * 用于判断curId与otherId建立继承关系后是否会形成循环继承
     * @param allInheritData        数据库中存在的继承关系列表。
     * @param curId                 当前对象id
     * @param otherId               与当前对象存在继承关系的对象
     * @param isInherit             是否是继承别人，true表示当前对象是继承别人，false表示当前对象是被继承
     */
    public static boolean existCircularInheritance(Object[] allInheritData, Long curId, Long otherId, boolean isInherit){
        // Starts a fresh depth counter for each top-level check.
        return existCircularInheritance( allInheritData, curId, otherId, isInherit, null );
    }

    /**
     * existCircularInheritance()的递归实现。
     *
     * @param allInheritData        数据库中存在的继承关系列表，为空时重新查询
     * @param curId                 当前对象id
     * @param otherId               与当前对象存在继承关系的对象
     * @param isInherit             是否是继承别人。true表示当前对象(curId)继承otherId，需在curId的所有下级中查找otherId；
     *                              false表示当前对象被otherId继承，需在curId的所有上级中查找otherId
     * @param recursiveLevel        当前递归层数
     *
     * @return true 存在循环继承的情况，false相反
     */
    @SuppressWarnings("unchecked")
    public static boolean existCircularInheritance(Object[] allInheritData, Long curId, Long otherId, boolean isInherit, AtomicInteger recursiveLevel){
        // 递归到一定层数后自动跳出
        if (recursiveLevel == null){
            // One counter is shared by all nested calls of a single check, so it measures how deep
            // the current recursion is.
            recursiveLevel = new AtomicInteger(0);
        }
        try {
            // At RECURSIVE_MAX_LEVEL nothing is searched and the call falls through to false,
            // meaning no cycle is reported.
            if (recursiveLevel.intValue() < RECURSIVE_MAX_LEVEL){
                recursiveLevel.incrementAndGet();
                // A null snapshot is loaded here; the loaded array is then passed down, so it is
                // read at most once per top-level call.
                if (allInheritData == null) {
                    allInheritData = getAllInheritInfo();
                }
                Map< Long, Set< Long > > inheritMap = (Map< Long, Set< Long > >) allInheritData[0];
                Map< Long, Set< Long > > beInheritedMap = (Map< Long, Set< Long > >) allInheritData[1];

                // Linking a group to itself counts as a cycle.
                if ( curId != null && curId.equals( otherId ) ){
                    return true;
                }
                // Here curId is the would-be child and otherId the would-be parent; the new link
                // closes a loop when otherId already descends from curId. Example: stored A→B→C (B
                // inherits A, C inherits B), and A is to inherit C: A's children {B} lack C, B's
                // children {C} contain it, so the result is true.
                if ( isInherit ){
                    if (beInheritedMap == null || beInheritedMap.isEmpty()){
                        // 没有任何被继承关系，不会有循环继承
                        return false;
                    }
                    // 校验otherId是否存在于curId的所有下级id中
                    Set< Long > beInheritedChildSet = beInheritedMap.get( curId );
                    if (beInheritedChildSet == null || beInheritedChildSet.isEmpty()){
                        // 当前用户组没有下级
                        return false;
                    }
                    if (beInheritedChildSet.contains( otherId )){
                        return true;
                    }
                    // 判断curId下级用户组的下级是否包含otherId
                    for (Long childId : beInheritedChildSet){
                        if (childId == null){
                            continue;
                        }
                        Set< Long > subChildIds = beInheritedMap.get( childId );
                        if (subChildIds != null && !subChildIds.isEmpty()){
                            for (Long subChildId : subChildIds){
                                if (subChildId != null && (subChildId.equals( otherId ) || existCircularInheritance( allInheritData, subChildId, otherId, isInherit, recursiveLevel ))){
                                    return true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Here curId is the would-be parent and otherId the would-be child; a loop
                    // closes when otherId is already an ancestor of curId, so the search climbs
                    // inheritMap. Example: stored A→B, and B is to become A's parent: B's parents
                    // {A} contain A, so the result is true.
                    if (inheritMap == null || inheritMap.isEmpty()){
                        // 没有任何继承关系，不会有循环继承
                        return false;
                    }
                    // 校验otherId是否存在于curId的所有上级id中
                    Set< Long > inheritParentSet = inheritMap.get( curId );
                    if (inheritParentSet == null || inheritParentSet.isEmpty()){
                        // 当前用户组没有上级
                        return false;
                    }
                    if (inheritParentSet.contains( otherId )){
                        return true;
                    }
                    // 判断当前用户组上级的上级是否包含otherId
                    for (Long parentId : inheritParentSet){
                        if (parentId == null){
                            continue;
                        }
                        Set<Long> grandParentIds = inheritMap.get( parentId );
                        if ( grandParentIds != null && !grandParentIds.isEmpty() ){
                            for (Long grandParentId : grandParentIds){
                                if (grandParentId != null && (grandParentId.equals( otherId ) || existCircularInheritance( allInheritData, grandParentId, otherId, isInherit, recursiveLevel ))){
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            // Reached when no path matched or when the depth cap stopped the search.
            return false;
        } finally {
            // Runs on every exit, including returns from inside the loops, so sibling branches see
            // the depth of their own level.
            recursiveLevel.decrementAndGet();
        }
    }

    /**
     * 设置用户组被其它用户组继承。childUserGroupIds中的用户组继承parentUserGroupId
     *
     * @param parentUserGroupId            被继承的用户组（父用户组）id
     * @param childUserGroupIds            要继承它的用户组（子用户组）的id列表。新增和替换模式下必传，清除时可以为空
     * @param mode                         操作模式，新增/替换/清除用户组之间的继承关系
     * @param processInfo                  错误信息和处理结果
     * 
     * @return 执行成功 true
     */
    public static boolean userGroupBeInherited(Long parentUserGroupId, List< Long > childUserGroupIds, AssignModEnum mode, StringBuilder processInfo){
        // Mirror of userGroupInherit seen from the parent: every listed group becomes a child of
        // parentUserGroupId, with the same mode handling and result rules.
        if ( processInfo == null ){
            processInfo = new StringBuilder();
        }
        if ( parentUserGroupId == null || parentUserGroupId == 0L ){
            processInfo.append( "parentUserGroupId can't be null or 0L" );
            return false;
        }
        if ( mode == null ){
            processInfo.append( "mode can't be null" );
            return false;
        }
        boolean childUserGroupIdsIsEmpty = childUserGroupIds == null || childUserGroupIds.isEmpty();
        if ( AssignModEnum.ASSIGNMODE_CANCEL != mode && childUserGroupIdsIsEmpty ){
            processInfo.append( "childUserGroupIds can't be null or empty when it isn't cancel mode" );
            return false;
        }
        // The creator id is read once and stamped on every row inserted below.
        Long userId = Long.valueOf( RequestContext.get().getUserId() );
        try ( TXHandle h = TX.required() ){
            try {
                // 校验parentUserGroupId是否存在
                Map< Object, DynamicObject > parentUserGroupMapLoadFromCache = BusinessDataServiceHelper.loadFromCache(
                        new Object[]{ parentUserGroupId }, USERGROUP_MAIN_ENTITY_TYPE );
                if ( parentUserGroupMapLoadFromCache == null || parentUserGroupMapLoadFromCache.isEmpty() ){
                    processInfo.append( "parentUserGroupId doesn't exist" );
                    return false;
                }
                // 如果是取消模式且childUserGroupIds集合为空，删除它原有的所有被继承关系
                if ( AssignModEnum.ASSIGNMODE_CANCEL == mode && childUserGroupIdsIsEmpty ){
                    // Removes every row where this group is the parent, so all its children stop
                    // inheriting it.
                    DeleteServiceHelper.delete( USERGROUP_INH_MAIN_ENTITY_TYPE, new QFilter[]{ new QFilter(
                            USERGROUP_INH_PROP_PARENT, "=", parentUserGroupId ) } );
                    return true;
                }

                // 走到这里childUserGroupIds集合必然有数据
                assert childUserGroupIds != null;
                // 查询childUserGroupIds在db中存在的用户组（取消，新增，替换时都只操作存在db中的数据）
                Map< Object, DynamicObject > childGroupMapLoadFromCache = BusinessDataServiceHelper.loadFromCache(
                        childUserGroupIds.toArray(), USERGROUP_MAIN_ENTITY_TYPE );
                // Unknown child ids are dropped; the call fails only when none exist.
                if ( childGroupMapLoadFromCache == null || childGroupMapLoadFromCache.isEmpty() ){
                    processInfo.append( "all childUserGroupIds don't exist" );
                    return false;
                }
                Set< Object > childUserGroupIdsExistInDB = childGroupMapLoadFromCache.keySet();
                // 如果是取消模式，则删除存在db中的下级对parentUserGroupId的继承关系
                if ( AssignModEnum.ASSIGNMODE_CANCEL == mode ){
                    // Deletes only links from existing listed children to this parent.
                    DeleteServiceHelper.delete( USERGROUP_INH_MAIN_ENTITY_TYPE, new QFilter[]{ new QFilter(
                            USERGROUP_INH_PROP_PARENT, "=", parentUserGroupId ), new QFilter(
                            USERGROUP_INH_PROP_CHILDREN, "in", childUserGroupIdsExistInDB ) } );
                    return true;
                }

                // 获取所有原有的上下级关系
                Object[] allInheritInfo = getAllInheritInfo();
                // 如果是替换模式，先删除parentUserGroupId所有被继承关系，然后将所有下级插入数据库
                if ( AssignModEnum.ASSIGNMODE_REPLACE == mode ){
                    // Current children are deleted before the checks, while the snapshot taken
                    // just above still contains them.
                    DeleteServiceHelper.delete( USERGROUP_INH_MAIN_ENTITY_TYPE, new QFilter[]{ new QFilter(
                            USERGROUP_INH_PROP_PARENT, "=", parentUserGroupId ) } );
                    List< DynamicObject > forAddObjs = new ArrayList<>( 8 );
                    int notProperIdCount = 0;
                    for (Object childId : childUserGroupIdsExistInDB){
                        // 利用递归方法判断是否形成环
                        if (existCircularInheritance( allInheritInfo, parentUserGroupId, (Long) childId, false )){
                            // With isInherit false the check asks whether the child is already an
                            // ancestor of parentUserGroupId or equal to it; such children are
                            // counted and skipped.
                            notProperIdCount++;
                            continue;
                        }
                        DynamicObject newObj = BusinessDataServiceHelper
                                .newDynamicObject( USERGROUP_INH_MAIN_ENTITY_TYPE );
                        newObj.set( USERGROUP_INH_PROP_CHILDREN, childId );
                        newObj.set( USERGROUP_INH_PROP_PARENT, parentUserGroupId );
                        newObj.set( USERGROUP_INH_PROP_CREATERFIELD, userId );
                        newObj.set( USERGROUP_INH_PROP_CREATEDATEFIELD, new Date() );
                        forAddObjs.add( newObj );
                    }
                    // When every child is rejected, rollback restores the children deleted above
                    // and false is returned.
                    if (notProperIdCount == childUserGroupIdsExistInDB.size()){
                        processInfo.append("all childUserGroupIdsExistInDB may cause circular Inheritance");
                        h.markRollback();
                        return false;
                    }
                    // A partial rejection still returns true and leaves a note in processInfo.
                    if (notProperIdCount > 0){
                        processInfo.append("some childUserGroupIdsExistInDB may cause circular Inheritance");
                    }
                    if (forAddObjs != null && !forAddObjs.isEmpty()) {
                        SaveServiceHelper.save(forAddObjs.toArray(new DynamicObject[forAddObjs.size()]));
                    }
                    return true;
                }
                // 新增模式，查询已有关系，仅将db缺失的关系插入db
                // 查询parentUserGroupId和childUserGroupIds存在关系的对象，只读children属性
                DynamicObject[] existInheritRelObjs = BusinessDataServiceHelper.load(
                        USERGROUP_INH_MAIN_ENTITY_TYPE, USERGROUP_INH_PROP_CHILDREN,
                        new QFilter[]{ new QFilter( USERGROUP_INH_PROP_PARENT, "=", parentUserGroupId ),
                                new QFilter( USERGROUP_INH_PROP_CHILDREN, "in", childUserGroupIdsExistInDB  ) } );

                // 若所有下级都已继承，无需再分配，直接返回
                if ( existInheritRelObjs != null && existInheritRelObjs.length == childUserGroupIdsExistInDB.size() ){
                    // Add mode returns false with nothing written when every existing listed child
                    // already inherits this parent.
                    processInfo.append( "all childUserGroupIdsExistInDB have inherited" );
                    return false;
                }
                if ( existInheritRelObjs != null ){
                    for ( DynamicObject existUserGroupObj : existInheritRelObjs ){
                        // Removes children already linked, so only new links are checked and
                        // inserted.
                        childUserGroupIdsExistInDB.remove( existUserGroupObj.get( USERGROUP_INH_PROP_CHILDREN_ID ) );
                    }
                }
                // Covers the case where the counts differed but every id was still removed.
                if ( childUserGroupIdsExistInDB.isEmpty() ){
                    processInfo.append( "all childUserGroupIdsExistInDB have inherited" );
                    return false;
                }

                List< DynamicObject > forAddObjs = new ArrayList<>( 8 );
                int notProperIdCount = 0;
                for ( Object childId : childUserGroupIdsExistInDB ){
                    // The same upward search as in replace mode, run only for children not yet
                    // linked.
                    if (existCircularInheritance( allInheritInfo, parentUserGroupId, (Long) childId, false )){
                        notProperIdCount++;
                        continue;
                    }
                    DynamicObject newObj = BusinessDataServiceHelper
                            .newDynamicObject( USERGROUP_INH_MAIN_ENTITY_TYPE );
                    newObj.set( USERGROUP_INH_PROP_PARENT, parentUserGroupId );
                    newObj.set( USERGROUP_INH_PROP_CHILDREN, childId );
                    newObj.set( USERGROUP_INH_PROP_CREATERFIELD, userId );
                    newObj.set( USERGROUP_INH_PROP_CREATEDATEFIELD, new Date() );
                    forAddObjs.add( newObj );
                }
                // No write has happened in add mode yet, so no rollback is needed.
                if (notProperIdCount == childUserGroupIdsExistInDB.size()){
                    processInfo.append("all childUserGroupIdsExistInDB may cause circular Inheritance");
                    return false;
                }
                if (notProperIdCount > 0){
                    processInfo.append("some childUserGroupIdsExistInDB may cause circular Inheritance");
                }
                // Saves links for the children that passed the check.
                SaveServiceHelper.save( forAddObjs.toArray( new DynamicObject[forAddObjs.size()] ) );
                return true;
            } catch ( Exception e ){
                // The exception is only logged, and rollback discards any writes made in this
                // call.
                logger.error( "userGroupInherit() exception", e );
                h.markRollback();
                return false;
            }
        }
    }

    /**
     * Rebuilds the tree as one root with one first-level node per group of the filtered type, each
     * carrying its inherited children recursively. Every such group sits under the root even if it
     * also has a parent, so a group can appear both at the top and below its parents.
     */
    public static void initTree(TreeView userGroupTree, String rootId) {
        // Clears existing nodes first so repeated calls do not pile up duplicates.
        userGroupTree.deleteAllNodes();
        TreeNode root = new TreeNode();
        // The root alone gets an empty parent id; first-level nodes point to rootId.
        root.setParentid("");
        root.setId(rootId);
        // The label comes from ResManager under key UserGroupService_0, so it can be localized.
        root.setText(ResManager.loadKDString("全部", "UserGroupService_0", "bos-mservice-permission", new Object[0]));
        userGroupTree.addNode(root);
        HashMap<String, List<DynamicObject>> userGroupInhRelation = new HashMap<>(8);

        // Only first-level nodes are limited to this group type; children reached through
        // inheritance rows are not filtered by type.
        QFilter[] filters = new QFilter[]{new QFilter("usergrouptypeid", "=", 1153540503615065088L)};
        Map<Object, DynamicObject> allGroupMap = BusinessDataServiceHelper.loadFromCache(USERGROUP_MAIN_ENTITY_TYPE, filters);

        // 所有上下级数据
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper
                .load(USERGROUP_INH_MAIN_ENTITY_TYPE, String.join(",", USERGROUP_INH_PROP_PARENT, USERGROUP_INH_PROP_CHILDREN), null);
        // Groups inheritance rows under the parent id as a string, the same form addChildTreeNode
        // later cuts back out of a node id; a row with no parent is filed under rootId.
        for (DynamicObject object : dynamicObjects) {
            DynamicObject parent = object.getDynamicObject(USERGROUP_INH_PROP_PARENT);
            DynamicObject child = object.getDynamicObject(USERGROUP_INH_PROP_CHILDREN);
            String parentId = parent == null ? rootId : parent.getString("id");
            List<DynamicObject> childObjects = userGroupInhRelation.computeIfAbsent(parentId, k -> new ArrayList<>(8));
            childObjects.add(child);
            userGroupInhRelation.put(parentId, childObjects);
        }

        // A running counter makes node ids unique, since one group can appear at several places in
        // the tree.
        int index = 0;
        // 递归生成树形结构
        for (DynamicObject group : allGroupMap.values()) {
            TreeNode firstLevelNode = new TreeNode();
            // Pre-increment means numbering starts at 1. Example: group 5 as the first node gets
            // id "5-1".
            firstLevelNode.setId(group.getString("id") + "-" + ++index);
            firstLevelNode.setText(group.getString("name"));
            firstLevelNode.setParentid(rootId);
            // The counter comes back from the subtree, so the next first-level node continues
            // after the last number its children used.
            index = addChildTreeNode(firstLevelNode, userGroupInhRelation, index);
            userGroupTree.addNode(firstLevelNode);
        }

        // 默认展开树
        userGroupTree.expand(rootId);
    }

    /**
     * Recursively attaches a node's children and returns the last counter used. Example: node
     * "5-1" whose stored children are 7 and 9, with 7 having child 8, gives "7-2", "8-3", "9-4"
     * and returns 4. There is no visited set, so recursion depth follows the longest stored chain.
     */
    public static int addChildTreeNode(TreeNode node, Map<String, List<DynamicObject>> userGroupInhRelation, int index) {
        // The part before the first "-" is the group id; this relies on group ids containing no
        // "-".
        String nodeId = node.getId().split("-")[0];
        List<DynamicObject> childrenNodeList = userGroupInhRelation.get(nodeId);
        if (childrenNodeList == null || childrenNodeList.isEmpty()) {
            return index;
        }
        for (DynamicObject child : childrenNodeList) {
            TreeNode childNode = new TreeNode();
            childNode.setId(child.getString("id") + "-" + ++index);
            childNode.setText(child.getString("name"));
            // Children hang off the node object; initTree adds the first-level node to the view
            // only after its whole subtree is built.
            node.addChild(childNode);
            index = addChildTreeNode(childNode, userGroupInhRelation, index);
        }
        return index;
    }

    /**
     * Loads every inheritance row from the database with no filter, reading only the parent and
     * children references; it uses load rather than loadFromCache, unlike getAllInheritInfo.
     */
    public static DynamicObject[] searchDB() {
        return BusinessDataServiceHelper
                .load(USERGROUP_INH_MAIN_ENTITY_TYPE, String.join(",", USERGROUP_INH_PROP_PARENT, USERGROUP_INH_PROP_CHILDREN), null);
    }

    /**
     * Turns each row into a [from, to] pair oriented by mode, then collects everything reachable
     * from grpId. Mode 0 pairs (child, parent), so the walk yields all ancestors; any other value
     * pairs (parent, child) and yields all descendants. grpId itself is in the result only if it
     * can reach itself.
     */
    public static Set<Long> getAllParentOrChildrenGroup(DynamicObject[] objects, Long grpId, int mode) {
        // 0 => 查询所有parent
        // 1 => 查询所有children
        // 构建集合
        ArrayList<Long[]> list = new ArrayList<>(8);
        for (DynamicObject object : objects) {
            if (mode == 0) {
                list.add(new Long[]{Long.valueOf(object.getLong(USERGROUP_INH_PROP_CHILDREN_ID)), Long.valueOf(object.getLong(USERGROUP_INH_PROP_PARENT_ID))});
            } else {
                list.add(new Long[]{Long.valueOf(object.getLong(USERGROUP_INH_PROP_PARENT_ID)), Long.valueOf(object.getLong(USERGROUP_INH_PROP_CHILDREN_ID))});
            }
        }
        // 开始递归查询
        return recursiveFindUserGroup(list, grpId, new HashSet<>(8));
    }

    /**
     * Depth-first walk: every pair whose first element equals grpId adds its second element and
     * recurses from it, and the whole list is scanned on each call. Example: pairs [1,2], [2,3],
     * [1,3] from 1 add 2, then 3 through 2, then 3 again (the set ignores it); the result is {2,
     * 3}. A group reachable by two paths is walked twice.
     */
    private static Set<Long> recursiveFindUserGroup(ArrayList<Long[]> list, Long grpId, HashSet<Long> set) {
        // An empty relation list returns the caller's set unchanged.
        if (list.isEmpty()) {
            return set;
        }

        for (Long[] relation : list) {
            if (relation[0].equals(grpId)) {
                set.add(relation[1]);
                recursiveFindUserGroup(list, relation[1], set);
            }
        }
        return set;
    }

    /**
     * Collects the users of this group and of all its descendant groups, found through a fresh
     * searchDB read; unlike getUsersIdByUsrGrpId it applies no enabled filter.
     */
    public static Set<Long> getAllUsersIdByUsrGrpId(Long usrGrpId) {
        // 获取用户组的所有下级用户组id集合
        Set<Long> allChildrenGroup = getAllParentOrChildrenGroup(searchDB(), usrGrpId, 1);
        // 加入用户组自身
        allChildrenGroup.add(usrGrpId);

        // One query covers the group and every descendant through an in filter on the membership
        // rows.
        QFilter[] qfArr = new QFilter[]{new QFilter(USERGROUPREL_PROP_USERGROUP, "in", allChildrenGroup)};
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load(USERGROUPREL_MAIN_ENTITY_TYPE, "id, user", qfArr);
        // No membership rows gives an empty set, never null.
        if (arrDObj.length == 0) {
            return new HashSet<>(1);
        }
        Set<Long> userIds = new HashSet<>(8);
        for (DynamicObject obj : arrDObj) {
            DynamicObject user = obj.getDynamicObject(USERGROUPREL_PROP_USER);
            // Rows whose user reference does not resolve are skipped.
            if (user != null) {
                // The primary key is cast to Long, which assumes user keys are stored as long
                // values.
                Long userId = (Long) user.getPkValue();
                userIds.add(userId);
            }
        }
        return userIds;
    }

    /**
     * Direct members only: subgroups are not followed, and only users whose fenable column equals
     * "1" are returned, read with raw SQL on the basedata route.
     */
    public static Set<Long> getUsersIdByUsrGrpId(Long usrGrpId) {
        Set<Long> result = new HashSet<>(8);

        // 查询用户组下已启用用户的id
        StringBuilder sql = new StringBuilder("select b.fid from t_sec_usergroupstaff a ");
        sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
        sql.append(" where a.fusergroupid = ? and b.fenable = ? ");
        // Bound in order: the group id for a.fusergroupid, then "1" for b.fenable.
        Object[] params = {usrGrpId, "1"};
        // The DataSet is closed by try-with-resources once every row is read.
        try (DataSet dataSet = DB.queryDataSet(UserGroupService.class.getName(), DBRoute.basedata, sql.toString(), params)) {
            for (Row row : dataSet) {
                // A set is used, so a user joined by more than one membership row is counted once.
                result.add(row.getLong("fid"));
            }
        }
        return result;
    }

    /**
     * 查询一批用户组任意层级的相关用户组
     * @param parentList 上级用户组id列表，mode为1时查询其所有上级
     * @param childrenList 下级用户组id列表，mode为0时查询其所有下级
     * @param mode 0->查出childrenList的所有下级 1->查出parentList的所有上级
     * @return 传入的所有用户组id以及查出的相关用户组id
     */
    public static Set<Long> getAllRelativeGroup(List<Long> parentList, List<Long> childrenList, int mode) {
        // 合并传参
        HashSet<Long> result = new HashSet<>(parentList);
        // Both input lists always go into the result whichever mode is used; only one of them is
        // expanded. Example: parents [1], children [5], mode 0 and stored row (parent 5, child 6)
        // give {1, 5, 6}.
        result.addAll(childrenList);
        // 查出关系集合
        DynamicObject[] objects = UserGroupService.searchDB();
        // The numbering is inverted against getAllParentOrChildrenGroup: mode 0 here asks that
        // method for descendants (1), and any other mode asks it for ancestors (0).
        if (mode == 0){
            for (Long child : childrenList){
                result.addAll(getAllParentOrChildrenGroup(objects, child, 1));
            }
        } else {
            for (Long parent : parentList){
                result.addAll(getAllParentOrChildrenGroup(objects, parent, 0));
            }
        }
        return result;
    }
}
