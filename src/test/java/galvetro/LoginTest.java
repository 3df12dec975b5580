/*
 * Presses Login on a fresh App window against the local server and checks what follows: the
 * dataset table for a right password, the alert when Refresh meets a rejected token or a failure
 * status inside an HTTP 200 reply, and the credentials hint for a wrong password. The tests share
 * the server and the static API.JWT.
 */
package galvetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginTest {
    @BeforeAll
    static void start() throws Exception {
        Harness.startServerAndFx();
    }

    /** Starts the program on a new window and presses Login with these credentials. */
    static Stage login(String username, String password) throws Exception {
        Stage stage = Harness.onFx(() -> {
            Stage s = new Stage();
            new App().start(s);
            ((TextField) s.getScene().lookup("#username")).setText(username);
            ((TextField) s.getScene().lookup("#password")).setText(password);
            return s;
        });
        // The click is posted on its own rather than inside onFx, so login returns without waiting
        // for what the click does; runLater keeps order, so a later onFx call runs after the click
        // handler has returned.
        Platform.runLater(() -> ((Button) stage.getScene().lookup("#login")).fire());
        return stage;
    }

    /**
     * Finds a button by its label; every node of the button style class is cast to Button, and no
     * match fails the test.
     */
    static Button button(Scene scene, String text) {
        for (Node n : scene.getRoot().lookupAll(".button")) {
            if (((Button) n).getText().equals(text)) {
                return (Button) n;
            }
        }
        throw new AssertionError("No button " + text);
    }

    @Test
    void rightPasswordListsTheUsersDatasetsAndRefreshReportsAFailedCall() throws Exception {
        Stage stage = login("alice", "alice-pass");
        Scene selector = Harness.onFx(stage::getScene);
        TableView<?> table = (TableView<?>) ((ScrollPane) selector.lookup("#datasetScroll")).getContent();
        List<String> rows = table.getItems().stream()
                .map(d -> ((Dataset) d).getName() + "|" + ((Dataset) d).getDescription() + "|" + ((Dataset) d).getCreated())
                .collect(Collectors.toList());
        // Name, description and creation date of each of alice's datasets, in the order the server
        // lists them.
        assertEquals(List.of("Kidney biopsies|Glomeruli of the spring biopsies|2026-01-15",
                "Controls|Control glomeruli|2026-03-02"), rows);

        // A token the server never issued, so the next authenticated call is answered with 401.
        API.JWT = "expired";
        Platform.runLater(() -> button(selector, "Refresh").fire());
        String alert = Harness.awaitAlert();
        assertTrue(alert.startsWith("Failed to get Datasets: Code: 401"), alert);
    }

    @Test
    void refreshShowsAFailedStatusThatComesInASuccessfulReply() throws Exception {
        Scene selector = Harness.onFx(login("alice", "alice-pass")::getScene);
        // A context with this exact path wins over the broader /api/v1/ one, so Refresh gets HTTP
        // 200 carrying status 503 in its body.
        Harness.server.createContext("/api/v1/datasets", exchange -> {
            byte[] body = "{\"status\": 503, \"message\": \"Datasets are being reindexed\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            Platform.runLater(() -> button(selector, "Refresh").fire());
            assertEquals("Failed to get Datasets: Code: 503 Message: Datasets are being reindexed", Harness.awaitAlert());
        } finally {
            // Removed even when the assertion fails, so the usual datasets handler answers again
            // afterwards.
            Harness.server.removeContext("/api/v1/datasets");
        }
    }

    @Test
    void wrongPasswordShowsTheCredentialsHint() throws Exception {
        login("alice", "bob-pass");
        String alert = Harness.awaitAlert();
        assertTrue(alert.contains("username or password entered was incorrect"), alert);
    }
}
