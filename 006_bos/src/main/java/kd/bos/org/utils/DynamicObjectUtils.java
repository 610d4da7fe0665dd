/*
 * Copies field values from one dynamic object to another by property name, optionally renaming
 * source properties through a map. The two-argument copy delegates with no map; the three-argument
 * copy walks the source type's properties, skips those the target lacks as well as the target's
 * primary key, copies entry collections row by row into new target rows by recursion, and turns a
 * multi-language value into its current-language text when the target field is not multi-language.
 */
package kd.bos.org.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 数据对象的复制
 */
public class DynamicObjectUtils {
    /**
     * 把源对象的属性值复制到目标对象的同名属性（分录逐行复制到目标分录的新行）。transKeyMap 把源属性名换成目标属性名，
     * 例如 id → org：源对象的主键存入目标对象的 org；目标对象的主键和分录行的主键不复制，保存时生成。
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, null);
    }

    public static void copy(DynamicObject source, DynamicObject target, Map<String, String> transKeyMap) {
        // Null on either side is a no-op, not an error.
        if (source == null || target == null) {
            return;
        }
        DynamicObjectType targetType = target.getDataEntityType();
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            DynamicProperty sourceProperty = (DynamicProperty) property;
            String name = sourceProperty.getName();
            // A name is changed only when the map has it as a key: with the map {id: org} the
            // source id is written to the target's org, and every other property keeps its own
            // name.
            String targetName = transKeyMap == null || !transKeyMap.containsKey(name) ? name : transKeyMap.get(name);
            DynamicProperty targetProperty = targetType.getProperty(targetName);
            // The key test ignores case, so the target's own primary key is never overwritten,
            // whatever spelling the mapped name has.
            if (targetProperty == null || targetName.equalsIgnoreCase(targetType.getPkName())) {
                continue;
            }
            if (sourceProperty.getKind() == DynamicProperty.Kind.ENTRY) {
                // An entry is copied only into an entry; a mismatch of kinds is skipped, here and,
                // below, for a plain value aimed at an entry.
                if (targetProperty.getKind() != DynamicProperty.Kind.ENTRY) {
                    continue;
                }
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(targetName);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    DynamicObject targetRow = new DynamicObject(targetProperty.getItemType());
                    // Rows are copied with no rename map, since transKeyMap applies only to
                    // top-level names; each row type's own key is skipped the same way.
                    copy(row, targetRow, null);
                    // New rows are appended to whatever the target entry already holds, so two
                    // copies into one target give twice the rows.
                    targetRows.add(targetRow);
                }
                continue;
            }
            if (targetProperty.getKind() == DynamicProperty.Kind.ENTRY) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof ILocaleString && targetProperty.getKind() != DynamicProperty.Kind.LOCALE) {
                // a multi-language value goes into a plain field as its text in the current language
                value = ((ILocaleString) value).getLocaleValue();
            }
            target.set(targetName, value);
        }
    }
}
