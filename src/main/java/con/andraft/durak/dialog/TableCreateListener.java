/*
 * Receives the chosen stake and player count when a table is confirmed.
 */
package con.andraft.durak.dialog;

public interface TableCreateListener {
	void onTableCreated(int score, int maxGamers);
}
