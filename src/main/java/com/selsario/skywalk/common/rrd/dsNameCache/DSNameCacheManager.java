package com.selsario.skywalk.common.rrd.dsNameCache;

import com.selsario.skywalk.common.rrd.dsNameCache.dao.JdbcRRDDSNameMappingDao;
import com.selsario.skywalk.common.rrd.dsNameCache.dao.RRDDSNameMappingDao;
import com.selsario.skywalk.common.rrd.dsNameCache.dto.RRDDSNameMapping;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolResource;
import com.selsario.skywalk.project.service.PoolResourceService;
import com.selsario.skywalk.project.service.PoolService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Maps short CRC keys, used as RRD data source names, back to the full names, per pool. The
 * database table of each pool is the source of truth, and the cache is rebuilt from it.
 */
@Service
public class DSNameCacheManager {

    /**
     * This map is static, so every instance shares it. All access inside the synchronized methods
     * goes through this lock.
     */
    private static final Map<String, Map<String, String>> dsNameCache = new HashMap<String, Map<String, String>>();

    private static DSNameCacheManager INSTANCE = null;

    public static final int MAX_LENGTH = 20;
    public static final String CRC_SUFFIX = "_CRC";

    @Autowired
    private PoolResourceService poolResourceService;

    @Autowired
    private PoolService poolService;

    @Logging
    protected Logger logger;

    @PostInitialize
    public void startService(){
        try {
            buildCache();
        } catch ( Exception e ) {
            logger.error( "Error in building datasouce name cache.", e );
        }
        // The instance is published even when the first build fails. That way, lookups still work
        // later and can rebuild the cache on a miss.
        INSTANCE = this;
    }

    /**
     * This replaces the map of each listed pool with a fresh load from its table. Pools no longer
     * listed keep their old maps.
     */
    public synchronized  void buildCache() {
        List<Pool> poolList = poolService.getLightPoolList( true );
        for( Pool p : poolList ) {
            String poolName = p.getPoolName();
            RRDDSNameMappingDao nDao = getDaoInstance( poolName );
            List<RRDDSNameMapping> l = nDao.loadAll();
            Map<String, String> poolLevelDsNameCache = new HashMap<String, String>();
            for( RRDDSNameMapping r : l ) {
                poolLevelDsNameCache.put( r.getCrc(), r.getName() );
            }
            dsNameCache.put( poolName, poolLevelDsNameCache );
        }
    }

    /**
     * This method returns the instance set when the service was started, or null before that.
     */
    public static DSNameCacheManager getInstance() {
        return INSTANCE;
    }


    /**
     * Only keys ending in the CRC suffix are translated; other names pass through unchanged.
     * poolName must already be a key in the cache. On a miss, the whole cache is reloaded once and
     * the lookup is retried. The result can still be null.
     */
    public synchronized String lookup( String crcLookupKey, String poolName ) {
        if( crcLookupKey.endsWith( CRC_SUFFIX ) ) {
            String actualName = fetchFromDsNameCache( crcLookupKey, poolName );
            if( actualName != null ) {
                return actualName;
            }
            logger.info( "The rrd name lookup failed, hence rebuilding the cache" );
            buildCache();
            return fetchFromDsNameCache( crcLookupKey, poolName );
        }
        return crcLookupKey;

    }

    /**
     * Same as the per-pool lookup, but the search spans every pool and returns the first match.
     */
    public synchronized String lookup( String crcLookupKey ) {
        if( crcLookupKey.endsWith( CRC_SUFFIX ) ) {
            String actualName = fetchFromDsNameCache( crcLookupKey );
            if( actualName != null ) {
                return actualName;
            }
            logger.info( "The rrd name lookup failed, hence rebuilding the cache" );
            buildCache();
            return fetchFromDsNameCache( crcLookupKey );
        }
        return crcLookupKey;
    }

    /**
     * Returns one key per input, in order: the CRC key, or the name itself when no mapping is
     * needed.
     */
    public String[] addEntries( String[] names, String poolName ) {
        String[] resultArray = new String[names.length];
        for( int i = 0; i < names.length; i++ ) {
            String crc = addEntry( names[i], poolName );
            resultArray[i] = crc;
        }
        return resultArray;
    }

    /**
     * Adds a CRC mapping for the name to the pool's database and the cache if not present,
     * and returns the CRC key to use, or the name itself when no mapping is needed.
     * The synchronized keyword has been added to ensure that the Dao collection and Cache collection are always in sync
     */
    public synchronized String addEntry( String name, String poolName ) {
        // Names that already end in the CRC suffix are always hashed. This keeps a real name from
        // being read back as a CRC key.
        if( name.length() < MAX_LENGTH && !name.endsWith( CRC_SUFFIX ) ) {
            // If the name is less than a predefined length then do not use CRC
            // Having less than predefined maximum length means there's unique and no
            // mapping is required and has to be used as is.
            return name;
        }
        CRC32 crc32 = new CRC32();
        // getBytes() uses the platform default charset. The CRC of a non-ASCII name therefore
        // depends on that charset.
        crc32.update( name.getBytes() );
        String crc = String.valueOf( crc32.getValue() );
        // A CRC32 value has at most 10 decimal digits, for example 4294967295. With the suffix,
        // the key is at most 14 characters, which stays under MAX_LENGTH.
        crc = crc + CRC_SUFFIX;

        // The cache check covers only this pool. A new row is written only when this pool does not
        // map this CRC yet.
        Map<String, String> poolLevelCache = dsNameCache.get( poolName );
        String actualName = poolLevelCache == null ? null : poolLevelCache.get( crc );
        if( actualName == null ) {
            RRDDSNameMapping r = new RRDDSNameMapping();
            r.setName( name );
            r.setCrc( crc );
            RRDDSNameMappingDao nDao = getDaoInstance( poolName );
            // The database row is written before the cache is updated. A rebuild triggered in
            // updateDsNameCache then already sees the new row.
            nDao.insert( r );

            updateDsNameCache( poolName, crc, name );
        }
        return crc;
    }

    private JdbcRRDDSNameMappingDao getDaoInstance( String poolName ) {
        PoolResource poolResource = poolResourceService.getPoolResource( poolName );
        return poolResource.getDao( JdbcRRDDSNameMappingDao.class );
    }

    /**
     * Each element is resolved across all pools. A CRC key that is still unknown after a rebuild
     * yields null at that index.
     */
    public String[] lookup( String[] nameArray ) {
        String[] result = new String[nameArray.length];
        for( int i = 0; i < nameArray.length; i++ ) {
            result[i] = lookup( nameArray[i] );
        }
        return result;
    }

    /**
     * This returns the shared static map itself. Changes to it bypass the lock used by the other
     * methods.
     */
    public Map<String, Map<String, String>> getDSNameCache() {
        return dsNameCache;
    }

    private String fetchFromDsNameCache( String crc, String poolName ) {
        Map<String, String> poolLevelCache = dsNameCache.get( poolName );
        return poolLevelCache.get( crc );
    }

    private String fetchFromDsNameCache( String crc ) {
        for( Map<String, String> cache : dsNameCache.values() ) {
            String name = cache.get( crc );
            if( name != null ) {
                return name;
            }
        }
        return null;
    }

    private void updateDsNameCache( String poolName, String crc, String name ) {
        // A pool first seen here triggers a full rebuild, so its map is loaded from the database
        // before the entry is added.
        Map<String, String> poolLevelCache = dsNameCache.get( poolName );
        if( poolLevelCache == null ) {
            buildCache();
            poolLevelCache = dsNameCache.get( poolName );
        }
        poolLevelCache.put( crc, name );
    }

}
