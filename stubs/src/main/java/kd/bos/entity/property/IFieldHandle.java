// Stand-in for the platform: a field with a display name.
package kd.bos.entity.property;

public interface IFieldHandle {
    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
