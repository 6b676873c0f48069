package con.andraft.durak.views.user;

import con.andraft.durak.dialog.PlayerInfo;

/**
 * Called only when the countdown ends on its own, not when cancelled. seat and user are the values
 * passed to setTarget.
 */
public interface IndicatorListener {
	/**
	 * Вызывается когда индикатор положения игрока заканчивает обратный отчет
	 */
	void onPlayerOut(int seat, PlayerInfo user);


}
