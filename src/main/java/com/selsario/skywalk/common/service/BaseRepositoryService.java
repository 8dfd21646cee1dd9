/*
 * Forwards reads and writes for one entity type to a DAO. After each write returns, it fires a
 * service event of a configured class tagged added, changed or deleted; reads fire no events. The
 * event class needs an accessible no-argument constructor, because each event is created
 * reflectively and then initialized with the entity and the event type.
 */
package com.selsario.skywalk.common.service;

import com.selsario.skywalk.common.dao.BaseDao;
import com.selsario.skywalk.common.dao.DataRetrievalFailureException;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.event.ServiceEvent;
import com.selsario.skywalk.common.event.ServiceEventType;

import java.util.List;

/**
 * This class is base class for services with language POJOs
 *
 */
public class BaseRepositoryService<T extends BaseDomain, U extends ServiceEvent> extends BaseService {

    protected BaseDao<T> baseDao;
    protected Class<U> eventClass;

    /**
     * Leaves the DAO and event class null, so a subclass must set both before any method is
     * called.
     */
    public BaseRepositoryService() {
        super();
    }

    public BaseRepositoryService( BaseDao<T> baseDao, Class<U> eventClass ) {
        this.eventClass = eventClass;
        this.baseDao = baseDao;
    }

    public T loadById( Long entityId )
            throws DataRetrievalFailureException {
        return baseDao.loadById( entityId );
    }

    public T findById( Long entityId ) {
        logger.debug( "find by id" );
        return baseDao.findById( entityId );
    }

    public List<T> loadAll() {
        logger.debug( "load all" );
        return baseDao.loadAll();
    }

    public void save( T obj ) {
        logger.debug( "save obj {}", obj.getId() );

        // Captured before the save, so the event type reflects the object as passed in, whatever
        // the save does to it.
        boolean isNew = obj.isNew();

        baseDao.save( obj );

        if( isNew ) {
            fireEvent( createServiceEvent( obj, ServiceEventType.ADDED ) );
        } else {
            fireEvent( createServiceEvent( obj, ServiceEventType.CHANGED ) );
        }
    }

    public void insert( T obj ) {
        logger.debug( "insert obj {}", obj.getId() );

        baseDao.insert( obj );
        fireEvent( createServiceEvent( obj, ServiceEventType.ADDED ) );
    }

    public void update( T obj ) {
        logger.debug( "update obj {}", obj.getId() );

        baseDao.update( obj );
        fireEvent( createServiceEvent( obj, ServiceEventType.CHANGED ) );
    }

    public void delete( T obj ) {
        baseDao.delete( obj );
        fireEvent( createServiceEvent( obj, ServiceEventType.DELETED ) );
    }

    /**
     * A failure to create or initialize the event is rethrown as IllegalArgumentException, such as
     * when the class lacks a usable no-argument constructor. By then the DAO write has already
     * happened.
     */
    protected U createServiceEvent( T obj, ServiceEventType type ) {
        U event = null;
        try {
            event = eventClass.newInstance();
            event.init( obj, type );
            return event;
        } catch( Exception e ) {
            throw new IllegalArgumentException( e );
        }
    }
}
