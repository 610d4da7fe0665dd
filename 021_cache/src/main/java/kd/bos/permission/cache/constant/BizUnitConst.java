/*
 * Gives the single entity key bos_devportal_bizunit.
 */
package kd.bos.permission.cache.constant;

public interface BizUnitConst {
    String MAIN_ENTITY_TYPE = "bos_devportal_bizunit";
}
