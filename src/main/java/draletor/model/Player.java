package draletor.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A player line of a server's status reply: the name and the team (Red, Blue, Yellow, Purple or
 * Observer).
 */
public class Player {

	/**
	 * There are no setters, so values change through the returned properties. The team has no
	 * plain getter.
	 */
	private final StringProperty playername;
	private final StringProperty playerteam;

	public Player(String playername, String playerteam) {
		this.playername = new SimpleStringProperty(playername);
		this.playerteam = new SimpleStringProperty(playerteam);
	}

	public String getPlayername() {
		return playername.get();
	}

	public StringProperty playernameProperty() {
		return playername;
	}

	public StringProperty playerteamProperty() {
		return playerteam;
	}
}
