package com.selsario.skywalk.common.spring;

import com.selsario.skywalk.common.util.StringUtil;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.session.MapSession;

/**
 * This is the data storage behind the conversational data on Login.  For example, if you
 * are a local user, you get a session.  This is how that is monitored.
 */
public final class SkywalkReplicableSessionRepository extends ReplicableMap<String, MapSession> implements ISkywalkReplicableSessionRepository
{
    private final Logger logger = LoggerFactory.getLogger(SkywalkReplicableSessionRepository.class);
    private final ISkywalkSessionExpiryManager expiryManager;


    @Autowired
    public SkywalkReplicableSessionRepository(ISkywalkSessionExpiryManager expiryManager)
    {
        if (expiryManager == null)
            throw new IllegalArgumentException("expiryManager must not be null.");
        this.expiryManager = expiryManager;
    }

    @Override
    public void addOrReplaceSession(MapSession session)
    {
        if (session == null || StringUtil.isWhite(session.getId()))
        {
            logger.debug("Cannot add or replace a null session or a session with a null id.");
            return;
        }
        logger.trace("addOrReplaceSession sessionId: {}", session.getId());
        super.put(session.getId(), session);
    }

    @Override
    public void removeSession(String sessionId)
    {
        if (StringUtil.isWhite(sessionId))
        {
            logger.debug("Cannot remove a null sessionId.");
            return;
        }
        logger.trace("removeSession sessionId: {}", sessionId);

        super.remove(sessionId);
    }

    @Override
    public MapSession getSession(String sessionId)
    {
        if (StringUtil.isWhite(sessionId)) {
            logger.debug("Cannot get a null sessionId.");
            return null;
        }
        logger.trace("getSession sessionId: {}", sessionId);
        MapSession session = super.get(sessionId);
        if (session == null)
        {
            logger.trace("getSession sessionId: {} not found.", sessionId);
        }
        else
        {
            logger.trace("getSession sessionId: {} found", sessionId);
        }
        return session;
    }

    @Override
    String getId()
    {
        return "skywalkMapSessionReplicable";
    }

    @Override
    public void removeAllSessionsByUserName(String userName)
    {
        this.locker.writeLock().lock();
        try {
            super.getChangeSets()
                    .map((cs) -> cs.data)
                    .filter(s -> {
                        Principal p = MapSessionUtility.getPrincipalFromSession(s);
                        if (p == null) return false;
                        return p.getName().equals(userName);
                    })
                    .collect(Collectors.toList())
                    .forEach(s -> {
                        MapSession session = super.remove(s.getId());
                    });
        } finally {
            this.locker.writeLock().unlock();
        }
    }

    @Override
    public void updateAllSessionTimesToNewArrayTime(long newTimestamp)
    {
        this.locker.writeLock().lock();
        try {
            super.getChangeSets()
                    .collect(Collectors.toList())
                    .forEach(cs -> {
                        cs.dirty = true;
                        if (cs.data != null) {
                            logger.trace("Updating creationTime and lastAccessedTime to {} for session: {}",
                                    newTimestamp,
                                    cs.data.getId());
                            cs.data.setLastAccessedTime(newTimestamp);
                            cs.data.setCreationTime(newTimestamp);
                        }
                    });
        } finally {
            this.locker.writeLock().unlock();
        }
    }

    @Override
    public void preReplicate()
    {
        this.locker.writeLock().lock();
        try {
            if (super.isEmpty())
            {
                logger.trace("No data to replicate.");
                return;
            }

            logger.trace("Expiring sessions in preReplicate.");
            Function<MapSession, Boolean> isExpired = expiryManager.getIsSessionExpiredFun();

            super.getChangeSets()
                    .map(cs -> cs.data)
                    .filter(isExpired::apply)
                    .collect(Collectors.toList())
                    .forEach(s -> {
                        if (s != null)
                        {
                            logger.debug("Expiring session: {}", s.getId());
                            expiryManager.notifyOfExpiredSession(s);
                            super.remove(s.getId());
                        }
                    });

            logger.trace("Calling super preReplicate.");
            super.preReplicate();
        } finally {
            this.locker.writeLock().unlock();
        }
    }


    /**
     * This uses the logic defined by ISkywalkSessionExpiryManager to determine
     * if incoming sessions are 'fresh' or not.
     */
    @Override
    public void acceptChanges(HashMap<String, ChangeSet<MapSession>> changes)
    {
        this.locker.writeLock().lock();
        try {

            logger.debug("Accepting changes from peer");
            if (changes == null || changes.isEmpty())
            {
                logger.trace("No sessions to accept from peer returning.");
                return;
            }

            //
            // Before we apply the incoming changes we need to calculate relative timestamps from the data
            // we have on this side.
            // For new data we will accept incoming changes regardless.
            // For data that already is being changed locally we accept
            // the incoming change if it is new relative to the time that
            // the local change was made.  This should avoid problems
            // associated with the assumption that the system clocks on the
            // nodes of the Skywalk cluster are all in perfect sync; we do not
            // need to assume this to make sure we correctly apply the incoming
            // changes.
            //

            super.calculateRelativeTimeStampsForChanges();

            // Apply the changes coming from otherSide
            for(Map.Entry<String, ChangeSet<MapSession>> entry : changes.entrySet())
            {

                // Get the keys, and the ChangeSets.
                String incomingKey = entry.getKey();
                ChangeSet<MapSession> incomingValue = entry.getValue();
                ChangeSet<MapSession> myValue = super.getChangeSet(incomingKey);

                // The other side may have marked this session expired
                // and so data is null.
                if (incomingValue == null || incomingValue.data == null)
                {
                    logger.debug("Session {} was expired on peer, removing.", incomingKey);
                    super.destroyEntry(incomingKey);
                    continue;
                }

                if (shouldAcceptChange(myValue, incomingValue))
                {
                    logger.debug("Session {}, from peer is more recent, updating.", incomingKey);
                    //
                    // Restamp the incomingChange before applying it.  We need to use a relative
                    // timestamp calculated from the perspective of this side's system clock to
                    // ensure that future updates will be made consistently across multiple cycles
                    // of replication, even if both sides have a slightly different opinion of
                    // what the wall clock time is!
                    //
                    ChangeSet<MapSession> convertedChangeSet =
                            new ChangeSet<>(
                                    incomingValue.data,
                                    false,
                                    System.currentTimeMillis() - incomingValue.relativeTimestamp);

                    logger.trace("New timestamp for incomingValue is {}", incomingValue.timestamp);

                    super.replaceEntry(incomingKey, convertedChangeSet);
                }
                else
                {
                    logger.debug("Session {} local is more recent, retaining.", incomingKey);
                }
            }
        } finally {
            this.locker.writeLock().unlock();
        }
    }

    private Boolean shouldAcceptChange(ChangeSet<MapSession> myValue, ChangeSet<MapSession> incomingValue)
    {
        return myValue == null ||                 //no local change yet, so take the incoming change.
                myValue.dirty == false ||         //local change has been replicated keep the incoming change
                (incomingValue.dirty == true &&   //We don't accept changes if the incoming change is NOT updated
                incomingValue.relativeTimestamp <
                myValue.relativeTimestamp); //Incoming change is more recent than local, make the incoming change the current.
    }

    @Override
    public void postReplicate()
    {
        this.locker.writeLock().lock();
        try {
            super.getChangeSets()
                    .filter(cs -> cs.replicating)
                    .forEach(cs -> cs.dirty = false);

            super.postReplicate();
        } finally {
            this.locker.writeLock().unlock();
        }
    }
}
