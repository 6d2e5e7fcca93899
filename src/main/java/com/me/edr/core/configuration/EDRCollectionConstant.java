package com.me.edr.core.configuration;

public class EDRCollectionConstant {
    /**
     * COLLECTION_STATE of a collection moved to trash.
     */
    public static final int TRASH_COLL_STATE = 4;
}
