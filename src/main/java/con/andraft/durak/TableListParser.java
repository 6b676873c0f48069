/*
 * Applies a server JSON reply to the activity's shared tables list and signals the UI through
 * messageHandler with codes 0 and 3. A reply with tables_info replaces the whole list, one with
 * table_id updates or adds a single table, and one with saved changes nothing. Tables without
 * players are not kept, and an emptied list gets a placeholder entry.
 */
package con.andraft.durak;

import con.andraft.durak.views.TableInfo;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * разбор json списка столов/данных для стола
 */
class TableListParser implements Runnable{

	private final String json;

	final TableChoiseActivity activity;
	
	TableListParser(TableChoiseActivity activity,String json){
		this.activity=activity;
		this.json=json;
	}
	
	@Override
	public  void run(){
		activity.loading=true;
		activity.messageHandler.sendEmptyMessage(0);
		try {
			JSONObject object=new JSONObject(json);
			if (!object.has("saved")) {
			// finish() does not end this method, so the rest of the reply is still applied.
			if (object.has("error")) {
				activity.finish();
		}
		if (object.has("tables_info")) {
			JSONArray tables=object.getJSONArray("tables_info");
try{
// Clearing and refilling happen under the list's lock; a malformed entry is skipped without
// dropping the others.
synchronized (activity.tables) {
	activity.tables.clear();
	try{
				for(int i=0;i<tables.length();i++){
					
		try {
				final TableInfo ti=new TableInfo(tables.getJSONObject(i), 0);
				if (ti.getGamerCount()!=0){
				activity.tables.add(ti);	}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			}
				activity.messageHandler.sendEmptyMessage(0);
				activity.messageHandler.sendEmptyMessage(3);

			}catch(Exception e){
				e.printStackTrace();
			}
}
}catch(NumberFormatException nfe){
	// пустой список показывается в finally
	}
finally{
				activity.addDailyReward();
	// Runs even after a failure while refilling; the placeholder is added when the server sent no
	// tables or every one had zero players.
	if(tables.length()==0||activity.tables.isEmpty()){
			final TableInfo empty=new TableInfo(null, -1);
	activity.tables.add(empty);
	activity.messageHandler.sendEmptyMessage(0);
	activity.messageHandler.sendEmptyMessage(3);
	}
				}
						}else{					
				if(object.has("table_id")){
					boolean found=false;

					if(activity.tables.get(0).getTableId()==-1){
						activity.tables.clear();
					}
					final 
					TableInfo details=new TableInfo(object, 0);
					for(Iterator<TableInfo> it=activity.tables.iterator();it.hasNext();){
						TableInfo el=it.next();
						if(el.getTableId()==details.getTableId()){
						activity.tables.get(activity.tables.indexOf(el)).setNames(details.getNames());
						if(details.getGamerCount()==0){
							it.remove();}
						found=true;
						break;}
					}
					if(!found){
					if(details.getGamerCount()!=0)	activity.tables.add(details);
					}
					if(activity.tables.isEmpty()){
						TableInfo empty=new TableInfo(null, -1);
						activity.tables.add(empty);
					}
					 activity.addDailyReward();
					activity.messageHandler.sendEmptyMessage(3);
				}
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
 }
}
