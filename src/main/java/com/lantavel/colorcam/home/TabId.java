/*
 * An int id wrapped in an object, with equals and hashCode both based on the id, so instances work
 * as hash keys. It also holds int constants, including the home row types that HomeAdapter lists.
 */
package com.lantavel.colorcam.home;

public class TabId {
    private int id = -1;
    public int getId() {
        return id;
    }

    public TabId(int id) {

        this.id = id;
    }

    public static int ID_2 = 2;
    public static int ID_3 = 3;
    public static int ID_4 = 4;
    public static int ID_5 = 5;
    public static int ID_6 = 6;
    public static int ID_7 = 7;
    public static int ID_8 = 8;

    // The home rows: HomeAdapter lists them, each delegate claims its own.
    public static final int FUNCTION = 2;
    public static final int FLAT_FUNCTION = 3;
    public static final int HOT_LIST = 4;
    public static final int HOT_HEADER = 5;
    public static final int FEATURE = 6;
    public static final int CHALLENGE = 7;

    /**
     * Matches equals: equal ids give equal hash codes.
     */
    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // The same reference is equal. A non-TabId, including null, is not. Otherwise the ids
        // decide, so new TabId(3) equals another new TabId(3).
        boolean ret = true;
        if (obj != this) {
            if (!(obj instanceof TabId)) {
                ret = false;
            } else {
                TabId buttonNameId = (TabId) obj;
                if (buttonNameId.getId() != this.id) {
                    ret = false;
                }
            }
        }

        return ret;
    }


}
