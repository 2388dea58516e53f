/*
 * Builds LocationService through Guice with the AWS key, secret and "dev" environment bound as
 * constants, against the SimpleDB server that SimpleDbStandIn runs for the class. The single test
 * follows the catalogue through its life: connect seeds ten legacy locations into an empty store,
 * then lookups, an add, an update and removals run, and a second injector's manager shows that
 * seeding is skipped once data exists.
 */
package biz.teldeno.webmetrics.location.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.teldeno.webmetrics.location.api.LocationService;
import biz.teldeno.webmetrics.location.api.RunnerLocation;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Module;
import com.landelix.config.AwsAccessKey;
import com.landelix.config.AwsSecretKey;
import com.landelix.config.Environment;
import com.landelix.core.util.SimpleDbStandIn;

import org.junit.ClassRule;
import org.junit.Test;

public class LocationServiceManagerTest {
    /**
     * ClassRule starts the server once for the class, so both managers below read the same data.
     */
    @ClassRule
    public static final SimpleDbStandIn SIMPLEDB = new SimpleDbStandIn();

    /**
     * Binds only the three constants, no LocationService implementation.
     */
    private static final Module CONFIG = new AbstractModule() {
        @Override
        protected void configure() {
            bindConstant().annotatedWith(AwsAccessKey.class).to(SimpleDbStandIn.KEY);
            bindConstant().annotatedWith(AwsSecretKey.class).to(SimpleDbStandIn.SECRET);
            bindConstant().annotatedWith(Environment.class).to("dev");
        }
    };

    @Test
    public void catalogueIsSeededListedAndEdited() throws Exception {
        LocationService service = Guice.createInjector(CONFIG).getInstance(LocationService.class);
        // With no implementation bound in CONFIG, this checks which class Guice resolves the
        // interface to.
        assertTrue(service instanceof LocationServiceManager);
        assertEquals("dev:dev_locations", service.toString());
        // connect comes before any read; on an empty store it seeds the ten built-in locations.
        assertTrue(service.connect());
        assertEquals(10, service.getLocations().size());
        assertEquals("SF Bay Area, CA", service.getLocation("SF").getName());
        // The true flag limits lookups to legacy locations; all ten seeded ones pass it, while
        // BERLIN, added with legacy false, does not.
        assertEquals("Dallas, TX", service.getLocation("DALLAS", true).getName());
        assertEquals(10, service.getLocations(true).size());

        // After value, name and colour, the five flags line up with preferred-for-signup, instant
        // test, validation, beta and legacy, as the getters checked below confirm.
        RunnerLocation berlin = new RunnerLocation("BERLIN", "Berlin", "#123", false, true, false, true, false);
        assertTrue(service.addLocation(berlin));
        RunnerLocation found = service.getLocation("BERLIN");
        assertEquals("Berlin", found.getName());
        assertEquals("#123", found.getColor());
        assertTrue(found.getUseForInstantTest() && found.getIsBeta());
        assertFalse(found.getLegacy() || found.getIsPreferredForSignup() || found.getUseForValidation());
        assertNull("not a legacy location", service.getLocation("BERLIN", true));
        assertEquals(11, service.getLocations().size());

        berlin.setName("Berlin, DE");
        // The update is matched by the value BERLIN, so only the name changes.
        assertTrue(service.updateLocation(berlin));
        assertEquals("Berlin, DE", service.getLocation("BERLIN").getName());
        assertTrue(service.removeLocation("BERLIN"));
        assertNull(service.getLocation("BERLIN"));
        // Removing a value that is no longer stored returns false rather than throwing.
        assertFalse(service.removeLocation("BERLIN"));

        // removeLocation also takes a RunnerLocation; dropping SF leaves nine of the seeded ten.
        assertTrue(service.removeLocation(RunnerLocation.SF));
        // the domain is not empty, so a second manager seeds nothing and SF stays removed
        LocationService second = Guice.createInjector(CONFIG).getInstance(LocationService.class);
        assertTrue(second.connect());
        assertEquals(9, second.getLocations().size());
        assertNull(second.getLocation("SF"));
    }
}
