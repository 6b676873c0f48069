/*
 * Handles table-list connection messages by their what code. -1 marks loading and resets the
 * idleSeconds that ConnectionTimeoutTask counts. 0 dismisses the dialog, 2 shows a connection
 * failure, 1 opens the selected table's game, and 3 refreshes the list.
 */
package con.andraft.durak;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import con.andraft.durak.views.TableInfo;

class TableChoiseHandler extends Handler
{
	final TableChoiseActivity activity;

	TableChoiseHandler(TableChoiseActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (msg.what == -1)
		{
			this.activity.loading = true;
			this.activity.idleSeconds = 0;
		}
		if ((msg.what == 0) && (this.activity.dialog != null))
		{
			this.activity.dialog.dismiss();
		}
		if ((msg.what == 2) && (this.activity.dialog != null))
		{
			this.activity.dialog.showConnectionFailed();
		}
		if (msg.what == 1)
		{
			Intent myIntent = new Intent(this.activity, SingleGameActivity.class);
			for (TableInfo current : this.activity.tables)
			{
				// If no table matches selectedTableId, maxPlayers and stake keep their previous
				// values.
				if (current.getTableId() == this.activity.selectedTableId)
				{
					this.activity.maxPlayers = current.getMaxGamers();
					this.activity.stake = current.getMaxCoins();
				}
			}
			myIntent.putExtra("idTable", this.activity.selectedTableId);
			// The level extra is selectedMode times level, e.g. mode 2 and level 3 send 6.
			myIntent.putExtra("level", this.activity.selectedMode * this.activity.level);
			myIntent.putExtra("coins", this.activity.stake);
			myIntent.putExtra("max", this.activity.maxPlayers);
			if (this.activity.dialog != null)
			{
				this.activity.dialog.dismiss();
			}
			// Request code 1 marks this launch; the game sets RESULT_OK when it closes on its own
			// what -1.
			this.activity.startActivityForResult(myIntent, 1);
		}
		if (msg.what == 3)
		{
			try
			{
				// An IllegalStateException from updateUi is dropped, and the list is left
				// unrefreshed.
				this.activity.updateUi();
			}
			catch (IllegalStateException e)
			{
			}
		}
	}
}
