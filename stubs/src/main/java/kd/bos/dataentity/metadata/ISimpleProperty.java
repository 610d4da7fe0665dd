// Stand-in for the platform: a property that holds a plain value (text, number, date, ...).
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
