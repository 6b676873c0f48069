/*
 * Closes the table dialog without calling TableCreateListener, so no table is created.
 */
package con.andraft.durak.dialog;

import android.view.View;
import android.view.View.OnClickListener;

class TableCreateCancelListener implements OnClickListener {

	final CreateTableDialog dialog;
	TableCreateCancelListener(CreateTableDialog createTableDialog) {
		dialog = createTableDialog;
	}
	
	@Override
	public void onClick(final View v) {
		dialog.dismiss();
	}

}
