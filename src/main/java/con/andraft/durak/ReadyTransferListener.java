package con.andraft.durak;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class ReadyTransferListener implements View.OnClickListener
{
	final SingleGameActivity activity;

	ReadyTransferListener(SingleGameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		//если игрок нажал кнопку Готов
		if (activity.rightButton.getText().equals(activity.getResources().getString(con.andraft.durakrus.R.string.ready)))
		{
			// Ignored when already ready or when readyShown is false. The local view is marked ready
			// before sending, so a send failure still leaves it ready locally.
			if (!activity.seatViews.get(activity.mySeat).isReady() && activity.readyShown)
			{
				activity.rightButton.setText("");
				activity.rightButton.setVisibility(View.INVISIBLE);
				activity.seatViews.get(activity.mySeat).setReady(true);
				activity.game.bindUserViews(activity.seatViews);
				activity.checkAllReady();
				try
				{
					activity.sendJson(new JSONObject().put("ready", activity.mySeat).toString());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		//если игрок нажал кнопку Перевод
		else if (activity.rightButton.getText().equals(activity.getResources().getString(con.andraft.durakrus.R.string.transfer)))
		{
			activity.leftButton.setVisibility(View.INVISIBLE);
			activity.leftButton.setText("");
			activity.rightButton.setVisibility(View.INVISIBLE);
			activity.rightButton.setText("");
			if (activity.soundPool != null)
			{
				activity.soundPool.pause(activity.clockSoundId);
			}
			// The last defense is taken back first, then the stored card is played with transfer
			// true.
			activity.game.retractLastDefense();
			activity.playCard(activity.game.getCoverOrTransferCard(), true);
		}
	}
}
