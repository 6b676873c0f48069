package con.andraft.durak;

import android.view.View;

class ShowCoverButtonsTask implements Runnable
{
	final SingleGameActivity activity;
	private final int cardIndex;

	ShowCoverButtonsTask(SingleGameActivity activity, int cardIndex)
	{
		this.activity = activity;
		this.cardIndex = cardIndex;
	}

	@Override
	public void run()
	{
		// The cover and transfer handlers pass this stored card to playCard and compare against
		// the texts set here.
		activity.game.setCoverOrTransferCard(cardIndex);
		activity.leftButton.setVisibility(View.VISIBLE);
		activity.leftButton.setText(activity.getResources().getString(con.andraft.durakrus.R.string.cover));
		activity.rightButton.setVisibility(View.VISIBLE);
		activity.rightButton.setText(activity.getResources().getString(con.andraft.durakrus.R.string.transfer));
	}
}
