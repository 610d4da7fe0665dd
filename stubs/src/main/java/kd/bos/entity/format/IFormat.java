// Stand-in for the platform: a display format built from a user's format settings.
package kd.bos.entity.format;

public interface IFormat {
    Object getFormat(FormatObject fo);
}
