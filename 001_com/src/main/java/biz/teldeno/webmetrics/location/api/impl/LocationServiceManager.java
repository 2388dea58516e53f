/*
 * Stores runner locations as items in a SimpleDB domain and answers lookups, adds, updates and
 * removals against it. connect() must run before anything else: it creates the SimpleDB service
 * and the domain, and seeds the domain from RunnerLocation.values() when the domain has no items.
 * Reads build a where clause from the value and legacy filters, run it through SDBUtils.Selector,
 * and wrap each returned attribute list in a RunnerLocation. Writes put a location's attributes
 * under the item name loc.getValue(), and removals delete by that same name. The public methods
 * that take no domain use configDomain, which is set only inside connect().
 */
package biz.teldeno.webmetrics.location.api.impl;

import biz.teldeno.webmetrics.location.api.LocationService;
import biz.teldeno.webmetrics.location.api.RunnerLocation;

import com.landelix.config.AwsAccessKey;
import com.landelix.config.AwsSecretKey;
import com.landelix.config.Environment;
import com.landelix.core.util.Log;
import com.landelix.core.util.SDBUtils;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.xerox.amazonws.sdb.Domain;
import com.xerox.amazonws.sdb.ItemAttribute;
import com.xerox.amazonws.sdb.SimpleDB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class LocationServiceManager implements LocationService {

    private static final Log LOG = new Log();
    private String awsAccessKey;
    private String awsSecretKey;
    private SimpleDB db;
    private String simpleDbPrefix;
    private String locationDbPrefix;
    private Domain configDomain;

    /**
     * Static, so connect() calls on any instance are serialized with each other; no other method
     * takes this lock.
     */
    private static final Object syncLock = new Object();

    @Inject
    public LocationServiceManager(@AwsAccessKey String awsAccessKey, @AwsSecretKey String awsSecretKey, @Environment String simpleDbPrefix) throws Exception {
        if ( LOG.isDebugEnabled() ) { LOG.debug("Instantiating " + getClass().getSimpleName()); }
        this.awsAccessKey = awsAccessKey;
        this.awsSecretKey = awsSecretKey;
        this.simpleDbPrefix = simpleDbPrefix;
        // The domain name joins the environment prefix to the LOCATION_DB_PREFIX constant with
        // "_". For example, environment "prod" gives "prod_" followed by that constant.
        this.locationDbPrefix = simpleDbPrefix + "_" + LOCATION_DB_PREFIX;
    }

    @Override
    public boolean connect() throws Exception {
        boolean ret = false;
        synchronized(syncLock) {
            // The service is built once and reused by later connect() calls.
            if( db == null ) {
                // Explicit credentials are used only when both keys are present; otherwise
                // SDBUtils supplies its no-argument service.
                if ( awsAccessKey != null && awsSecretKey != null ) {
                    db = SDBUtils.getSDBService(awsAccessKey, awsSecretKey);
                } else {
                    db = SDBUtils.getSDBService();
                }
            }
            if( db != null ) {
                if ( configDomain == null ) {
                    configDomain = SDBUtils.getOrCreateDomain(db, locationDbPrefix);
                }
                if ( configDomain != null ) {
                    // An empty domain is seeded with the legacy locations, and the result then
                    // depends on every seed save succeeding. This check runs on each connect(), so
                    // an emptied domain is seeded again.
                    if ( SDBUtils.selectCount(configDomain) <= 0 ) {
                        ret = createLegacyLocations();
                    } else {
                        ret = true;
                    }
                } else {
                    LOG.severe("Unable to get or create domain prefix = " + (locationDbPrefix != null ? locationDbPrefix : "null"));
                }
            } else {
                LOG.severe("No SimpleDB Service Accessible");
            }
        }
        return ret;
    }

    protected Collection<RunnerLocation> loadLocations(Domain domain) throws Exception {
        Collection<RunnerLocation> locs = null;
        // The map is keyed by item name; only the attribute lists are used to build locations.
        Map<String,List<ItemAttribute>> results = SDBUtils.selectFully(domain, "SELECT * FROM " + domain.getName(), true);
        locs = new ArrayList<RunnerLocation>(results.size());
        for ( List<ItemAttribute> list : results.values() ) {
            RunnerLocation loc = new RunnerLocation(list);
            locs.add(loc);
        }
        return locs;
    }

    public Collection<RunnerLocation> loadLocations() throws Exception {
        return loadLocations(configDomain);
    }

    protected boolean saveLocations(Domain domain, Collection<RunnerLocation> locs) throws Exception {
        boolean ret = true;
        // A null or empty collection counts as success. Otherwise the loop stops at the first
        // failed save, and earlier saves stay written.
        if ( locs != null && ! locs.isEmpty() ) {
            for ( RunnerLocation loc : locs ) {
                if ( save(domain, loc) == false ) { 
                    ret = false; break;
                }
            }
        }
        return ret;
    }

    // generally, the configDomain is used below. If you want to use another domain then use the protected methods
    // and call them with another domain

    public boolean saveLocations(Collection<RunnerLocation> locs) throws Exception {
        return saveLocations(configDomain, locs);
    }

    protected RunnerLocation load(List<ItemAttribute> attrs) {
        RunnerLocation loc = new RunnerLocation();
        // Returns null when fromItems reports that the attributes could not be applied.
        if ( load(loc, attrs) == false ) { loc = null; }
        return loc;
    }

    protected boolean load(RunnerLocation loc, List<ItemAttribute> attrs) {
        assert loc != null;
        return loc.fromItems(attrs);
    }

    /**
     * Exceptions are logged and turned into false, so callers only ever see the boolean.
     */
    protected boolean save(Domain domain, RunnerLocation loc) {
        boolean ret = false;
        assert loc != null;
        try {
            List<ItemAttribute> items = loc.toItems();
            // A location with no attributes writes nothing and returns false.
            if ( items != null && ! items.isEmpty() ) {
                Map<String, List<ItemAttribute>> map = new HashMap<String, List<ItemAttribute>>();
                // The item name is the location's value, so two locations with the same value
                // address the same item; updateLocation relies on this same put.
                map.put(loc.getValue(), items);
                SDBUtils.putAllItems(domain, map);
                ret = true;
            } else {
                if( LOG.isDebugEnabled()) { LOG.debug("save() NO ITEMS; loc = " + (loc != null ? loc.toString() : "null") ); }
            }
        } catch ( Exception e ) {
            LOG.severe("save() Exception: ", e);
        }
        return ret;
    }

    public boolean save(RunnerLocation loc) {
        return save(configDomain, loc);
    }

    @Override
    public boolean createLegacyLocations() {
        boolean ret = true;
        if( LOG.isDebugEnabled()) { LOG.debug("Creating Legacy Locations"); }
        assert db != null;
        assert simpleDbPrefix != null;
        // Unlike saveLocations, this does not stop at a failure: every legacy location is
        // attempted, and the result is false if any one failed.
        for ( RunnerLocation loc : RunnerLocation.values() ) {
            if ( addLocation(loc) == false ) {
                ret = false;
            }
        }
        return ret;
    }

    // single quotes are doubled so values cannot break out of the quoted literal
    protected String prepareWhere(String value, String legacy) {
        StringBuilder sb = new StringBuilder();
        // A null or empty value adds no clause. When both arguments are empty, the result is an
        // empty string.
        if ( value != null && value.length() > 0 ) {
            sb.append(RunnerLocation.FIELD_VALUE);
            sb.append(" = ");
            sb.append("'");
            sb.append(value.replace("'", "''"));
            sb.append("'");
            // AND is added only when both parts are present. For example, value "O'Hare" with
            // legacy null gives FIELD_VALUE = 'O''Hare'.
            if ( legacy != null && legacy.length() > 0 ) { sb.append(" AND "); }
        }
        if ( legacy != null && legacy.length() > 0 ) {
            sb.append(RunnerLocation.FIELD_LEGACY);
            sb.append(" = ");
            sb.append("'");
            sb.append(Boolean.TRUE.equals(value) ? SDBUtils.VALUE_TRUE : Boolean.FALSE.equals(value) ? SDBUtils.VALUE_FALSE : legacy.replace("'", "''"));
            sb.append("'");
        }
        return sb.toString();
    }

    @Override
    public List<RunnerLocation> getLocations(String value, String legacy) {
        // Returns null rather than an empty list when nothing matches or the select throws, so
        // callers must check for null.
        List<RunnerLocation> locs = null;
        String where = prepareWhere(value, legacy);
        SDBUtils.Selector selector = new SDBUtils.Selector();
        Map<String,List<ItemAttribute>> results = null;
        try {
            results = selector.from(configDomain).where(where).select(true);
            if ( results != null && ! results.isEmpty() ) {
                for ( List<ItemAttribute> list : results.values() ) {
                    RunnerLocation loc = new RunnerLocation(list);
                    // The list is created only when the first result arrives, which keeps the null
                    // return for no results.
                    if ( locs == null ) { locs = new ArrayList<RunnerLocation>(); }
                    locs.add(loc);
                }
            } else {
                if( LOG.isDebugEnabled()) { LOG.debug("getLocations() no results found"); }
            }
        } catch ( Exception ex ) {
            LOG.severe("getLocations() selector exception: ", ex);
        }
        return locs;
    }

    @Override
    public Collection<RunnerLocation> getLocations(String value, boolean legacy) {
        return getLocations(value, legacy ? SDBUtils.VALUE_TRUE : SDBUtils.VALUE_FALSE);
    }

    @Override
    public Collection<RunnerLocation> getLocations(boolean legacy) {
        // A null value leaves only the legacy clause in the where string.
        return getLocations(null, legacy ? SDBUtils.VALUE_TRUE : SDBUtils.VALUE_FALSE);
    }

    @Override
    public Collection<RunnerLocation> getLocations() {
        // With no filters, prepareWhere returns an empty string, and that is passed to the
        // selector unchanged.
        return getLocations(null, null);
    }

    public RunnerLocation getLocation(String value, String legacy) {
        RunnerLocation loc = null;
        List<RunnerLocation> locs = getLocations(value, legacy);
        if ( locs != null && ! locs.isEmpty() ) {
            // When several locations match, the one returned is the first in the order the
            // selector's result map yields them.
            loc = locs.get(0);
        }
        return loc;
    }

    @Override
    public RunnerLocation getLocation(String value, boolean legacy) {
        return getLocation(value, legacy ? SDBUtils.VALUE_TRUE : SDBUtils.VALUE_FALSE);
    }

    @Override
    public RunnerLocation getLocation(String value) {
        return getLocation(value, (String)null);
    }

    @Override
    public boolean addLocation(RunnerLocation loc) {
        assert loc != null;
        return save(loc);
    }

    @Override
    public boolean addLocations(Collection<RunnerLocation> locations) {
        boolean ret = false;
        // A null or empty collection returns false here, unlike saveLocations, which returns true.
        // The loop stops at the first failure.
        if ( locations != null && ! locations.isEmpty() ) {
            ret = true;
            for ( RunnerLocation loc : locations ) {
                if ( addLocation(loc) == false ) {
                    ret = false; break;
                }
            }
        }
        return ret;
    }

    @Override
    public boolean updateLocation(RunnerLocation loc) {
        // Update and add are the same write, since both put attributes under the location's value.
        return addLocation(loc);
    }

    @Override
    public boolean updateLocations(Collection<RunnerLocation> locations) {
        boolean ret = false;
        if ( locations != null && ! locations.isEmpty() ) {
            ret = true;
            for ( RunnerLocation loc : locations ) {
                if ( updateLocation(loc) == false ) {
                    ret = false; break;
                }
            }
        }
        return ret;
    }

    @Override
    public boolean removeLocations(Collection<RunnerLocation> locations) {
        boolean ret = false;
        if ( locations != null && ! locations.isEmpty() ) {
            ret = true;
            for ( RunnerLocation loc : locations ) {
                if ( removeLocation(loc) == false ) {
                    ret = false; break;
                }
            }
        }
        return ret;
    }

    @Override
    public boolean removeLocation(RunnerLocation loc) {
        assert configDomain != null;
        assert loc != null;
        // Deletes the item whose name is the location's value.
        return SDBUtils.remove(configDomain, loc.getValue());
    }

    @Override
    public boolean removeLocation(String value) {
        boolean ret = false;
        // The lookup uses no legacy filter. When nothing matches, nothing is removed and the
        // result is false.
        RunnerLocation loc = getLocation(value);
        if ( loc != null ) {
            ret = removeLocation(loc);
        }
        return ret;
    }

    @Override
    public boolean removeLocation(String value, boolean legacy) {
        boolean ret = false;
        RunnerLocation loc = getLocation(value, legacy);
        if ( loc != null ) {
            ret = removeLocation(loc);
        }
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Null prefixes print as empty, giving for example "prod:prod_..." or just ":".
        sb.append( simpleDbPrefix != null ? simpleDbPrefix : "" );
        sb.append(":");
        sb.append( locationDbPrefix != null ? locationDbPrefix : "" );
        return sb.toString();
    }
}
