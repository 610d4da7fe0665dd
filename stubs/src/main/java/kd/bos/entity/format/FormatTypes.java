// Stand-in for the platform: the kinds of user display format.
package kd.bos.entity.format;

public enum FormatTypes {
    Number,
    Currency,
    Date,
    Time
}
