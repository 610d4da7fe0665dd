// Stand-in for the platform: a property that holds another data entity (a reference).
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
}
