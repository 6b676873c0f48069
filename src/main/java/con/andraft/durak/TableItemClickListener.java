/*
 * Handles taps on the table list through the refresher's activity and its shared tables list. A
 * joinable table is chosen. An advertising row shows its ad and is removed. An ordinary table the
 * player cannot afford triggers an ad.
 */
package con.andraft.durak;

import android.view.View;
import android.widget.AdapterView;

import con.andraft.durak.dialog.PlayerInfo;

/**
 * Обработчик выбора стола
 */
class TableItemClickListener implements AdapterView.OnItemClickListener{
	final TableListRefresher refresher;
	
	TableItemClickListener(TableListRefresher refresher){
		this.refresher=refresher;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position,long id) {
				refresher.activity.idleSeconds=0;
				try{
				// The size check ignores the footer row, whose position equals tables.size(), and
				// id -1 marks the empty-list placeholder.
				if(position<refresher.activity.tables.size()&&refresher.activity.tables.get(position).getTableId()!=-1){
					if(refresher.activity.tables.get(position).canJoin()){
						refresher.activity.selectedTableId=refresher.activity.tables.get(position).getTableId();
						refresher.activity.waitingForResult=true;
						if(refresher.activity.dialog!=null) refresher.activity.dialog.hide();
						refresher.activity.cancelRequest();
					}else{
						if(refresher.activity.tables.get(position).getTableId()==-2){
							refresher.activity.adManager.showAd(refresher.activity.tables.get(position).getMaxCoins());
							if(refresher.activity.dialog!=null) refresher.activity.dialog.hide();
							PlayerInfo.getInstance().setLastSeen(System.currentTimeMillis());
							refresher.activity.tables.remove(position);refresher.activity.updateUi();
						}else{		
					// Reached only for a non-joinable ordinary table; showAd gets 40 when the
					// table's coin requirement exceeds the score.
					if(refresher.activity.tables.get(position).getMaxCoins()>PlayerInfo.getInstance().getScore()){
					refresher.activity.adManager.showAd(40);
			}
		}
			}
				}
				}catch(NullPointerException npe){
					
				}
	}
}
