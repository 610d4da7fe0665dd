/*
 * Fills in the long number, full name and level of each administrative division being saved or
 * submitted, working from its parent. beginOperationTransaction hands every entity to
 * handleEachPieceOfData. That method looks for the parent's values in three places, in this order:
 * the loaded parent reference, the batch entities, then the database. getLongName builds the full
 * name, querying ancestor names by the parts of the long number when no parent full name is known.
 * onPreparePropertys adds the fields that are read and written to the loaded fields.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 行政区划层次修改
 * </p>
 */
public class AdmindivisionTreeLongNumberOp extends AbstractOperationServicePlugIn
{

    private static final String KEY_LEVEL = "level";
    private static final String KEY_PARENT_ID = "parent_id";
    private static final String KEY_LONG_NUMBER = "longnumber";
    private static final String KEY_FULL_NAME = "fullname";
    private static final String KEY_PARENT_LEVEL = "parent.level";
    private static final String KEY_PARENT_LONG_NUMBER = "parent.longnumber";
    private static final String KEY_PARENT_FULL_NAME = "parent.fullname";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String SELECT_FIELD = "id,name,number,longnumber,fullname,level";
    private static final char FULL_NAME_SEPARATOR = '_';
    private static final String LONG_NUMBER_SEPARATOR = ".";
    /**
     * split takes a regular expression, so the dot must be escaped; an unescaped "." would match
     * every character.
     */
    private static final String LONG_NUMBER_SEPARATOR_REGEX = "\\.";
    private static final String OPERATE_META_TYPE_KEY = "type";
    private static final String OPERATE_SAVE = "save";
    private static final String OPERATE_SUBMIT = "submit";
    public static final String ID = "id";

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e)
    {
        e.getFieldKeys().add(KEY_LEVEL);
        e.getFieldKeys().add(KEY_PARENT_ID);
        e.getFieldKeys().add(KEY_LONG_NUMBER);
        e.getFieldKeys().add(KEY_FULL_NAME);
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e)
    {
        if (null == operateMeta)
        {
            return;
        }

        // Only save and submit are handled; any other operation type, or a missing type, leaves
        // the entities unchanged.
        String operateType = (String)operateMeta.get(OPERATE_META_TYPE_KEY);
        boolean isSaveOrSubmit = StringUtils.isNotEmpty(operateType)
            && (operateType.equals(OPERATE_SAVE) || operateType.equals(OPERATE_SUBMIT));
        if (!isSaveOrSubmit)
        {
            return;
        }
        DynamicObject[] list = e.getDataEntities();
        // Entities are handled in array order and each is changed in place. A parent placed
        // earlier in the batch already has its new long number when its child is handled, while
        // one placed later still has its old value.
        for (DynamicObject doj : list)
        {
            handleEachPieceOfData(doj, list);
        }
    }

    private void handleEachPieceOfData(final DynamicObject doj, final DynamicObject[] list)
    {
        String number = doj.getString(KEY_NUMBER);
        String parentLongName = doj.getString(KEY_PARENT_FULL_NAME);
        // parentLongName and parentLevel start from the loaded parent reference and are replaced
        // only when a batch or database parent is found in the branches below.
        int parentLevel = doj.getInt(KEY_PARENT_LEVEL);
        // 先以编码作为长编码，找到上级时再拼接上级长编码
        doj.set(KEY_LONG_NUMBER, number);
        String parentLongNumber = doj.getString(KEY_PARENT_LONG_NUMBER);
        if (StringUtils.isNotBlank(parentLongNumber))
        {
            // Example: parent long number "11.01" and number "0102" give "11.01.0102".
            doj.set(KEY_LONG_NUMBER, parentLongNumber + LONG_NUMBER_SEPARATOR + number);
        }
        else
        {
            Object parentId = doj.get(KEY_PARENT_ID);
            // Fallback when the parent reference carries no long number: look for the parent among
            // the entities of this same operation.
            DynamicObject parentAdminDivision = getParentAdminDivision(list, parentId);
            if (null != parentAdminDivision)
            {
                parentLongNumber = parentAdminDivision.getString(KEY_LONG_NUMBER);
                parentLongName = parentAdminDivision.getString(KEY_FULL_NAME);
                parentLevel = parentAdminDivision.getInt(KEY_LEVEL);
            }
            if (StringUtils.isNotBlank(parentLongNumber))
            {
                doj.set(KEY_LONG_NUMBER, parentLongNumber + LONG_NUMBER_SEPARATOR + number);
            }
            else
            {
                DynamicObject tempDoj = null;
                if (parentId != null)
                {
                    // Last fallback reads the parent row from the database. With no parent id, no
                    // row, or a blank long number there, the long number stays equal to the
                    // number.
                    tempDoj = getAdminDivisionFromDB(parentId, doj.getDataEntityType().getName());
                }
                if (tempDoj != null)
                {
                    parentLongNumber = tempDoj.getString(KEY_LONG_NUMBER);
                    parentLongName = tempDoj.getString(KEY_FULL_NAME);
                    parentLevel = tempDoj.getInt(KEY_LEVEL);
                }
                if (tempDoj != null && StringUtils.isNotBlank(parentLongNumber))
                {
                    doj.set(KEY_LONG_NUMBER, parentLongNumber + LONG_NUMBER_SEPARATOR + number);
                }
            }
        }
        // With the parent's full name known this is parent name, '_' and own name; otherwise
        // getLongName rebuilds it from the long number just set.
        doj.set(KEY_FULL_NAME, getLongName(parentLongName, doj));
        int level = doj.getInt(KEY_LEVEL);
        // A known parent level gives parent level plus one, e.g. 2 becomes 3; a parent level of 0
        // leaves the entity's own level in place.
        doj.set(KEY_LEVEL, (parentLevel != 0) ? (parentLevel + 1) : level);
    }

    private DynamicObject getParentAdminDivision(final DynamicObject[] adminDivisionArr,
            final Object parentId)
    {
        for (DynamicObject dynamicObject : adminDivisionArr)
        {
            if (dynamicObject.get(ID).equals(parentId))
            {
                return dynamicObject;
            }
        }
        return null;
    }

    private DynamicObject getAdminDivisionFromDB(final Object parentId, final String entityType)
    {
        QFilter filter = new QFilter(ID, "=", parentId);
        ORM orm = ORM.create();
        return orm.queryOne(entityType, SELECT_FIELD, new QFilter[] {filter});
    }

    private String getLongName(final String parentLongName, final DynamicObject division)
    {
        String name = division.getString(KEY_NAME);
        if (StringUtils.isNotBlank(parentLongName))
        {
            return parentLongName + FULL_NAME_SEPARATOR + name;
        }
        // No parent full name: split the long number into its parts, load the divisions whose
        // number is one of those parts except the entity's own number, and join their names.
        String longNumber = division.getString(KEY_LONG_NUMBER);
        String[] numbers = longNumber.split(LONG_NUMBER_SEPARATOR_REGEX);
        String number = division.getString(KEY_NUMBER);
        QFilter filter = new QFilter(KEY_NUMBER, "in", numbers);
        filter.and(KEY_NUMBER, "!=", number);
        DynamicObjectCollection adminDivisions =
                QueryServiceHelper.query(division.getDataEntityType().getName(), SELECT_FIELD,
                    filter.toArray());
        if (CollectionUtils.isEmpty(adminDivisions))
        {
            return name;
        }
        Map<String, String> numberToNameMap = new HashMap<String, String>(adminDivisions.size());
        for (DynamicObject adminDivision : adminDivisions)
        {
            numberToNameMap.put(adminDivision.getString(KEY_NUMBER),
                adminDivision.getString(KEY_NAME));
        }

        StringBuilder longNameBuilder = new StringBuilder();
        // Names follow long-number order, and parts with no matching name are skipped. Example:
        // long number "11.01.0102", own name "C", with 11 named "A" and 01 named "B", gives
        // "A_B_C".
        for (String sumNumber : numbers)
        {
            String supName = numberToNameMap.get(sumNumber);
            if (StringUtils.isNotBlank(supName))
            {
                longNameBuilder.append(supName).append(FULL_NAME_SEPARATOR);
            }
        }
        longNameBuilder.append(name);
        return longNameBuilder.toString();
    }
}
