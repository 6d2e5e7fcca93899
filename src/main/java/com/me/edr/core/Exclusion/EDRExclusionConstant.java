package com.me.edr.core.Exclusion;

public class EDRExclusionConstant {
    /**
     * CONFIG_ID of the exclusion configuration, and CONFIG_TYPE_ID of its EdrConfig rows.
     */
    public static final int EXCLUSION_CONFIG_ID = 1;
}
