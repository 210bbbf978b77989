package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.FeedTagEntity;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.persistence.TestDatabase;
import com.dalbetra.ubersvn.persistence.UserRepository;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tags are found or made once by name, and users subscribe to them and unsubscribe.
 */
public class TagServiceTest {

    @BeforeClass
    public static void startDatabase() {
        TestDatabase.start();
    }

    @Test
    public void aTagIsMadeOnceAndFoundAfterwards() {
        FeedTagEntity made = TagService.findTag("REPO__9101");
        assertEquals(made.getId(), TagService.findTag("REPO__9101").getId());
    }

    @Test
    public void userSubscribesThenUnsubscribes() throws Exception {
        UserEntity entity = new UserEntity();
        entity.setUserName("tag-dave");
        entity.setPassword("secret");
        UserDAO dave = new UserDAO(UserRepository.getInstance().createUser(entity));

        TagService.subscribe(dave, dave, "REPO__9102");
        assertTrue(TagService.isSubscribed(dave, "REPO__9102"));
        assertFalse(TagService.isSubscribed(dave, "REPO__9103"));
        assertEquals("tag-dave",
                TagService.findTag("REPO__9102").getSubscribedUsers().iterator().next().getUserName());

        TagService.unsubscribe(dave, dave, "REPO__9102");
        assertFalse(TagService.isSubscribed(dave, "REPO__9102"));
        assertTrue(TagService.findTag("REPO__9102").getSubscribedUsers().isEmpty());
    }
}
