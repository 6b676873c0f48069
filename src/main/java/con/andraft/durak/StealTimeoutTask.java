package con.andraft.durak;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to check a seat whose move timed out, unless that seat has acted meanwhile.
 */
class StealTimeoutTask implements Runnable
{
	final SingleGameActivity activity;

	StealTimeoutTask(SingleGameActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		// GameMessageHandler clears waitingNext when the watched seat sends a move, pass, take
		// or smile.
		if (activity.waitingNext && activity.pendingSeat != -1)
		{
			try
			{
				final JSONObject sREQ = new JSONObject()
						.put("#sc", "checkstol")
						.put("stul", activity.pendingSeat);

				activity.sendJson(sREQ.toString());
				// The flags are cleared only after sending. On JSONException they stay set, so a
				// later run retries.
				activity.waitingNext = false;
				activity.pendingSeat = -1;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
}
