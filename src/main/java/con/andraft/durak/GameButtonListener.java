package con.andraft.durak;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The action depends on the button's current text, which must equal the take, pas or cover string
 * exactly.
 */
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
		if (activity.actionButton.getText().equals(activity.getResources().getString(con.andraft.durakrus.R.string.take)))
		{
			try
			{
				// Playable cards are updated and the server is told before the local hand passes
				// the attack.
				activity.game.updatePlayableCards();
				activity.sendToServer(new JSONObject().put("getcards", activity.seatIndex).toString());
				activity.userViews.get(activity.seatIndex).showMessage(Boolean.valueOf(true), activity.getResources().getString(con.andraft.durakrus.R.string.take));
				activity.game.passAttack(activity.seatIndex);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			if (activity.soundPool != null)
			{
				activity.soundPool.pause(activity.streamId);
			}
			// Clearing the text makes a repeated click match no branch.
			activity.actionButton.setText("");
			activity.actionButton.setVisibility(View.INVISIBLE);
		}
		//если игрок пасует
		else if (activity.actionButton.getText().equals(activity.getResources().getString(con.andraft.durakrus.R.string.pas)))
		{
			try
			{
				activity.game.updatePlayableCards();
				activity.sendToServer(new JSONObject().put("pas", activity.seatIndex).toString());
				activity.game.onPlayerPassed(activity.seatIndex);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			if (activity.soundPool != null)
			{
				activity.soundPool.pause(activity.streamId);
			}
			activity.actionButton.setText("");
			activity.actionButton.setVisibility(View.INVISIBLE);
		}
		//если игрок отбивается
		else if (activity.actionButton.getText().equals(activity.getResources().getString(con.andraft.durakrus.R.string.cover)))
		{
			// Cover hides both buttons, then startPlay runs from the seat ShowCoverButtonsTask
			// stored, with transfer false.
			activity.actionButton.setVisibility(View.INVISIBLE);
			activity.actionButton.setText("");
			activity.secondaryButton.setVisibility(View.INVISIBLE);
			activity.secondaryButton.setText("");
			if (activity.soundPool != null)
			{
				activity.soundPool.pause(activity.streamId);
			}
			activity.startPlay(activity.game.getStartSeat(), false);
		}
	}
}
