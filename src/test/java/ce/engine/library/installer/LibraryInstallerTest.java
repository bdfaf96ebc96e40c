/*
 * Tests the JavaFX library installer end to end against a local HTTP server that serves the
 * download. Each test serves one response on a loopback port and points the "libraries.mirror"
 * system property at it. It then opens the installer window on the FX thread, clicks its button
 * and polls the button text until it reports finishing. One test checks the saved bytes and full
 * progress; the other checks that a 404 leaves no file.
 */
package ce.engine.library.installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class LibraryInstallerTest {

	/**
	 * the installer writes the download here, relative to the working directory; cleanUp deletes
	 * it after each test
	 */
	private static final Path FILE = Path.of("LWJGL.zip");

	private HttpServer server;
	private Stage stage;
	private ProgressBar pb;
	private Button button;

	@BeforeAll
	static void startToolkit()
	{
		Platform.startup(() -> {});
		// keeps the toolkit running after a test closes its window, so later tests can still open
		// stages
		Platform.setImplicitExit(false);
	}

	@AfterEach
	void cleanUp() throws Exception
	{
		server.stop(0);
		Files.deleteIfExists(FILE);
	}

	//serves the body with the status on 127.0.0.1 and points the mirror at it
	private void serve(int status, byte[] body) throws Exception
	{
		// port 0 lets the OS pick a free port, which is read back when setting the mirror property
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/LWJGL/lwjgl3/releases/download/3.1.3/lwjgl-3.1.3.zip", exchange -> {
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("libraries.mirror", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * runs the task on the FX application thread, where controls must be touched, and blocks up to
	 * 10 seconds for its result
	 */
	private static <T> T onFx(Callable<T> task) throws Exception
	{
		FutureTask<T> future = new FutureTask<>(task);
		Platform.runLater(future);
		return future.get(10, TimeUnit.SECONDS);
	}

	//opens the window, clicks "Install Libraries" and waits for the install to finish
	private void install() throws Exception
	{
		stage = onFx(() -> {
			Stage window = new Stage();
			new LibraryInstaller().start(window);
			return window;
		});
		// relies on the root being a VBox holding the progress bar first and the button second
		VBox pane = (VBox) stage.getScene().getRoot();
		pb = (ProgressBar) pane.getChildren().get(0);
		button = (Button) pane.getChildren().get(1);
		assertEquals(0.0, onFx(pb::getProgress));

		onFx(() -> { button.fire(); return null; });
		// polls every 50 ms for up to 30 seconds; if the deadline passes, the assertion below
		// fails
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while(!onFx(button::getText).startsWith("Finished") && System.nanoTime() < end)
			Thread.sleep(50);
		assertEquals("Finished! Click to close", onFx(button::getText));
	}

	@Test
	void installsServedFileThenCloses() throws Exception
	{
		byte[] body = new byte[300_000];
		// seed 1 gives the same 300,000 bytes on every run
		new Random(1).nextBytes(body);
		serve(200, body);

		install();
		assertArrayEquals(body, Files.readAllBytes(FILE));
		assertEquals(1.0, onFx(pb::getProgress));

		// a second click on the finished button should close the window
		onFx(() -> { button.fire(); return null; });
		assertFalse(onFx(stage::isShowing));
	}

	@Test
	void failedAddressStillFinishes() throws Exception
	{
		serve(404, new byte[1]);

		install();
		assertFalse(Files.exists(FILE));
	}

}
