package con.andraft.durak;

class ConnectionTimeoutTask implements Runnable
{
	final TableChoiseActivity activity;

	ConnectionTimeoutTask(TableChoiseActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		// Ticks once per second from idleSeconds 0, which the handler's -1 message resets, so the 60th
		// tick gives up after about a minute.
		if (this.activity.idleSeconds == 60)
		{
			this.activity.loading = false;
			if (this.activity.dialog != null)
			{
				this.activity.dialog.showServerClosed(this.activity.getResources().getString(con.andraft.durakrus.R.string.disconnect));
			}
			this.activity.cancelRequest();
			this.activity.handler.removeCallbacks(this.activity.idleTimeout);
		}
		else
		{
			this.activity.idleSeconds += 1;
			this.activity.handler.postDelayed(this.activity.idleTimeout, 1000L);
		}
	}
}
