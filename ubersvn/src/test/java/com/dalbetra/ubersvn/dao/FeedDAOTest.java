package com.dalbetra.ubersvn.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalbetra.ubersvn.constants.Constants.NavigationTab;
import com.dalbetra.ubersvn.entities.FeedCommentEntity;
import com.dalbetra.ubersvn.entities.FeedEntity;
import com.dalbetra.ubersvn.entities.FeedTagEntity;

import java.util.Collections;

import org.junit.Test;

/**
 * Rules of how a feed post and its comments are shown.
 */
public class FeedDAOTest {

    private static FeedEntity post(int comments, String body) {
        FeedEntity entity = new FeedEntity();
        entity.setId(7);
        entity.setUserName("alice");
        entity.setBody(body);
        entity.setType(NavigationTab.DASHBOARD);
        FeedTagEntity tag = new FeedTagEntity();
        tag.setName("BYUSER__1");
        entity.setFeedTags(Collections.singleton(tag));
        for (int i = 1; i <= comments; i++) {
            FeedCommentEntity comment = new FeedCommentEntity();
            comment.setId(100 + i);
            comment.setComment("comment " + i);
            entity.getComments().add(comment);
        }
        return entity;
    }

    @Test
    public void compressedFeedShowsTheLatestCommentsOnly() {
        FeedDAO feed = new FeedDAO(post(5, "hello"), true, "bob");
        assertEquals(5, feed.getAllCommentsSize());
        assertEquals(FeedDAO.SHORT_COMMENTS, feed.getShortComments().size());
        assertEquals("comment 3", feed.getShortComments().get(0).getBody());
        assertTrue(feed.isMoreCommentsAvailable());
    }

    @Test
    public void fullFeedShowsEveryComment() {
        FeedDAO feed = new FeedDAO(post(5, "hello"), false, "bob");
        assertEquals(5, feed.getShortComments().size());
        assertFalse(feed.isMoreCommentsAvailable());
    }

    @Test
    public void compressedFeedCutsALongBody() {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < FeedDAO.TRUNCATED_BODY_LENGTH + 10; i++) {
            body.append('x');
        }
        FeedDAO compressed = new FeedDAO(post(0, body.toString()), true, "bob");
        assertTrue(compressed.isTruncated());
        assertEquals(FeedDAO.TRUNCATED_BODY_LENGTH + 3, compressed.getTruncatedBody().length());
        assertFalse(new FeedDAO(post(0, body.toString()), false, "bob").isTruncated());
    }

    @Test
    public void onlyThePosterMayDeleteAPost() {
        assertTrue(new FeedDAO(post(0, "hi"), true, "alice").isDeletable());
        assertFalse(new FeedDAO(post(0, "hi"), true, "bob").isDeletable());
    }

    @Test
    public void commentsBelongToTheirPostAndCarryItsTags() {
        FeedDAO feed = new FeedDAO(post(1, "hi"), true, "bob");
        FeedCommentDAO comment = feed.getShortComments().get(0);
        assertTrue(comment.isComment());
        assertSame(feed, comment.getParentFeed());
        assertEquals(feed.getTags(), comment.getTags());
    }

    @Test
    public void commitPostsNameTheirRevisionAndRepository() {
        FeedEntity entity = post(0, "fix");
        entity.setType(NavigationTab.REPO_COMMIT);
        entity.setRevision("42");
        entity.setRepoName("proj");
        FeedDAO feed = new FeedDAO(entity, true, "bob");
        assertTrue(feed.isCommit());
        assertEquals("Revision 42 committed to proj", feed.getCommitHeader());
    }
}
