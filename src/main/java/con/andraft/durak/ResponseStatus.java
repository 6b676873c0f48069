/*
 * Enumerates three response outcomes with no behavior attached.
 */
package con.andraft.durak;

public enum ResponseStatus
{
	TRUE,
	FALSE,
	UPDATE
}
