/*
 * Two static arrays shared program-wide; both stay null until assigned.
 */
package unnamed;

public final class Tables {

    public static int lookup[];
    public static EnemyData entries[];

}
