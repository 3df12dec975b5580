/*
 * Gets a port that nothing listens on by opening and closing a server socket, then checks that
 * logging in there ends in a code 500 "Failed to Login" alert saying the server is possibly
 * offline.
 */
package galvetro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

class OfflineTest {
    @Test
    void loginWithTheServerDownSaysItIsOffline() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("fpwdl.url", "http://localhost:" + closed.getLocalPort());
        }
        Platform.startup(() -> { });
        LoginTest.login("alice", "alice-pass");
        String alert = Harness.awaitAlert();
        assertTrue(alert.startsWith("Failed to Login: Code: 500") && alert.endsWith("Server possibly offline"), alert);
    }
}
