// Stand-in for the platform: ErrorLevel.
package kd.bos.entity.validate;

public enum ErrorLevel { Error, Warning, FatalError, Info }
