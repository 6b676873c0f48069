package con.andraft.durak;

import org.json.JSONException;
import org.json.JSONObject;

class PlayCardTask implements Runnable
{
	final SingleGameActivity activity;
	private final int cardIndex;
	private final boolean transfer;

	PlayCardTask(SingleGameActivity activity, int cardIndex, boolean transfer)
	{
		this.activity = activity;
		this.cardIndex = cardIndex;
		this.transfer = transfer;
	}

	@Override
	public void run()
	{
		// When cover is offered, performClick runs the cover branch synchronously. That hides the
		// buttons and calls playCard before this card is applied.
		if (activity.leftButton.getText().equals(activity.getResources().getString(con.andraft.durakrus.R.string.cover)))
		{
			activity.leftButton.performClick();
		}
		try
		{
			// Applied locally before the server is told, and the same seat, card and flag are
			// sent.
			activity.game.updateTurn(activity.mySeat, this.cardIndex, this.transfer);

			activity.sendJson(new JSONObject()
					.put("hod", activity.mySeat)
					.put("card", this.cardIndex)
					.put("perevod", this.transfer)
					.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
