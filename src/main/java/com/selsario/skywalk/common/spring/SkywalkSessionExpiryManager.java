/*
 * Decides when sessions have expired and announces each expiry as an event. getIsSessionExpiredFun
 * reads the idle and absolute timeout minutes once, fixes the current time and returns a predicate
 * that checks a session's last access and creation times against cutoffs computed from that single
 * snapshot. A timeout that is zero or negative turns its check off, and a null session counts as
 * expired. notifyOfExpiredSession builds a user-logged-out event from the session's principal and
 * last access time and sends it through the event creator. Any failure while building or sending
 * that event is logged, not thrown. Because the cutoffs are frozen when the predicate is made, a
 * caller should fetch a new predicate for each sweep.
 */
package com.selsario.skywalk.common.spring;

import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.AuthenticationData;
import com.selsario.skywalk.notificationSystem.events.common.EventGeneralData;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventDataIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.IntelliFlashEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.intelliFlash.UserAccountEventData;
import com.selsario.skywalk.security.dto.AuthenticationDetails;
import com.selsario.skywalk.security.service.IAuthenticationService;

import java.security.Principal;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.session.MapSession;

/**
 * Implementation of expiry logic given session idle and absolute
 * timeout values. A timeout value that is not positive disables
 * the corresponding check.
 *
 * When sessions are expired, the expiryManager will send out a notification.
 */
public final class SkywalkSessionExpiryManager implements ISkywalkSessionExpiryManager
{
    private final IAuthenticationService authenticationService;
    private final EventCreatorIF eventCreatorIF;
    private final Logger logger = LoggerFactory.getLogger(SkywalkSessionExpiryManager.class);

    @Autowired
    public SkywalkSessionExpiryManager(
            IAuthenticationService authenticationService,
            EventCreatorIF eventCreatorIF)
    {
        // Failing here means the methods below can use both collaborators without null checks.
        if (authenticationService == null)
            throw new IllegalArgumentException("authenticationService must not be null.");
        if (eventCreatorIF == null)
            throw new IllegalArgumentException("eventCreatorIF must not be null.");

        this.authenticationService = authenticationService;
        this.eventCreatorIF = eventCreatorIF;
    }

    @Override
    public Function<MapSession, Boolean> getIsSessionExpiredFun()
    {
        // The timeouts are read on each call, so changed settings apply to the next predicate that
        // is created.
        int idleTimeoutMinutes = authenticationService.getSessionIdleTimeoutMinutes();
        int absoluteTimeoutMinutes = authenticationService.getSessionAbsoluteTimeoutMinutes();

        long now = System.currentTimeMillis();
        // The leading 60L keeps the whole product in long arithmetic, so large minute values do
        // not overflow int. For example, now = 10,000,000 ms with 30 idle minutes gives 10,000,000
        // - 1,800,000 = 8,200,000, and a session last accessed before that moment is idle-expired.
        long idleExpiryTime = now - (60L * 1000 * idleTimeoutMinutes);
        long absoluteExpiryTime = now - (60L * 1000 * absoluteTimeoutMinutes);

        logger.trace("Session expiry parameters idleTimeoutMinutes: {}, absoluteTimeoutMinutes: {}, idleExpiryTime: {}, absoluteExpiryTimes: {}, currentTime: {}.", idleTimeoutMinutes, absoluteTimeoutMinutes, idleExpiryTime, absoluteExpiryTime, now);

        // The lambda captures the cutoffs computed above, so every session in one sweep is judged
        // against the same instant, however long the sweep takes.
        return (session -> {
            // A null session is reported as expired rather than causing an exception.
            if (session == null)
            {
                logger.trace("Session was null, returning true for isExpired.");
                return true;
            }

            Long lastRequest = MapSessionUtility.getLastAccessedTime(session);
            logger.trace("Session: {}, lastRequest: {}, activation: {}.",
                    session.getId(),
                    lastRequest,
                    session.getCreationTime());

            // Either check is enough to expire the session, and a non-positive timeout
            // short-circuits its own comparison. For example, idle 0 with absolute 480 expires
            // only sessions created more than eight hours before now.
            return (idleTimeoutMinutes > 0 && lastRequest < idleExpiryTime) || (absoluteTimeoutMinutes > 0 && session.getCreationTime() < absoluteExpiryTime);
        });
    }

    @Override
    public void notifyOfExpiredSession(MapSession session)
    {
        // With no session there is nothing to describe, so no event is sent.
        if (session == null)
        {
            logger.debug("Session was null, notification of expired session will not be sent.");
            return;
        }

        String sessionId = session.getId();
        logger.debug("Sending notification for expired session " + sessionId);

        // The try covers everything from the principal lookup to the send, so a failure at any
        // step is logged below and never reaches the caller.
        try
        {
            Principal principal = MapSessionUtility.getPrincipalFromSession(session);

            HashMap<String, String> eventDescriptionParams = new HashMap<String, String>();
            String username = principal.getName();
            // The username fills the <user_name> placeholder in the event description.
            eventDescriptionParams.put("<user_name>", username);

            Date lastRequest = new Date(MapSessionUtility.getLastAccessedTime(session));
            // The target entity joins the username with the default string form of the last access
            // Date.
            String targetEntity = username + "-" + lastRequest.toString();

            UserAccountEventData userAccountEventData = new UserAccountEventData(null,
                    username, "Session Expired.", null, null, null);
            userAccountEventData.setLastRequest(lastRequest);
            IntelliFlashEventDataIF intelliFlashEventDataIF = new IntelliFlashEventDataIF(userAccountEventData);
            // Expiry is reported with the same event type as a logout.
            IntelliFlashEventTypeIF intelliFlashEventTypeIF = IntelliFlashEventTypeIF.USER_LOGGED_OUT;

            // Each event gets a fresh random id and names session-registry as its source.
            EventGeneralData eventGeneralData = new EventGeneralData(
                    UUID.randomUUID().toString(),
                    targetEntity,
                    "session-registry", eventDescriptionParams);

            // NB: Set authentication data with some dummy values, this should be okay as long as we
            // don't check for UserAuthorization with this eventGeneralData in downstream code.
            eventGeneralData.setAuthenticationData(new AuthenticationData(
                    username,
                    new AuthenticationDetails(),
                    false));

            eventGeneralData.setWaitForTaskThreadToFinish(true);

            // Sends the event under the IntelliFlashEventIF class, using the logout type, the
            // general data and the user-account data built above.
            this.eventCreatorIF.createAndSendEvent(IntelliFlashEventIF.class,
                    intelliFlashEventTypeIF,
                    eventGeneralData,
                    intelliFlashEventDataIF);
        }
        catch (Exception e)
        {
            logger.error("Exception sending 'session expired' notification: ", e);
        }
    }
}
