/*
 * Starts the JavaFX window from Draletor.fxml and hands its controller a reference back to this
 * object. Keeps the server, player and friend lists as static observable lists that any class can
 * reach through the getters. The two dialog methods run on this instance after start has stored
 * the stage, which owns each dialog. One appends a checked friend to the friend list; the other
 * launches the game client found beside DraletorController's class file.
 */
package draletor;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import draletor.model.DPServer;
import draletor.model.Friend;
import draletor.model.Player;

/**
 * The server browser: holds the lists behind the window's tables and opens the main window and its
 * dialogs.
 */
public class Draletor extends Application {

	public static ObservableList<DPServer> serverData = FXCollections.observableArrayList();
	private static ObservableList<Player> playersData = FXCollections.observableArrayList();
	private static ObservableList<Friend> friendsData = FXCollections.observableArrayList();
	public static ArrayList<String> ips = new ArrayList<String>();
	public static ArrayList<String> ports = new ArrayList<String>();

	/**
	 * Set in start; each dialog is owned by it, so it stays above the main window.
	 */
	private Stage primaryStage;

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) throws IOException {
		this.primaryStage = primaryStage;
		FXMLLoader loader = new FXMLLoader(Draletor.class.getResource("Draletor.fxml"));
		Parent root = loader.load();
		DraletorController controller = loader.getController();
		// Gives the controller this instance so it can open the dialogs below.
		controller.setDraletor(this);
		primaryStage.setTitle("Draletor");
		primaryStage.setScene(new Scene(root));
		primaryStage.show();
	}

	public static ObservableList<DPServer> getServerData() {
		return serverData;
	}

	public static ObservableList<Player> getPlayersData() {
		return playersData;
	}

	public static ObservableList<Friend> getFriendsData() {
		return friendsData;
	}

	/**
	 * Asks for a friend's DPLogin ID and name; true when a friend was added.
	 */
	public boolean showAddFriend() {
		TextField dplogin = new TextField();
		dplogin.setPromptText("DPLogin ID");
		TextField name = new TextField();
		name.setPromptText("Name");
		Dialog<ButtonType> dialog = new Dialog<ButtonType>();
		dialog.initOwner(primaryStage);
		dialog.setTitle("Add friend");
		dialog.getDialogPane().setContent(new VBox(5, dplogin, name));
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		Optional<ButtonType> result = dialog.showAndWait();
		// Rejects a closed or cancelled dialog, an ID that is not all digits, and an empty name:
		// "x1" with "zed", or "5" with "", adds nothing.
		if (!result.isPresent() || result.get() != ButtonType.OK || !dplogin.getText().matches("\\d+")
				|| name.getText().isEmpty()) {
			return false;
		}
		friendsData.add(new Friend(dplogin.getText(), name.getText()));
		return true;
	}

	/**
	 * Asks for an address (ip:port) and starts the game client against it.
	 */
	public void showConnectIP() {
		TextInputDialog dialog = new TextInputDialog();
		dialog.initOwner(primaryStage);
		dialog.setTitle("Connect to IP");
		dialog.setHeaderText("Server address (ip:port)");
		Optional<String> address = dialog.showAndWait();
		if (address.isPresent() && !address.get().isEmpty()) {
			// The package directory as a URL, e.g. "file:/x/classes/draletor/"; appending the name
			// and dropping the five characters of "file:" gives
			// "/x/classes/draletor/paintball2.exe".
			URL path = DraletorController.class.getResource(".");
			// strip the "file:" prefix of the URL
			String executable = (path + "paintball2.exe").substring(5);
			DraletorController.setStatus(executable + " +connect " + address.get());
			try {
				// The array form passes the address as a single argument, unsplit.
				Runtime.getRuntime().exec(new String[] { executable, "+connect", address.get() });
			} catch (IOException e) {
				DraletorController.setStatus(e.getMessage());
			}
		}
	}
}
