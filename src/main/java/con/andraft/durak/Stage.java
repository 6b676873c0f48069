/*
 * Enumerates the named stages, empty through FINISH, as plain enum constants.
 */
package con.andraft.durak;

public enum Stage {
    empty, zastavka, vuborstola, igra, exit, FINISH
}
