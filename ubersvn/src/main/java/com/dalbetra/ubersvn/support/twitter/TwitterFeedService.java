package com.dalbetra.ubersvn.support.twitter;

import com.dalbetra.ubersvn.dao.TwitterPost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The news posts shown on the dashboard, as the Twitter poller last read them, newest first.
 */
public class TwitterFeedService {

    private static volatile List<TwitterPost> posts = Collections.emptyList();

    /**
     * @return a copy of the posts, newest first
     */
    public static List<TwitterPost> getPosts() {
        return new ArrayList<TwitterPost>(posts);
    }

    /**
     * Replaces the posts with ones just read.
     */
    public static void setPosts(List<TwitterPost> newPosts) {
        List<TwitterPost> sorted = new ArrayList<TwitterPost>(newPosts);
        Collections.sort(sorted);
        posts = Collections.unmodifiableList(sorted);
    }
}
