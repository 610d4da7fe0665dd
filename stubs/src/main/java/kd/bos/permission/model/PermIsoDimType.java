// Stand-in for the platform: PermIsoDimType.
package kd.bos.permission.model;

public interface PermIsoDimType {
}
