/*
 * Handles clicks on the left game button and picks the action by comparing the button's current
 * text with the take, pass and cover strings. Take and pass each send a JSON message carrying
 * mySeat, apply the same move to the local game, pause the clock sound and hide the button. Cover
 * hides both buttons and plays the stored card.
 */
package con.andraft.durak;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class GameButtonListener implements View.OnClickListener
{
	final SingleGameActivity activity;

	GameButtonListener(SingleGameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		//если игрок берёт карты
		if (activity.leftButton.getText().equals(activity.getResources().getString(con.andraft.durakrus.R.string.take)))
		{
			try
			{
				activity.game.updatePlayableCards();
				// GameMessageHandler reads this key for other seats and calls onPlayerTakes with
				// the seat, so every client applies the take the way the next lines apply it
				// locally.
				activity.sendJson(new JSONObject().put("getcards", activity.mySeat).toString());
				activity.seatViews.get(activity.mySeat).showMessage(true, activity.getResources().getString(con.andraft.durakrus.R.string.take));
				activity.game.onPlayerTakes(activity.mySeat);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			if (activity.soundPool != null)
			{
				activity.soundPool.pause(activity.clockSoundId);
			}
			// Clicks are routed by label, so an empty label matches no branch and a stray second
			// click does nothing.
			activity.leftButton.setText("");
			activity.leftButton.setVisibility(View.INVISIBLE);
		}
		//если игрок пасует
		else if (activity.leftButton.getText().equals(activity.getResources().getString(con.andraft.durakrus.R.string.pas)))
		{
			try
			{
				activity.game.updatePlayableCards();
				// The pas key mirrors the one GameMessageHandler turns into onPlayerPassed for
				// remote seats.
				activity.sendJson(new JSONObject().put("pas", activity.mySeat).toString());
				activity.game.onPlayerPassed(activity.mySeat);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			if (activity.soundPool != null)
			{
				activity.soundPool.pause(activity.clockSoundId);
			}
			activity.leftButton.setText("");
			activity.leftButton.setVisibility(View.INVISIBLE);
		}
		//если игрок отбивается
		else if (activity.leftButton.getText().equals(activity.getResources().getString(con.andraft.durakrus.R.string.cover)))
		{
			// Cover hides both buttons, then playCard plays the card ShowCoverButtonsTask
			// stored, with transfer false.
			activity.leftButton.setVisibility(View.INVISIBLE);
			activity.leftButton.setText("");
			activity.rightButton.setVisibility(View.INVISIBLE);
			activity.rightButton.setText("");
			if (activity.soundPool != null)
			{
				activity.soundPool.pause(activity.clockSoundId);
			}
			activity.playCard(activity.game.getCoverOrTransferCard(), false);
		}
	}
}
