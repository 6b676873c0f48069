/*
 * Holds one card's id, zones and move timing, and turns them into a drawing matrix through
 * TableLayout.computeMatrix. A move is scheduled by setting startTime ahead of the clock. Once
 * computeLayout sees that time has passed while the card is busy, it reports onMoveFinished and
 * makes the source zone the new target.
 */
package con.andraft.durak.layout;

import con.andraft.durak.listener.GameListener;
import con.andraft.durak.listener.PlayerListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * События карты (перемещение/выбор). Расчёт геометрии выполняется в TableLayout. 
 *
 */
public final class Card implements Comparable {

	private PlayerListener listener;
	private GameListener gameListener;	
	
    private int tableSize;

	private Boolean selected=null;	
	private final int id;	

	private volatile Boolean highlight=null;
	private Zone sourceZone=Zone.coloda, targetZone=Zone.coloda;
	private final long moveDelay=500;

	private long startTime=0;

	private boolean busy=false;

	private float offset=0;
	
	public Card(int id, PlayerListener listener, GameListener gameListener) {	
		
		this.id=id;
		this.listener=listener;
		this.gameListener=gameListener;
	}

	public float getOffset(){
		return offset;
	}
	public int  compareWith(Card another){
		
		int mine=this.getId();
		int theirs=another.getId();
		
		return mine-theirs;
	}

	public void setOffset(float offset){
		this.offset=offset;
	}

	public void setTableSize(int tableSize){
		this.tableSize=tableSize;
	}
	
	public void moveTo(Zone z){			
		targetZone=Zone.razdavatelZastavka;
		sourceZone=z;
		startTime=System.currentTimeMillis()+moveDelay;
	}

	public void setSelected(Boolean sel){  

		selected=sel;

		if(sel!=null&&sourceZone==Zone.igrokmain&&selected){
			startTime=System.currentTimeMillis()+moveDelay;
			this.busy=true;


			listener.onMoveStarted(this);
		} 

	}
	
	public void setBusy(boolean busy){
		this.busy=busy;
	}
	
	public float[] computeLayout(Float touchX, Float touchY, boolean released, ConcurrentHashMap<Zone,CopyOnWriteArrayList<Card>> zoneCards){
		long t=System.currentTimeMillis()-startTime;

        // Progress runs from positive to negative: with startTime = now + 500, time is 1.0 now, 0
        // at startTime and -1.0 half a second later.
        float time= t/(float)moveDelay*(-1);

        int from;
        try{
		    from=zoneCards.get(sourceZone).indexOf(this);
        }catch(NullPointerException npe){
         // A source zone with no card list yields an all-zero matrix.
         return new float[16];
        }

		if(t>0&&busy){			
			busy=false;

			if(listener!=null) listener.onMoveFinished(this);

			targetZone=sourceZone;
				if(!(sourceZone==Zone.igrokmain||sourceZone==Zone.ctolAttack||sourceZone==Zone.ctolDeffense))	selected=null;
		}
        return TableLayout.computeMatrix(targetZone, sourceZone, time, selected, from, tableSize, touchX, touchY, zoneCards, gameListener);
	}	
	
	public Zone getSourceZone(){
		return sourceZone;
	}

	public void setHighlight(Boolean sel){
		highlight=sel;	
	}
	
	/**
	 * Adds to the current startTime to stagger a deal in batches of six: seq 3 waits 1500 ms, seq
	 * 7 waits 250+500=750 ms, seq 12 waits 500 ms; from 24 on nothing is added.
	 */
	public void deal(int seq){
		busy=true;
		if(listener!=null) listener.onMoveStarted(this);
		
		if(seq<6) startTime+=(seq* moveDelay);
		else if(seq<12) startTime+=((seq-6)* moveDelay/2+(seq-5)* moveDelay/2);
		else if (seq<18) startTime+=((seq-12)* moveDelay/2+(seq-10)* moveDelay/2);
		else if(seq<24)	startTime+=((seq-18)*moveDelay/2+(seq-15)* moveDelay/2);	
	}
	
	public void setSourceZone(Zone sz){
		sourceZone=sz;

		startTime=System.currentTimeMillis()+moveDelay;
		
		if(sourceZone==Zone.coloda){
			startTime=0;
			targetZone=Zone.razdavatel;
		} else targetZone=Zone.coloda;
	}
	
	public Zone getTargetZone(){
		return targetZone;
	}
	
	/**
	 * Assigns its argument to sourceZone, like setSourceZone; targetZone changes only for coloda,
	 * which becomes razdavatel with startTime 0.
	 */
	public void setTargetZone(Zone tz){
		sourceZone=tz;

		startTime=System.currentTimeMillis()+moveDelay;
		
		if(tz==Zone.coloda){
			startTime=0;
			targetZone=Zone.razdavatel;
		}
	}


	@Override
	public int compareTo(Object another) {
		return compareWith((Card)another);
	}

	public int getId() {
		return id;
	}

	public Suit getSuit(){

		// Ids below 9 are pica, 9-17 cresta, 18-26 bybu, 27-35 cherva; 36 and above give null.
		return  (id<9)?Suit.pica:(id<18)?Suit.cresta
						:(id<27)?Suit.bybu
								:(id<36)?Suit.cherva:null;

	}
	
	public float getHighlightValue(){
		// Gives 2 when highlight is unset or the target is not igrokmain (which also clears
		// highlight), 0 for false and 1 for true.
		float value=2;
		if(targetZone!=Zone.igrokmain){
			setHighlight(null);
		}else if(highlight!=null){
			value=!highlight?0:highlight?1:-1;
		}
		
		return value;
	}
}
