package con.andraft.durak;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durak.views.user.UserView;
import con.andraft.durakrus.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each message is one JSON object. Most keys return early, which also skips the sound update at
 * the end.
 */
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
			// A what of -1 closes the game with result -1 (RESULT_OK) without reading obj.
			if (msg.what == -1)
			{
				activity.setResult(-1, new Intent("aaa"));
				activity.finish();
				return;
			}
			int what = msg.what;
			// msg.obj must stringify to a JSON object; otherwise the exception is printed and only
			// the sound update runs.
			activity.message = new JSONObject(msg.obj.toString());
			if (activity.message.has("kreslo"))
			{
				// Handled without returning, so the same message can carry other keys too.
				activity.seatIndex = activity.message.getInt("kreslo");
				activity.game.setHumanSeat(activity.seatIndex);
			}
			// level, maxcoins and maxgamers are each taken only while still 0, and taking one ends
			// this message.
			if (activity.message.has("level") && activity.level == 0)
			{
				activity.level = activity.message.getInt("level");
				return;
			}
			if (activity.message.has("maxcoins") && activity.maxCoins == 0)
			{
				activity.maxCoins = activity.message.getInt("maxcoins");
				return;
			}
			if (activity.message.has("maxgamers") && activity.maxGamers == 0)
			{
				activity.setMaxGamers(activity.message.getInt("maxgamers"));
				return;
			}
			//показывает смайл, полученный от игрока
			if (activity.message.has("smile"))
			{
				// Any sign of life from the watched seat cancels the pending timeout check.
				if (activity.timeoutPending && activity.message.getInt("stul") == activity.timeoutSeat)
				{
					activity.timeoutPending = false;
				}
				activity.userViews.get(activity.message.getInt("stul")).setSmile((activity.message.getInt("smile")));
				return;
			}
			//показывает сообщение, полученное от игрока
			if (activity.message.has("mes"))
			{
				activity.userViews.get(activity.message.getInt("stul")).showMessage(null, activity.message.getString("mes"));
				return;
			}
			//при получении сведений о пользователе проигрываем звук и передаём сведения дальше
			if (activity.message.has("userinfo"))
			{
				// userinfo, tables_info and stulsvoboden do not return, so one message can trigger
				// several of them.
				if (activity.soundPool != null)
				{
					activity.soundPool.play(activity.soundId, 1.0F, 1.0F, 2, 0, 1);
				}
				activity.sendInfo(activity.message.getJSONObject("userinfo").toString(), "userinfo");
			}
			//передаёт полученные данные о пользователях стола
			if (activity.message.has("tables_info"))
			{
				activity.sendInfo(activity.message.getJSONObject("tables_info").getJSONArray("users").toString(), "tables_info");
			}
			//обновляем список пользователей, когда кто-то выходит
			if (activity.message.has("stulsvoboden"))
			{
				//принудительное завершение игры с подсчётом очков результата
				if (activity.game.getGameState() == Stage.igra && activity.userViews.get(activity.seatIndex).isReady())
				{
					// Every other seat gets +bet and the leaving seat gets -maxCoins; with bet 50
					// and maxCoins 50 that is +50 each and -50 for the leaver.
					for (Map.Entry entry : activity.userViews.entrySet())
					{
						if (((Integer) entry.getKey()).intValue() != activity.message.getInt("stulsvoboden"))
						{
							((UserView) entry.getValue()).showResult(activity.getBet());
							// Only the local player's view (id lvmain) adds the bet to the stored
							// score and finishes the round.
							if (((UserView) entry.getValue()).getId() == R.id.lvmain)
							{
								//увеличиваем счёт игрока
								PlayerInfo.getInstance().setScore(PlayerInfo.getInstance().getScore() + activity.getBet());
								activity.finishRound(true);
							}
							continue;
						}
						((UserView) entry.getValue()).showResult(activity.maxCoins * -1);
					}
					activity.game.setGameState(Stage.empty);
					activity.game.startGame();
				}
				
				// Emptied after any forced results, so the leaving seat still showed its result.
				activity.userViews.get(activity.message.getInt("stulsvoboden")).setUser(null);
				activity.refreshPlayers();
			}
			//раздача
			if (activity.message.has("c" + activity.seatIndex))
			{
				OptionsActivity.optionsChanged = true;
				// The key carries the own seat number, e.g. "c2" for seat 2, so only the own hand
				// is read.
				activity.game.restoreDeck(activity.message.getString("c" + activity.seatIndex));
				activity.game.setGameState(Stage.igra);
				activity.game.startGame();
				activity.game.setAttackerIndex(activity.message.getInt("firsthod"));
				return;
			}
			//получаем карту другого игрока и бросаем её
			if (activity.message.has("hod"))
			{
				if (activity.timeoutPending && activity.message.getInt("hod") == activity.timeoutSeat)
				{
					activity.timeoutPending = false;
				}
				activity.game.updateTurn(activity.message.getInt("hod"),activity.message.getInt("card"), activity.message.getBoolean("perevod"));
				return;
			}
			//получаем сообщение о готовности
			if (activity.message.has("ready"))
			{
				activity.userViews.get(activity.message.getInt("ready")).setReady(true);
				activity.refreshButtons();
				return;
			}
			//получаем сообщение о том, что игрок берёт карты
			if (activity.message.has("getcards"))
			{
				if (activity.timeoutPending && activity.message.getInt("getcards") == activity.timeoutSeat)
				{
					activity.timeoutPending = false;
				}
				activity.userViews.get(activity.message.getInt("getcards")).showMessage(Boolean.valueOf(true), activity.getResources().getString(con.andraft.durakrus.R.string.take));
				activity.game.passAttack(activity.message.getInt("getcards"));
				return;
			}
			//получаем сообщение пас
			if (activity.message.has("pas"))
			{
				if (activity.timeoutPending && activity.message.getInt("pas") == activity.timeoutSeat)
				{
					activity.timeoutPending = false;
				}
				activity.game.onPlayerPassed(activity.message.getInt("pas"));
				return;
			}
			// Reached only when no returning key matched, including after userinfo, tables_info or
			// stulsvoboden.
			activity.handleUnknown();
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
		// userViews.get return null above, and the resulting NullPointerException is caught.
		if (activity.userViews.get(activity.seatIndex) != null)
		{
			//если размышление игрока заканчивается, то звук перестаёт играть, иначе возобновляет воспроизведение
			if (activity.userViews.get(activity.seatIndex).isIndicatorRunning() && activity.game.getGameState() == Stage.igra)
			{
				if (activity.soundPool != null)
				{
					activity.soundPool.resume(activity.streamId);
				}
			}
			else
			{
				if (activity.soundPool != null)
				{
					activity.soundPool.pause(activity.streamId);
				}
			}
		}
	}
}
