package draletor.util;

import java.util.Comparator;

/**
 * Orders "n/max" player counts by n, the number of players.
 */
public class PlayersComparator implements Comparator<String> {

	@Override
	public int compare(String a, String b) {
		return Integer.compare(count(a), count(b));
	}

	private int count(String players) {
		// Only the text before the first "/" counts: "3/" gives 3. Non-digits throw.
		return Integer.parseInt(players.split("/")[0]);
	}
}
