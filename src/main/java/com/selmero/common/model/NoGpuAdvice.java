/*
 * Builds an ordered list of entries, each either plain text or a hyperlink with its own text and
 * URL, and optionally bold. Each add method appends and returns this, so calls chain in display
 * order. Public fields and no-argument constructors let Jackson fill it from the connect reply.
 */
package com.selmero.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Advice shown after a benchmark that found no GPU: labels and links in a row.
 */
public class NoGpuAdvice {
    public List<Entry> entries = new ArrayList<>();

    /**
     * Adds one text entry per argument; no arguments adds nothing.
     */
    public NoGpuAdvice addLabels(String... texts) {
        for (String text : texts) {
            entries.add(new Entry(text));
        }
        return this;
    }

    public NoGpuAdvice addHyperlink(String text, String url) {
        Entry entry = new Entry();
        entry.hyperlinkText = text;
        entry.hyperlinkUrl = url;
        entries.add(entry);
        return this;
    }

    public NoGpuAdvice addEntry(Entry entry) {
        entries.add(entry);
        return this;
    }

    public static class Entry {
        public String text;
        public String hyperlinkText;
        public String hyperlinkUrl;
        public boolean bold;

        public Entry() {
        }

        public Entry(String text) {
            this.text = text;
        }

        /**
         * Returns the same entry, so new Entry(text).bold() can be passed to addEntry in one
         * expression.
         */
        public Entry bold() {
            bold = true;
            return this;
        }
    }
}
