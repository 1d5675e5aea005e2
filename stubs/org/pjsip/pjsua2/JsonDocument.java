package org.pjsip.pjsua2;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Stand-in for the pjsua2 JsonDocument: a JSON object that is built through ContainerNodes and saved to a file. */
public class JsonDocument {
	private final ContainerNode root = new ContainerNode (false);

	public ContainerNode writeNewArray (String name) throws Exception {
		return root.writeNewArray (name);
	}

	public void saveFile (String filename) throws Exception {
		Writer out = new OutputStreamWriter (new FileOutputStream (filename), StandardCharsets.UTF_8);
		try {
			out.write (ContainerNode.toJson (root));
		} finally {
			out.close ();
		}
	}

	/**
	 * Frees nothing here; SWIG's delete releases the native document.
	 */
	public void delete () {
	}
}
