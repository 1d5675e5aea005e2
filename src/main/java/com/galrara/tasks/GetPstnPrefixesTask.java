/*
 * Fills the PSTN prefix set from a downloaded XML document. The base task fetches and parses the
 * document; this subclass only collects the prefix elements. The set is saved only when a document
 * arrived.
 */
package com.galrara.tasks;

import android.content.Context;

import com.galrara.app.PstnPrefixes;
import com.galrara.utils.XmlDownloadTask;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Downloads the PSTN prefixes, an XML document such as
 * {@code <prefixes><prefix>+39</prefix><prefix>+44</prefix></prefixes>}, and stores every prefix
 * element's text through PstnPrefixes. A failed download keeps the prefixes already stored.
 */
public class GetPstnPrefixesTask extends XmlDownloadTask {

    public GetPstnPrefixesTask(Context context) {
        super(context);
    }

    @Override
    protected void onDocumentLoaded(Document doc) {
        // The base handling runs first, before the prefixes are stored.
        super.onDocumentLoaded(doc);

        if (doc != null) {
            NodeList nodes = doc.getElementsByTagName("prefix");
            Set<String> prefixes = new HashSet<String>();
            for (int i = 0; i < nodes.getLength(); i++) {
                // Text is trimmed and empty elements are skipped, so whitespace around a prefix
                // does not reach the stored set. The HashSet keeps a prefix listed twice only
                // once.
                String prefix = nodes.item(i).getTextContent().trim();
                if (!prefix.isEmpty()) {
                    prefixes.add(prefix);
                }
            }
            PstnPrefixes.savePstnPrefixes(prefixes);
        }
    }
}
