/*
 * Stand-in for Google's Drive API v3 (not Google's code): to be written by the Drive issue.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;

final class DriveApi implements HttpHandler {

    private final File folder;

    DriveApi(File folder) {
        this.folder = folder;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(501, -1);
        exchange.close();
    }
}
