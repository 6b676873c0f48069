/*
 * Builds a 4x4 OpenGL model matrix for each card, blending its placement from its current zone
 * toward a target container as the animation time atime goes from 0 to 1. computeMatrix is the
 * entry point. It first runs trackTouch, which calls followDrag, to update the shared static
 * selection, highlight and drag state from the touch coordinates. It then composes a translation
 * from the Zone base positions plus horizontalOffset, computeSpacing and verticalOffset, followed
 * by rotations. Each call returns the same static array, so its contents are only valid until the
 * next call, and trackTouch must run before the transform for the same card.
 */
package con.andraft.durak.layout;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import con.andraft.durak.DurakGame;
import con.andraft.durak.listener.GameListener;

public final class TableLayout {
    /**
     * Replaced on every computeMatrix call, so onCardDropped goes to the latest root.
     */
    private static GameListener listener;
    // Touch position remembered when the current card got selected
    private static Float selectX;
    private static Float selectY;
    /**
     * Reset to identity and refilled on every call that finds a card list for the zone, then
     * returned itself rather than a copy.
     */
    private static float[] matrix = new float[16];
    /**
     * Lift added to the card's Y translation: 1 for the highlighted or dragged card, 0 otherwise.
     */
    static private float y = 0;
    // 1 while a dragged card follows the finger, 0 otherwise
    static private float followZ = 0;
    /**
     * Gates the horizontal drag terms in both translation paths of computeMatrix, so they vanish
     * when it is 0.
     */
    static private float followX = 0;
    static private float touchStartX = 0.0f;
    static private float touchStartY = 0.0f;
    /**
     * Index of the selected hand card, or -1 when nothing is selected.
     */
    static private int selected = -1;
    /**
     * Set once the touch crosses the group radius; while true, trackTouch skips slot hit-testing
     * and followDrag takes over.
     */
    static private boolean dragging = false;
    /**
     * Last vertical touch seen during a drag; it is checked against the drop line on release and
     * also feeds the Z drag term.
     */
    static private float dragY = 0;
    /**
     * Passed to every Zone rotation method as the highlight flag.
     */
    static private boolean cvet = false;
    static private float lastX = 0;
    /**
     * Touch X at the moment the drag locked, used by the interpolated X translation.
     */
    static private float lockX = 0;
    /**
     * True only for the card at index 0 of a deck container; it goes to baseZ and the rotation
     * methods.
     */
    static private boolean coloda = false;
    /**
     * Snapshot of horizontalOffset taken while followX is 1, later subtracted in the interpolated
     * X translation.
     */
    static private float x = 0;
    /**
     * Subtracted from Z for the deck's index-0 card in the resting placement.
     */
    static private float z = 0;

    /**
     * count − size/2 uses integer division. If the hand list is absent, only the base term
     * screenHeight·6/7 is used.
     */
    static private float computeGroupRadius(int count, ConcurrentHashMap<Zone, CopyOnWriteArrayList<Card>> cards) {
        float f = 0;
        try {
            // The radius grows with distance from the hand's middle. With screenHeight 1400, 6
            // cards and count 1: |1 − 3| = 2, so 2·1400/200 = 14, plus 1400·6/7 = 1200, giving
            // 1214.
            f = Math.abs(count - cards.get(Zone.igrokmain).size() / 2) * DurakGame.screenHeight / 200 + DurakGame.screenHeight * 6 / 7;
        } catch (NullPointerException e) {
            f = DurakGame.screenHeight * 6 / 7;
        }
        return f;
    }

    // Tracks a dragged card; once it is dragged far enough up the listener is told and the selection is cleared
    private static void followDrag(int index, Float touchX, Float touchY) {
        // Does nothing unless a drag has already locked in trackTouch.
        if (dragging) {
            followZ = 1.0f;
            followX = 1.0f;
            y = 1.0f;
            cvet = true;

            // A null touchY marks the release; the last position is kept so the drop test below
            // uses it.
            if (touchY != null) {
                dragY = touchY;
                lastX = touchX;
            }
            if (touchY == null) dragging = false;

            // On release the drop is reported only if the finger last stood at or above three
            // quarters of the screen height, e.g. dragY ≤ 960 with screenHeight 1280. A release
            // below that line ends the drag but keeps the selection.
            if (dragging == false && dragY <= (DurakGame.screenHeight * 3 / 4)) {
                if (listener != null) listener.onCardDropped(index);
                selected = -1;
            }
        }
    }

    /**
     * s is the hand flag from computeMatrix, and cards must contain a list for zone and for the
     * hand. Any NullPointerException from the unboxed touch values reaches computeMatrix, which
     * ignores it.
     */
    private static void trackTouch(Zone container, Zone zone, int index, Float touchX, Float touchY, Boolean s, ConcurrentHashMap<Zone, CopyOnWriteArrayList<Card>> cards) {
        // This passes the stored selection, not index, so onCardDropped reports the card being
        // dragged rather than the one being laid out.
        followDrag(selected, touchX, touchY);

        // A card on its way from the hand to either table zone stays lifted and highlighted
        // throughout the move.
        if (container == Zone.igrokmain && (zone == Zone.ctolDeffense || zone == Zone.ctolAttack)) {
            y = 1.0f;
            followZ = 1.0f;
            followX = 1.0f;

            cvet = true;
        } else if (s != null && zone == Zone.igrokmain) {
            // Cards other than the current selection are reset to flat before hit-testing, so only
            // the selected card keeps its lift.
            if (selected != index) {
                cvet = false;
                y = 0;
                followZ = 0;
                followX = 0;
            }
            // A null touchX means no finger is down, which clears the selection, the drag and the
            // recorded touch start.
            if (touchX == null) {
                selected = -1;
                y = 0;
                cvet = false;
                dragging = false;
                touchStartX = 0;
                touchStartY = 0;
            } else {
                // touchStartX == 0 means no touch start is recorded. A touch exactly at 0 is
                // re-recorded on the next call.
                if (touchStartX == 0) {
                    touchStartX = touchX.floatValue();
                    touchStartY = touchY.floatValue();
                    selectX = touchX;
                    selectY = touchY;
                }
                if (dragging == false) {
                    // Hands of more than three cards use the fanned slot widths, whose divisor
                    // matches horizontalOffset's.
                    if (cards.get(zone).size() > 3) {
                        // Horizontal bounds of the card slot in the fanned hand
                        float s1 = DurakGame.screenWidth/5 * (index / ((cards.get(zone).size() - 5) * 1.27f - (cards.get(zone).size() - 6)));
                        // The divisor (n−5)·1.27 − (n−6) equals 0.27n − 0.35. For 5 cards it is
                        // 1.0, so each slot is screenWidth/5 wide. For 10 cards it is 2.35, so
                        // the slots narrow as the hand grows.
                        float s2 = (1.0f + index) / ((cards.get(zone).size() - 5) * 1.27f - (cards.get(zone).size() - 6)) * (DurakGame.screenWidth/5);
                        // The hit counts only when the touch started in the bottom fifth of the
                        // screen.
                        if (touchX > s1 && touchX < s2 && touchStartY > 4 * DurakGame.screenHeight / 5) {
                            // Selection moves to another card only if the sideways move since selectX,
                            // less half a slot, exceeds the vertical move. An upward drag
                            // therefore keeps its card.
                            if (selected == -1 || ((selected != index) && Math.abs(touchX.floatValue() - selectX.floatValue()) - (s2 - s1) / 2 > Math.abs(touchY.floatValue() - selectY.floatValue()))) {
                                selectX = touchX;
                                selectY = touchY;
                                selected = index;
                            }

                            if (selected == index) {
                                cvet = true;
                                y = 1;
                            }
                            // Once the touch reaches the group radius, the drag locks. dragging stops
                            // further selection and hands control to followDrag.
                            if (touchY <= computeGroupRadius(selected, cards)) {
                                lockX = touchX;
                                touchStartX = touchX;
                                dragging = true;
                            }
                        } else {
                            // Outside its slot, a card stays raised only if it is still the
                            // selection.
                            if (selected == index) {
                                cvet = true;
                                y = 1;
                            } else {
                                cvet = false;
                                y = 0;
                            }
                        }
                    } else {
                        // Widen the outer slots of a small hand
                        int xx = 0;
                        int xx1 = 0;
                        if (cards.get(Zone.igrokmain).size() == 3) {
                            if (index == 0) xx = 1;
                            if (index == 2) xx1 = 1;
                        }
                        if (cards.get(Zone.igrokmain).size() == 2) {
                            if (index == 0) xx = 1;
                            if (index == 1) xx1 = 1;
                        }
                        // Slots are screenWidth/5 wide and centred on screenWidth/2. With
                        // 3 cards and M = screenWidth, the middle slot spans 2M/5..3M/5. The
                        // outer slots gain M/10 on their open side.
                        float s1 = ((DurakGame.screenWidth/2) - DurakGame.screenWidth/10 * cards.get(zone).size() + DurakGame.screenWidth/5 * index) - (xx * (DurakGame.screenWidth/10));
                        float s2 = ((DurakGame.screenWidth/2) - DurakGame.screenWidth/10 * cards.get(zone).size() + DurakGame.screenWidth/5 * (index + 1)) + (xx1 * (DurakGame.screenWidth/10));
                        if (touchX > s1 && touchX < s2 && touchStartY > 4 * DurakGame.screenHeight / 5) {
                            if (selected == -1 || ((selected != index) && Math.abs(touchX.floatValue() - selectX.floatValue()) - (s2 - s1) / 2 > Math.abs(touchY.floatValue() - selectY.floatValue()))) {
                                selectX = touchX;
                                selectY = touchY;
                                selected = index;
                            }

                            if (selected == index) {
                                cvet = true;
                                y = 1;
                            }
                            // The same lock test as in the fanned branch, applied to the
                            // small-hand slots.
                            if (touchY <= computeGroupRadius(selected, cards)) {
                                touchStartX = touchX;
                                lockX = touchX;
                                dragging = true;
                            }

                        } else {
                            if (selected == index) {
                                cvet = true;
                                y = 1;
                            } else {
                                cvet = false;
                                y = 0;
                            }
                        }
                    }
                }
            }
        } else {
            // Any other card, including hand cards with a null hand flag, is drawn flat without
            // highlight.
            y = 0;
            followZ = 0;
            followX = 0;
            cvet = false;
        }
    }

    public static float[] computeMatrix(Zone container, Zone zone, float atime, Boolean hand, int index, int tableSize, Float touchX, Float touchY, ConcurrentHashMap<Zone, CopyOnWriteArrayList<Card>> cards, GameListener root) {
        // Only the most recent root receives drop notifications.
        listener = root;

        // With no list for the zone, the matrix from the previous call is returned unchanged.
        if (cards.get(zone) == null) return matrix;

        android.opengl.Matrix.setIdentityM(matrix, 0);
        float t;
        Boolean temp;
        // When the card is already in its container, t = 0 cancels the X blend, and the rotation
        // target uses a null hand flag.
        if (zone == container) {
            temp = null;
            t = 0;
        } else {
            temp = hand;
            t = 1;
        }
        // Any NullPointerException here is ignored, leaving whatever state trackTouch had already
        // changed.
        try {
            trackTouch(container, zone, index, touchX, touchY, hand, cards);
        } catch (NullPointerException e) {}

        if (container == Zone.coloda && index == 0) {
            z = 1;
            coloda = true;
        } else {
            coloda = false;
            z = 0;
        }
        float a2 = 0;
        float a3 = 0;
        float a4 = 0;
        try {
            // Card resting in its own zone
            if (zone == container && atime <= 0) {

                if (followX == 1f) x = horizontalOffset(index, zone, hand, cards);
                // Drag scale: with screenWidth 800 the divisor is 100/(800/800) = 100.
                float aa = zone.baseX(DurakGame.playerCount) + horizontalOffset(index, zone, hand, cards) + (lastX - touchStartX) / (100.0f / (800 / DurakGame.screenWidth)) * followX;
                // Z includes the drag height dragY − groupRadius, scaled by screenHeight/1280 and
                // gated by followZ. The deck's top card is pulled back by z.
                android.opengl.Matrix.translateM(matrix, 0, aa, zone.baseY() + computeSpacing(index, zone, hand, cards) + y, zone.baseZ(coloda) + verticalOffset(index, zone, hand, cards) + (dragY - computeGroupRadius(index, cards)) / (100.0f / (1280 / DurakGame.screenHeight)) * followZ - z);
                android.opengl.Matrix.rotateM(matrix, 0, zone.rotationX(hand, cvet, coloda), 1f, 0, 0);
                android.opengl.Matrix.rotateM(matrix, 0, zone.rotationY(hand, index, cvet, coloda, zone, cards), 0, 1, 0);
                android.opengl.Matrix.rotateM(matrix, 0, zone.rotationZ(hand, index, cvet, coloda), 0, 0, 1);

                try {
                    // The resting X is stored on the card so that a later move onto the table can
                    // start from it at the read below.
                    cards.get(zone).get(index).setOffset(aa);
                }  catch (ArrayIndexOutOfBoundsException e) {}
                return (matrix);
            }


            // For the deck, a2 = −1, so the blended X ends at container.baseX + a3 + 1.
            if (container == Zone.coloda) {
                a2 = -1;
            } else a2 = 0;
            // Clamping keeps the blend from overshooting the target.
            if (atime > 1f) {
                atime = 1f;
            }
            // When a card moves to the deck while DurakGame.humanInHand holds, Z rises by a4 = 7
            // scaled by atime. Past the halfway point the hand flags are dropped, so offsets and
            // rotations use the non-hand rules. At exactly 0.5, a4 stays 0.
            if (container == Zone.coloda && DurakGame.humanInHand && atime > 0.5f) {
                hand = null;
                temp = null;
                a4 = 7;
            }
            else if (container == Zone.coloda && (DurakGame.humanInHand && atime < 0.5f)) a4 = 7;
            else a4 = 0;
            if (container == Zone.ctolAttack || container == Zone.ctolDeffense) {
                int cent;
                // cent uses integer division of tableSize. The stored card offset below overrides a3
                // whenever it exists.
                if (container == Zone.ctolDeffense) { cent = cards.get(zone).size() - tableSize/2;
                } else cent = cards.get(zone).size() - tableSize;
                if (zone == Zone.ctolAttack) a3 = horizontalOffset(0, container, null, cards);
                else a3 = horizontalOffset(index - cent, container, null, cards);
                if (zone != Zone.bitoe) {
                    try {
                        a3 = cards.get(zone).get(index).getOffset() - container.baseX(DurakGame.playerCount);
                    } catch (ArrayIndexOutOfBoundsException e) {
                    }
                }
            }
        } catch (NullPointerException e) {}
        // Interpolate between the source zone and the target container
        try {
            // Each axis blends as source − (source − target)·atime. At atime 1 with t 1 and no
            // drag, X = container.baseX + a3 − a2, Y = container.baseY + y, and Z =
            // container.baseZ. The drag terms are scaled by atime.
            android.opengl.Matrix.translateM(matrix, 0, zone.baseX(DurakGame.playerCount) + horizontalOffset(index, zone, hand, cards) - (a2 + (zone.baseX(DurakGame.playerCount) + horizontalOffset(index, zone, hand, cards) - (a3 + container.baseX(DurakGame.playerCount)))) * atime * t - (((DurakGame.screenWidth/2 - lastX) / (100.0f / (800 / DurakGame.screenWidth))) + container.baseX(DurakGame.playerCount) + ((lockX - DurakGame.screenWidth/2) / (100.0f / (800 / DurakGame.screenWidth)) - (container.baseX(DurakGame.playerCount) + x))) * followX * atime, zone.baseY() + computeSpacing(index, zone, hand, cards) - (zone.baseY() + computeSpacing(index, zone, hand, cards) - container.baseY()) * atime + y * atime, zone.baseZ(coloda) + a4 * atime + verticalOffset(index, zone, hand, cards) - (a4 * atime + zone.baseZ(coloda) + verticalOffset(index, zone, hand, cards) - container.baseZ(coloda)) * atime + (dragY - computeGroupRadius(index, cards)) / (100.0f / (1280 / DurakGame.screenHeight)) * followZ * atime);
            // A card going to the deck from any zone but the hand is turned 180° about Z.
            if (container == Zone.coloda && zone != Zone.igrokmain) {
                android.opengl.Matrix.rotateM(matrix, 0, 180f, 0f, 0f, 1f);
            }

            // Only hand cards get X and Y rotations, each blended from the hand's angle to the
            // container's angle using temp as the hand flag.
            if (zone == Zone.igrokmain) {
                android.opengl.Matrix.rotateM(matrix, 0, zone.rotationX(hand, cvet, coloda) - (zone.rotationX(hand, cvet, coloda) - container.rotationX(temp, cvet, coloda)) * atime, 1f, 0f, 0f);
            }
            if (zone == Zone.igrokmain) {
                android.opengl.Matrix.rotateM(matrix, 0, zone.rotationY(hand, index, cvet, coloda, zone, cards) - (zone.rotationY(hand, index, cvet, coloda, zone, cards) - container.rotationY(temp, index, cvet, coloda, zone, cards)) * atime, 0f, 1f, 0f);
            }
        } catch (NullPointerException e) {}
        return (matrix);
    }

    /**
     * Returns the card's X offset within its zone. It is 0 when the zone has no list or on a
     * NullPointerException.
     */
    private static float horizontalOffset(int position, Zone zone, Boolean hand, ConcurrentHashMap<Zone, CopyOnWriteArrayList<Card>> cards) {
        float offset = 0;
        try{
            // Table zones place slot 0 at −4.5 with one unit per slot. The deck stacks at 0.
            if (cards.get(zone) == null) offset = 0;
            else if (zone == Zone.ctolAttack || zone == Zone.ctolDeffense) offset = -4.5f + position;
            else if (zone == Zone.coloda) offset = 0;
            else if (zone != Zone.igrokmain) {
                // Other zones use the fanned divisor scaled down by 10, so their cards sit close
                // together.
                offset = 0.0075f * cards.get(zone).size() + position / ((cards.get(zone).size() - 5) * 1.27f - (cards.get(zone).size() - 6)) /10;
            } else {
                    if (cards.get(zone).size() > 3) {
                        // With 5 cards the divisor is 1, so offsets are −2.9625 + position. With
                        // 10 it is 2.35, and the spacing shrinks to about 0.43.
                        offset = -3 + cards.get(zone).size() * 0.0075f + position/ ( (cards.get(zone).size() - 5) * 1.27f - (cards.get(zone).size() - 6));
                    } else {
                        // Small hands step by 2: three cards sit at −3, −1 and 1, two at −2 and 0,
                        // and one at −1.
                        offset = -1 - (cards.get(zone).size() - 1) + position * 2;
                    }
            }
        } catch (NullPointerException e) {}
        return offset;
    }

    /**
     * Returns the Z offset that shapes each zone's pile. Missing lists or null values give 0.
     */
    private static float verticalOffset(int position, Zone zone, Boolean hand, ConcurrentHashMap<Zone, CopyOnWriteArrayList<Card>> cards) {
        try {
            if (cards.get(zone) == null) return 0;

            if (zone == Zone.igrok1) {
                // Cards sink by 0.05 per step away from the zone's middle, plus a small drift by
                // position.
                return -0.05f*position/10 - (0.05f * Math.abs(position - cards.get(zone).size()/2f));
            } else if (zone == Zone.bitoe) {
                // Alternating signs by parity zigzag the discard pile, e.g. position 3 gives −0.15
                // and position 4 gives 0.2.
                if (position/20f < -1) return 0;
                else if (position % 2 == 0) return  position/20f;
                else return -(position/20f);
            } else if (hand == null) return 0;
            else if (hand == false) return 0;
            else {
                // With sin(π/6) = 0.5, the expression is √(4d² − d²) = d·√3 for the distance term
                // d = 0.05·|position − n/2|. For 6 cards at position 0, d = 0.15, giving about
                // 0.26. The middle card by integer division uses d = 0.025.
                if (cards.get(zone).size() > 3) {
                    if (position - (cards.get(zone).size() / 2) == 0) {
                        return (float) Math.sqrt(Math.pow(0.025f / (float) Math.sin((float) Math.PI / 6), 2) - Math.pow(0.025f, 2)) + position/500f;
                    } else
                        return (float) Math.sqrt(Math.pow((0.05f * Math.abs(position - cards.get(zone).size() / 2f)) / (float) Math.sin((float) Math.PI / 6), 2) - Math.pow(0.05f * Math.abs(position - cards.get(zone).size() / 2f), 2)) + position/500f;
                } else return position/ 500f;
            }
        } catch (NullPointerException e) { return 0; }
    }

    /**
     * Returns the Y offset for the card in its zone.
     */
    private static float computeSpacing(int index, Zone zone, Boolean hand, ConcurrentHashMap<Zone, CopyOnWriteArrayList<Card>> cards) {
        float spacing = 0;
        try{
            if (cards.get(zone) == null) spacing = 0;
            else if (zone == Zone.ctolAttack) spacing = (index + 1.0f) / 350f;
            else if (zone == Zone.ctolDeffense) spacing = (index + 1.0f) / 50f;
            else if (Zone.coloda == zone) spacing = index/100f;
            else if (Zone.bitoe == zone) spacing = index/300f;
            else if (hand != null && hand) {
                // Hand spacing always measures against the main hand's size, whatever zone is
                // passed in. The middle card (integer n/2) gets 0.975.
                if (index - cards.get(Zone.igrokmain).size()/2 == 0) {
                    return 1f - 0.05f / 2;
                } else {
                    // For 6 cards, index 0 gives 1 − 0.05·3 = 0.85, so outer cards sit lower.
                    return 1f - (0.05f * Math.abs(index - (float)cards.get(Zone.igrokmain).size()/2));
                }
            } else spacing = (cards.get(zone).size() - index) / 100.0f;
        } catch (NullPointerException e) { spacing = 0;}
        return spacing;
    }
}
