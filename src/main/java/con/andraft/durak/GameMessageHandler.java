/*
 * Processes messages from the game connection on the UI thread. What -1 ends the activity; any
 * other message's obj is parsed as JSON and dispatched by the keys it holds. Setup keys are
 * accepted only while their field is still 0. The others update seat views and the game model.
 * Moves, takes, passes and smiles from pendingSeat clear waitingNext, which StealTimeoutTask
 * checks. After any branch that doesn't return, the clock sound is matched to the local seat's
 * indicator.
 */
package con.andraft.durak;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durak.views.user.UserView;
import con.andraft.durakrus.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class GameMessageHandler extends Handler
{

	final SingleGameActivity activity;

	GameMessageHandler(SingleGameActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		try
		{
			// A what of -1 closes the game with RESULT_OK without reading obj.
			if (msg.what == -1)
			{
				activity.setResult(Activity.RESULT_OK, new Intent("aaa"));
				activity.finish();
				return;
			}
			// obj is turned into a string before parsing, and the parsed message is kept on the
			// activity in jsonMessage.
			activity.jsonMessage = new JSONObject(msg.obj.toString());
			if (activity.jsonMessage.has("kreslo"))
			{
				activity.mySeat = activity.jsonMessage.getInt("kreslo");
				activity.game.setHumanSeat(activity.mySeat);
			}
			// Each setup value is taken once: after its field is nonzero, a repeat of the key
			// falls through to later checks. Because each of these branches returns, one message
			// sets at most one of level, coins and maxPlayers.
			if (activity.jsonMessage.has("level") && activity.level == 0)
			{
				activity.level = activity.jsonMessage.getInt("level");
				return;
			}
			if (activity.jsonMessage.has("maxcoins") && activity.coins == 0)
			{
				activity.coins = activity.jsonMessage.getInt("maxcoins");
				return;
			}
			if (activity.jsonMessage.has("maxgamers") && activity.maxPlayers == 0)
			{
				activity.maxPlayers = activity.jsonMessage.getInt("maxgamers");
				// The table is laid out here, with the received player count, the only time
				// maxPlayers is set.
				activity.setupTable(activity.maxPlayers);
				return;
			}
			//показывает смайл, полученный от игрока
			if (activity.jsonMessage.has("smile"))
			{
				// stul names the sending seat.
				if (activity.waitingNext && activity.jsonMessage.getInt("stul") == activity.pendingSeat)
				{
					activity.waitingNext = false;
				}
				activity.seatViews.get(activity.jsonMessage.getInt("stul")).setSmile((activity.jsonMessage.getInt("smile")));
				return;
			}
			//показывает сообщение, полученное от игрока
			if (activity.jsonMessage.has("mes"))
			{
				activity.seatViews.get(activity.jsonMessage.getInt("stul")).showMessage(null, activity.jsonMessage.getString("mes"));
				return;
			}
			//при получении сведений о пользователе проигрываем звук и передаём сведения дальше
			if (activity.jsonMessage.has("userinfo"))
			{
				if (activity.soundPool != null)
				{
					activity.soundPool.play(activity.outSoundId, 1.0F, 1.0F, 2, 0, 1);
				}
				// userinfo and tables_info don't return, so a message holding both, or either one
				// together with stulsvoboden, is handled for each key.
				activity.handleResponse(activity.jsonMessage.getJSONObject("userinfo").toString(), "userinfo");
			}
			//передаёт полученные данные о пользователях стола
			if (activity.jsonMessage.has("tables_info"))
			{
				activity.handleResponse(activity.jsonMessage.getJSONObject("tables_info").getJSONArray("users").toString(), "tables_info");
			}
			//обновляем список пользователей, когда кто-то выходит
			if (activity.jsonMessage.has("stulsvoboden"))
			{
				//принудительное завершение игры с подсчётом очков результата
				if (activity.game.getGameState() == Stage.igra && activity.seatViews.get(activity.mySeat).isReady())
				{
					// A seat freed mid-game while the local seat is ready settles the round at
					// once. Every other seat is shown getBetAmount as a win, and the leaving seat
					// is shown coins negated, e.g. -100 for coins 100.
					for (Map.Entry<Integer, UserView> entry : activity.seatViews.entrySet())
					{
						// The Integer key is unboxed for this comparison, so seat numbers are
						// compared by value.
						if (entry.getKey() != activity.jsonMessage.getInt("stulsvoboden"))
						{
							entry.getValue().showResult(activity.getBetAmount());
							// Only the view with id lvmain raises the singleton score and records
							// a win.
							if (entry.getValue().getId() == R.id.lvmain)
							{
								//увеличиваем счёт игрока
								PlayerInfo.getInstance().setScore(PlayerInfo.getInstance().getScore() + activity.getBetAmount());
								activity.recordResult(true);
							}
							continue;
						}
						entry.getValue().showResult(activity.coins * -1);
					}
					// The game is reset to empty and restarted before the freed seat's user is
					// cleared.
					activity.game.setGameState(Stage.empty);
					activity.game.startGame();
				}
				
				activity.seatViews.get(activity.jsonMessage.getInt("stulsvoboden")).setUser(null);
				activity.resetRound();
			}
			//раздача
			if (activity.jsonMessage.has("c" + activity.mySeat))
			{
				OptionsActivity.optionsChanged = true;
				// The deal key is c followed by this client's seat, e.g. c2 for seat 2, so only
				// the local hand is restored. The state is then set to igra and the game started
				// before firsthod picks the attacker.
				activity.game.restoreDeck(activity.jsonMessage.getString("c" + activity.mySeat));
				activity.game.setGameState(Stage.igra);
				activity.game.startGame();
				activity.game.setAttackerIndex(activity.jsonMessage.getInt("firsthod"));
				return;
			}
			//получаем карту другого игрока и бросаем её
			if (activity.jsonMessage.has("hod"))
			{
				if (activity.waitingNext && activity.jsonMessage.getInt("hod") == activity.pendingSeat)
				{
					activity.waitingNext = false;
				}
				// hod, card and perevod are the same keys PlayCardTask sends for the local
				// player's moves.
				activity.game.updateTurn(activity.jsonMessage.getInt("hod"),activity.jsonMessage.getInt("card"), activity.jsonMessage.getBoolean("perevod"));
				return;
			}
			//получаем сообщение о готовности
			if (activity.jsonMessage.has("ready"))
			{
				activity.seatViews.get(activity.jsonMessage.getInt("ready")).setReady(true);
				// The sender's seat is marked ready before checkAllReady, so that seat counts in
				// this check.
				activity.checkAllReady();
				return;
			}
			//получаем сообщение о том, что игрок берёт карты
			if (activity.jsonMessage.has("getcards"))
			{
				if (activity.waitingNext && activity.jsonMessage.getInt("getcards") == activity.pendingSeat)
				{
					activity.waitingNext = false;
				}
				activity.seatViews.get(activity.jsonMessage.getInt("getcards")).showMessage(true, activity.getResources().getString(con.andraft.durakrus.R.string.take));
				activity.game.onPlayerTakes(activity.jsonMessage.getInt("getcards"));
				return;
			}
			//получаем сообщение пас
			if (activity.jsonMessage.has("pas"))
			{
				if (activity.waitingNext && activity.jsonMessage.getInt("pas") == activity.pendingSeat)
				{
					activity.waitingNext = false;
				}
				activity.game.onPlayerPassed(activity.jsonMessage.getInt("pas"));
				return;
			}
			// Reached only by messages that matched none of the returning keys.
			activity.refreshReadyState();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Runs only after non-returning branches or a caught exception. An unknown seat makes
		// seatViews.get return null above, and the resulting NullPointerException is caught.
		if (activity.seatViews.get(activity.mySeat) != null)
		{
			//если размышление игрока заканчивается, то звук перестаёт играть, иначе возобновляет воспроизведение
			if (activity.seatViews.get(activity.mySeat).isIndicatorRunning() && activity.game.getGameState() == Stage.igra)
			{
				if (activity.soundPool != null)
				{
					activity.soundPool.resume(activity.clockSoundId);
				}
			}
			else
			{
				if (activity.soundPool != null)
				{
					activity.soundPool.pause(activity.clockSoundId);
				}
			}
		}
	}
}
