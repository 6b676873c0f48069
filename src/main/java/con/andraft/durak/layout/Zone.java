package con.andraft.durak.layout;

import con.andraft.durak.DurakGame;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Места карт на столе в координатах TableRenderer: x вправо, y вверх от стола, z к зрителю.
 * Карта лежит лицом вверх в плоскости x-z, поворот на 180 по z кладёт её рубашкой вверх.
 */
public enum Zone {
	razdavatelZastavka(0, 0, -7.5f),
	razdavatel(0, 0, -10),
	coloda(-4.8f, 0, -8.5f),
	igrokmain(1, 0.3f, 0.3f),
	igrok1(0, 0, 0),
	igrok2(0, 0, 0),
	igrok3(0, 0, 0),
	ctolAttack(2, 0, -6),
	ctolDeffense(2.3f, 0.1f, -5.4f),
	bitoe(4.8f, 0, -8.5f);

	private final float x, y, z;

	Zone(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Руки соперников стоят там же, где их UserView в раскладке на playerCount игроков.
	 */
	public float baseX(int playerCount) {
		if (this == igrok1) return playerCount == 2 ? -0.25f : playerCount == 3 ? -4.2f : -3.3f;
		if (this == igrok2) return playerCount == 3 ? 4f : -0.25f;
		if (this == igrok3) return 3.1f;
		return x;
	}

	public float baseY() {
		return y;
	}

	public float baseZ(boolean coloda) {
		if (this == igrok1 || this == igrok3) return DurakGame.playerCount == 2 ? -13 : DurakGame.playerCount == 3 ? -12.5f : -3;
		if (this == igrok2) return DurakGame.playerCount == 3 ? -12.5f : -13;
		return z;
	}

	/**
	 * Открытая рука игрока наклонена к камере.
	 */
	public float rotationX(Boolean hand, boolean cvet, boolean coloda) {
		return this == igrokmain && Boolean.TRUE.equals(hand) ? 37 : 0;
	}

	/**
	 * Открытая рука игрока веером, козырь под колодой поперёк.
	 */
	public float rotationY(Boolean hand, int index, boolean cvet, boolean coloda, Zone zone, ConcurrentHashMap<Zone, CopyOnWriteArrayList<Card>> cards) {
		if (this == igrokmain && Boolean.TRUE.equals(hand) && cards.get(zone) != null) return ((cards.get(zone).size() - 1) / 2f - index) * 5;
		if (this == Zone.coloda && coloda) return 90;
		return 0;
	}

	/**
	 * 0 лицом вверх, 180 рубашкой вверх.
	 */
	public float rotationZ(Boolean hand, int index, boolean cvet, boolean coloda) {
		switch (this) {
			case ctolAttack:
			case ctolDeffense:
				return 0;
			case igrokmain:
			case razdavatelZastavka:
				return Boolean.TRUE.equals(hand) ? 0 : 180;
			case coloda:
				return coloda ? 0 : 180;
			default:
				return 180;
		}
	}
}
