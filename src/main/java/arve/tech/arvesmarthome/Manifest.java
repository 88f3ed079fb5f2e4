/*
 * Holds the C2D_MESSAGE permission name as a constant that other code can refer to.
 */
package arve.tech.arvesmarthome;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="arve.tech.arvesmarthome.permission.C2D_MESSAGE";
    }

}
