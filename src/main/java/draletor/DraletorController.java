/*
 * Runs the server browser window: it fills a server table, a player table for the selected server,
 * and a friend table from the static lists on Draletor. A refresh asks Serverlist for addresses
 * and starts one thread per address. Each thread queries a DPServer and, back on the JavaFX
 * thread, adds it only if no newer refresh has started, re-sorts the table, and marks friends
 * whose normalized nick is playing there. Friends are kept in friends.txt as "dplogin / name"
 * lines, which are loaded at start and rewritten after each add or delete. Joining launches
 * paintball2.exe from the class's directory with +connect and an address.
 */
package draletor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import draletor.model.DPServer;
import draletor.model.Friend;
import draletor.model.Player;
import draletor.util.IntegerComparator;
import draletor.util.PlayersComparator;
import draletor.util.Serverlist;
import draletor.util.StringComparator;

/**
 * JavaFX controller for the server browser window: fills the server, player and friend tables from
 * the shared lists on Draletor, and starts the game client against a chosen server or friend.
 */
public class DraletorController {

	@FXML
	private TableView<DPServer> serverTable;
	@FXML
	private TableView<Player> playersTable;
	@FXML
	private TableView<Friend> friendsTable;
	@FXML
	private TableColumn<DPServer, ImageView> passwordColumn;
	@FXML
	private TableColumn<DPServer, String> servernameColumn;
	@FXML
	private TableColumn<DPServer, String> mapColumn;
	@FXML
	private TableColumn<DPServer, String> modeColumn;
	@FXML
	private TableColumn<DPServer, String> playersColumn;
	@FXML
	private TableColumn<DPServer, Integer> pingColumn;

	@FXML
	private TableColumn<Player, String> playernameColumn;
	@FXML
	private TableColumn<Player, String> playerteamColumn;

	@FXML
	private TableColumn<Friend, String> statusColumn;
	@FXML
	private TableColumn<Friend, Integer> dploginColumn;
	@FXML
	private TableColumn<Friend, String> nameColumn;
	@FXML
	private TableColumn<Friend, String> serverColumn;

	@FXML
	private Label addressLabel;
	@FXML
	private Label scoresLabel;
	@FXML
	private Label timeleftLabel;
	@FXML
	private Label locationLabel;
	@FXML
	private Label adminLabel;
	@FXML
	public static Label statusLabel;
	// FXMLLoader does not inject static fields: the layout's status label comes in here
	@FXML
	private Label statusbarLabel;
	@FXML
	private ImageView mappreviewImage;

	/**
	 * Used only by the connect-IP and add-friend dialogs, and null until setDraletor runs, so
	 * those handlers need setDraletor called first.
	 */
	private Draletor draletor;
	// counts the calls of addData, so servers that an earlier one queried are not added
	private int refreshes;

	@FXML
	private void initialize() {
		// Must run before any setStatus call, including the one in addData's failure path, because
		// setStatus reaches the label only through this static field.
		statusLabel = statusbarLabel;
		// Friends are loaded before the first refresh at the end of initialize, so addData's reset
		// and each server's nick matching see the saved friends.
		loadFriends();
		// PropertyValueFactory finds the named property on the row object by reflection, so each
		// string must match a property or getter on DPServer, Player or Friend.
		passwordColumn.setCellValueFactory(new PropertyValueFactory<DPServer, ImageView>("password"));
		servernameColumn.setCellValueFactory(new PropertyValueFactory<DPServer, String>("servername"));
		mapColumn.setCellValueFactory(new PropertyValueFactory<DPServer, String>("map"));
		modeColumn.setCellValueFactory(new PropertyValueFactory<DPServer, String>("mode"));
		playersColumn.setCellValueFactory(new PropertyValueFactory<DPServer, String>("players"));
		pingColumn.setCellValueFactory(new PropertyValueFactory<DPServer, Integer>("ping"));

		playernameColumn.setCellValueFactory(new PropertyValueFactory<Player, String>("playername"));
		playerteamColumn.setCellValueFactory(new PropertyValueFactory<Player, String>("playerteam"));

		statusColumn.setCellValueFactory(new PropertyValueFactory<Friend, String>("status"));
		dploginColumn.setCellValueFactory(new PropertyValueFactory<Friend, Integer>("dplogin"));
		nameColumn.setCellValueFactory(new PropertyValueFactory<Friend, String>("name"));
		serverColumn.setCellValueFactory(new PropertyValueFactory<Friend, String>("server"));

		try {
			// A failure to build the placeholder preview is swallowed, leaving the view empty.
			Image image = new Image("http://rockitude.com/images/mappreviews/-no-preview-.jpg");
			mappreviewImage.setImage(image);
		} catch (Exception e) {
		}

		serverTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		playersTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		friendsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		// Blanks the detail labels and the player list until a server row is selected.
		showServerDetails(null);
		showPlayers(null);
		// Fires on every selection change, including a cleared selection, where newValue is null
		// and the details are blanked.
		serverTable.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<DPServer>() {
					@Override
					public void changed(ObservableValue<? extends DPServer> observable, DPServer oldValue, DPServer newValue) {
						showServerDetails(newValue);
						showPlayers(newValue);
					}
				});

		pingColumn.setComparator(new IntegerComparator());
		playersColumn.setComparator(new PlayersComparator());
		servernameColumn.setComparator(new StringComparator());
		mapColumn.setComparator(new StringComparator());
		dploginColumn.setComparator(new IntegerComparator());
		nameColumn.setComparator(new StringComparator());
		serverColumn.setComparator(new StringComparator());

		handleRefreshServers();

	}

	/**
	 * Resetting the items makes the table rebuild from the shared list. The sort order ends
	 * holding only playersColumn, descending, so rows follow PlayersComparator reversed. Called
	 * after each server is added.
	 */
	public void sort() {
		serverTable.setItems(null);
		serverTable.setItems(Draletor.getServerData());
		serverTable.getSortOrder().add(servernameColumn);
		serverTable.getSortOrder().clear();
		playersColumn.setSortType(TableColumn.SortType.DESCENDING);
		serverTable.getSortOrder().add(playersColumn);
	}

	/**
	 * Binds the tables to the shared lists. Servers gathered by initialize's refresh before this
	 * call appear once the tables are bound.
	 */
	public void setDraletor(Draletor draletor) {
		this.draletor = draletor;
		serverTable.setItems(Draletor.getServerData());
		playersTable.setItems(Draletor.getPlayersData());
		friendsTable.setItems(Draletor.getFriendsData());
	}

	private void showServerDetails(DPServer server) {
		if (server != null) {

			addressLabel.setText(server.getAddress());
			scoresLabel.setText(server.getInfo("_scores"));
			timeleftLabel.setText(server.getInfo("TimeLeft"));
			locationLabel.setText(server.getInfo("location"));
			adminLabel.setText(server.getInfo("admin"));
			// Selecting a server clears any earlier status message.
			setStatus(null);
			loadMapPreview(server);

		} else {
			addressLabel.setText("");
			scoresLabel.setText("");
			timeleftLabel.setText("");
			locationLabel.setText("");
			adminLabel.setText("");
		}
	}

	/**
	 * Runs off the JavaFX thread because isAvailable opens a network stream and can block. The
	 * image is handed back through runLater, since scene nodes may only be changed on the JavaFX
	 * thread. If no preview file can be opened, the placeholder is used.
	 */
	private void loadMapPreview(final DPServer server) {
		new Thread() {
			@Override
			public void run() {
				Image image;
				String map = server.getMap();
				String url = "http://rockitude.com/images/mappreviews/" + map + ".jpg";
				String nopreview = "http://rockitude.com/images/mappreviews/-no-preview-.jpg";
				if (isAvailable(url)) {
					image = new Image(url);
				} else {
					image = new Image(nopreview);
				}
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						mappreviewImage.setImage(image);
					}
				});
			}
		}.start();
	}

	/**
	 * A non-null text is shown with one leading space, and null clears the bar. Only usable after
	 * initialize has set statusLabel.
	 */
	public static void setStatus(String text) {
		if (text != null) {
			statusLabel.setText(" " + text);
		} else {
			statusLabel.setText("");
		}
	}

	/**
	 * Replaces, not appends: the shared list behind playersTable is emptied, then filled with this
	 * server's players in their listed order.
	 */
	private void showPlayers(DPServer server) {
		if (server != null) {
			Draletor.getPlayersData().clear();
			ArrayList<Player> playerlist = server.getPlayerlist();
			
			for (int i=0; i < playerlist.size(); i++) {
				Player player = playerlist.get(i);
				Draletor.getPlayersData().add(player);
			}

		} else {
			Draletor.getPlayersData().clear();
		}
	}

	@FXML
	private void handleRefreshServers() {
		addData();
		try {
			Image image = new Image("http://rockitude.com/images/mappreviews/-no-preview-.jpg");
			mappreviewImage.setImage(image);
		} catch (Exception e) {
		}

		// Rebinding the friend list forces the table to redraw the statuses that addData reset,
		// and the selection is restored by index afterwards.
		int selectedIndex = friendsTable.getSelectionModel().getSelectedIndex();
		
		friendsTable.setItems(null);
		friendsTable.setItems(Draletor.getFriendsData());
		
		friendsTable.getSelectionModel().select(selectedIndex);

	}

	@FXML
	private void handleTabChange() {
		updateFriends();
	}

	/**
	 * Rescans every server already in serverData. A friend is only ever set online here; resetting
	 * to offline happens only in addData.
	 */
	private void updateFriends() {
		for (int x = 0; x < Draletor.serverData.size(); x++) {
			ArrayList<Player> players = Draletor.serverData.get(x).getPlayerlist();
			for (int i = 0; i < players.size(); i++) {
				Player player = players.get(i);
				String nick = player.getPlayername().trim();
				// Keeps letters, digits and '^', then the next line drops '^'. For example, "
				// ^1Bob_X " trims and lowercases to "^1bob_x", loses '_' to become "^1bobx", and
				// ends as "1bobx", which must equal an entry in a friend's nick list exactly.
				nick = nick.toLowerCase().replaceAll("[^a-zA-Z^\\d]", "");
				nick = nick.replace("^", "");
				System.out.println(nick);
				for (int j = 0; j < Draletor.getFriendsData().size(); j++) {
					if (Draletor.getFriendsData().get(j).getNicks().contains(nick)) {
						Draletor.getFriendsData().get(j).setAddress(Draletor.serverData.get(x).getAddress());
						Draletor.getFriendsData().get(j).setServer(Draletor.serverData.get(x).getServername());
						Draletor.getFriendsData().get(j).setStatus(true);
					}
				}
			}

		}

		// Re-set the items to force the table to refresh
		int selectedIndex = friendsTable.getSelectionModel().getSelectedIndex();
		friendsTable.setItems(null);
		friendsTable.setItems(Draletor.getFriendsData());
		friendsTable.getSelectionModel().select(selectedIndex);
	}

	@FXML
	private void handleJoinServer() {

		int selectedIndex = serverTable.getSelectionModel().getSelectedIndex();
		String command;
		if (selectedIndex >= 0) {
			DPServer server = serverTable.getItems().get(selectedIndex);

			// getResource(".") gives the directory of this class as a file URL. The exec call gets
			// an argument array, so the address arrives as one argument, while the command string
			// is built only for the status bar.
			URL path = this.getClass().getResource(".");
			command = path + "paintball2.exe +connect " + server.getAddress();
			// strip the "file:" prefix of the URL
			String address = command.substring(5);
			String executable = (path + "paintball2.exe").substring(5);

			setStatus(address);
			try {
				Runtime.getRuntime().exec(new String[] { executable, "+connect", server.getAddress() });
			} catch (IOException e) {
				setStatus(e.getMessage());
			}
		}
	}

	@FXML
	private void handleConnectIP() {
		draletor.showConnectIP();
	}

	@FXML
	private void handleAddFriend() {
		// Only a confirmed dialog leads to matching the new friend against the current servers and
		// saving the list.
		boolean okClicked = draletor.showAddFriend();
		if (okClicked) {
			updateFriends();
			saveFriends();
			int selectedIndex = friendsTable.getSelectionModel().getSelectedIndex();
			
			friendsTable.setItems(null);
			friendsTable.setItems(Draletor.getFriendsData());
			
			friendsTable.getSelectionModel().select(selectedIndex);
		}
	}

	@FXML
	private void handleDeleteFriend() {
		int selectedIndex = friendsTable.getSelectionModel().getSelectedIndex();
		if (selectedIndex >= 0) {
			// After setDraletor the table's items are the shared friend list, so this removes the
			// friend there too before the file is rewritten.
			friendsTable.getItems().remove(selectedIndex);
			saveFriends();
		}
	}

	/**
	 * Returns true only when a stream can be opened and closed. Any IOException, such as an HTTP
	 * 404 surfacing as FileNotFoundException, gives false.
	 */
	public static boolean isAvailable(String link) {
		URL url = null;
		try {
			url = new URL(link);
		} catch (MalformedURLException e1) {
		}
		try {
			url.openStream().close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@FXML
	private void handleJoinFriend() {
		int selectedIndex = friendsTable.getSelectionModel().getSelectedIndex();
		if (selectedIndex < 0) {
			return;
		}
		Friend friend = friendsTable.getItems().get(selectedIndex);
		String command;
		// A friend who is not playing gets a status message, and the launch below is then skipped
		// because the address is empty.
		if (friend.getAddress() == null || friend.getAddress().equals("")) {
			setStatus("The selected friend isn't playing.");
		}
		if (selectedIndex >= 0 && !friend.getAddress().equals("")) {

			URL path = this.getClass().getResource(".");
			command = path + "paintball2.exe +connect " + friend.getAddress();
			// strip the "file:" prefix of the URL
			String address = command.substring(5);
			String executable = (path + "paintball2.exe").substring(5);

			setStatus(address);
			try {
				Runtime.getRuntime().exec(new String[] { executable, "+connect", friend.getAddress() });
			} catch (IOException e) {
				setStatus(e.getMessage());
			}
		}
	}

	/**
	 * Clears the friend list and reloads it from friends.txt; the table-backed list is changed on the
	 * JavaFX thread.
	 */
	public void startUpdateFriends() {
		new Thread() {
			@Override
			public void run() {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						Draletor.getFriendsData().clear();
						loadFriends();
					}
				});
			}
		}.start();
	}
	
	/**
	 * Overwrites friends.txt in the working directory with one "dplogin / name" line per friend,
	 * using the platform line separator. Write errors are ignored. The separator must stay the one
	 * loadFriends splits on.
	 */
	private void saveFriends() {
		ArrayList<String> lines = new ArrayList<String>();
		for (int i = 0; i < Draletor.getFriendsData().size(); i++) {
			String dplogin = String.valueOf(Draletor.getFriendsData().get(i).getDplogin());
			String name = Draletor.getFriendsData().get(i).getName();
			String line = dplogin + " / " + name;
			lines.add(line);
		}
		try {
			File file = new File("friends.txt");
			FileWriter writer = new FileWriter(file);
			for (int i = 0; i < lines.size(); i++) {
				writer.write(lines.get(i));
				writer.write(System.getProperty("line.separator"));
			}
			writer.flush();
			writer.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Each line is split on " / ", with the first part as the login and the second as the name. A
	 * missing file leaves the list unchanged and gives no message.
	 */
	private void loadFriends() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("friends.txt"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] seq = line.split(" / ");
				Draletor.getFriendsData().add(new Friend(seq[0], seq[1]));
			}
			reader.close();
		} catch (IOException e) {
		}
	}

	public void startAdd(final int i) {
		// Captures the refresh generation at launch. If the user refreshes again (3 becomes 4)
		// before this reply arrives, the check below sees 3 != 4 and drops the server.
		final int refresh = refreshes;
		new Thread() {
			@Override
			public void run() {
				// i indexes ips and ports as parallel lists, and the port is parsed from its
				// string form. A server for which received() is false is dropped silently.
				final DPServer server = new DPServer(Draletor.ips.get(i), Integer.parseInt(Draletor.ports.get(i)));
				if (server.received()) {
					// The table-backed lists may only be changed on the JavaFX thread, so the add,
					// the re-sort and the friend matching are handed to Platform.runLater; a server
					// of an earlier refresh is dropped.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							if (refresh != refreshes) {
								return;
							}
							Draletor.serverData.add(server);
							// Re-sorting after each add keeps the players-descending order while
							// replies arrive in any order.
							sort();
							ArrayList<Player> players = server.getPlayerlist();
							for (int j = 0; j < players.size(); j++) {
								Player player = players.get(j);
								String nick = player.getPlayername().trim();
								nick = nick.toLowerCase().replaceAll("[^a-zA-Z^\\d]", "");
								nick = nick.replace("^", "");
								for (int x = 0; x < Draletor.getFriendsData().size(); x++) {
									if (Draletor.getFriendsData().get(x).getNicks().contains(nick)) {
										Draletor.getFriendsData().get(x).setAddress(server.getAddress());
										Draletor.getFriendsData().get(x).setServer(server.getServername());
										Draletor.getFriendsData().get(x).setStatus(true);
									}
								}
							}
						}
					});
				}
			}
		}.start();
	}

	public void addData() {
		try {
			// The generation is raised before the clear, so replies still in flight from the
			// previous refresh are discarded instead of mixing into the new list.
			refreshes++;
			Draletor.getServerData().clear();

			Serverlist addresses = new Serverlist();

			Draletor.ips = addresses.getIps();
			Draletor.ports = addresses.getPorts();

			// Every friend is set offline before the threads start, so only servers from this
			// round can mark a friend as playing again.
			for (int i = 0; i < Draletor.getFriendsData().size(); i++) {
				Draletor.getFriendsData().get(i).setAddress("");
				Draletor.getFriendsData().get(i).setServer("");
				Draletor.getFriendsData().get(i).setStatus(false);
			}

			for (int i = 0; i < Draletor.ips.size(); i++) {
				startAdd(i);
			}

		} catch (Exception e) {
			// By this point any exception, including one from Serverlist, has already cleared
			// serverData, so the table stays empty with this message.
			setStatus("Failed to receive serverlist. Probably no internet connection.");
		}
	}
}
