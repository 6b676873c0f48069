/*
 * Adapts a list of TableInfo to rows of TablesChoiceViews and serves the coin and lock icons those
 * rows draw. The icons belong to the most recently constructed adapter, reached through the static
 * current. getIconBitmap decodes them lazily and releaseIcons frees them. getIconBitmap therefore
 * needs an adapter to exist first.
 */
package con.andraft.durak.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import con.andraft.durakrus.R;

import java.util.List;

public final class TableListAdapter extends ArrayAdapter {
	private List tables;
	private Resources resources;
	private Bitmap lockIcon;
	private Bitmap coinIcon;

	private static TableListAdapter current;

	public TableListAdapter(Context context, List objects) {
		super(context, 0, objects);
		setData(context, objects);
	}

	private void setData(Context context, List data) {
		this.tables = data;
		resources = context.getResources();
		current = this;
		this.notifyDataSetChanged();
	}

	public static void releaseIcons() {
		if (current == null) return;
		Paints.recycleBitmap(current.coinIcon);
		Paints.recycleBitmap(current.lockIcon);
	}

	public static Bitmap getIconBitmap(boolean isCoin) {
		// Only the coin icon is checked; releaseIcons recycles both icons, so the next call
		// reloads both. isCoin picks the coin when true and the lock when false.
		if (current.getCoinIcon() == null || current.getCoinIcon().isRecycled())
		 current.loadIcons();
		return isCoin ? current.getCoinIcon() : current.getLockIcon();
	}

	private void loadIcons() {
		Bitmap coin, lock;
		coin =
		 BitmapFactory.decodeResource(resources, R.drawable.coin);
		lock =
		 BitmapFactory.decodeResource(resources, R.drawable.lock);
		// Both icons are scaled to half the row height, for example 54×54 px when getRowHeight is
		// 108; the full-size decodes are recycled afterwards.
		coinIcon =
		 Bitmap.createScaledBitmap(coin, TablesChoiceViews.getRowHeight() / 2,
		  TablesChoiceViews.getRowHeight() / 2, true);
		lockIcon =
		 Bitmap.createScaledBitmap(lock, TablesChoiceViews.getRowHeight() / 2,
		  TablesChoiceViews.getRowHeight() / 2, true);
		Paints.recycleBitmap(lock);
		Paints.recycleBitmap(coin);
	}

	public Bitmap getLockIcon() {
		return lockIcon;
	}

	public Bitmap getCoinIcon() {
		return coinIcon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView =
			 LayoutInflater.from(getContext()).inflate(
			  R.layout.tablelistadapter, null);
		}
		TablesChoiceViews t =
		 (TablesChoiceViews) convertView.findViewById(R.id.table);
		// Skipped for an empty list or a layout without the table view, which leaves the row as it
		// was inflated or recycled.
		if (t != null && !tables.isEmpty()) {
			t.setTable((TableInfo) tables.get(position));
		}
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
