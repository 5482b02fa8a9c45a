/*
 * Stand-in for the obvara tools' locator type, which no registry serves: the source a document is loaded
 * from.
 */
package de.obvara.tools.locator;

import java.io.IOException;
import java.io.InputStream;

public interface ILocator {

	/** A new stream over the located data; the caller closes it. */
	InputStream getInputStream() throws IOException;
}
