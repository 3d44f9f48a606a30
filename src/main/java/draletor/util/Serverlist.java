package draletor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

/**
 * The master server list: one "ip:port" a line, fetched when constructed and split into two lists
 * of the same order. A failure to fetch it throws.
 */
public class Serverlist {

	private final ArrayList<String> ips = new ArrayList<String>();
	private final ArrayList<String> ports = new ArrayList<String>();

	public Serverlist() throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new URL("http://dplogin.com/serverlist.php").openStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			// Only lines with exactly one colon are kept, so both lists keep the same length.
			// Ports are not checked to be numbers.
			String[] seq = line.trim().split(":");
			if (seq.length == 2) {
				ips.add(seq[0]);
				ports.add(seq[1]);
			}
		}
		reader.close();
	}

	public ArrayList<String> getIps() {
		return ips;
	}

	public ArrayList<String> getPorts() {
		return ports;
	}
}
