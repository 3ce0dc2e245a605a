/*
 * Holds the package-scoped permission name as a compile-time constant.
 */
package kr.solrivo.spellcreative;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="kr.solrivo.spellcreative.permission.C2D_MESSAGE";
    }
}
