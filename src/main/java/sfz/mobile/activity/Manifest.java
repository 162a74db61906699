/*
 * Holds this package's custom permission name as a string constant.
 */
package sfz.mobile.activity;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String MIPUSH_RECEIVE = "sfz.mobile.activity.permission.MIPUSH_RECEIVE";
    }

}
