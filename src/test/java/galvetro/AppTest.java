/*
 * Checks, on the JavaFX thread through Harness.onFx, that App.start puts a login form on a new
 * stage and that the selector and upload FXML scenes hold nodes of the types the program looks up
 * by id.
 */
package galvetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AppTest {
    /**
     * Runs once per class, since Platform.startup throws when the toolkit is already running.
     */
    @BeforeAll
    static void start() throws Exception {
        Harness.startServerAndFx();
    }

    @Test
    void startShowsTheLoginScreen() throws Exception {
        Scene scene = Harness.onFx(() -> {
            Stage stage = new Stage();
            new App().start(stage);
            return stage.getScene();
        });
        // assertInstanceOf also fails on null, so each check proves both that the id exists and
        // what kind of node it is.
        assertInstanceOf(TextField.class, scene.lookup("#username"));
        assertInstanceOf(PasswordField.class, scene.lookup("#password"));
        // The default button fires on Enter.
        assertTrue(((Button) scene.lookup("#login")).isDefaultButton());
    }

    @Test
    void selectorAndUploadScreensHoldWhatTheCodeLooksUp() throws Exception {
        Scene selector = Harness.onFx(() -> App.loadFXMLScene("/selector"));
        assertInstanceOf(ProgressIndicator.class, selector.lookup("#datasetProgress"));
        assertInstanceOf(ScrollPane.class, selector.lookup("#datasetScroll"));
        assertInstanceOf(Label.class, selector.lookup("#folderText"));
        // lookupAll matches the button style class, so this counts the selector's seven nodes of
        // that class.
        assertEquals(7, selector.getRoot().lookupAll(".button").size());

        Scene upload = Harness.onFx(() -> App.loadFXMLScene("/upload"));
        assertInstanceOf(Text.class, upload.lookup("#uploadingText"));
        assertInstanceOf(TextArea.class, upload.lookup("#loggingText"));
        assertInstanceOf(ProgressBar.class, upload.lookup("#uploadProgress"));
    }
}
