/*
 * Connects Apple application events to the main frame. A file opened from the system is loaded as
 * a board, and a quit request is cancelled when the frame says it cannot quit.
 */
package hui.surf.platform;

import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

import hui.surf.app.ShaperApp;

import java.io.File;

@Deprecated
public class MacOsHooks implements PlatformHooks {

	@Override
	public void installHandlers() {
		Application application = Application.getApplication();
		
		application.setOpenFileHandler(new OpenFilesHandler() {
			public void openFiles(AppEvent.OpenFilesEvent event) {
				// Only the first of the opened files is loaded.
				File file = (File) event.getFiles().get(0);
				if (file != null) {
					ShaperApp.frame.loadBoard(file);
				}
			}
		});
		
		application.setQuitHandler(new QuitHandler() {
			public void handleQuitRequestWith(AppEvent.QuitEvent event, QuitResponse response) {
				if (!ShaperApp.frame.canQuit()) {
					response.cancelQuit();
				}		
			}
		});
	}

}
