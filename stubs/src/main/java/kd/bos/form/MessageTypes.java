// Stand-in for the platform: MessageTypes.
package kd.bos.form;

public enum MessageTypes { Default, Commit }
