/*
 * Reads an Atom-style XML feed into a list of entries, each with a title and one link, and keeps
 * the feed's own title for getTitle. parse starts a pull parser without namespace handling and
 * moves to the root tag, which must be feed. It closes the input stream however parsing ends. Each
 * reader method starts on its element's start tag and returns with the parser on that element's
 * end tag, so the caller's loop can step on with next(). Elements not asked for are passed over
 * whole by skipElement.
 */
package com.nortalix.bsplayeran;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlaylistParser {
    
    /**
     * A null namespace makes require accept any namespace.
     */
    private static final String namespace = null;
    /**
     * Stays at this default when the feed has no title element.
     */
    private String title = "Untitled playlist";
    
    public PlaylistParser() {
        
    }
    
    public static class FeedEntry {
        public final String title;
        public final String link;
        private FeedEntry(String title, String link) {
            this.title = title;
            this.link = link;
        }
    }
    
    public List<FeedEntry> parse(InputStream in) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return readFeed(parser);
        } 
        finally {
            in.close();
        }
    }

    public String getTitle() {
        return title;
    }
    
    private List<FeedEntry> readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<FeedEntry> entries = new ArrayList<FeedEntry>();

        parser.require(XmlPullParser.START_TAG, namespace, "feed");
        // Ends at the first end tag met at this level, which is the feed's own, since every child
        // is consumed up to its end tag.
        for (int ev=parser.next(); ev!=XmlPullParser.END_TAG; ev=parser.next()) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // readText leaves the parser on the title's end tag, so the loop's next() moves past
            // it.
            if (name.equals("title"))  title=readText(parser);
            else if (name.equals("entry")) {
                entries.add(readEntry(parser));
            } 
            else {
                skipElement(parser);
            }
        }  
        return entries;
    }
    private FeedEntry readEntry(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "entry");
        String title = null;
        String link = null;
        for (int ev=parser.next(); ev!=XmlPullParser.END_TAG; ev=parser.next()) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("title")) {
                title = readTitle(parser);
            } else if (link==null && name.equals("link")) {
                link = readLink(parser);
            } else {
                skipElement(parser);
            } 
        }
        // Title or link stay null when the entry lacks them.
        return new FeedEntry(title, link);
    }
    
    private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "title");
        return title;
    }
    // the link URL is taken from the element's href attribute; null for a link that is not the
    // alternate one, so the entry goes on to its next link
    private String readLink(XmlPullParser parser) throws IOException, XmlPullParserException {
        String link = null;
        parser.require(XmlPullParser.START_TAG, namespace, "link");
        String tag = parser.getName();
        String relType = parser.getAttributeValue(null, "rel");
        // a link without rel is an alternate one
        if (tag.equals("link") && (relType == null || relType.equals("alternate"))) {
            link = parser.getAttributeValue(null, "href");
        } 
        // nextTag must land on the end tag, so a link element holding anything but whitespace
        // makes the parser throw.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, namespace, "link");
        return link;
    }
    /**
     * Returns "" for an empty element, leaving the parser on its end tag; otherwise takes the text
     * and moves to the next tag.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting from the current start tag: <a><b/></a> goes 1, 2, 1, 0 and stops on a's
        // end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
}
