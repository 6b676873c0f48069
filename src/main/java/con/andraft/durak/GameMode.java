/*
 * Enumerates three game modes; no behavior is attached here.
 */
package con.andraft.durak;

public enum GameMode
{
	prostoi,
	internet,
	ochki
}
