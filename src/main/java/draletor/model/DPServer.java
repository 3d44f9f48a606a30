/*
 * Sends one status query over UDP in the constructor and waits up to a second for the reply. It
 * parses the reply into a key-value map, a player list and the JavaFX properties the server table
 * binds to. Every failure, from name lookup to timeout, is swallowed and leaves received false,
 * the properties unset and the lists empty.
 */
package draletor.model;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A game server, queried once when constructed: the status request goes out over UDP and the
 * reply, when one comes within the timeout, gives the serverinfo keys and the player list.
 */
public class DPServer {

	/**
	 * Same order as TEAMS: a player number listed under TEAMKEYS[t] belongs to TEAMS[t].
	 */
	private static final String[] TEAMKEYS = { "pr", "pb", "py", "pp" };
	private static final String[] TEAMS = { "Red", "Blue", "Yellow", "Purple" };

	private final String address;
	private final HashMap<String, String> info = new HashMap<String, String>();
	private final ArrayList<Player> playerlist = new ArrayList<Player>();
	private final StringProperty servername = new SimpleStringProperty();
	private final StringProperty map = new SimpleStringProperty();
	private final StringProperty mode = new SimpleStringProperty();
	private final StringProperty players = new SimpleStringProperty();
	private final ObjectProperty<Integer> ping = new SimpleObjectProperty<Integer>();
	private final ObjectProperty<ImageView> password = new SimpleObjectProperty<ImageView>();
	private boolean received;

	public DPServer(String ip, int port) {
		address = ip + ":" + port;
		byte[] query = "\377\377\377\377status\n".getBytes(StandardCharsets.ISO_8859_1);
		// 65507 bytes is the largest UDP payload over IPv4, so no reply is cut short.
		byte[] buffer = new byte[65507];
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(1000);
			// The clock starts before the host name is resolved, so ping includes that lookup.
			long start = System.currentTimeMillis();
			socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(ip), port));
			DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
			socket.receive(reply);
			ping.set((int) (System.currentTimeMillis() - start));
			// ISO-8859-1 maps each byte to one char, so the reply text loses nothing.
			read(new String(buffer, 0, reply.getLength(), StandardCharsets.ISO_8859_1));
			received = true;
		} catch (IOException e) {
		}
	}

	/**
	 * Reads the serverinfo line "\key\value..." and the player lines 'score ping "name"'; each team
	 * key lists player numbers, counted from 0, each behind a "!".
	 */
	private void read(String reply) {
		String[] lines = reply.split("\n");
		// The serverinfo line starts with a backslash, so index 0 is empty:
		// "\hostname\Locked\maxclients\12" splits to "", hostname, Locked, maxclients, 12; a
		// trailing key without a value is dropped by the loop bound.
		String[] pairs = lines.length > 1 ? lines[1].split("\\\\") : new String[0];
		for (int i = 1; i + 1 < pairs.length; i += 2) {
			info.put(pairs[i], pairs[i + 1]);
		}
		for (int i = 2; i < lines.length; i++) {
			int quote = lines[i].indexOf('"');
			if (quote >= 0) {
				String team = "Observer";
				for (int t = 0; t < TEAMKEYS.length; t++) {
					// The player number is the count of players read so far; "!0!2" splits to "",
					// 0, 2. A later team key that also lists the number wins, and a missing key
					// gives "", which matches no number and leaves Observer.
					if (Arrays.asList(getInfo(TEAMKEYS[t]).split("!")).contains(String.valueOf(playerlist.size()))) {
						team = TEAMS[t];
					}
				}
				// The name runs from the first quote to the last.
				playerlist.add(new Player(lines[i].substring(quote + 1, lines[i].lastIndexOf('"')), team));
			}
		}
		servername.set(getInfo("hostname"));
		map.set(getInfo("mapname"));
		mode.set(getInfo("gamemode"));
		players.set(playerlist.size() + "/" + getInfo("maxclients"));
		// Only a missing, empty or "0" needpass leaves password null; any other value sets the
		// lock icon.
		if (!getInfo("needpass").matches("0?")) {
			password.set(new ImageView(new Image(DPServer.class.getResource("/draletor/lock.png").toString())));
		}
	}

	public boolean received() {
		return received;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * A serverinfo value, empty when the server does not send the key.
	 */
	public String getInfo(String key) {
		return info.getOrDefault(key, "");
	}

	public String getServername() {
		return servername.get();
	}

	public StringProperty servernameProperty() {
		return servername;
	}

	public String getMap() {
		return map.get();
	}

	public StringProperty mapProperty() {
		return map;
	}

	public StringProperty modeProperty() {
		return mode;
	}

	public StringProperty playersProperty() {
		return players;
	}

	public ObjectProperty<Integer> pingProperty() {
		return ping;
	}

	public ObjectProperty<ImageView> passwordProperty() {
		return password;
	}

	public ArrayList<Player> getPlayerlist() {
		return playerlist;
	}
}
