/*
 * Runs as a JavaFX application whose init hook copies the raw launch parameters into an array,
 * brings up the JavaFX toolkit from the Swing event thread, and then passes the arguments to
 * ShaperFrame2.main. The start hook leaves the primary stage unused.
 */
package hui.surf.editor;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Application;
import javafx.embed.swing.JFXPanel;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

/**
 * In JavaFX, launches the AkuShaper.
 */
public class AkuShaperJavaFX extends Application
{

	/**
	 * Launches this application.
	 * 
	 * @param args command-line arguments
	 */
	public static void launchApp(String[] args) 
	{
	    // launch blocks until the JavaFX application exits, and it calls init before start.
	    launch(args);
	}

	/* (non-Javadoc)
	 * @see javafx.application.Application#init()
	 */
	@Override
	public void init()
	{
		List<String> raw = this.getParameters().getRaw();
		Iterator<String> iter = raw.iterator();
		String[] args = new String[raw.size()];
		int vpos = 0;
		while (iter.hasNext()) {
			args[vpos++] = iter.next();
		}
		try {
			// The constructor returns only after the JFXPanel exists, so the toolkit is ready
			// before ShaperFrame2.main runs.
			new FxPanelInitializer();
			ShaperFrame2.main(args);
		}
		catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/* (non-Javadoc)
	 * @see javafx.application.Application#start(javafx.stage.Stage)
	 */
	@Override
	public void start(Stage primaryStage) 
	{
	}


	/**
	 * Initializes the FxPanel.
	 */
	public class FxPanelInitializer
	{
		public FxPanelInitializer() throws InterruptedException
		{
			final CountDownLatch latch = new CountDownLatch(1);
			SwingUtilities.invokeLater(new Runnable()
			{

				@Override
				public void run()
				{
					new JFXPanel(); // this will prepare JavaFX toolkit and environment
					latch.countDown();
				}
			}); 
			// Waits for the Swing event thread to count down, so this constructor must not be
			// called on that thread.
			latch.await();
		}
	}
	
}
