/*
 * Declares four constants, ordered from TRUE through to FALSE.
 */
package con.andraft.durak.layout;

public enum TransferMode {
    TRUE,
    PEREVOD,
    PEREVODKOZIR,
    FALSE
}
