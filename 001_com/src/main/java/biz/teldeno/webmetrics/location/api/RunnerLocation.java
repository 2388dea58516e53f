/*
 * Represents a test-runner location as a mutable bean with a string key (value), a display name, a
 * color and five flags, plus predefined shared instances that act like enum constants through
 * valueOf, values and valuesList. Identity rests on value alone: equals, compareTo, hashCode and
 * toString all read it. fromItems and toItems map the same eight fields to and from ItemAttribute
 * lists keyed by the FIELD_* names, with convertBoolean turning stored strings back into flags.
 * FindRegion maps a location key to a cloud region name. The predefined instances have public
 * setters, so changing one changes it for every caller of valueOf and values.
 */
package biz.teldeno.webmetrics.location.api;

import com.landelix.core.util.Log;
import com.landelix.core.util.SDBUtils;
import com.xerox.amazonws.sdb.ItemAttribute;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RunnerLocation implements Location, Serializable, Comparable, Cloneable {
    private static final Log LOG = new Log();

    private String value;
    private String name;
    private String color;
    private boolean preferredForSignup;
    private boolean useForInstantTest;
    private boolean useForValidation;
    private boolean beta;
    private boolean legacy;

    // Enum-like predefined locations.
    public static final RunnerLocation LOCAL = new RunnerLocation("LOCAL", "Local (Dev)", "#666", true, true, true, false, true);
    /**
     * Arguments after the color run preferredForSignup, useForInstantTest, useForValidation, beta,
     * legacy; for example DALLAS is legacy and usable for instant tests but not preferred for
     * signup, validation or beta.
     */
    public static final RunnerLocation DC = new RunnerLocation("DC", "Washington, DC", "#09c", true, true, true, false, true);
    public static final RunnerLocation DUBLIN = new RunnerLocation("DUBLIN", "Dublin, Ireland", "#0c6", false, true, true, false, true);
    public static final RunnerLocation DALLAS = new RunnerLocation("DALLAS", "Dallas, TX", "#90c", false, true, false, false, true);
    public static final RunnerLocation SF = new RunnerLocation("SF", "SF Bay Area, CA", "#f60", false, true, true, false, true);
    public static final RunnerLocation SJ = new RunnerLocation("SJ", "San Jose, CA", "#c09", false, false, true, false, true);

    /**
     * The four from here on set beta and legacy and no other flag.
     */
    public static final RunnerLocation AMS = new RunnerLocation("AMS", "Amsterdam", "#c90", false, false, false, true, true);
    public static final RunnerLocation SING = new RunnerLocation("SING", "Singapore", "#c3f", false, false, false, true, true);
    public static final RunnerLocation NY = new RunnerLocation("NY", "New York City", "#9f3", false, false, false, true, true);
    public static final RunnerLocation TOKYO = new RunnerLocation("TOKYO", "Tokyo", "#93f", false, false, false, true, true);

    /**
     * Every entry passes legacy=true, so legacyLocationsList returns all ten; valueOf scans this
     * array in order and stops at the first value or name match.
     */
    public static final RunnerLocation[] KNOWN_LOCATIONS = {
            LOCAL, DC, DUBLIN, DALLAS, SF, SJ, AMS, SING, NY, TOKYO
    };

    /**
     * Leaves strings null and flags false until setters or fromItems fill them; with a null value,
     * equals and compareTo treat it as equal to any other null-valued location.
     */
    public RunnerLocation() {
        super();
    }

    /**
     * The key doubles as the display name, which is what valueOf produces for an unknown key.
     */
    public RunnerLocation(String value) {
        setValue(value);
        setName(value);
    }

    public RunnerLocation(String value, String name, String color, boolean preferredForSignup,
                          boolean useForInstantTest, boolean useForValidation, boolean beta,
                          boolean legacy) {
        setValue(value);
        setName(name);
        setColor(color);
        setIsPreferredForSignup(preferredForSignup);
        setUseForInstantTest(useForInstantTest);
        setUseForValidation(useForValidation);
        setIsBeta(beta);
        setLegacy(legacy);
    }

    // Copy constructor.
    public RunnerLocation(RunnerLocation other) {
        // Copies all eight fields through the getters, so other must be non-null; since Strings
        // are immutable, later setter calls on the copy never affect other.
        setValue(other.getValue());
        setName(other.getName());
        setColor(other.getColor());
        setIsPreferredForSignup(other.getIsPreferredForSignup());
        setUseForInstantTest(other.getUseForInstantTest());
        setUseForValidation(other.getUseForValidation());
        setIsBeta(other.getIsBeta());
        setLegacy(other.getLegacy());
    }

    /**
     * Unlike fromItems, which reports failure by returning false, this turns a null, empty or
     * unreadable attribute list into IllegalArgumentException; fields absent from the list stay
     * null or false.
     */
    public RunnerLocation(List<ItemAttribute> attrs) throws IllegalArgumentException {
        if (!fromItems(attrs)) {
            String msg = "ItemAttribute Loading Failure";
            LOG.warn(msg);
            throw new IllegalArgumentException(msg);
        }
    }

    public boolean getIsPreferredForSignup() {
        return preferredForSignup;
    }
    public void setIsPreferredForSignup(boolean flag) {
        preferredForSignup = flag;
    }
    /**
     * The String overloads route through convertBoolean, which declares no checked exception, so
     * the ParseException in these signatures is never raised by this code.
     */
    public void setIsPreferredForSignup(String flag) throws ParseException {
        setIsPreferredForSignup(convertBoolean(flag));
    }

    public boolean getUseForInstantTest() {
        return useForInstantTest;
    }
    public void setUseForInstantTest(boolean useForInstantTest) {
        this.useForInstantTest = useForInstantTest;
    }
    public void setUseForInstantTest(String useForInstantTest) throws ParseException {
        setUseForInstantTest(convertBoolean(useForInstantTest));
    }

    public boolean getIsBeta() {
        return beta;
    }
    public void setIsBeta(boolean beta) {
        this.beta = beta;
    }
    public void setIsBeta(String beta) throws ParseException {
        setIsBeta(convertBoolean(beta));
    }

    public boolean getUseForValidation() {
        return useForValidation;
    }
    public void setUseForValidation(boolean validation) {
        this.useForValidation = validation;
    }
    public void setUseForValidation(String validation) {
        setUseForValidation(convertBoolean(validation));
    }

    /**
     * @deprecated  Use {@link #getName()}.
     */
    @Deprecated
    public String name() {
        return getName();
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    /**
     * Description is not stored separately: reading it returns the name and setDescription
     * discards its argument, so a Location caller must change the name instead.
     */
    public String getDescription() {
        return getName();
    }
    public void setDescription(String description) {
        // getDescription() == getName()
    }

    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }

    public String getColor() {
        return color;
    }
    public void setColor(String color) {
        this.color = color;
    }

    public boolean getLegacy() {
        return legacy;
    }
    public void setLegacy(boolean legacy) {
        this.legacy = legacy;
    }
    public void setLegacy(String legacy) throws ParseException {
        setLegacy(convertBoolean(legacy));
    }

    public static String DefaultRegion() {
        return "us-east-1";
    }

    /**
     * Compares location against each predefined key, not display name, so FindRegion("DUBLIN")
     * gives eu-west-1 while FindRegion("Dublin, Ireland"), null or an unknown key falls back to
     * DefaultRegion; LOCAL, DC, DALLAS and NY also get the default.
     */
    public static String FindRegion(String location) {
        String region = DefaultRegion();
        if (AMS.toString().equals(location) || DUBLIN.toString().equals(location)) {
            region = "eu-west-1";
        } else if (SF.toString().equals(location) || SJ.toString().equals(location)) {
            region = "us-west-1";
        } else if (SING.toString().equals(location)) {
            region = "ap-southeast-1";
        } else if (TOKYO.toString().equals(location)) {
            region = "ap-northeast-1";
        }
        return region;
    }

    /**
     * Uses this instance's value, so a location made by valueOf for an unknown key also gets the
     * default region.
     */
    public String findRegion() {
        return FindRegion(toString());
    }

    /**
     * Returns the shared predefined instance when value matches its key or its display name, e.g.
     * valueOf("Tokyo") and valueOf("TOKYO") both give TOKYO; any other non-null string yields a
     * new instance with value and name set to it, and null yields null.
     */
    public static RunnerLocation valueOf(String value) {
        RunnerLocation loc = null;
        if (value != null) {
            for (int i = 0; i < KNOWN_LOCATIONS.length; ++i) {
                if (KNOWN_LOCATIONS[i].value.equals(value) || KNOWN_LOCATIONS[i].name.equals(value)) {
                    loc = KNOWN_LOCATIONS[i];
                    break;
                }
            }
            if (loc == null) {
                loc = new RunnerLocation(value);
            }
        }
        return loc;
    }

    // This one gives the same output as Java enums.
    public static RunnerLocation[] values() {
        // Hands out the backing array itself, so storing into it changes what valueOf, valuesList
        // and legacyLocationsList see.
        return KNOWN_LOCATIONS;
    }

    /**
     * Builds a new list each call, so callers may add or remove entries without touching
     * KNOWN_LOCATIONS; the elements are still the shared instances.
     */
    public static List<RunnerLocation> valuesList() {
        List<RunnerLocation> list = new ArrayList<RunnerLocation>();
        for (int i = 0; i < KNOWN_LOCATIONS.length; ++i) {
            RunnerLocation al = KNOWN_LOCATIONS[i];
            list.add(al);
        }
        return list;
    }

    /**
     * Filters on the legacy flag at call time, so setLegacy(false) on a shared constant drops it
     * from later results.
     */
    public static List<RunnerLocation> legacyLocationsList() {
        List<RunnerLocation> list = new ArrayList<RunnerLocation>();
        for (int i = 0; i < KNOWN_LOCATIONS.length; ++i) {
            RunnerLocation al = KNOWN_LOCATIONS[i];
            if (al.getLegacy()) {
                list.add(al);
            }
        }
        return list;
    }

    /**
     * The key is what FindRegion and findRegion compare on; a default-constructed location returns
     * null here.
     */
    @Override
    public String toString() {
        return getValue();
    }

    @Override
    public boolean equals(Object other) {
        return (compareTo(other) == 0);
    }

    /**
     * Overload picked at compile time when the argument's static type is RunnerLocation; it gives
     * the same answer as equals(Object).
     */
    public boolean equals(RunnerLocation other) {
        return (compareTo(other) == 0);
    }

    public int compareTo(Object other) {
        int ret = 1;
        if ((other != null) && (other instanceof RunnerLocation)) {
            ret = compareTo((RunnerLocation)other);
        }
        return ret;
    }

    /**
     * Orders by value with a null value before any non-null one, and a null argument gives 1.
     * Example: "DC" against "SF" gives String.compareTo's negative result, and a null-valued
     * location against DC gives -1.
     */
    public int compareTo(RunnerLocation other) {
        int ret = 1;
        if (other != null) {
            if (other == this) {
                ret = 0;
            } else if (getValue() != null) {
                ret = (other.getValue() != null) ? getValue().compareTo(other.getValue()) : 1;
            } else if (other.getValue() != null) {
                ret = -1;
            } else {
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * Hashes only the value; when value is null or its hash is 0 the identity hash is used
     * instead.
     */
    public int hashCode() {
        int hashcode = 0;
        if (getValue() != null) {
            hashcode = getValue().hashCode();
        }
        if (hashcode == 0) {
            hashcode = System.identityHashCode(this);
        }
        return hashcode;
    }

    /**
     * A null list yields an empty list; the assert only runs with assertions enabled, otherwise a
     * null value is added as a null entry.
     */
    public static List<String> stringList(List<RunnerLocation> list) {
        List<String> sList = new ArrayList<String>();
        if (list != null) {
            for (RunnerLocation loc: list) {
                assert(loc.getValue() != null);
                sList.add(loc.getValue());
            }
        }
        return sList;
    }

    /**
     * descending is a public mutable field defaulting to false; equals and hashCode depend only on
     * it, so two comparators with the same direction are interchangeable.
     */
    public static class RunnerLocationComparator implements Comparator<RunnerLocation> {
        public boolean descending;

      /**
       * Orders by value: descending=true yields reverse order (name2 vs name1), false yields
       * natural ascending order. Null locations and null values sort before non-null ones.
       */
      public int compare (RunnerLocation al1, RunnerLocation al2) {
            // Starts at -1, the result left when al1 is null but al2 is not, or al1's value is
            // null but al2's is not; descending never moves nulls, which sort first either way.
            int ret = -1;
            if (al1 != null) {
                if (al2 != null) {
                    String name1 = al1.getValue();
                    String name2 = al2.getValue();
                    if (name1 != null) {
                        if (name2 != null) {
                            if (descending) {
                                ret = name2.compareTo(name1);
                            } else {
                                ret = name1.compareTo(name2);
                            }
                        } else {
                            ret = 1;
                        }
                    } else if (name2 == null) {
                      ret = 0;
                  }
                } else {
                    ret = 1;
                }
            } else if (al2 == null) {
                ret = 0;
            }
            return ret;
        }

        public boolean equals(Object other) {
            return((other != null) && (other instanceof RunnerLocationComparator) && (((RunnerLocationComparator)other).descending == this.descending));
        }

        public int hashCode() {
            return Boolean.valueOf(descending).hashCode();
        }
    };

    /**
     * Applies each attribute by name through the setters and ignores unknown names; a repeated
     * name overwrites the earlier one and a missing name leaves the current field. Returns false
     * for a null or empty list or when anything in the loop throws, and fields set before that
     * throw stay set.
     */
    public boolean fromItems(List<ItemAttribute> attrs) {
      boolean ret = false;
      if ((attrs != null) && (!attrs.isEmpty())) {
          try {
              for (ItemAttribute attr: attrs) {
                  String attrName = attr.getName();
                  String attrValue = attr.getValue();
                  // With assertions off, a null name matches none of the FIELD_* checks and the
                  // attribute is skipped.
                  assert(attrName != null);
                  if (FIELD_VALUE.equals(attrName)) {
                      setValue(attrValue);
                  } else if (FIELD_NAME.equals(attrName)) {
                      setName(attrValue);
                  } else if (FIELD_COLOR.equals(attrName)) {
                      setColor(attrValue);
                  } else if (FIELD_PREFERRED_FOR_SIGNUP.equals(attrName)) {
                      setIsPreferredForSignup(attrValue);
                  } else if (FIELD_INSTANT_TEST.equals(attrName)) {
                      setUseForInstantTest(attrValue);
                  } else if (FIELD_VALIDATION.equals(attrName)) {
                      setUseForValidation(attrValue);
                  } else if (FIELD_BETA.equals(attrName)) {
                      setIsBeta(attrValue);
                  } else if (FIELD_LEGACY.equals(attrName)) {
                      setLegacy(attrValue);
                  }
              }
              ret = true;
          } catch (Throwable t) {
              LOG.severe("fromItems() Exception: ", t);
          }
      }
      return ret;
    }

    /**
     * Writes all eight fields in FIELD_* order through SDBUtils' builder; on any exception it logs
     * and returns null rather than a partial list, so callers must check for null.
     */
    public List<ItemAttribute> toItems() {
        List<ItemAttribute> items = null;
        try {
            items = SDBUtils.newAttributeBuilder().addAttribute(FIELD_VALUE, getValue())
                .addAttribute(FIELD_NAME, getName())
                .addAttribute(FIELD_COLOR, getColor())
                .addAttribute(FIELD_PREFERRED_FOR_SIGNUP, getIsPreferredForSignup())
                .addAttribute(FIELD_INSTANT_TEST, getUseForInstantTest())
                .addAttribute(FIELD_VALIDATION, getUseForValidation())
                .addAttribute(FIELD_BETA, getIsBeta())
                .addAttribute(FIELD_LEGACY, getLegacy())
                .list();
        } catch (Exception e) {
            LOG.severe("toItems() Exception: ", e);
            items = null;
        }
        return items;
    }

    /**
     * These names are the attribute keys shared by fromItems and toItems; renaming one makes
     * fromItems ignore attributes stored under the old name.
     */
    public static final String FIELD_VALUE = "value";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_COLOR = "color";
    public static final String FIELD_PREFERRED_FOR_SIGNUP = "preferred_signup";
    public static final String FIELD_INSTANT_TEST = "instant_test";
    public static final String FIELD_VALIDATION = "validation";
    public static final String FIELD_BETA = "beta";
    public static final String FIELD_LEGACY = "legacy";

    // Accepts "t" as true, otherwise standard boolean parsing; null is false.
    protected static boolean convertBoolean(String flag) {
        // Checks SDBUtils.VALUE_TRUE first, then falls back to Boolean.parseBoolean, which is
        // case-insensitive, so "TRUE" gives true and "yes" gives false.
        boolean ret = false;
        if (flag != null) {
            if (SDBUtils.VALUE_TRUE.equals(flag)) {
                ret = true;
            } else {
                try {
                    ret = Boolean.parseBoolean(flag);
                } catch (Exception ex) {
                }
            }
        }
        return ret;
    }
}
