// Stand-in for the platform: the sub-system a resource string belongs to.
package kd.bos.dataentity.resource;

public enum SubSystemType {
    BASE, SL, BOS
}
