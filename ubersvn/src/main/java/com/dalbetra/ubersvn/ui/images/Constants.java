package com.dalbetra.ubersvn.ui.images;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/** Images the server uses when a user or team has none of its own. */
public class Constants {

    /** PNG avatar of a team that has not uploaded one. */
    public static final byte[] unknownTeamImage = load("unknownTeam.png");

    private static byte[] load(String name) {
        try (InputStream in = Constants.class.getResourceAsStream(name)) {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new IllegalStateException("Missing image resource " + name, e);
        }
    }
}
