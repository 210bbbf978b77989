package com.dalbetra.ubersvn.common;

import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The audit trail of user actions. Starting an action records the user, the action and its details
 * under a new id; finishing it records the id, the outcome and the failure message. Each record is one
 * line of text offered to a single queue, which {@link AuditReceiver} writes to the audit log.
 */
public class AccessChecker {

    private static final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    /**
     * @return the queue every audit record is offered to
     */
    public LinkedBlockingQueue<String> createQueue() {
        return queue;
    }

    /**
     * Records the start of an action.
     *
     * @param user the acting user
     * @param action name of the action
     * @param details the objects the action works on
     * @return the id that {@link #finish(UUID, boolean, String)} takes
     */
    public static UUID begin(UserDAO user, String action, Object... details) {
        UUID id = UUID.randomUUID();
        record("START " + id + " user=" + user.getUserName() + " action=" + action + " details="
                + Arrays.deepToString(details));
        return id;
    }

    /**
     * Records the end of an action.
     *
     * @param id the id {@link #begin(UserDAO, String, Object...)} returned
     * @param success whether the action succeeded
     * @param message why it failed, null on success
     */
    public static void finish(UUID id, boolean success, String message) {
        record("END " + id + " success=" + success + (message == null ? "" : " message=" + message));
    }

    /**
     * Lets only a user known to the server go on with an operation; a refusal is recorded.
     *
     * @param user the acting user
     * @param operation name of the operation
     * @throws ServiceException if there is no user or the server does not know the user's id
     */
    public static void checkAccess(UserDAO user, String operation) throws ServiceException {
        boolean known = false;
        if (user != null) {
            try {
                known = UserRepository.getInstance().getUserById(user.getId()) != null;
            } catch (UserNotFoundException e) {
                known = false;
            }
        }
        if (!known) {
            record("DENIED user=" + (user == null ? null : user.getUserName()) + " action=" + operation);
            throw new ServiceException();
        }
    }

    private static void record(String text) {
        queue.offer(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + text);
    }
}
