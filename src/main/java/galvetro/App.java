/*
 * Starts the JavaFX desktop client and keeps the running instance and main stage in static fields
 * that other classes use to swap scenes and open browser pages. start shows the login scene and
 * ties the window close button to cleanup and process exit. loadFXMLScene adds ".fxml" to a
 * classpath name, so "/selector" loads "/selector.fxml".
 */
package galvetro;

import java.io.IOException;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class App extends Application {
    /**
     * Null until start runs; AppController.getStage reads it to change scenes.
     */
    public static Stage mainStage = null;
    public static App app = null;

    public static Scene loadFXMLScene(String sceneFile) {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(App.class.getResource(sceneFile + ".fxml"));
            Parent root = loader.load();

            return new Scene(root);
        } catch (IOException e) {
            e.printStackTrace();
            // Shows the error before returning, because the scene returned on failure has an empty
            // root.
            AppController.showAlert("Fatal Error", e.getMessage());
            return new Scene(new Group());
        }
    }

    /**
     * Depends on app being set in start; calling it before launch throws a NullPointerException.
     */
    public static HostServices getServices() {
        return App.app.getHostServices();
    }

    /**
     * Unlike openSiteUrl, failures here are not caught.
     */
    public static void openUrl(String url) {
        getServices().showDocument(url);
    }

    /**
     * A failure is written to the log area, which addLogLine only updates once a log field has
     * been assigned.
     */
    public static void openSiteUrl(String subpath) {
        try {
            getServices().showDocument(API.BASE_URL + subpath);
        } catch (Exception e) {
            e.printStackTrace();
            AppController.addLogLine("Failed to open site " + API.BASE_URL + subpath);
        }
    }

    @Override
    public void start(Stage primaryStage) {
        App.app = this;
        mainStage = primaryStage;

        // get as a scene
        Scene scene = loadFXMLScene("/login");

        // Set the default button to the login page
        Button loginButton = (Button) scene.lookup("#login");
        // The default button fires on Enter, so pressing Enter in the form submits the login.
        loginButton.setDefaultButton(true);

        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent t) {
                // Cleanup runs before exit so the selected dataset can clean its remote structure.
                AppController.handleCleanup();
                Platform.exit();
                System.exit(0);
            }
        });

        primaryStage.setScene(scene);
        primaryStage.show();
    }


    public static void main(String[] args) {
        // Command-line arguments are not passed on; launch always gets an empty array.
        launch(new String[0]);
    }
}
