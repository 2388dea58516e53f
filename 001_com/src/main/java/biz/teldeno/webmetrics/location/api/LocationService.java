/*
 * Declares the location store's contract: connect, seeding through createLegacyLocations, lookups
 * of RunnerLocation by value key and legacy flag, and single or bulk add, update and remove calls
 * that each report success as a boolean.
 */
package biz.teldeno.webmetrics.location.api;

import biz.teldeno.webmetrics.location.api.impl.LocationServiceManager;

import com.google.inject.ImplementedBy;

import java.util.Collection;
import java.util.List;

@ImplementedBy(LocationServiceManager.class)
public interface LocationService {
    public static final String LOCATION_DB_PREFIX = "locations";
    public abstract boolean connect() throws Exception;
    public abstract boolean createLegacyLocations();
    /**
     * Unlike the other getLocations overloads, this one returns a List; a null or empty value or
     * legacy flag leaves that criterion out.
     */
    public abstract List<RunnerLocation> getLocations(String value, String legacy);
    public abstract Collection<RunnerLocation> getLocations(boolean legacy);
    public abstract Collection<RunnerLocation> getLocations(String value, boolean legacy);
    public abstract Collection<RunnerLocation> getLocations();
    public abstract RunnerLocation getLocation(String value, boolean legacy);
    public abstract RunnerLocation getLocation(String value);
    public abstract boolean addLocations(Collection<RunnerLocation> locations);
    public abstract boolean addLocation(RunnerLocation location);
    public abstract boolean updateLocations(Collection<RunnerLocation> locations);
    public abstract boolean updateLocation(RunnerLocation location);
    public abstract boolean removeLocations(Collection<RunnerLocation> locations);
    public abstract boolean removeLocation(RunnerLocation location);
    public abstract boolean removeLocation(String value);
    public abstract boolean removeLocation(String value, boolean legacy);
}
