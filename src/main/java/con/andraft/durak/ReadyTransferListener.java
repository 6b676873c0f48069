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
		if (activity.secondaryButton.getText().equals(activity.getResources().getString(con.andraft.durakrus.R.string.ready)))
		{
			// Ignored when already ready or when canReady is false. The local view is marked ready
			// before sending, so a send failure still leaves it ready locally.
			if (!activity.userViews.get(activity.seatIndex).isReady() && activity.canReady)
			{
				activity.secondaryButton.setText("");
				activity.secondaryButton.setVisibility(View.INVISIBLE);
				activity.userViews.get(activity.seatIndex).setReady(true);
				activity.game.bindUserViews(activity.userViews);
				activity.refreshButtons();
				try
				{
					activity.sendToServer(new JSONObject().put("ready", activity.seatIndex).toString());
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		//если игрок нажал кнопку Перевод
		else if (activity.secondaryButton.getText().equals(activity.getResources().getString(con.andraft.durakrus.R.string.transfer)))
		{
			activity.actionButton.setVisibility(View.INVISIBLE);
			activity.actionButton.setText("");
			activity.secondaryButton.setVisibility(View.INVISIBLE);
			activity.secondaryButton.setText("");
			if (activity.soundPool != null)
			{
				activity.soundPool.pause(activity.streamId);
			}
			// The last defense is taken back first, then play restarts from the stored seat with
			// transfer true.
			activity.game.retractLastDefense();
			activity.startPlay(activity.game.getStartSeat(), true);
		}
	}
}
