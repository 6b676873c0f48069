/*
 * Clears the game's mainButton text and makes it INVISIBLE, so the button keeps its layout space
 * when run.
 */
package con.andraft.durak;

import android.view.View;

class HideTextRunnable implements Runnable {
    final DurakGame game;

    HideTextRunnable(DurakGame game) {
        super();
        this.game = game;
    }

    @Override
    public void run() {
        game.mainButton.setText("");
        game.mainButton.setVisibility(View.INVISIBLE);
    }
}
