/*
 * Spring Session repository that creates plain MapSession objects and delegates storage, lookup
 * and removal to a replicable session store. The constructor registers that store with the
 * replicator, so its contents join each replication pass, and sessions received from the peer
 * become visible through getSession because both paths share the same store.
 */
package com.selsario.skywalk.common.spring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.session.MapSession;
import org.springframework.session.SessionRepository;

public class SkywalkSessionRepository implements SessionRepository<MapSession> {

	private final ISkywalkSessionReplicator sessionReplicator;

	private final ISkywalkReplicableSessionRepository replicableSessionRepository;

	Logger logger = LoggerFactory.getLogger(SkywalkSessionRepository.class);

    @Autowired
	public SkywalkSessionRepository(
    	ISkywalkSessionReplicator sessionReplicator, 
        ISkywalkReplicableSessionRepository replicableSessionRepository) {
    
        if(sessionReplicator == null){
            throw new IllegalArgumentException("sessionReplicator must not be null.");
        }
        
        if(replicableSessionRepository == null){
            throw new IllegalArgumentException("replicableSessionRepository must not be null.");
        }        
        
		this.sessionReplicator = sessionReplicator;
		this.replicableSessionRepository = replicableSessionRepository;
		// The store must also implement ReplicableMap, or this cast throws ClassCastException
		// during construction.
		this.sessionReplicator.attachReplicable((ReplicableMap)this.replicableSessionRepository);
	}

	@Override
	public MapSession createSession() {
		// The new session is not stored here; it reaches the store only when save is called.
		MapSession session = new MapSession();
		logger.trace("New session: " + session.getId());
		return session;
	}

	@Override
	public void save(MapSession mapSession) {
		replicableSessionRepository.addOrReplaceSession(mapSession);
	}
	
	@Override
	public MapSession getSession(String id) {
		return replicableSessionRepository.getSession(id);
    }

	public void delete(String id) {
		replicableSessionRepository.removeSession(id);
	}
	
	public void removeAllSessionsByUserName(String userName) {
		replicableSessionRepository.removeAllSessionsByUserName(userName);
	}

}
