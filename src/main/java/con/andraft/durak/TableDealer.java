/*
 * Animates the start screen's six cards, those with indices 18 to 23. Each deal clears both zone
 * lists, creates the cards moving into igrokmain or razdavatelZastavka, and hands the whole zone
 * map to the renderer. As a PlayerListener, it resumes rendering whenever a card starts moving. It
 * pauses rendering once six igrokmain cards have finished, so the surface stops drawing when the
 * deal has settled.
 */
package con.andraft.durak;

import con.andraft.durak.layout.Card;
import con.andraft.durak.layout.Zone;
import con.andraft.durak.listener.PlayerListener;
import con.andraft.durakrus.R;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TableDealer implements PlayerListener {

    private ConcurrentHashMap<Zone, CopyOnWriteArrayList<Card>> lists = new ConcurrentHashMap<Zone, CopyOnWriteArrayList<Card>>();
    /**
     * Counts finished moves of igrokmain cards; only dealToPlayers resets it.
     */
    private int arrivedCards = 0;
    private PrefGLSurfaceView surfaceView;
    private TableRenderer renderer;

    public TableDealer(ZastavkaActivity activity) {
        surfaceView = (PrefGLSurfaceView) activity.findViewById(R.id.pref);
        renderer = surfaceView.getRender();
        lists.put(Zone.razdavatelZastavka, new CopyOnWriteArrayList<Card>());
        lists.put(Zone.igrokmain, new CopyOnWriteArrayList<Card>());
    }

    /**
     * Deals the six cards to igrokmain, one per seat from 0 to 5. Resetting arrivedCards lets
     * rendering pause again after all six arrive.
     */
    public void dealToPlayers() {
        arrivedCards = 0;
        lists.get(Zone.razdavatelZastavka).clear();
        lists.get(Zone.igrokmain).clear();
        int player = 0;
        // Six cards, indices 18 to 23, go to seats 0 to 5 in order.
        for (int i = 18; i < 24; i++) {
            Card card = new Card(i, this, null);
            card.moveTo(Zone.igrokmain);
            card.setSelected(true);
            card.deal(player);
            lists.get(Zone.igrokmain).add(card);
            player++;
        }

        renderer.setZoneCards(lists);
    }

    @Override
    public void onMoveFinished(Card card) {
        // Only cards from igrokmain are counted. Rendering pauses once six have arrived.
        if (card.getSourceZone() == Zone.igrokmain) arrivedCards++;
        if (arrivedCards >= 6) {
            surfaceView.pauseRendering();
        }
    }

    /**
     * Every card is dealt to seat 0. arrivedCards is not reset here, so after a deal to players
     * has reached six, any finished move pauses rendering at once.
     */
    public void dealToDealer() {
        lists.get(Zone.razdavatelZastavka).clear();
        lists.get(Zone.igrokmain).clear();
        for (int i = 18; i < 24; i++) {
            Card card = new Card(i, this, null);
            card.moveTo(Zone.razdavatelZastavka);
            card.setSelected(true);
            card.deal(0);
            lists.get(Zone.razdavatelZastavka).add(card);
        }
        renderer.setZoneCards(lists);
    }

    @Override
    public void onMoveStarted(Card card) {
        // Rendering restarts on every move start, undoing an earlier pause.
        surfaceView.resumeRendering();
    }
}
