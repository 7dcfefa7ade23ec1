/*
 * Keeps one lazily created list of pinned certificate strings, read from configuration keys
 * numbered upward from 1. PinnedTrustManager compares server certificate hashes against this list.
 */
package com.dravano.net;

import com.dravano.config.ConfigurationManager;

import java.util.ArrayList;
import java.util.List;

public final class AuthCertStore {

    private List<String> certificates;
    private static AuthCertStore instance;

    public static AuthCertStore getInstance() {
        if (instance == null) {
            instance = new AuthCertStore();
        }
        return instance;
    }

    /**
     * Returns null until loadCertificates has run, and a fresh list after each load.
     */
    public List<String> getCertificates() {
        return certificates;
    }

    public void loadCertificates() {
        certificates = new ArrayList<String>();

        boolean keepGoing = true;
        final StringBuilder sb = new StringBuilder();
        int counter =1;
        // Reading stops at the first key that is missing or blank, so a gap in the numbering hides
        // every later entry; stored values are trimmed.
        while (keepGoing) {
            sb.setLength(0);
            sb.append("PriberioReqAu.AuthCer");
            sb.append(counter);
            String cert = ConfigurationManager.getInstance().getString(sb.toString());
            if (cert != null && !cert.trim().isEmpty()) {
                counter++;
                certificates.add(cert.trim());
            } else {
                keepGoing = false;
            }
        }
    }
}
