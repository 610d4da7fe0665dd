package kd.bos.license.config;

import java.util.ArrayList;

/** The lines of a licence control configuration. */
public class AppBizObjGroupCollection extends ArrayList<AppBizObjGroupInfo> {

    /**
     * Needed because ArrayList is Serializable.
     */
    private static final long serialVersionUID = 1L;
}
