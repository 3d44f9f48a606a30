/*
 * Holds one friend's ID and name, plus the status, server and address that are set from outside
 * when the friend is found playing; the table binds to the properties.
 */
package draletor.model;

import java.util.ArrayList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A friend from friends.txt: the DPLogin ID, the name, and where the friend is playing, if
 * anywhere.
 */
public class Friend {

	private final ObjectProperty<Integer> dplogin;
	private final StringProperty name;
	/**
	 * A new friend starts as not playing, with no server.
	 */
	private final StringProperty status = new SimpleStringProperty("Not playing");
	private final StringProperty server = new SimpleStringProperty("");
	private String address = "";

	public Friend(String dplogin, String name) {
		// Integer.valueOf throws NumberFormatException on text that is not a decimal integer.
		this.dplogin = new SimpleObjectProperty<Integer>(Integer.valueOf(dplogin));
		this.name = new SimpleStringProperty(name);
	}

	public Integer getDplogin() {
		return dplogin.get();
	}

	public ObjectProperty<Integer> dploginProperty() {
		return dplogin;
	}

	public String getName() {
		return name.get();
	}

	public StringProperty nameProperty() {
		return name;
	}

	/**
	 * The nicks the friend plays under, normalised the way the controller normalises player nicks.
	 */
	public ArrayList<String> getNicks() {
		ArrayList<String> nicks = new ArrayList<String>();
		// Lower-cases, strips every character that is not a letter, digit or caret, then strips
		// carets: "^1bob-x" becomes "1bobx", keeping the colour digit.
		nicks.add(getName().trim().toLowerCase().replaceAll("[^a-zA-Z^\\d]", "").replace("^", ""));
		return nicks;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setServer(String server) {
		this.server.set(server);
	}

	public StringProperty serverProperty() {
		return server;
	}

	public void setStatus(boolean playing) {
		status.set(playing ? "Playing" : "Not playing");
	}

	public StringProperty statusProperty() {
		return status;
	}
}
