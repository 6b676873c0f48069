/*
 * Runs a game of durak with 36 card ids and two to four seats. A deck order is shuffled or
 * restored, then dealt into a stock and six-card hands. Card objects then move between zone lists
 * as seats attack, cover, transfer, take and pass. Every zone's cards live in one map of
 * CopyOnWriteArrayLists that is handed to TableRenderer after changes, while seat-indexed
 * UserViews and two buttons show whose turn it is and what the human may do. setPlayerCount must
 * precede bindUserViews, which sizes the seat-to-zone array from it, and deck must be set by
 * shuffleAndStart or restoreDeck before startGame deals it. Card move callbacks count moving cards
 * so the surface view pauses rendering when none is moving.
 */
package con.andraft.durak;

import android.view.View;
import android.widget.Button;

import con.andraft.durak.layout.Card;
import con.andraft.durak.layout.Suit;
import con.andraft.durak.layout.TransferMode;
import con.andraft.durak.layout.Zone;
import con.andraft.durak.listener.GameListener;
import con.andraft.durak.listener.PlayerListener;
import con.andraft.durak.views.user.UserView;
import con.andraft.durakrus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ядро игры в дурака
 */
public class DurakGame implements PlayerListener {

    public static int screenWidth;
    public static int screenHeight;
    //получает ли игрок-человек карты при последнем доборе
    public static boolean humanInHand=false;
    //набор игральных карт
    private ArrayList deck;
    //текущая козырная масть
    private Suit trumpSuit;
    //Номер места игрока-человека
    private int humanSeat;
    //количество игроков за столом
    public static int playerCount = 2;
    /**
     * Number of seats still in the game. startGame sets it to playerCount and onPlayerPassed
     * lowers it when a seat ends a round with an empty hand; a round closes once passCount reaches
     * activeSeats - 1.
     */
    private int activeSeats;
    /**
     * Stage.empty makes startGame lay out only the splash zone; Stage.igra, set by restoreDeck and
     * shuffleAndStart, makes it deal the deck.
     */
    private Stage gameState = Stage.empty;
    //список, состоящий из индексов сиденья любого игрока, который ранее вышел из борьбы за этот налбор игральных карт
    private ArrayList<Integer> passedSeats = new ArrayList<Integer>();
    /**
     * Maps each Zone to a CopyOnWriteArrayList of Card. Methods change the lists in place and then
     * pass the whole map to the renderer again, while startGame replaces the map itself. Iterating
     * a list while the same call adds to or clears it is allowed because these lists iterate over
     * a snapshot.
     */
    private ConcurrentHashMap zoneCards;
    /**
     * Seat index (Integer) to that seat's UserView, as given to bindUserViews; every indicator and
     * message call looks its seat up here.
     */
    private HashMap userViews;
    /**
     * Passes counted since the last card was placed; updateTurn, tryPlayCard and
     * retractLastDefense set it back to 0, and onPlayerPassed compares it with activeSeats - 1.
     */
    private int passCount = 0;
    //количество игральных карт, взятых игроком
    private int takeCount = 0;
    private SingleGameActivity activity;
    private TableRenderer renderer;
    /**
     * Seat index to that seat's hand zone, filled by bindUserViews from each UserView's view id.
     * Other seats' hands are reached through it, while the human hand is also read directly as
     * Zone.igrokmain.
     */
    private Zone[] seatZones;
    private HashSet pendingCardIds = new HashSet();
    /**
     * The main button's label doubles as state: updateTurn reads it back and leaves a cover label
     * in place instead of replacing it with take.
     */
    final Button mainButton;
    private final Button secondaryButton;
    private PrefGLSurfaceView surfaceView;
    //слушатели , обозначающий главную игровую активность
    private GameListener gameListener;
    private int coverOrTransferCard;
    // защитник решил взять карты со стола
    private boolean defenderTakes;
    //текущий индекс сиденья игрока, занимающего роль атакующего
    private int attackerIndex;
    //текущий индекс сиденья игрока, занимающего роль защитника
    private int defenderIndex;
    // отрицательное значение разрешает перевод
    private int level;

    /**
     * Конструктор экземпляра ядра игры в дурака
     * @param activity
     * @param gameListener
     * @param mainButton
     * @param secondaryButton
     */
    public DurakGame(SingleGameActivity activity, GameListener gameListener,
                     Button mainButton, Button secondaryButton){
        this.activity = activity;
        // The activity's layout must already contain the R.id.pref view, since findViewById
        // returns null otherwise and setTouch would throw; the renderer is taken from that view
        // once and kept.
        surfaceView = ((PrefGLSurfaceView) activity.findViewById(R.id.pref));
        surfaceView.setTouch(true);
        renderer = surfaceView.getRender();
        this.gameListener = gameListener;
        this.mainButton = mainButton;
        this.secondaryButton = secondaryButton;
    }

    /*
    * Найдите самый старший козырь в выделенном диапазоне колоды
    * @param start  Начальная индексация
    * @param end    Окончательная индексация
    */
    private int highestCardInRange(int start, int end) {
        // highCard начинается с младшей карты козырной масти
        int kozEnd = 0, highCard;
        // deck.get(0) is the card that startGame puts first in the stock and takes the trump suit
        // from, so it picks the trump block of ids 0-8, 9-17, 18-26 or 27-35. highCard starts at
        // that block's lowest id and kozEnd is its highest.
        if ((Integer)deck.get(0) < 9) {
            highCard = 0;
            kozEnd = 8;
        } else if ((Integer)deck.get(0) < 18) {
            highCard = 9;
            kozEnd = 17;
        } else if ((Integer)deck.get(0) < 27) {
            highCard = 18;
            kozEnd = 26;
        } else if ((Integer)deck.get(0) < 36) {
            highCard = 27;
            kozEnd = 35;
        } else {
            highCard = 0;
        }

        // Keeps the largest id in deck[start, end) that lies inside the trump block. Example:
        // deck.get(0) = 20 gives block 18-26; a range holding 3, 22 and 25 returns 25. A range
        // with no trump returns the block's lowest id, which is also the result for a range whose
        // only trump is that card.
        for (int i = start; i < end; i++) {
            highCard = ((Integer)deck.get(i) >= highCard) && ((Integer)deck.get(i) <= kozEnd) ? (Integer)deck.get(i) : highCard;
        }
        return highCard;
    }

    /**
     * Функция позволяет следующим образом возвращать индекс сидения по определенному принципу следующий игрок
     * @param seatIndex         Базовый номер игрока
     * @return                  Номер следующего игрока
     */
    private int nextActiveSeat(int seatIndex) {
        // Seats wrap around: with playerCount 3, seat 2 is followed by seat 0. A finished seat is
        // skipped by recursing from it, so several finished seats in a row are all passed over.
        int retIndex = seatIndex + 1 < playerCount ? seatIndex + 1 : 0;
        if (((UserView)userViews.get(retIndex)).isFinished()) {
            return nextActiveSeat(retIndex++);
        }
        return retIndex;
    }

    /**
     * Функция в случае двух участников получит следующие правила разделения карточного поля
     */
    private void dealTwoPlayers() {
        // Lookups index the razdavatel list by card id, which works because startGame fills that
        // list with ids 0-35 in order. Deck positions 0-23 become the stock, each with deal(0).
        for (int i = 0; i < 24; i++) {
            Card card = (Card)((CopyOnWriteArrayList)zoneCards.get(Zone.razdavatel)).get((Integer)deck.get(i));
            card.setSourceZone(Zone.coloda);
            card.setSelected(null);
            card.deal(0);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.coloda)).add(card);
        }
        // Positions 24-29 form the human hand with deal arguments 5 down to 0 (29 - i); positions
        // 30-35 go to igrok1 with 11 down to 6 (41 - i). pickFirstSeat and buildSavedState use
        // these same position ranges.
        for (int i = 24; i < 30; i++) {
            Card card = (Card)((CopyOnWriteArrayList)zoneCards.get(Zone.razdavatel)).get((Integer)deck.get(i));
            card.setSourceZone(Zone.igrokmain);
            card.setSelected(null);
            card.deal(29 - i);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrokmain)).add(card);
        }
        for (int i = 30; i < 36; i++) {
            Card card = (Card)((CopyOnWriteArrayList)zoneCards.get(Zone.razdavatel)).get((Integer)deck.get(i));
            card.setSourceZone(Zone.igrok1);
            card.setSelected(null);
            card.deal(41 - i);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrok1)).add(card);
        }
    }

    /**
     * Функция устанавливает порядок разделения карт поля для злучая трех игроков
     */
    private void dealThreePlayers() {
        // Same scheme as dealTwoPlayers with an 18-card stock: positions 18-23 go to the human
        // hand (deal 5 down to 0), 24-29 to igrok1 (11 down to 6) and 30-35 to igrok2 (17 down to
        // 12).
        for (int i = 0; i < 18; i++) {
            Card card = (Card)((CopyOnWriteArrayList)zoneCards.get(Zone.razdavatel)).get((Integer)deck.get(i));
            card.setSourceZone(Zone.coloda);
            card.setSelected(null);
            card.deal(0);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.coloda)).add(card);
        }
        for (int i = 18; i < 24; i++) {
            Card card = (Card)((CopyOnWriteArrayList)zoneCards.get(Zone.razdavatel)).get((Integer)deck.get(i));
            card.setSourceZone(Zone.igrokmain);
            card.setSelected(null);
            card.deal(23 - i);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrokmain)).add(card);
        }
        for (int i = 24; i < 30; i++) {
            Card card = (Card)((CopyOnWriteArrayList)zoneCards.get(Zone.razdavatel)).get((Integer)deck.get(i));
            card.setSourceZone(Zone.igrok1);
            card.setSelected(null);
            card.deal(35 - i);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrok1)).add(card);
        }
        for (int i = 30; i < 36; i++) {
            Card card = (Card)((CopyOnWriteArrayList)zoneCards.get(Zone.razdavatel)).get((Integer)deck.get(i));
            card.setSourceZone(Zone.igrok2);
            card.setSelected(null);
            card.deal(47 - i);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrok2)).add(card);
        }
    }

    /**
     * Функция для устанавливает порядок раздачи карт с четырьмя учавствующими игроками
     */
    private void dealFourPlayers() {
        // Four-seat scheme: a 12-card stock, then six positions each for the human hand (12-17,
        // deal 5 down to 0), igrok1 (18-23, 11 down to 6), igrok2 (24-29, 17 down to 12) and
        // igrok3 (30-35, 23 down to 18).
        for (int i = 0; i < 12; i++) {
            Card card = (Card)((CopyOnWriteArrayList)zoneCards.get(Zone.razdavatel)).get((Integer)deck.get(i));
            card.setSourceZone(Zone.coloda);
            card.setSelected(null);
            card.deal(0);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.coloda)).add(card);
        }
        for (int i = 12; i < 18; i++) {
            Card card = (Card)((CopyOnWriteArrayList)zoneCards.get(Zone.razdavatel)).get((Integer)deck.get(i));
            card.setSourceZone(Zone.igrokmain);
            card.setSelected(null);
            card.deal(17 - i);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrokmain)).add(card);
        }
        for (int i = 18; i < 24; i++) {
            Card card = (Card)((CopyOnWriteArrayList)zoneCards.get(Zone.razdavatel)).get((Integer)deck.get(i));
            card.setSourceZone(Zone.igrok1);
            card.setSelected(null);
            card.deal(29 - i);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrok1)).add(card);
        }
        for (int i = 24; i < 30; i++) {
            Card card = (Card)((CopyOnWriteArrayList)zoneCards.get(Zone.razdavatel)).get((Integer)deck.get(i));
            card.setSourceZone(Zone.igrok2);
            card.setSelected(null);
            card.deal(41 - i);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrok2)).add(card);
        }
        for (int i = 30; i < 36; i++) {
            Card card = (Card)((CopyOnWriteArrayList)zoneCards.get(Zone.razdavatel)).get((Integer)deck.get(i));
            card.setSourceZone(Zone.igrok3);
            card.setSelected(null);
            card.deal(53 - i);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrok3)).add(card);
        }
    }

    /**
     * Функция сбрасывает использованные карты
     */
    private void discardBeatenCards() {
        // The iterators are snapshots of the table lists, so the clear() calls further down do not
        // disturb them; attack cards reach bitoe before defense cards.
        Iterator i = ((CopyOnWriteArrayList) zoneCards.get(Zone.ctolAttack)).iterator(),
                j = ((CopyOnWriteArrayList) zoneCards.get(Zone.ctolDeffense)).iterator();
        // The table size is computed before the table zones are cleared, and every discarded
        // card gets that same value. For example, three attack and three defense cards give 6.
        int tableSize = ((CopyOnWriteArrayList) zoneCards.get(Zone.ctolDeffense)).size() +
                ((CopyOnWriteArrayList) zoneCards.get(Zone.ctolAttack)).size();
        while (i.hasNext()) {
            Card card = (Card)i.next();
            card.setTargetZone(Zone.bitoe);
            card.setTableSize(tableSize);
            card.deal(0);
            card.setSelected(null);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.bitoe)).add(card);
        }
        while (j.hasNext()) {
            Card card = (Card)j.next();
            card.setTargetZone(Zone.bitoe);
            card.setTableSize(tableSize);
            card.deal(0);
            card.setSelected(null);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.bitoe)).add(card);
        }
        ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).clear();
        ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).clear();
        // Human cards lose any highlight; in onPlayerPassed the playable set is computed again by
        // updatePlayableCards after the round closes.
        for (Card card : ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrokmain))) {
            card.setHighlight(null);
        }
        renderer.setZoneCards(zoneCards);
    }

    /**
     * Защитник забирает все карты со стола
     */
    private void takeTableCards() {
        // Taken cards get setSelected(true) only when the defender is the human seat, and null
        // otherwise.
        Boolean selected = seatZones[defenderIndex] == Zone.igrokmain ? true : null;
        // All table cards go to the defender's hand zone, attack cards first, each with the same
        // table size. Unlike discardBeatenCards this does not hand the map to the renderer; in
        // onPlayerPassed the refillHands call that follows does so through sortHands.
        Iterator i = ((CopyOnWriteArrayList) zoneCards.get(Zone.ctolAttack)).iterator(),
                j = ((CopyOnWriteArrayList) zoneCards.get(Zone.ctolDeffense)).iterator();
        int tableSize = ((CopyOnWriteArrayList) zoneCards.get(Zone.ctolDeffense)).size() +
                ((CopyOnWriteArrayList) zoneCards.get(Zone.ctolAttack)).size();
        while (i.hasNext()) {
            Card card = (Card)i.next();
            card.setTargetZone(seatZones[defenderIndex]);
            card.deal(0);
            card.setSelected(selected);
            card.setTableSize(tableSize);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(seatZones[defenderIndex])).add(card);
        }
        while (j.hasNext()) {
            Card card = (Card)j.next();
            card.setTargetZone(seatZones[defenderIndex]);
            card.deal(0);
            card.setSelected(selected);
            card.setTableSize(tableSize);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(seatZones[defenderIndex])).add(card);
        }
        for (Card card : ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrokmain))) {
            card.setHighlight(null);
        }
        ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).clear();
        ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).clear();
    }

    /**
     * Функция сортировки карт в руках игроков
     * Сортировка выполняется с помощью SeatComparator
     *
     */
    private void sortHands() {
        // Only the four hand zones are sorted; table, stock and discard keep their order. Each
        // hand is copied, sorted with SeatComparator, then cleared and refilled, so the list
        // object stored in the map stays the same.
        for (Object listEntryObj : zoneCards.entrySet()) {
            Map.Entry listEntry = (Map.Entry)listEntryObj;
            if (listEntry.getKey() == Zone.igrok1
                    || listEntry.getKey() == Zone.igrok2
                    || listEntry.getKey() == Zone.igrok3
                    || listEntry.getKey() == Zone.igrokmain) {
                ArrayList<Card> unordered = new ArrayList<Card>();
                for (Card thisCard : (CopyOnWriteArrayList<Card>)listEntry.getValue()) {
                    unordered.add(thisCard);
                }
                Collections.sort(unordered, new SeatComparator(this));
                CopyOnWriteArrayList<Card> ordered =
                        new CopyOnWriteArrayList<Card>();
                for (Card card : unordered) {
                    ordered.add(card);
                }
                ((CopyOnWriteArrayList<Card>)zoneCards.get(listEntry.getKey())).clear();
                ((CopyOnWriteArrayList<Card>)zoneCards.get(listEntry.getKey())).addAll(ordered);
                unordered.clear();
                ordered.clear();
            }
        }
        renderer.setZoneCards(zoneCards);
    }

    /**
     * Функция указывает, какое место ходит первым: у кого старший козырь
     * 
     * @return Номер сидения для начального игрока
     */
    private int pickFirstSeat() {
        int retIndex = 0;
        switch (playerCount) {
            case 2:
                // Two seats: the human hand wins only with a strictly higher value, so a tie, such
                // as neither hand holding a trump above the block's lowest id, gives 1. Example:
                // best trumps 22 and 25 give 1.
                retIndex = highestCardInRange(24, 30) > highestCardInRange(30, 36) ? 0 : 1;
                break;
            case 3:
                // Three or four seats: a seat is chosen only when its value is strictly above
                // every other seat's; with no strict winner retIndex keeps its start value 0.
                // Index 0 here is the human hand, 1 igrok1, and so on, in dealing order.
                if ((highestCardInRange(18, 24) > highestCardInRange(24, 30)) &&
                        (highestCardInRange(18, 24) > highestCardInRange(30, 36)))
                    retIndex = 0;
                if ((highestCardInRange(24, 30) > highestCardInRange(18, 24)) &&
                        (highestCardInRange(24, 30) > highestCardInRange(30, 36)))
                    retIndex = 1;
                if ((highestCardInRange(30, 36) > highestCardInRange(24, 30)) &&
                        (highestCardInRange(30, 36) > highestCardInRange(18, 24)))
                    retIndex = 2;
                break;
            case 4:
                if ((highestCardInRange(12, 18) > highestCardInRange(18, 24)) &&
                        (highestCardInRange(12, 18) > highestCardInRange(24, 30)) &&
                        (highestCardInRange(12, 18) > highestCardInRange(30, 36)))
                    retIndex = 0;
                if ((highestCardInRange(18, 24) > highestCardInRange(12, 18)) &&
                        (highestCardInRange(18, 24) > highestCardInRange(24, 30)) &&
                        (highestCardInRange(18, 24) > highestCardInRange(30, 36)))
                    retIndex = 1;
                if ((highestCardInRange(24, 30) > highestCardInRange(12, 18)) &&
                        (highestCardInRange(24, 30) > highestCardInRange(18, 24)) &&
                        (highestCardInRange(24, 30) > highestCardInRange(30, 36)))
                    retIndex = 2;
                if ((highestCardInRange(30, 36) > highestCardInRange(12, 18)) &&
                        (highestCardInRange(30, 36) > highestCardInRange(18, 24)) &&
                        (highestCardInRange(30, 36) > highestCardInRange(24, 30)))
                    retIndex = 3;
                break;
        }
        return retIndex;
    }

    public Stage getGameState() {
        return this.gameState;
    }

    /**
     * Задать количество игроков за столом
     *
     * @param count Количество игроков
     */
    public void setPlayerCount(int count) {
        // playerCount is static, so this affects every instance; bindUserViews sizes seatZones
        // from it, and the deal, save and first-seat code handle only 2, 3 or 4.
        DurakGame.playerCount = count;
    }

    /**
     * Функция присваивания действий сторон
     *
     * @param seatIndex Номер сидения хода
     * @param cardIndex Индекс целевой игровой карты
     * @param transfer Перешла ли роль атакующего к защитнику (перевод)
     */
    public void updateTurn(int seatIndex, int cardIndex, boolean transfer) {
        boolean defenseFull = false;
        // A full defense of six cards ignores the call entirely, leaving counters, indicators and
        // buttons as they are.
        if (((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size() == 6) {
            defenseFull = true;
        }
        if (defenseFull)
            return;

        passCount = 0;

        // On a transfer the defender becomes the attacker and the next active seat defends: in a
        // three-seat game, 0 attacking 1 becomes 1 attacking 2. All indicators are cleared before
        // the two roles are set again.
        if (transfer) {
            for (Object valObj : userViews.values()) {
                UserView val = (UserView)valObj;
                val.setHod(null);
                val.setIndicatorAnimating(false);
            }
            attackerIndex = defenderIndex;
            defenderIndex = nextActiveSeat(attackerIndex);
            ((UserView) userViews.get(defenderIndex)).setHod(false);
            ((UserView) userViews.get(defenderIndex)).setIndicatorAnimating(false);
            ((UserView) userViews.get(attackerIndex)).setHod(null);
            ((UserView) userViews.get(attackerIndex)).setIndicatorAnimating(true);
            if (attackerIndex == humanSeat){
                ((UserView) userViews.get(attackerIndex)).showMessage(
                        false,
                        activity.getResources().getString(
                                R.string.go));
            }
            else{
                secondaryButton.setText("");
                secondaryButton.setVisibility(View.INVISIBLE);
            }
        }
        // A human defender who has not chosen to take gets a take button, unless the button
        // already shows the cover label.
        if (humanSeat == defenderIndex &&
                !mainButton.getText().equals(activity.getResources().
                        getString(R.string.cover)) && !defenderTakes){
            mainButton.setVisibility(View.VISIBLE);
            mainButton.setText(activity.getResources().
                    getString(R.string.take));
        }

        // A card from the human seat is not placed by this method; only other seats' moves go
        // through tryPlayCard here.
        if (seatIndex != humanSeat) {
            tryPlayCard(seatIndex, cardIndex);
        }

        // если защитник не решил брать карты, обновить состояние сторон
        if (!defenderTakes) {
            // After the defender's card the attack and defense counts match once everything is
            // covered, so the turn returns to the attacker; any other move, including an
            // attacker's card, passes the turn indicator to the defender.
            if (seatIndex == defenderIndex &&
                    ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size() ==
                            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).size()) {
                //Защитник отбил все карты на столе
                ((UserView) userViews.get(defenderIndex)).setHod(
                        false);
                ((UserView) userViews.get(defenderIndex))
                        .setIndicatorAnimating(false);
                ((UserView) userViews.get(attackerIndex)).setHod(
                        null);
                ((UserView) userViews.get(attackerIndex)).setIndicatorAnimating(
                        true);
            } else {
                ((UserView) userViews.get(attackerIndex)).setHod(
                        null);
                ((UserView) userViews.get(attackerIndex)).setIndicatorAnimating(
                        false);
                ((UserView) userViews.get(defenderIndex)).setHod(
                        false);
                ((UserView) userViews.get(defenderIndex)).setIndicatorAnimating(
                        true);
            }
            // A human attacker facing a fully covered table may pass; while any attack card is
            // uncovered the button is hidden.
            if (humanSeat == attackerIndex &&
                    ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size() ==
                            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).size()) {
                //«ПРОПУСТИТЬ» кнопка
                mainButton.setVisibility(View.VISIBLE);
                mainButton.setText(activity.getResources().getString(R.string.pas));
            } else if (humanSeat == attackerIndex &&
                    ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size() !=
                            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).size()) {
                mainButton.setVisibility(View.INVISIBLE);
                mainButton.setText("");
            }

            // The human defender's button is hidden once every attack card is covered and shows
            // take otherwise, again keeping a cover label.
            if (humanSeat == defenderIndex) {
                if (((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size() ==
                        ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).size()) {
                    mainButton.setVisibility(View.INVISIBLE);
                    mainButton.setText("");
                } else
                if(!mainButton.getText().equals(activity.getResources().
                        getString(R.string.cover))) {
                    mainButton.setVisibility(View.VISIBLE);
                    mainButton.setText(activity.getResources().
                            getString(R.string.take));
                }
            }
        }
        // Highlights are recomputed on every call that gets past the full-defense check, including
        // when defenderTakes skipped the role updates above.
        updatePlayableCards();
    }

    @Override
    public void onMoveFinished(Card card) {
        // pendingCardIds holds the cards whose move is in progress: onMoveStarted adds one and
        // restarts rendering, and this method removes it. Rendering pauses only when the set is
        // empty.
        pendingCardIds.remove(card.getId());

        // takeCount counts finished moves of cards whose source zone is igrokmain while the stage
        // is igra; startGame resets it to 0. The sixth such finish puts its card back in
        // pendingCardIds and marks it busy, so rendering does not pause there; the seventh makes
        // every human card selected and sorts the hands. Counts past 7 change nothing.
        if (gameState == Stage.igra
                && card.getSourceZone() == Zone.igrokmain) {
            takeCount++;

            if (takeCount == 6) {
                pendingCardIds.add(card.getId());
                card.setBusy(true);
            }
            if (takeCount == 7) {
                for (Card playerCard : ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrokmain))) {
                    playerCard.setSelected(true);
                }
                sortHands();
            }

        }

        if (pendingCardIds.isEmpty()) {
            surfaceView.pauseRendering();
        }
    }

    /**
     * Определить текущее состояние игры
     *
     * @param state Текущее состояние игры
     */
    public void setGameState(Stage state) {
        this.gameState = state;
    }

    /**
     * Восстановить последнюю колоду игры
     *
     * @param deckString Строка со значениями колоды через запятую
     */
    public void restoreDeck(String deckString) {
        deck = new ArrayList();
        // Brackets are stripped, so "[3,20,7]" and "3,20,7," both give 3, 20 and 7; split drops
        // the trailing empty piece that buildSavedState's trailing comma leaves.
        deckString = deckString.replaceAll("\\[", "");
        deckString = deckString.replaceAll("\\]", "");

        // Pieces that parseInt rejects, such as an empty piece or one with a space like " 5", are
        // skipped without notice, leaving a shorter deck.
        String deckSplit[] = deckString.split(",");
        for (int i = 0; i < deckSplit.length; i++) {
            try {
                deck.add(Integer.parseInt(deckSplit[i]));
            } catch (NumberFormatException nfe) {};
        }
        // Only the order is restored and the stage set; startGame must still be called to deal it.
        gameState = Stage.igra;
    }

    /**
     * Привязка представлений игроков к зонам их мест
     *
     * @param userViews Представления игроков по номерам мест
     */
    public void bindUserViews(HashMap userViews) {
        this.userViews = userViews;
        // seatZones has playerCount slots, so setPlayerCount must come first and every key must be
        // below playerCount. A view whose id matches none of the four cases leaves its seat null.
        this.seatZones = new Zone[playerCount];
        for (Object entryObj : userViews.entrySet()) {
            Map.Entry entry = (Map.Entry)entryObj;
            switch (((UserView) entry.getValue()).getId()) {
                case R.id.lvmain:
                    seatZones[(Integer)entry.getKey()] =
                            Zone.igrokmain;
                    break;
                case R.id.lvUser1:
                    seatZones[(Integer)entry.getKey()] =
                            Zone.igrok1;
                    break;
                case R.id.lvUser2:
                    seatZones[(Integer)entry.getKey()] =
                            Zone.igrok2;
                    break;
                case R.id.lvUser3:
                    seatZones[(Integer)entry.getKey()] =
                            Zone.igrok3;
                    break;
            }
        }
    }



    /**
     * Функция ввода игральной карты на игровое поле
     *
     * @param seatIndex Номер места игрока, который ходит
     * @param cardIndex Индекс целевой игровой карты
     * @return Разрешение карты играть
     */
    public boolean tryPlayCard(int seatIndex, int cardIndex) {
        TransferMode result = null;
        // cardIndex is a position in the seat's current hand list, not a card id.
        Card card =
                ((CopyOnWriteArrayList<Card>)zoneCards.get(seatZones[seatIndex]))
                        .get(cardIndex);
        // The default target comes from the human's role: the attack zone if the human attacks,
        // the defense zone if the human defends, otherwise null, which the branches below replace
        // for the attacking and defending seats.
        Zone targetZone = attackerIndex == humanSeat ?
                Zone.ctolAttack : defenderIndex == humanSeat ?
                Zone.ctolDeffense : null;

        // The human card is checked by validateAttack: FALSE returns without moving anything,
        // PEREVOD sends the card to the attack zone because the human defender transfers, and TRUE
        // or PEREVODKOZIR keep the default target.
        if (seatIndex == humanSeat) {
            result = validateAttack(cardIndex);
            if (result == TransferMode.FALSE) {
                return false;
            }
            if (result == TransferMode.PEREVOD) {
                targetZone = Zone.ctolAttack;
            }
        } else if (attackerIndex == seatIndex) {
            targetZone = Zone.ctolAttack;
        } else if (defenderIndex == seatIndex) {
            targetZone = Zone.ctolDeffense;
        }
        // The card is added to the target zone before it is removed from the hand, and the map is
        // published once after both changes.
        card.setTargetZone(targetZone);
        card.deal(0);
        card.setSelected(false);
        ((CopyOnWriteArrayList<Card>)zoneCards.get(targetZone)).add(card);
        ((CopyOnWriteArrayList<Card>)zoneCards.get(seatZones[seatIndex])).remove(card);
        renderer.setZoneCards(zoneCards);
        passCount = 0;

        // The sixth defense card starts HideTextRunnable through runOnUiThread, which runs it on
        // the UI thread whichever thread calls this method.
        if (((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size()
                == 6) {
            activity.runOnUiThread(new HideTextRunnable(this));
        }
        // Only the human's plays reach the listener, together with the validation result; for
        // other seats result stays null.
        if (humanSeat == seatIndex) {
            gameListener.onCardPlayed(cardIndex, result);
        }
        return true;
    }

    public int getCoverOrTransferCard() {
        return this.coverOrTransferCard;
    }

    /**
     * Сохранить уровень стола
     *
     * @param level Отрицательное значение разрешает перевод
     */
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public void onMoveStarted(Card card) {
        pendingCardIds.add(card.getId());

        surfaceView.resumeRendering();
    }

    /**
     * Начало игры
     */
    public void startGame() {

        // Per-game counters are reset before either branch, so any call starts with no passes, no
        // takes and no pending defender take.
        humanInHand = false;
        passCount = 0;
        activeSeats = playerCount;

        takeCount = 0;
        defenderTakes = false;

        // The empty stage builds a map with only the splash zone, holding 36 new cards that are
        // all selected, and deals nothing.
        if (gameState == Stage.empty) {

            zoneCards = new ConcurrentHashMap();

            zoneCards.put(Zone.razdavatelZastavka,
                    new CopyOnWriteArrayList<Card>());

            for (int i = 0; i < 36; i++) {
                ((CopyOnWriteArrayList)zoneCards.get(Zone.razdavatelZastavka)).add(
                        new Card(i, this, gameListener));
            }
            for (Card card :
                    ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.razdavatelZastavka))) {
                card.moveTo(Zone.razdavatelZastavka);
                card.setSelected(true);
                card.deal(0);
            }

            renderer.setZoneCards(zoneCards);
        }

        if (gameState == Stage.igra) {

            zoneCards = new ConcurrentHashMap();

            // Every zone except the splash zone gets an empty list, so later zoneCards.get calls
            // on those zones do not return null.
            for (Zone cZone : Zone.values()) {
                if (cZone != Zone.razdavatelZastavka)
                    zoneCards.put(cZone,
                            new CopyOnWriteArrayList<Card>());
            }

            // Cards are created in id order, so razdavatel.get(id) is the card with that id; the
            // deal helpers look cards up by deck value this way.
            for (int i = 0; i < 36; i++) {
                ((CopyOnWriteArrayList)zoneCards.get(Zone.razdavatel)).add(
                        new Card(i, this, gameListener));
            }

            for (Card card :
                    ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.razdavatel))) {
                card.setSourceZone(Zone.razdavatel);
                card.setSelected(null);
                card.deal(0);
            }

            // Only 2, 3 or 4 seats are dealt; the razdavatel zone is then removed from the map
            // before it is published.
            switch (playerCount) {
                case 2:
                    dealTwoPlayers();
                    break;
                case 3:
                    dealThreePlayers();
                    break;
                case 4:
                    dealFourPlayers();
                    break;
            }

            zoneCards.remove(Zone.razdavatel);

            renderer.setZoneCards(zoneCards);
            surfaceView.resumeRendering();

            // The stock's first card is the deck.get(0) card, the same one highestCardInRange
            // uses, and its suit becomes trump. It stays at index 0 because refillHands draws from
            // the end of the stock.
            trumpSuit =
                    ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.coloda)).get(0)
                            .getSuit();
            return;
        }
    }

    /**
     * Определение номера места игрока-человека
     *
     * @param seatIndex Номер места игрока-человека
     */
    public void setHumanSeat(int seatIndex) {
        // Turn logic compares humanSeat with the attacker and defender seats but reads the human
        // hand from Zone.igrokmain, so this seat and the seat mapped to igrokmain in bindUserViews
        // are expected to match.
        humanSeat = seatIndex;
    }

    /**
     * Перенести последнюю карту защиты в атаку
     */
    public void retractLastDefense() {
        // Moves the newest defense card to the end of the attack zone and then empties the defense
        // list. An empty defense list makes get(size() - 1) throw IndexOutOfBoundsException.
        Card lastCard = ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).get(
                ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size() - 1);
        lastCard.setTargetZone(Zone.ctolAttack);
        lastCard.deal(0);
        lastCard.setSelected(false);
        ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).add(lastCard);
        ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).clear();
        renderer.setZoneCards(zoneCards);
        passCount = 0;
    }

    /**
     * Запомнить карту, которую можно покрыть или перевести
     */
    public void setCoverOrTransferCard(int cardIndex) {
        this.coverOrTransferCard = cardIndex;
    }

    public TransferMode validateAttack(int cardIndex) {
        // The seat after the defender is looked up first; a transfer needs that seat to hold at
        // least one more card than the attack zone will then contain.
        Zone nextAttacker = seatZones[nextActiveSeat(defenderIndex)];
        Card card = ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrokmain))
                .get(cardIndex);
        // Human attacker: any card opens an empty table; otherwise the attack may not exceed six
        // cards, and the defender must hold more cards than are still uncovered.
        if (humanSeat == attackerIndex) {
            if (((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).size() == 0) {
                return TransferMode.TRUE;
            }
            if (((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).size() + 1 > 6) {
                return TransferMode.FALSE;
            }
            // Example: the defender holds 2 cards while the table shows 4 attack and 2 defense
            // cards, so 2 are uncovered and 2 <= 2 rejects the card.
            if (((CopyOnWriteArrayList<Card>)zoneCards.get(seatZones[defenderIndex])).size() <=
                    ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).size()
                            - ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size()){
                return TransferMode.FALSE;
            }
            // A card may join when its id differs from some table card by a multiple of 9, i.e. it
            // has the same offset within its nine-id block. Example: ids 3 and 21 differ by 18, so
            // 21 may join a table holding 3.
            for (Card checkCard :
                    ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack))) {
                if ((Math.abs(card.getId() - checkCard.getId())) % 9 == 0) {
                    return TransferMode.TRUE;
                }
            }
            for (Card checkCard :
                    ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense))) {
                if ((Math.abs(card.getId() - checkCard.getId())) % 9 == 0) {
                    return TransferMode.TRUE;
                }
            }
        }
        // Human defender: nothing is accepted after choosing to take, or when every attack card is
        // already covered.
        if (humanSeat == defenderIndex) {
            if (defenderTakes) {
                return TransferMode.FALSE;
            }
            if (((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).size() ==
                    ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size()) {
                return TransferMode.FALSE;
            }
            // The card to answer is attack[defense size], the first uncovered one, which relies on
            // defense cards being stored in the order of the attack cards they cover.
            Card attackCard = ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).get(
                    ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size());
            // A transfer is allowed only when level is negative and nothing has been covered
            // yet.
            if (level < 0 &&
                    ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size() == 0) {
                // For a card matching the attacked card's offset, the next attacker must hold at
                // least attack size + 1 cards for a transfer: a trump match then returns
                // PEREVODKOZIR and a non-trump match PEREVOD, both after refreshing highlights.
                // With too few cards there, a trump match is accepted as an ordinary cover and a
                // non-trump match is rejected. Example: one attack card and a next attacker
                // holding one card: 1 < 2, so no transfer.
                if ((Math.abs(card.getId() - attackCard.getId())) % 9 == 0 &&
                        card.getSuit() == trumpSuit) {
                    if (((CopyOnWriteArrayList<Card>)zoneCards.get(nextAttacker)).size() <
                            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).size() + 1) {
                        return TransferMode.TRUE;
                    } else if (((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size()
                            != 0) {
                        return TransferMode.TRUE;
                    } else {
                        updatePlayableCards();
                        return TransferMode.PEREVODKOZIR;
                    }
                } else if ((Math.abs(card.getId() - attackCard.getId())) % 9 == 0) {
                    if (((CopyOnWriteArrayList<Card>)zoneCards.get(nextAttacker)).size() <
                            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).size() + 1) {
                        return TransferMode.FALSE;
                    } else if (((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size()
                            != 0) {
                        return TransferMode.FALSE;
                    } else {
                        updatePlayableCards();
                        return TransferMode.PEREVOD;
                    }
                }
            }
            // Cover rules: a higher id in the attacked card's suit beats it, and any trump beats a
            // non-trump; ids are compared only within one suit.
            if (card.getSuit() == attackCard.getSuit() &&
                    card.getId() > attackCard.getId()) {
                return TransferMode.TRUE;
            } else if ((trumpSuit == card.getSuit() &&
                    card.getId() > attackCard.getId() &&
                    card.getSuit() == attackCard.getSuit()) ||
                    (trumpSuit == card.getSuit() &&
                            card.getSuit() != attackCard.getSuit())) {
                return TransferMode.TRUE;
            }
        }
        ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrokmain)).get(cardIndex)
                .setHighlight(false);
        // A rejected card has just lost its highlight, and the table is redrawn. playAnyCard relies
        // on this for every card it tries.
        renderer.setZoneCards(zoneCards);
        return TransferMode.FALSE;
    }

    public void refillHands() {
        // Draws from a copy of the stock, walking backwards from its end so the card at index 0,
        // the trump card, is drawn last; i.remove() drops each drawn card from the copy.
        ArrayList<Card> deckCards = new ArrayList<Card>();
        for (Card card : ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.coloda))) {
            deckCards.add(card);
        }
        ListIterator<Card> i = deckCards.listIterator(deckCards.size());
        humanInHand = false;
        Boolean selected = null;
        // Seats that passed refill first, in the order they passed, each up to six cards; the
        // defender refills last. Example: with a stock of 3, a passed human holding 4 and a
        // defender holding 5, the human gets the last two stock cards and the defender the
        // remaining one.
        for (int passedSeatIndex : passedSeats) {
            // humanInHand is reset for each passed seat, so after the loop it reflects only the
            // last passed seat; the defender check below can set it but not clear it. It is set
            // whether or not a card is actually drawn.
            humanInHand = false;
            // Cards drawn by the human seat get setSelected(true) and others null, the same
            // convention as takeTableCards.
            if (seatZones[passedSeatIndex] == Zone.igrokmain) {
                humanInHand = true;
                selected = true;
            } else {
                selected = null;
            }
            while (i.hasPrevious() &&
                    ((CopyOnWriteArrayList<Card>)zoneCards.get(seatZones[passedSeatIndex]))
                            .size() < 6 ) {
                Card card = i.previous();
                card.setTargetZone(seatZones[passedSeatIndex]);
                card.deal(0);
                card.setSelected(selected);
                ((CopyOnWriteArrayList<Card>)zoneCards.get(seatZones[passedSeatIndex])).add(card);
                i.remove();
            }
        }
        if (seatZones[defenderIndex] == Zone.igrokmain) {
            humanInHand = true;
            selected = true;
        } else {
            selected = null;
        }
        while (i.hasPrevious() &&
                ((CopyOnWriteArrayList<Card>)zoneCards.get(seatZones[defenderIndex])).size() < 6) {
            Card card = i.previous();
            card.setTargetZone(seatZones[defenderIndex]);
            card.deal(0);
            card.setSelected(selected);
            ((CopyOnWriteArrayList<Card>)zoneCards.get(seatZones[defenderIndex])).add(card);
            i.remove();
        }
        ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.coloda)).clear();
        // The remaining cards go back into the cleared stock list in their original order, so the
        // map keeps the same list object; sortHands then publishes the map.
        for (Card remainingCard : deckCards) {
            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.coloda)).add(remainingCard);
        }
        sortHands();
    }

    public void onPlayerTakes(int index) {
        // Only flags the take; the cards move when the round closes in onPlayerPassed, which calls
        // takeTableCards while defenderTakes is set. A human attacker gets the pass button, the
        // seat at index stops its indicator and the attacker's indicator animates.
        defenderTakes = true;
        if (humanSeat == attackerIndex){
            mainButton.setVisibility(View.VISIBLE);
            mainButton.setText(activity.getResources().getString(R.string.pas));
        }
        ((UserView) userViews.get(index)).setHod(false);
        ((UserView) userViews.get(index)).setIndicatorAnimating(false);
        ((UserView) userViews.get(attackerIndex)).setHod(null);
        ((UserView) userViews.get(attackerIndex)).setIndicatorAnimating(true);
    }

    public boolean playAnyCard() {
        // Tries the human's cards in hand order and stops at the first one tryPlayCard accepts;
        // indexOf gives the card's current position in the live list. Returns false when the hand
        // is empty or no card passes validateAttack.
        for (Card card : ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrokmain))) {
            if (tryPlayCard(humanSeat, ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrokmain))
                    .indexOf(card)))
                return true;
        }
        return false;
    }

    /**
     * Сборка конфигурации сохраненного JSON
     *
     * @return Объект JSON, представляющий текущее состояние игры
     */
    public JSONObject buildSavedState() {
        JSONObject state = new JSONObject();
        StringBuilder firstOrder;
        firstOrder = new StringBuilder();
        try {
            // Each entry keeps the stock positions unchanged and reorders the six-card hand
            // blocks, writing ids joined by commas with a trailing comma, the format restoreDeck
            // reads. The deck must hold 36 entries or the reads throw.
            switch (playerCount) {
                case 2:
                    firstOrder = new StringBuilder();
                    ArrayList<Integer> m1deck = new ArrayList<Integer>();
                    // Two seats: c1 is stock, 30-35, 24-29, so dealing it swaps the two hands and
                    // the human gets igrok1's cards.
                    for (int i = 0; i < 24; i++)
                        m1deck.add((Integer)deck.get(i));
                    for (int i = 30; i < 36; i++)
                        m1deck.add((Integer)deck.get(i));
                    for (int i = 24; i < 30; i++)
                        m1deck.add((Integer)deck.get(i));
                    for (int i = 0; i < 36; i++)
                        firstOrder.append(m1deck.get(i) + ",");
                    state.put("c1", firstOrder);
                    break;
                case 3:
                    firstOrder = new StringBuilder();
                    // Three seats: c1 is stock, 24-35, 18-23, so when dealt the human slot gets
                    // igrok1's block, igrok1 gets igrok2's and igrok2 the human's; the blocks keep
                    // their cyclic order.
                    ArrayList<Integer> tdeck = new ArrayList<Integer>();
                    for (int i = 0; i < 18; i++)
                        tdeck.add((Integer)deck.get(i));
                    for (int i = 24; i < 36; i++)
                        tdeck.add((Integer)deck.get(i));
                    for (int i = 18; i < 24; i++)
                        tdeck.add((Integer)deck.get(i));
                    for (int i = 0; i < 36; i++)
                        firstOrder.append(tdeck.get(i) + ",");
                    state.put("c1", firstOrder);
                    // c2 is stock, 30-35, 18-29, giving the human slot igrok2's block and shifting
                    // the other two along.
                    StringBuilder igrok1 = new StringBuilder();
                    ArrayList<Integer> igrok1deck = new ArrayList<Integer>();
                    for (int i = 0; i < 18; i++)
                        igrok1deck.add((Integer)deck.get(i));
                    for (int i = 30; i < 36; i++)
                        igrok1deck.add((Integer)deck.get(i));
                    for (int i = 18; i < 30; i++)
                        igrok1deck.add((Integer)deck.get(i));
                    for (int i = 0; i < 36; i++)
                        igrok1.append(igrok1deck.get(i) + ",");
                    state.put("c2", igrok1);
                    break;
                case 4:
                    // Four seats: c1 is stock, 18-35, 12-17, rotating the hands by one so the
                    // human slot gets igrok1's block.
                    StringBuilder firstOrderFour = new StringBuilder();
                    ArrayList<Integer> firstDeckFour = new ArrayList<Integer>();
                    for (int i = 0; i < 12; i++)
                        firstDeckFour.add((Integer)deck.get(i));
                    for (int i = 18; i < 36; i++)
                        firstDeckFour.add((Integer)deck.get(i));
                    for (int i = 12; i < 18; i++)
                        firstDeckFour.add((Integer)deck.get(i));
                    for (int i = 0; i < 36; i++)
                        firstOrderFour.append(firstDeckFour.get(i) + ",");
                    state.put("c1", firstOrderFour);
                    StringBuilder secondOrderFour = new StringBuilder();
                    ArrayList<Integer> secondDeckFour = new ArrayList<Integer>();
                    for (int i = 0; i < 12; i++)
                        secondDeckFour.add((Integer)deck.get(i));
                    // The two passes copy 24-35 and then 12-23, so c2 is stock, 24-35, 12-23 and
                    // the human slot gets igrok2's block.
                    for (int x = 0, y = 0; x < 2; x++, y = 12)
                        for (int i = 24 - y; i < 36 - y; i++)
                            secondDeckFour.add((Integer)deck.get(i));
                    for (int i = 0; i < 36; i++)
                        secondOrderFour.append(secondDeckFour.get(i) + ",");
                    state.put("c2", secondOrderFour);
                    StringBuilder thirdOrderFour = new StringBuilder();
                    ArrayList<Integer> thirdDeckFour = new ArrayList<Integer>();
                    // c3 is stock, 30-35, 12-29, giving the human slot igrok3's block.
                    for (int i = 0; i < 12; i++)
                        thirdDeckFour.add((Integer)deck.get(i));
                    for (int i = 30; i < 36; i++)
                        thirdDeckFour.add((Integer)deck.get(i));
                    for (int i = 12; i < 30; i++)
                        thirdDeckFour.add((Integer)deck.get(i));
                    for (int i = 0; i < 36; i++)
                        thirdOrderFour.append(thirdDeckFour.get(i) + ",");
                    state.put("c3", thirdOrderFour);
                    break;
            }
            // firsthod stores pickFirstSeat's result for the current deck, counted in dealing
            // order with 0 for the human hand.
            state.put("firsthod", pickFirstSeat());
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return state;
    }

    /**
     * Назначить атакующего; защитником становится следующий игрок
     *
     * @param seatIndex Номер места атакующего
     */
    public void setAttackerIndex(int seatIndex) {
        // Sets both roles at once, the defender being the next seat that is not finished;
        // bindUserViews must have run, since both userViews and seatZones are read. A human
        // attacker gets the go message.
        attackerIndex = seatIndex;
        defenderIndex = nextActiveSeat(attackerIndex);
        ((UserView) userViews.get(attackerIndex)).setIndicatorAnimating(true);
        ((UserView) userViews.get(attackerIndex)).setHod(null);
        ((UserView) userViews.get(defenderIndex)).setIndicatorAnimating(false);
        ((UserView) userViews.get(defenderIndex)).setHod(false);
        if (seatZones[seatIndex] == Zone.igrokmain){
            ((UserView) userViews.get(attackerIndex)).showMessage(
                    false,
                    activity.getResources().getString(R.string.go));}
        else{
            secondaryButton.setVisibility(View.INVISIBLE);
            secondaryButton.setText("");
        }
    }

    /*
    * Организовать новую игру
     */
    public void shuffleAndStart() {
        // Ids 0-35 are shuffled in place, the stage is set to igra so startGame deals instead of
        // showing the splash, and OptionsActivity.optionsChanged is raised afterwards.
        deck = new ArrayList<Integer>();
        for (int i = 0; i < 36; i++)
            deck.add(i);
        java.util.Collections.shuffle(deck);
        setGameState(Stage.igra);
        startGame();
        OptionsActivity.optionsChanged = true;
    }

    /**
     * Показать, что игрок отказался от атаки
     *
     * @param index Номер места игрока
     */
    public void onPlayerPassed(int index) {
        ((UserView) userViews.get(index)).showMessage(true, activity.getResources().getString(R.string.pas));
        ((UserView) userViews.get(index)).setHod(null);
        ((UserView) userViews.get(index)).setIndicatorAnimating(false);
        passCount++;
        int user;
        // passedSeats records each seat once and never more than activeSeats entries; refillHands
        // serves seats in this order.
        if (!passedSeats.contains(index) &&
                passedSeats.size() < activeSeats) {
            passedSeats.add(index);
        }
        // The round closes when every active seat but one has passed, or when six defense cards
        // lie on the table. Example: three active seats close after two passes.
        if (passCount == activeSeats - 1 ||
                ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size() == 6) {
            // Taken cards go to the defender and covered ones to the discard; hands then refill,
            // passers first.
            if (defenderTakes)
                takeTableCards();
            else
                discardBeatenCards();
            refillHands();
            sortHands();

            // A seat not yet finished whose hand is empty after refilling is marked finished, is
            // no longer counted in activeSeats and is skipped by nextActiveSeat.
            for (user = 0; user < playerCount; user++) {
                if (!((UserView) userViews.get(user)).isFinished() &&
                        ((CopyOnWriteArrayList<Card>)zoneCards.get(seatZones[user])).size() == 0) {
                    ((UserView) userViews.get(user))
                            .setFinish(true);
                    activeSeats--;
                }
            }

            passedSeats.clear();
            for (Object valObj : userViews.values()) {
                UserView val = (UserView)valObj;
                val.setHod(null);
                val.setIndicatorAnimating(false);
            }
            user = 0;
            // Counts seats left with no cards while the stock is empty. One seat still holding
            // cards and every seat emptied call onGameOver with different flags.
            for (int i = 0; i < playerCount; i++) {
                if (((CopyOnWriteArrayList<Card>)zoneCards.get(seatZones[i])).size() == 0 &&
                        ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.coloda)).size() == 0)
                    user++;
            }
            if (user == playerCount - 1) {
                gameListener.onGameOver(false);
                surfaceView.resumeRendering();
                // After game over both role indexes become -1, and the method returns before any
                // new turn is shown.
                attackerIndex = defenderIndex = -1;
                return;
            } else if (user == playerCount) {
                gameListener.onGameOver(true);
                surfaceView.resumeRendering();
                attackerIndex = defenderIndex = -1;
                return;
            }

            // After a take the seat after the defender attacks; after a beaten round the defender
            // attacks unless their hand is empty. Example with three seats, 0 attacking 1: a take
            // gives 2 attacking 0, a beaten round gives 1 attacking 2.
            if (defenderTakes) {
                attackerIndex = nextActiveSeat(defenderIndex);
                defenderIndex = nextActiveSeat(attackerIndex);
            } else {
                if (((CopyOnWriteArrayList<Card>)zoneCards.get(seatZones[defenderIndex])).size() == 0) {
                    attackerIndex = nextActiveSeat(defenderIndex);
                } else {
                    attackerIndex = defenderIndex;
                }
                defenderIndex = nextActiveSeat(attackerIndex);
            }
            // defenderTakes is cleared here, when a round closes without ending the game.
            defenderTakes = false;

            ((UserView) userViews.get(attackerIndex)).showMessage(false,
                    activity.getResources().getString(R.string.go));

            ((UserView) userViews.get(defenderIndex)).setHod(false);
            ((UserView) userViews.get(defenderIndex)).setIndicatorAnimating(false);
        } else {
            // The round continues: the attack passes to the next active seat after the current
            // attacker, skipping the defender. Example: three seats with 0 attacking 1: the seat
            // after 0 is 1, the defender, so 2 attacks.
            user = nextActiveSeat(attackerIndex);
            if (user == defenderIndex) {
                attackerIndex = nextActiveSeat(defenderIndex);
            } else {
                attackerIndex = user;
            }

            // A human attacker gets the go message and the pass button; for other seats the
            // secondary button is hidden and cleared.
            if (attackerIndex == humanSeat) {
                mainButton.setVisibility(View.VISIBLE);
                ((UserView) userViews.get(attackerIndex)).showMessage(false,
                        activity.getResources().getString(R.string.go));

                mainButton.setText(activity.getResources().
                        getString(R.string.pas));
                updatePlayableCards();

            } else{
                secondaryButton.setText("");
            secondaryButton.setVisibility(View.INVISIBLE);}
        }

        ((UserView) userViews.get(attackerIndex)).setHod(null);
        ((UserView) userViews.get(attackerIndex)).setIndicatorAnimating(true);
        updatePlayableCards();
        surfaceView.resumeRendering();

        // defenderTakes is still true here only when the round continues. The human defender who
        // took gets no button.
        if (defenderTakes && humanSeat ==
                defenderIndex) {
            mainButton.setText("");
            mainButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Выделить карты игрока, которыми можно сходить в текущем состоянии стола
     */
    public void updatePlayableCards() {
        try {
            for (Card hand :
                    ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrokmain))) {
                // Every human highlight is cleared first, so only the rules below decide which
                // cards are lit. The early returns leave before the redraw at the end of the
                // method.
                hand.setHighlight(null);
            }
            if (((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrokmain)).size() == 0) {
                return;
            }
            // Human attacker: nothing lights when six attack cards lie on the table or the
            // defender cannot take another; otherwise every hand card sharing an offset within its
            // nine-id block with any table card lights.
            if (humanSeat == attackerIndex) {
                if (((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).size() == 6 ||
                        ((CopyOnWriteArrayList<Card>)zoneCards.get(seatZones[defenderIndex])).size() <=
                                ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).size()
                                        - ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size())
                    return;
                for (Card attackCard :
                        ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack))) {
                    for (Card triggerCard :
                            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrokmain))) {
                        if ((Math.abs(attackCard.getId() - triggerCard.getId())) % 9 == 0) {
                            triggerCard.setHighlight(true);
                        }
                    }
                }
                for (Card checkCard :
                        ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense))) {
                    for (Card triggerCard :
                            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrokmain))) {
                        if ((Math.abs(checkCard.getId() - triggerCard.getId())) % 9 == 0) {
                            triggerCard.setHighlight(true);
                        }
                    }
                }
            } else if (humanSeat == defenderIndex && !defenderTakes) {
                // Human defender who is not taking: sCard is the first uncovered attack card; when
                // all are covered get() throws and the catch below leaves every card unlit.
                Zone nextAttacker = seatZones[nextActiveSeat(defenderIndex)];
                Card sCard = ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).
                        get(((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size()
                        );
                for (Card hand :
                        ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.igrokmain))) {
                    // A matching card lights as a transfer under the conditions validateAttack
                    // checks: level below zero, nothing covered yet, and a next attacker holding
                    // more cards than the attack zone.
                    if (level < 0 && (Math.abs(hand.getId() - sCard.getId())
                            % 9 == 0
                            && ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolDeffense)).size() == 0
                            && ((CopyOnWriteArrayList<Card>)zoneCards.get(nextAttacker)).size() >
                            ((CopyOnWriteArrayList<Card>)zoneCards.get(Zone.ctolAttack)).size())) {
                        hand.setHighlight(true);
                    }
                    // Cover highlights follow validateAttack: a higher id in the attacked card's
                    // suit, or any trump against a non-trump.
                    if (hand.getSuit() == sCard.getSuit()
                            && hand.getId() > sCard.getId()) {
                        hand.setHighlight(true);
                    }
                    if ((trumpSuit == hand.getSuit() && hand.getId() >
                            sCard.getId() && hand.getSuit() == sCard.getSuit() ||
                            trumpSuit == hand.getSuit() && hand.getSuit() != sCard.getSuit())) {
                        hand.setHighlight(true);
                    }
                }
            }
        } catch (IndexOutOfBoundsException iboubx) {}
        // ошибки неполного состояния стола игнорируются
        catch (NullPointerException npex) {}
        // Reached after the loops or a caught exception, but not after an early return; publishes
        // the highlight changes and restarts rendering.
        renderer.setZoneCards(zoneCards);
        surfaceView.resumeRendering();    }
}
