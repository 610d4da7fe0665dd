// Stand-in for the platform: MuliLangTextProp.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
