/*
 * Stand-in for Google's API server (www.googleapis.com), for runs and tests on this machine: not
 * Google's code. It serves on loopback what the app calls: the Calendar API's events of the public
 * Japanese holiday calendar (CalendarApi) and the Drive API's files (DriveApi).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class GoogleApiServer {

    private GoogleApiServer() {
    }

    /**
     * Starts the server on a loopback port (0 picks a free one); Drive files are kept in driveFolder.
     * The app's root URL is then "http://127.0.0.1:" + server.getAddress().getPort() + "/".
     */
    public static HttpServer start(int port, File driveFolder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/calendar/v3/", new CalendarApi());
        DriveApi drive = new DriveApi(driveFolder);
        server.createContext("/drive/v3/", drive);
        server.createContext("/upload/drive/v3/", drive);
        server.createContext("/download/drive/v3/", drive);
        server.start();
        return server;
    }

    /**
     * Runs the server until it is stopped: arguments are the port (default 8765) and the Drive
     * folder (default target/drive).
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "target/drive");
        HttpServer server = start(port, folder);
        System.out.println("Google API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
