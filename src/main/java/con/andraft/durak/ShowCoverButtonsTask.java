package con.andraft.durak;

import android.view.View;

class ShowCoverButtonsTask implements Runnable
{
	final SingleGameActivity activity;
	private final int seat;

	ShowCoverButtonsTask(SingleGameActivity activity, int seat)
	{
		this.activity = activity;
		this.seat = seat;
	}

	@Override
	public void run()
	{
		// The cover and transfer handlers pass this stored seat to showTransfer and compare against
		// the texts set here.
		activity.game.setStartSeat(seat);
		activity.leftButton.setVisibility(View.VISIBLE);
		activity.leftButton.setText(activity.getResources().getString(con.andraft.durakrus.R.string.cover));
		activity.rightButton.setVisibility(View.VISIBLE);
		activity.rightButton.setText(activity.getResources().getString(con.andraft.durakrus.R.string.transfer));
	}
}
