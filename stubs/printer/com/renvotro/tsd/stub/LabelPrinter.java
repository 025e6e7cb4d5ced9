// Stand-in for a label printer, which is a device: a network printer takes raw TSPL/ZPL on a TCP port
// (9100 and the like); this one listens on 127.0.0.1 at the given port and appends every byte it
// receives to a file, printing nothing. keep(InputStream) does the same for the Bluetooth path: it copies
// what the app writes to a Bluetooth socket (Robolectric's) into the file.
// Run: main(port, file) — listens until killed.
package com.renvotro.tsd.stub;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public final class LabelPrinter implements Closeable {

    private final ServerSocket server;
    private final Path file;
    private int jobs;

    private LabelPrinter(ServerSocket server, Path file) throws IOException {
        this.server = server;
        this.file = file;
        Files.write(file, new byte[0]);
    }

    /** Listens on 127.0.0.1:port (0 = any free port); the file is emptied first. */
    public static LabelPrinter start(int port, Path file) throws IOException {
        LabelPrinter printer = new LabelPrinter(new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1")), file);
        Thread accept = new Thread(printer::acceptLoop, "label-printer");
        accept.setDaemon(true);
        accept.start();
        return printer;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Every byte received so far. */
    public byte[] received() throws IOException {
        return Files.readAllBytes(file);
    }

    /** Waits until [count] jobs (connections or kept streams) have ended; false on timeout. */
    public synchronized boolean awaitJobs(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (jobs < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    /** Copies the stream into the file on a thread of its own, as one job. */
    public void keep(InputStream in) {
        Thread t = new Thread(() -> take(in), "label-printer-stream");
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                take(socket.getInputStream());
            } catch (IOException e) {
                // closed, or the app dropped the connection
            }
        }
    }

    private void take(InputStream in) {
        byte[] buf = new byte[8192];
        try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.APPEND)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the sender closed its end
        }
        synchronized (this) {
            jobs++;
            notifyAll();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Usage: LabelPrinter port file */
    public static void main(String[] args) throws Exception {
        LabelPrinter printer = start(Integer.parseInt(args[0].trim()), Paths.get(args[1]));
        System.out.println("Label printer stand-in on 127.0.0.1:" + printer.port() + ", keeping bytes in " + args[1]);
        Thread.currentThread().join();
    }
}
