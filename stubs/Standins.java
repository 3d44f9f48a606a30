// Stand-in for the game servers (UDP status replies) and, as one HTTP server used as the program's
// http proxy, the master list and map-preview sites. Usage: java stubs/Standins.java HTTP_PORT DATA_FILE
// The data file: the maps that have a preview, then a block a server after a blank line: its UDP
// port, its serverinfo line and its 'score ping "name"' player lines.

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Standins {

	public static void main(String[] args) throws Exception {
		String[] blocks = Files.readString(Path.of(args[1])).split("\n\\s*\n");
		List<String> previews = Arrays.asList((blocks[0].trim() + " -no-preview-").split("\\s+"));
		StringBuilder serverlist = new StringBuilder();
		for (int i = 1; i < blocks.length; i++) {
			String[] lines = blocks[i].trim().split("\n", 2);
			DatagramSocket socket = new DatagramSocket(Integer.parseInt(lines[0].trim()), InetAddress.getLoopbackAddress());
			byte[] reply = ("\377\377\377\377print\n" + lines[1] + "\n").getBytes(StandardCharsets.ISO_8859_1);
			new Thread(() -> answer(socket, reply)).start();
			serverlist.append("127.0.0.1:").append(socket.getLocalPort()).append("\n");
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		http.createContext("/serverlist.php", exchange -> send(exchange, serverlist.toString().getBytes()));
		http.createContext("/images/mappreviews/", exchange -> {
			String map = exchange.getRequestURI().getPath().substring("/images/mappreviews/".length()).replaceFirst("\\.jpg$", "");
			if (previews.contains(map)) {
				BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
				Graphics graphics = image.getGraphics();
				graphics.setColor(new Color(map.hashCode() & 0xffffff));
				graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", jpeg);
				send(exchange, jpeg.toByteArray());
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		http.start();
		System.out.println("ready");
	}

	private static void send(HttpExchange exchange, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * Answers each status query ("\377\377\377\377status\n") with the server's reply.
	 */
	private static void answer(DatagramSocket socket, byte[] reply) {
		byte[] buffer = new byte[1400];
		try {
			while (true) {
				DatagramPacket query = new DatagramPacket(buffer, buffer.length);
				socket.receive(query);
				if (new String(buffer, 0, query.getLength(), StandardCharsets.ISO_8859_1).equals("\377\377\377\377status\n")) {
					socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
				}
			}
		} catch (java.io.IOException e) {
		}
	}
}
