/*
 * Handles Finish in the table dialog. It reads the checked stake and player-count buttons, passes
 * them to the dialog's listener and closes the dialog.
 */
package con.andraft.durak.dialog;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import con.andraft.durakrus.R;

class TableCreateFinishListener implements OnClickListener {
	final CreateTableDialog dialog;

	TableCreateFinishListener(CreateTableDialog createTableDialog) {
		dialog = createTableDialog;
	}

	@Override
	public void onClick(final View v) {
		int maxGamerCount = 0;
		RadioGroup mrl = (RadioGroup) dialog.findViewById(R.id.radioMaxGamers);
		// This is the position of the checked button within radioMaxGamers. Both groups need a
		// checked button, otherwise findViewById(-1) returns null.
		maxGamerCount =  mrl.indexOfChild(dialog.findViewById(mrl.getCheckedRadioButtonId()));
		RadioButton rb;
		rb = (RadioButton) dialog.findViewById(dialog.stakeGroup.getCheckedRadioButtonId());
		// The player count is the index plus 2, so the first option gives 2 players and the third
		// gives 4. The stake is parsed from its label, so "4000" gives 4000.
		dialog.listener.onTableCreated(Integer.parseInt(rb.getText().toString()),1 + 1 + maxGamerCount);
		dialog.dismiss();
	}
}
