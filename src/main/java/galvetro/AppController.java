/*
 * Handles the buttons of the login and selector scenes and provides static UI helpers used across
 * the program. Shared state lives in static fields: the loaded datasets, the chosen dataset and
 * folder, an optional log area and progress bar, and a quit flag. A successful login calls
 * showSelectorScene, which resets that state, loads the selector and fetches the dataset list with
 * the JWT. Choosing a row in the table updates selectedDataset. Upload needs both a dataset and a
 * folder before it hands them to Verify.verifySelected. addLogLine, updateProgress and
 * showAlertOnFinish post their work with Platform.runLater, so they can be called from any thread,
 * while showAlert blocks and must run on the JavaFX thread.
 */
package galvetro;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AppController {
    /**
     * Null until populateDatasets parses a list; showSelectorScene clears it.
     */
    public static List<Dataset> dsets = null;
    /**
     * Set by the table's selection listener. Upload, the uploader link, showAlertOnFinish and
     * cleanup read it.
     */
    public static Dataset selectedDataset = null;
    public static File selectedFolder = null;


    /**
     * While logField or progressBar is null, addLogLine and updateProgress drop their updates
     * without error; showSelectorScene resets both to null.
     */
    public static TextArea logField = null;
    public static ProgressBar progressBar = null;
    /**
     * Atomic, so the true value set by handleCleanup is visible to other threads.
     */
    public static AtomicBoolean quitApplication = new AtomicBoolean(false);

    public static Scene getScene(ActionEvent event) {
        return ((Node) event.getSource()).getScene();
    }

    public static Stage getStage() {
        return App.mainStage;
    }

    /**
     * fxid is a CSS id selector that includes the "#", as in "#username"; the lookup searches the
     * scene of the control that fired the event.
     */
    public static Node findNode(ActionEvent event, String fxid) {
        return getScene(event).lookup(fxid);
    }

    public static String getTextFieldString(ActionEvent event, String fxid) {
        TextField field = (TextField) findNode(event, fxid);
        return field.getText();
    }

    public static void addLogLine(String line) {
        Platform.runLater(new Runnable() {
            @Override public void run() {
                if (logField != null) {
                    // Each line is prefixed with a newline, so an empty area shows a blank first
                    // line.
                    logField.appendText("\n" + line);
                }
            }
        });
    }

    public static void updateProgress(int progress, int total) {
        Platform.runLater(new Runnable() {
            @Override public void run() {
                if (progressBar != null) {
                    // The cast happens before the division so integer division does not give 0;
                    // for example, 3 of 12 gives 0.25.
                    progressBar.setProgress((double) progress / total);
                }
            }
        });
    }

    /**
     * Returns at once to the caller. Only a CONFIRMATION alert answered with OK opens the selected
     * dataset's page at /datasets/<id>; Cancel and the other alert types only print a message.
     */
    public static void showAlertOnFinish(String header, String content, Alert.AlertType type) {
        Platform.runLater(new Runnable() {
            @Override public void run() {
                Alert alert = new Alert(type);
                alert.setHeaderText(header);
                Text text = new Text(content);
                text.setWrappingWidth(400);
                text.setTextAlignment(TextAlignment.CENTER);
                alert.getDialogPane().setContent(text);
                alert.getDialogPane().setMinWidth(400);
                // USE_PREF_SIZE makes the pane size to the wrapped text. The layout call applies this
                // before the dialog shows.
                alert.getDialogPane().setPrefSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
                alert.getDialogPane().layout();
                Optional<ButtonType> result = alert.showAndWait();
                if (result.isPresent() && type == Alert.AlertType.CONFIRMATION) {
                    if (result.get() == ButtonType.OK) {
                        System.out.println("Showing the dataset");
                        if (selectedDataset != null) {
                            App.openSiteUrl("/datasets/" + selectedDataset.getId());
                        }
                    } else {
                        System.out.println("User pressed cancel. Exiting");
                    }
                } else {
                    System.out.println("Exiting alert");
                }
            }
        });
    }

    /**
     * Blocks until the user closes the dialog; the content text wraps at 400 pixels, the same
     * width as the pane's minimum.
     */
    public static void showAlert(String header, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setHeaderText(header);
        Text text = new Text(content);
        text.setWrappingWidth(400);
        text.setTextAlignment(TextAlignment.CENTER);
        alert.getDialogPane().setContent(text);
        alert.setResult(ButtonType.CLOSE);
        alert.getDialogPane().setMinWidth(400);
        alert.getDialogPane().setPrefSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        alert.getDialogPane().layout();
        alert.showAndWait();
    }

    /**
     * Runs the request on the calling thread, which is the JavaFX thread when a button triggers
     * it, so the window stays unresponsive until the server answers. Every failure path writes a
     * status and message into resp, and a single alert is shown at the end.
     */
    public static void populateDatasets(Scene scene) {
        ProgressIndicator spinner = (ProgressIndicator) scene.lookup("#datasetProgress");
        spinner.setVisible(true);
        spinner.setMaxHeight(100);
        /// TODO: figure out better way to refresh. Super hackish
        scene.getRoot().layout();

        Request dsListRequest = API.buildJWTRequest("/datasets")
            .get()
            .build();
        Response response = null;
        String errMsg = "";
        boolean loadSuccess = true;
        try {
            response = API.getClient().newCall(dsListRequest).execute();
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = e.getMessage();
            loadSuccess = false;
        }

        JSONObject resp = new JSONObject();
        // Same three outcomes as API.loginRequest: no response, an HTTP error, or a body whose own
        // status decides success.
        if (response == null || !response.isSuccessful()) {
            if (response == null) {
                resp.put("status", 500);
                resp.put("message", "Got an empty response from server: " + errMsg + ". Server possibly offline");
            } else {
                resp.put("status", response.code());
                resp.put("message", response.message());
                response.close();
            }
            loadSuccess = false;
        } else {
            resp = API.parseBody(response.body());
            // A body with a non-200 status sets loadSuccess false, so its status and message are
            // shown and the table keeps its previous content.
            if (API.isBodySuccess(resp)) {
                System.out.println("Got the available datasets");
                try {
                    System.out.println("Parsing datasets");
                    // parseDatasets may throw a JSONException, which is caught below; dsets is
                    // only replaced when parsing succeeds.
                    dsets = Dataset.parseDatasets(resp);
                    System.out.println("Populating rows...");
                    // A new table is built on every load and replaces the scroll pane's content.
                    // selectedDataset keeps its last value until a row is chosen in the new table.
                    TableView datasetView = new TableView();
                    ObservableList<Dataset> data = FXCollections.observableArrayList(dsets);
                    TableColumn dscol = new TableColumn("Dataset Name");
                    // PropertyValueFactory finds the "name" property by reflection on Dataset,
                    // through a getName getter or a nameProperty method; the same holds for
                    // "description" and "created".
                    dscol.setCellValueFactory(new PropertyValueFactory("name"));
                    dscol.setPrefWidth(195);
                    TableColumn dsinfo = new TableColumn("Description");
                    dsinfo.setCellValueFactory(new PropertyValueFactory("description"));
                    dsinfo.setPrefWidth(195);
                    TableColumn dsage = new TableColumn("Created");
                    dsage.setCellValueFactory(new PropertyValueFactory("created"));
                    dsage.setPrefWidth(195);

                    datasetView.setItems(data);
                    datasetView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
                    datasetView.getColumns().addAll(dscol, dsinfo, dsage);
                    // The three columns of 195 pixels total 585, which fits in the 680-pixel
                    // width.
                    datasetView.setPrefSize(680, 300);
                    datasetView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Dataset>() {
                        @Override
                        public void changed(ObservableValue<? extends Dataset> ov, Dataset oldsel, Dataset newsel) {
                            // The new selection can be null when it is cleared, for example after
                            // a refresh replaces the items.
                            System.out.println("Selected dataset " + (newsel == null ? null : newsel.getName()));
                            selectedDataset = newsel;
                        }
                    });

                    ScrollPane scrollPane = (ScrollPane) scene.lookup("#datasetScroll");
                    scrollPane.setContent(datasetView);
                } catch (JSONException e) {
                    resp.put("status", 500);
                    resp.put("message", "Server responded with a malformed dataset response");
                    loadSuccess = false;
                }
            } else {
                loadSuccess = false;
            }
        }
        spinner.setVisible(false);
        // The max height is shrunk to 1 so the hidden spinner takes almost no space.
        spinner.setMaxHeight(1);

        if (!loadSuccess) {
            // Each failure branch above has set "status", so this read finds a value.
            int status = resp.getInt("status");
            showAlert("Failed to get Datasets", "Code: " + status +
                    " Message: " + resp.getString("message"));
        }
    }


    /**
     * Clears everything from the previous scene before the selector loads; the datasets are
     * fetched right away and the call blocks until the request finishes.
     */
    public static void showSelectorScene() {
        // now we need to get the user to select a dataset
        selectedDataset = null;
        selectedFolder = null;
        logField = null;
        progressBar = null;
        dsets = null;
        Stage stage = getStage();
        Scene selectorScene = App.loadFXMLScene("/selector");
        stage.setScene(selectorScene);
        AppController.populateDatasets(selectorScene);
    }

    @FXML
    protected void handleLoginButton(ActionEvent event) {
        System.out.println("Pressed login!");
        // On success loginRequest has already stored the token that populateDatasets sends.
        JSONObject resp = API.loginRequest(getTextFieldString(event, "#username"), getTextFieldString(event, "#password"));
        if (API.isBodySuccess(resp)) {
            showSelectorScene();
            event.consume();
        } else {
            int status = resp.getInt("status");
            String msg = "Code: " + status + " Message: " + resp.getString("message");
            // A 401 shows a plain explanation instead of the raw code and message.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                msg = "The username or password entered was incorrect. Please be sure to use the same username/password as you do on the website.";
            }
            showAlert("Failed to Login", msg);
        }
    }

    /**
     * Called from the window close handler and from handleQuit. The quit flag is set before the
     * remote cleanup starts.
     */
    public static void handleCleanup() {
        System.out.println("Preparing to cleanup");
        quitApplication.set(true);
        if (selectedDataset != null) {
            System.out.println("Cleaning remote structure");
            selectedDataset.cleanRemoteStructure();
        }
    }

    @FXML
    protected void handleRefresh(ActionEvent event) {
        System.out.println("Pressed refresh!");
        // Reloads into the scene that holds the refresh button, replacing the table.
        populateDatasets(getScene(event));
    }

    @FXML
    protected void handleInstructions(ActionEvent event) {
        System.out.println("Pressed instructions!");
        App.openSiteUrl("/instructions");
    }

    @FXML
    protected void handleCreate(ActionEvent event) {
        System.out.println("Pressed instructions!");
        App.openSiteUrl("/datasets/create");
    }

    @FXML
    protected void handleUploader(ActionEvent event) {
        System.out.println("Pressed instructions!");
        // With no selection, the general datasets page opens and an alert explains why.
        if (selectedDataset == null) {
            System.out.println("Selected dataset is null");
            App.openSiteUrl("/datasets");
            showAlert("No dataset selected", "Opened the browser to the datasets page. Next time " +
                    "select a dataset to go the specific datasat upload page.");
            return;
        }
        System.out.println("Opened specific dataset upload folder");
        App.openSiteUrl("/datasets/" + selectedDataset.getId() + "/upload");
    }

    @FXML
    protected void handleQuit(ActionEvent event) {
        System.out.println("Quitting!");
        try {
            handleCleanup();
            // As in the window close handler, System.exit ends worker threads that would keep the
            // process running.
            Platform.exit();
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    protected void handleUpload(ActionEvent event) {
        System.out.println("Pressed upload!");
        // The dataset is checked before the folder, so with neither chosen only the dataset
        // message appears.
        if (selectedDataset == null) {
            showAlert("Select a Dataset", "You must select a dataset and folder to upload first");
            return;
        }
        if (selectedFolder == null) {
            showAlert("Select a Folder", "You must select the folder to upload to the dataset first");
            return;
        }
        // change the layout to the verify
        Verify.verifySelected(getStage(), selectedDataset, selectedFolder);
    }

    @FXML
    protected void handleFolderPick(ActionEvent event) {
        System.out.println("Pressed folder picker!");
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Select Dataset Folder");
        // The chooser's result is stored before validation and cleared again on an invalid pick.
        selectedFolder = directoryChooser.showDialog(getStage().getOwner());
        // the chooser returns null when the dialog is cancelled
        if (selectedFolder == null) {
            return;
        }
        String error = null;
        // isDirectory is also false for a path that no longer exists, which is reported as not
        // being a folder.
        if (!selectedFolder.isDirectory()) {
            error = "The selected file is not a folder";
        } else if (!selectedFolder.canRead()) {
            error = "The selected folder is not readable";
        }
        if (error != null) {
            selectedFolder = null;
            showAlert("Invalid Folder Selected", error);
        } else {
            System.out.println("Selected folder " + selectedFolder.getAbsolutePath());
            // The label is looked up in the scene of the picker button that was clicked.
            Label folderLabel = (Label) ((Node) event.getSource()).getScene().lookup("#folderText");
            folderLabel.setWrapText(true);
            folderLabel.setText(selectedFolder.getAbsolutePath());
        }
    }
}
