/*
 * Rebinds the list view to the activity's current tables. The footer is removed before it is added
 * so it appears once, a fresh adapter wraps the shared list, and item clicks go to
 * TableItemClickListener.
 */
package con.andraft.durak;

import con.andraft.durak.views.TableListAdapter;

/**
 * для обновления списка столов в интерфейсном потоке
 *
 */
class TableListRefresher implements Runnable{
	
	final TableChoiseActivity activity;
	
	TableListRefresher(TableChoiseActivity activity){
		this.activity=activity;
	}

	@Override
	public void run() {
			if(!activity.tables.isEmpty()){
			 activity.listView.removeFooterView(activity.footerView);
			 activity.listView.addFooterView(activity.footerView,null,true);
			TableListAdapter activityAdapter = new TableListAdapter(this.activity,  activity.tables);
			activity.listView.setAdapter(activityAdapter);
			activityAdapter.notifyDataSetChanged();
			activity.listView.setOnItemClickListener(new TableItemClickListener(this));	
			}
	}
}
