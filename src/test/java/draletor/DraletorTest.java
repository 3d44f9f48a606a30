/*
 * Starts the servers of stubs/Standins.java as a child process and routes the program's HTTP
 * through it as a proxy. It then opens the real window on the JavaFX thread and drives it by
 * firing buttons, filling dialogs and selecting rows. Results are read from the shared static
 * lists, labels, friends.txt, and paintball2.log, which the client copied from stubs/ writes.
 * Tests share one window and one data set, so each leaves the server list refilled.
 */
package draletor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.*;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.*;

import draletor.model.*;
import draletor.util.*;

/** Drives Draletor's window against the stand-ins of stubs/; the working directory is target/. */
class DraletorTest {

	static final Path LOG = Paths.get("paintball2.log");
	static final Path FRIENDS = Paths.get("friends.txt");
	static Process standins;
	static Stage stage;

	interface Action {
		void run() throws Exception;
	}

	@BeforeAll
	static void start() throws Exception {
		// Seeded before the window opens, so Ann Lee is loaded as a friend; the file uses "id /
		// name" lines.
		Files.writeString(FRIENDS, "77 / Ann Lee\n");
		Files.deleteIfExists(LOG);
		standins = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/Standins.java", "8078",
				"../stubs/servers.txt").start();
		// Blocks until the child prints its first byte, after its sockets are bound, so the first
		// query finds them listening.
		standins.getInputStream().read();
		// Plain-HTTP requests for the master list and the map previews go to the local server
		// instead.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "8078");
		// Placed beside DraletorController's class file, where the program looks for the client.
		Files.copy(Paths.get("../stubs/paintball2.exe"), Paths.get(DraletorController.class.getResource(".").toURI())
				.resolve("paintball2.exe"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		// Starts the JavaFX toolkit without Application.launch, so the test keeps control.
		Platform.startup(() -> {
		});
		fx(() -> new Draletor().start(stage = new Stage()));
		awaitServers();
	}

	@AfterAll
	static void stop() {
		standins.destroy();
	}

	/**
	 * Runs the action on the JavaFX thread and blocks until it ends; its exception comes back
	 * wrapped from get. An empty action waits for tasks queued before it.
	 */
	static void fx(Action action) throws Exception {
		FutureTask<Void> task = new FutureTask<Void>(() -> {
			action.run();
			return null;
		});
		Platform.runLater(task);
		task.get();
	}

	static void await(BooleanSupplier condition) throws Exception {
		// Polls at most 100 times, 100 ms apart, about ten seconds, then asserts.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void press(String text) throws Exception {
		fx(() -> button(text).fire());
	}

	static Button button(String text) {
		return (Button) stage.getScene().getRoot().lookupAll(".button").stream()
				.filter(b -> ((Button) b).getText().equals(text)).findFirst().get();
	}

	@SuppressWarnings("unchecked")
	static <T> T node(String id) {
		return (T) stage.getScene().lookup("#" + id);
	}

	static String label(String name) {
		return ((Label) node(name + "Label")).getText();
	}

	/** Presses the button that opens a dialog, types the texts into its fields and closes it. */
	static void dialog(String text, ButtonType close, String... texts) throws Exception {
		// Fired with runLater rather than fx because showAndWait blocks the handler until the
		// dialog closes, so waiting on it here would never return.
		Platform.runLater(() -> button(text).fire());
		await(() -> Window.getWindows().size() > 1);
		fx(() -> {
			DialogPane pane = (DialogPane) Window.getWindows().get(1).getScene().getRoot().lookup(".dialog-pane");
			Object[] fields = pane.lookupAll(".text-field").toArray();
			for (int i = 0; i < texts.length; i++) {
				((TextField) fields[i]).setText(texts[i]);
			}
			((Button) pane.lookupButton(close)).fire();
		});
		await(() -> Window.getWindows().size() == 1);
		// Lets the dialog's result handling finish before the test reads state.
		fx(() -> {
		});
	}

	static void select(String table, Object item) throws Exception {
		fx(() -> ((TableView<Object>) node(table)).getSelectionModel().select(item));
	}

	static DPServer server(int port) {
		return Draletor.getServerData().stream().filter(s -> s.getAddress().endsWith(":" + port)).findFirst().get();
	}

	static Friend friend(String name) {
		return Draletor.getFriendsData().stream().filter(f -> f.getName().equals(name)).findFirst().get();
	}

	static String servernames() {
		return Draletor.getServerData().stream().map(DPServer::getServername).toList().toString();
	}

	/** Checks the lines that the game client stand-in wrote since the last check. */
	static void assertLaunched(String... lines) throws Exception {
		// Gives the client process time to write; with no expected lines the check is that the log
		// never appears.
		Thread.sleep(500);
		await(() -> Files.exists(LOG) == lines.length > 0);
		assertEquals(List.of(lines), lines.length > 0 ? Files.readAllLines(LOG) : List.of());
		Files.deleteIfExists(LOG);
	}

	static void refresh() throws Exception {
		press("Refresh");
		awaitServers();
	}

	/** Waits until the three stand-in servers are listed and sorted. */
	static void awaitServers() throws Exception {
		await(() -> Draletor.getServerData().size() == 3);
		fx(() -> {
		});
	}

	@Test
	void startListsServersByPlayersAndRefreshRefills() throws Exception {
		// Default order is by player count, highest first: three players, one, none.
		assertEquals("[^1Red ^7vs ^4Blue, Locked, empty server]", servernames());
		// An unreachable proxy port makes the master list fetch fail, which empties the list.
		System.setProperty("http.proxyPort", "1");
		press("Refresh");
		assertEquals(" Failed to receive serverlist. Probably no internet connection.", label("statusbar"));
		assertTrue(Draletor.getServerData().isEmpty());
		System.setProperty("http.proxyPort", "8078");
		refresh();
	}

	@Test
	void sortByNameIgnoresCase() throws Exception {
		TableView<DPServer> servers = node("serverTable");
		fx(() -> servers.getSortOrder().setAll(servers.getColumns().get(1)));
		// Ignoring case puts "empty server" before "Locked"; a plain comparison would put the
		// capital L first.
		assertEquals("[^1Red ^7vs ^4Blue, empty server, Locked]", servernames());
		refresh();
	}

	@Test
	void selectShowsDetailsPlayersAndPreview() throws Exception {
		select("serverTable", server(27911));
		assertEquals("127.0.0.1:27911 Red:3 Blue:1 12:30 Loopback Sam", label("address") + " " + label("scores") + " "
				+ label("timeleft") + " " + label("location") + " " + label("admin"));
		// The team keys put players 0 and 2 on Red and player 1 on Blue, in reply order.
		assertEquals("[^1Bob_X Red, alice Blue, Carl Red]", players(server(27911)));
		ImageView preview = node("mappreviewImage");
		await(() -> preview.getImage().getUrl().endsWith("/airtime.jpg") && !preview.getImage().isError());
		select("serverTable", server(27912));
		// Port 27912's map has no preview, so the fallback image is requested instead.
		await(() -> preview.getImage().getUrl().endsWith("/-no-preview-.jpg"));
		assertTrue(Draletor.getPlayersData().isEmpty());
	}

	static String players(DPServer server) {
		return server.getPlayerlist().stream().map(p -> p.getPlayername() + " " + p.playerteamProperty().get())
				.toList().toString();
	}

	@Test
	void statusRepliesAndComparators() {
		DPServer locked = new DPServer("127.0.0.1", 27913);
		assertEquals("[dave Observer] 1/12 ", players(locked) + " " + locked.playersProperty().get() + " "
				+ locked.getInfo("admin"));
		assertNotNull(locked.passwordProperty().get());
		DPServer empty = new DPServer("127.0.0.1", 27912);
		assertEquals("[] 0/8", players(empty) + " " + empty.playersProperty().get());
		assertNull(empty.passwordProperty().get());
		// Nothing listens on 27914, so the receive times out after a second.
		assertFalse(new DPServer("127.0.0.1", 27914).received());
		assertTrue(new PlayersComparator().compare("10/16", "9/16") > 0);
		assertTrue(new IntegerComparator().compare(10, 9) > 0);
		assertEquals(0, new StringComparator().compare("Abc", "aBC"));
	}

	@Test
	void friendsAreAddedMatchedSavedAndDeleted() throws Exception {
		Friend ann = friend("Ann Lee");
		// "^1bob-x" and the player "^1Bob_X" both normalise to "1bobx", so the new friend is found
		// on 27911 at once.
		dialog("Add friend", ButtonType.OK, "1234", "^1bob-x");
		Friend bob = friend("^1bob-x");
		assertEquals("Playing 127.0.0.1:27911", bob.statusProperty().get() + " " + bob.getAddress());
		assertEquals(List.of("77 / Ann Lee", "1234 / ^1bob-x"), Files.readAllLines(FRIENDS));
		// These three are rejected: a non-digit ID, an empty name, and Cancel.
		dialog("Add friend", ButtonType.OK, "x1", "zed");
		dialog("Add friend", ButtonType.OK, "5", "");
		dialog("Add friend", ButtonType.CANCEL, "5", "zed");
		assertEquals(2, Draletor.getFriendsData().size());

		// Marked playing by hand; a refresh must clear Ann, since no player matches her.
		ann.setAddress("127.0.0.1:27911");
		ann.setStatus(true);
		bob.setStatus(false);
		refresh();
		await(() -> bob.statusProperty().get().equals("Playing"));
		assertEquals("Not playing", ann.statusProperty().get() + ann.getAddress());
		bob.setStatus(false);
		// Selecting the friends tab sets Bob back to Playing, so the tab change redoes the
		// matching.
		fx(() -> ((TabPane) stage.getScene().lookup(".tab-pane")).getSelectionModel().select(1));
		assertEquals("Playing", bob.statusProperty().get());

		fx(() -> ((TableView<?>) node("friendsTable")).getSelectionModel().clearSelection());
		// With no friend selected, nothing is launched.
		press("Join friend");
		assertLaunched();
		select("friendsTable", ann);
		press("Join friend");
		assertEquals(" The selected friend isn't playing.", label("statusbar"));
		select("friendsTable", bob);
		press("Join friend");
		assertLaunched("+connect 127.0.0.1:27911");
		// Deletes the selected friend, Bob, and rewrites the file.
		press("Delete friend");
		assertEquals(List.of("77 / Ann Lee"), Files.readAllLines(FRIENDS));
	}

	@Test
	void joinAndConnectStartTheGameClient() throws Exception {
		fx(() -> ((TableView<?>) node("serverTable")).getSelectionModel().clearSelection());
		press("Join");
		assertLaunched();
		select("serverTable", server(27913));
		press("Join");
		assertLaunched("+connect 127.0.0.1:27913");
		assertTrue(label("statusbar").matches(" /.*/draletor/paintball2.exe \\+connect 127.0.0.1:27913"));
		dialog("Connect to IP", ButtonType.OK, "127.0.0.1:27912");
		assertLaunched("+connect 127.0.0.1:27912");
		// An empty address and a cancelled dialog both launch nothing.
		dialog("Connect to IP", ButtonType.OK, "");
		dialog("Connect to IP", ButtonType.CANCEL, "127.0.0.1:27912");
		assertLaunched();
	}
}
