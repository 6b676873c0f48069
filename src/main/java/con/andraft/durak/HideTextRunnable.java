package con.andraft.durak;

import android.view.View;

/**
 * INVISIBLE hides the button but keeps its layout space.
 */
class HideTextRunnable implements Runnable {
    final DurakGame seat;

    HideTextRunnable(DurakGame seat) {
        super();
        this.seat = seat;
    }

    @Override
    public void run() {
        seat.mainButton.setText("");
        seat.mainButton.setVisibility(View.INVISIBLE);
    }
}
