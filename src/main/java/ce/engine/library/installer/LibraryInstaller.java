/*
 * Shows a small JavaFX window with a progress bar and a button that downloads each entry in
 * SOURCE_LINKS to a local file. Each entry's optional post-download action runs after its file is
 * written. The first click starts one background thread that downloads the entries in order, and
 * every UI change from that thread is posted through Platform.runLater. The two flags shared
 * between the FX thread and that worker let the same button first start the download and later
 * close the window.
 */
package ce.engine.library.installer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class LibraryInstaller extends Application {

	private VBox pane;
	private Scene scene;
	private ProgressBar pb;
	private Button button;

	//Creates the downloading info for the files

	private FileInfo SOURCE_LINKS[] = {

		new FileInfo(System.getProperty("libraries.mirror", "https://github.com") + "/LWJGL/lwjgl3/releases/download/3.1.3/lwjgl-3.1.3.zip", "LWJGL.zip")
			.setInstructions(new FileInstructions() {
				// Runs on the download thread, after this entry's file is fully written and
				// closed.
				@Override
				public void action() {
					System.out.println("This Action Will be used to do extra stuff \n" + 
										"for example if you only want specific files from a zip file or \n" + 
										" if you want to extract the full zip file \n" + 
										"this can be useful as it doesnt need instruction for it to work meaning you can download .jar files without issues");
				}
			})

	};

	public void start(Stage stage) throws Exception 
	{

		//initilize the root pane and scene
		pane = new VBox();
		scene = new Scene(pane);
		
		stage.setWidth(500);

		//initilize layouts
		pb = new ProgressBar(0);
		pb.setMaxWidth(Double.MAX_VALUE);

		button = new Button("Install Libraries");
		button.setMaxWidth(Double.MAX_VALUE);
		button.setOnAction(event -> {
			// A click while the download runs does nothing, because the button is disabled and
			// neither branch matches; after finishing, a click closes the stage.
			if(!startedDownload) {
				startedDownload = true;
				button.setDisable(true);

				new Thread(new Runnable() {
					public void run() {

						// Entries are fetched one after another, and an IOException is printed and
						// skipped so the remaining entries still download.
						for(int i = 0; i < SOURCE_LINKS.length; i++)
							try {
								downloadLibrary(SOURCE_LINKS[i]);
							} catch (IOException e1) {
								e1.printStackTrace();
							}

						// This is set before the button is re-enabled below, so any click the user
						// can make already sees the finished state.
						finishedDownload = true;

						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								button.setDisable(false);
								button.setText("Finished! Click to close");
							}
						});

					}
				}).start();

			}
			else if(finishedDownload)
				stage.close();
		});

		pane.getChildren().addAll(pb, button);

		//launches the ui
		stage.setTitle("Library Installer");
		stage.setResizable(false);
		stage.setScene(scene);
		stage.show();

	}

	/**
	 * Written by the worker thread and read by the button handler on the FX thread.
	 */
	private boolean startedDownload = false, finishedDownload = false;

	private void downloadLibrary(FileInfo info) throws IOException
	{

		Platform.runLater(new Runnable() {
			public void run()
			{
				// Button text and progress are JavaFX controls, so they are changed only on the FX
				// application thread.
				button.setText("Download " + info.fileName + " ...");
			}
		});

		URL url = new URL(info.urlLink);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");

		//gets the inputstream
		InputStream in = connection.getInputStream();
		// The content length is -1 when the server omits it, which makes the progress negative; a
		// ProgressBar shows a negative value as indeterminate.
		long length = connection.getContentLengthLong(), read = 0;

		//creates output stream
		FileOutputStream out = new FileOutputStream(info.fileName);

		//writes the data
		byte[] buf = new byte[1024];
		int n = in.read(buf);

		while(n >= 0)
		{
			out.write(buf, 0, n);
			// A 2048-byte file gives 0.5 after the first 1024-byte chunk and 1.0 after the second.
			double progress = (double) (read += n) / length;
			Platform.runLater(() -> pb.setProgress(progress));
			n = in.read(buf);
		}

		out.flush();

		//close all streams
		out.close();
		in.close();

		//does the extra actions for the instruction
		if(info.instruction != null)
			info.instruction.action();

	}

	/**
	 * 
	 * the launcher for this application
	 * 
	 * */
	public static void main(String [] args)
	{
		launch(args);
	}

	/**
	 * 
	 * Used to hold the info for the downloading portion
	 * 
	 * */
	class FileInfo {

		public final String urlLink, fileName;
		/**
		 * Null means nothing extra runs after the download.
		 */
		public FileInstructions instruction = null;

		public FileInfo(String urlLink, String fileName) {
			this.urlLink = urlLink;
			this.fileName = fileName;
		}

		public FileInfo(String urlLink, String fileName, FileInstructions instructions) {
			this.urlLink = urlLink;
			this.fileName = fileName;
			this.instruction = instructions;
		}

		public String getFileName() {
			return this.fileName;
		}

		public String getUrlLink()
		{
			return this.urlLink;
		}

		/**
		 * Returns a new FileInfo instead of changing this one, so the chained call in the array
		 * initializer stores that copy.
		 */
		public FileInfo setInstructions(FileInstructions instructions) {
			return new FileInfo(this.urlLink, this.fileName, instructions);
		}

	}

	/**
	 * 
	 * used to do extra actions after downloading
	 * 
	 * */
	abstract class FileInstructions {
		public abstract void action();
	}

}
