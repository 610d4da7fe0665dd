// Stand-in for the platform: an over-all data rule (the API that takes it is retired).
package kd.bos.permission.model;

import java.io.Serializable;

public class OverAllDataRuleInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
