/*
 * Holds one entry of the table list: either parsed from a JSON object or, when json is null, a
 * placeholder whose id is the offset.
 */
package con.andraft.durak.views;

import con.andraft.durak.dialog.PlayerInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class TableInfo {

	private long tableId;
	private int maxCoins;
	private int maxGamers;
	private int gamerCount;
	private String names;

	public TableInfo(JSONObject json, int offset) throws JSONException {
		if (json != null) {
			tableId = json.getLong("table_id");
			maxCoins = json.getInt("maxcoins");
			maxGamers = json.getInt("maxgamers");
			names = json.getString("names");
			// Counts commas: names "Ann,Bob,Eve" gives 3-1 = 2.
			gamerCount = names.split(",").length - 1;
		} else {
			// Only offset -1 gets the placeholder name; other offsets leave names null.
			if (offset == -1) names = "ПУСТО";
			tableId = offset;
		}
	}

	public long getTableId() {
		return tableId;
	}

	public void setMaxCoins(int maxCoins) {
		this.maxCoins = maxCoins;
	}

	public void setNames(String names) {
		this.names = names;
		gamerCount = this.names.split(",").length - 1;
	}

	public int getMaxGamers() {
		return maxGamers;
	}

	public String getNames() {
		return names;
	}

	public int getGamerCount() {
		return names.split(",").length - 1;
	}

	public int getMaxCoins() {
		return maxCoins;
	}

	/**
	 * Joinable when the player's score is at least maxCoins and the cached gamerCount is below
	 * maxGamers.
	 */
	public boolean canJoin() {
		return PlayerInfo.getInstance().getScore() >= getMaxCoins()
		  && gamerCount < maxGamers;
	}
}
