/*
 * Holds one post's id, text, date and author for display, converting the text and the author link
 * into HTML as they are set. setText escapes each space-separated word and wraps words starting
 * with "http" or "www" in an anchor. setUserUrl builds an anchor from the URL and the author name
 * stored earlier, so setUser must be called first. Posts sort by id in descending string order.
 */
package com.dalbetra.ubersvn.dao;

import java.io.Serializable;

/*
 * This class holds a Twitter post for display.
 */
public class TwitterPost implements Serializable, Comparable<TwitterPost> {
    
    private static final long serialVersionUID = -6501685056196130039L;
    
    private String id;
    private String text;
    private String date;
    private String user;
    private String userUrl;

    public TwitterPost(String id) {
        super();
        this.id = id;
    }

    public void setId(String id) { this.id = id; }
    public String getId() { return id; }

    public void setText(String text) {
        this.text = parseLinks(text);
    }
    public String getText() { return text; }
    
    @Override
    public String toString() {
        return "TwitterPost [id=" + id + ", text=" + text + "]";
    }

    @Override
    public int compareTo(TwitterPost other) {
        // The comparison is between strings, not numbers. For example, "100" versus "99" compares
        // '1' with '9' and comes out negative, and negating it puts "99" before "100".
        return -1 * id.compareTo(other.id);
    }
    public void setDate(String date) {
        this.date = date;
    }
    public String getDate() {
        return date;
    }

    /**
     * Null text throws NullPointerException at split. Every word is followed by a space, so the
     * result always ends with one. Inner double spaces survive, because splitting "a  b" gives
     * "a", "", "b", which rebuilds as "a  b ". The link test checks the raw word, while the
     * escaped form is what gets written.
     */
    private String parseLinks(String text) {
        StringBuilder sb = new StringBuilder();
        String[] splitWords = text.split(" ");
        for (String word : splitWords) {
            String escapedWord = escapeHtml(word);
            if (word.startsWith("http") || word.startsWith("www")) {
                sb.append("<a href=\"" + escapedWord + "\" target=\"blank\">" + escapedWord + "</a>");
                sb.append(" ");
            }
            else {
                sb.append(escapedWord);
                sb.append(" ");
            }
        }

        return sb.toString();
    }

    /**
     * Replaces the five HTML-significant characters with entities, so "x<y" becomes "x&lt;y"; null
     * comes back as null.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void setUser(String user) {
        this.user = user;
    }
    public String getUser() {
        return user;
    }

    public void setUserUrl(String userUrl) {
        // Reads this.user at call time; if setUser has not run, escapeHtml returns null and the
        // concatenation inserts the text "null".
        this.userUrl = "<a href =\"" + escapeHtml(userUrl) + "\" target=\"_blank\">" + escapeHtml(this.user) + "</a>";
    }
    public String getUserUrl() {
        return userUrl;
    }
}
