/*
 * Lets the player pick a stake and a player count for a new table. showWithMultiplier labels the
 * four stake buttons, disables any stake above the shared PlayerInfo score, and then shows the
 * dialog. Finish is handled by TableCreateFinishListener, which reads stakeGroup and listener, and
 * Cancel by TableCreateCancelListener.
 */
package con.andraft.durak.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import con.andraft.durakrus.R;

public class CreateTableDialog extends Dialog {
	
	private Button finishButton;
	private Button cancelButton;
	/**
	 * Package-private because TableCreateFinishListener reads the checked stake from this group.
	 */
	RadioGroup stakeGroup;
	TableCreateListener listener;

	public CreateTableDialog(Context context) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_table_layout);
		// The dialog is full width and its height fits the content.
		this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		finishButton = (Button) findViewById(R.id.but_finish_tableCreate);
		stakeGroup = (RadioGroup) findViewById(R.id.radioStavka);
		finishButton.setOnClickListener(new TableCreateFinishListener(this));
		cancelButton = (Button) findViewById(R.id.but_cancel_tableCreate);
		cancelButton.setOnClickListener(new TableCreateCancelListener(this));
	}

	public void showWithMultiplier(int multiplier) {
		StringBuilder r = new StringBuilder();
		// The loop appends |multiplier| - 1 zeros. For example, multiplier 3 (or -3) gives "00",
		// so the labels read 2000, 4000, 6000 and 10000. Multipliers 0, 1 and -1 add no zeros.
		for (int i=1; i<Math.abs(multiplier); i++) {
			r.append("0");
		}
		int maxScore = 0;
		int id_array[] = {R.id.radioStavka20, R.id.radioStavka40, R.id.radioStavka60, R.id.radioStavka100};
		for (int next_id : id_array) {
			switch (next_id) {
				case R.id.radioStavka20: maxScore = 20; break;
				case R.id.radioStavka40: maxScore = 40; break;
				case R.id.radioStavka60: maxScore = 60; break;
				case R.id.radioStavka100: maxScore = 100; break;
			}
			((RadioButton) findViewById(next_id)).setText(String.valueOf(maxScore) + r.toString());
		}
		// Stakes above the player's score cannot be chosen
		for ( int i=0; i < stakeGroup.getChildCount(); i++ ) {
			// The label is parsed back into a number, so every child of the group must be a
			// RadioButton with digit-only text. Labels must also fit in an int, so |multiplier|
			// can be at most 8. With 9, "1000000000000" does not fit and parseInt throws.
			int score = Integer.parseInt(((RadioButton) stakeGroup.getChildAt(i)).getText().toString()); 
			if ( score > PlayerInfo.getInstance().getScore() ) {
				((RadioButton) stakeGroup.getChildAt(i)).setEnabled(false);
			}else{
				((RadioButton) stakeGroup.getChildAt(i)).setEnabled(true);
			}
		}
		// This calls Dialog.show directly, so the labels and enabled states are set before the
		// dialog appears.
		super.show();
	}

	/**
	 * TableCreateFinishListener calls this listener without a null check, so set it before Finish
	 * can be pressed.
	 */
	public void setListener(TableCreateListener listener) {
		this.listener = listener;
	}
	
}
