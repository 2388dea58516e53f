/*
 * Helpers for a SimpleDB store: building the service client, paging select queries to completion,
 * batching puts, creating missing domains and converting dates and booleans to stored strings.
 * Selector is a fluent builder: set the domain, output, where clause, order and limit, then call
 * select or count. Both build their text through makeQuery and follow next tokens page by page
 * until the tokens run out or the limit is reached. AttributeBuilder collects attributes, cutting
 * each value to 1024 characters, for storing on one item or merging into a map that putAllItems
 * writes in batches.
 */
package com.landelix.core.util;

import com.xerox.amazonws.common.AWSError;
import com.xerox.amazonws.sdb.Domain;
import com.xerox.amazonws.sdb.Item;
import com.xerox.amazonws.sdb.ItemAttribute;
import com.xerox.amazonws.sdb.QueryWithAttributesResult;
import com.xerox.amazonws.sdb.SDBException;
import com.xerox.amazonws.sdb.SimpleDB;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class SDBUtils {
    private static Log LOG = new Log();

    /**
     * Pattern without milliseconds, used only by toDate for 19-character strings; dates are never
     * written in this form.
     */
    private final static ThreadSafeSimpleDateFormat oldSdf =
            new ThreadSafeSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("GMT"), 10, 10, true);
    
    /**
     * Used for every write through convert and for reading any string that is not 19 characters
     * long.
     */
    private final static ThreadSafeSimpleDateFormat sdf =
            new ThreadSafeSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", TimeZone.getTimeZone("GMT"), 10, 10, true);

    public static final String VALUE_TRUE = "t";
    public static final String VALUE_FALSE = "f";

    public static SimpleDB getSDBService() {
        // The values come from the aws.accessKey and aws.secretKey system properties; unset
        // properties arrive as null and are passed on as they are.
        String awsAccessKey = System.getProperty("aws.accessKey");
        String awsSecretKey = System.getProperty("aws.secretKey");
        
        return getSDBService(awsAccessKey, awsSecretKey);
    }

    public static SimpleDB getSDBService(String awsAccessKey, String awsSecretKey) {
        return AWSUtils.configure(new SimpleDB(awsAccessKey, awsSecretKey));
    }

    public static Map<String, List<ItemAttribute>> selectFully(Domain domain, String query) throws SDBException {
        return selectFully(domain, query, false);
    }

    /**
     * Pages are merged in arrival order, and an item name repeated on a later page replaces the
     * earlier entry. Later pages call the two-argument selectItems, so consistent is passed only
     * with the first request.
     */
    public static Map<String, List<ItemAttribute>> selectFully(Domain domain, String query, boolean consistent) throws SDBException {
        Map<String, List<ItemAttribute>> results = new LinkedHashMap<String, List<ItemAttribute>>();

        QueryWithAttributesResult result = domain.selectItems(query, null, consistent);
        while(true) {
            results.putAll(result.getItems());

            if(result.getNextToken() == null) {
                return results;
            }

            result = domain.selectItems(query, result.getNextToken());
        }
    }

    /**
     * More than 25 items are written in batches of 25. For example, 60 items give two calls of 25
     * during the loop and one call of 10 after it, while exactly 50 leaves i at 0 and makes no
     * trailing call.
     */
    public static void putAllItems(Domain domain, Map<String, List<ItemAttribute>> itemsToPut) throws SDBException {
        if (itemsToPut.size() > 25) {
            Map<String, List<ItemAttribute>> map = new HashMap<String, List<ItemAttribute>>(25);
            int i = 0; 
            for(Iterator<Map.Entry<String, List<ItemAttribute>>> iter = itemsToPut.entrySet().iterator(); iter.hasNext();){
                Map.Entry<String, List<ItemAttribute>> entry = iter.next();
                map.put(entry.getKey(), entry.getValue());
                i++;
                if (i == 25) {
                    domain.batchPutAttributes(map);
                    // The same map is reused for the next batch, and the reset of i lets the check
                    // after the loop tell whether a partial batch is still pending.
                    map.clear();
                    i = 0;
                }
                // Each entry is removed from the caller's map once it is copied, so this branch
                // empties itemsToPut. If a batch call throws, only the entries not yet taken, plus
                // the one that filled the batch, remain.
                iter.remove();
            }
            
            if (i != 0) {
                domain.batchPutAttributes(map);
            }
        }
        else if (domain != null) {
            // 25 or fewer items go in one call, and the caller's map is left unchanged.
            domain.batchPutAttributes(itemsToPut);
        } else {
            LOG.severe("putAllItems() No Domain");
        }
    }

    public static AttributeBuilder newAttributeBuilder() {
        return new AttributeBuilder();
    }

    /**
     * null maps to null, which makes addAttribute(String, Date) skip the attribute.
     */
    public static String convert(Date time) {
        if (time == null) return null;

        return sdf.format(time);
    }

    public static Date toDate(String s) throws ParseException {
        if (s == null) return null;

        // The pattern without milliseconds formats to 19 characters and the millisecond form to
        // 23, so the length alone picks the parser.
        if (s.length() == 19) {
            return oldSdf.parse(s);
        } else {
            return sdf.parse(s);
        }
    }

    /**
     * A repeated attribute name keeps only its last value in list order, so multi-valued
     * attributes collapse to one value.
     */
    public static Map<String, String> makeSimpleMap(List<ItemAttribute> attrs) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (ItemAttribute attr : attrs) {
            map.put(attr.getName(), attr.getValue());
        }

        return map;
    }

    /**
     * getMetadata serves as an existence probe: any SDBException, not just a missing domain, leads
     * to createDomain.
     */
    public static Domain getOrCreateDomain(SimpleDB db, String domainName) throws SDBException {
        Domain domain = db.getDomain(domainName);
        try {
            // check to see if the domain exists
            domain.getMetadata();
        } catch (SDBException e) {
            domain = db.createDomain(domainName);
        }
        return domain;
    }

    public static Selector select(String output) {
        return new Selector(output);
    }

    public static Selector selectCount() {
        // The domain still has to be set through from or where before count can run.
        return new Selector("COUNT(*)", true);
    }

    /**
     * With no output, the query is "SELECT * FROM <domain>", so count adds up the number of items
     * on each page.
     */
    public static int selectCount(Domain domain) throws Exception {
        SDBUtils.Selector s = new SDBUtils.Selector(domain);
        return s.count();
    }

    public static class Selector {
        private Domain domain;
        private String output;
        private String where;
        private String order;
        /**
         * 0 means no LIMIT clause and no cap.
         */
        private int limit;
        private boolean count;

        public Selector() {
        }

        public Selector(String output) {
            this.output = output;
        }

        public Selector(String output, boolean count) {
            this.output = output;
            this.count = count;
        }

        public Selector(Domain domain) {
            this.domain = domain;
        }

        public Selector from(Domain domain) {
            this.domain = domain;
            return this;
        }

        /**
         * Also replaces any domain set earlier through from or the constructor.
         */
        public Selector where(Domain domain, String where) {
            this.domain = domain;
            this.where = where;
            return this;
        }
        
        public Selector where(String where) {
            return where(this.domain, where);
        }

        public Selector orderBy(String order) {
            this.order = order;
            return this;
        }
        
        public Selector limit(int limit) {
            this.limit = limit;
            return this;
        }
        
        /**
         * What is left of the limit counts down by the counts received; a limit of 0 means no
         * LIMIT clause, and every page is counted.
         */
        public int count() throws SDBException {
            String query = makeQuery();
            int totalCount = 0;
            int remaining = (limit != 0) ? limit : Integer.MAX_VALUE;
            if( LOG.isDebugEnabled() ) {
                LOG.info("count() query = " + query);
            }
            QueryWithAttributesResult result = domain.selectItems(query + (limit != 0 ? " LIMIT " + limit : ""), null);
            while (true) {
                Map<String, List<ItemAttribute>> items = result.getItems();
                if(items != null && !items.isEmpty()) {
                    // A page holding an item named "Domain" is read as a count row, and the first
                    // attribute's value is added. Any other page adds its number of items.
                    List<ItemAttribute> list = items.get("Domain");
                    if( list != null && !list.isEmpty()) {
                        int count = Integer.parseInt(list.get(0).getValue());
                        remaining -= count;
                        totalCount += count;
                    }
                    else {
                        remaining -= items.size();
                        totalCount += items.size();
                    }
                }
                if( result.getNextToken() == null || remaining <= 0 ) {
                    break;
                }
                // Later pages ask only for what remains. With limit 100 and 40 counted on the
                // first page, the next request uses LIMIT 60.
                result = domain.selectItems(query + (limit != 0 ? " LIMIT " + remaining : ""), result.getNextToken());
            }
            return totalCount;
        }

        public Map<String, List<ItemAttribute>> select() throws SDBException {
            return select(false);
        }

        /**
         * Each request is capped at 2500 rows. A limit of 6000 requests 2500, then 2500, then
         * 1000, stopping early if the tokens run out.
         */
        public Map<String, List<ItemAttribute>> select(boolean consistent) throws SDBException {
            String query = makeQuery();
            Map<String, List<ItemAttribute>> results = new LinkedHashMap<String, List<ItemAttribute>>();
            int limitCounter = limit;

            QueryWithAttributesResult result;
            if( limitCounter > 0 ) {
                int adjLimit = limitCounter;
                if( adjLimit > 2500 ) {
                    adjLimit = 2500;
                }
                result = select(query + " LIMIT " + adjLimit, null, consistent);
            }
            else {
                result = select(query, null, consistent);
                // Without a limit, only a missing next token ends the loop.
                limitCounter = Integer.MAX_VALUE;
            }
            while (true) {
                Map<String, List<ItemAttribute>> items = result.getItems();
                // The counter drops by the page size even when item names repeat and overwrite
                // earlier entries in results.
                limitCounter -= items.size();
                results.putAll(items);
                if (result.getNextToken() == null || limitCounter <= 0)
                    break;

                if( limit > 0 ) {
                    int adjLimit = limitCounter;
                    if( adjLimit > 2500 ) {
                        adjLimit = 2500;
                    }
                    result = select(query + " LIMIT " + adjLimit, result.getNextToken(), consistent);
                }
                else {
                    result = select(query, result.getNextToken(), consistent);
                }
            }
            return results;
        }

        private QueryWithAttributesResult select(String query, String nextToken, boolean consistent) throws SDBException {
            return select(query, nextToken, 0, consistent);
        }

        /**
         * count tracks attempts: a QueryTimeout is retried immediately up to three times, so there
         * are at most four attempts in all. After that, an SDBTimeoutException wraps the last
         * error, and any other SDBException is rethrown unchanged.
         */
        private QueryWithAttributesResult select(String query, String nextToken, int count, boolean consistent) throws SDBException {
            try {
                return domain.selectItems(query, nextToken, consistent);
            } catch (SDBException e) {
                boolean timeoutError = false;

                if (e.getErrors() != null) {
                    for (Object o : e.getErrors()) {
                        AWSError error = (AWSError) o;
                        if ("QueryTimeout".equals(error.getCode())) {
                            timeoutError = true;
                            break;
                        }
                    }
                }

                if (timeoutError && count < 3) {
                    int nextCount = count + 1;
                    LOG.warn("Timeout while selecting with query %s, retrying (#%d)", query, nextCount);
                    return select(query, nextToken, nextCount, consistent);
                } else if (timeoutError) {
                    String msg = "Timeout while selecting with query " + query + ", giving up";
                    LOG.warn(msg);
                    throw new SDBTimeoutException(msg, e); 
                } else
                    throw e;
            }
        }

        /**
         * A domain must be set before select or count, because makeQuery reads its name.
         */
        private String makeQuery() {
            return SDBUtils.makeQuery(this.domain, this.output, this.where, this.order);
        }
    }

    public static class AttributeBuilder {
        private List<ItemAttribute> list = new ArrayList<ItemAttribute>();

        public AttributeBuilder() {

        }

        /**
         * A null value adds nothing, and a value longer than 1024 characters is cut to its first
         * 1024.
         */
        public AttributeBuilder addAttribute(String name, String value) {
            if (value == null) return this;

            if (value.length() > 1024) {
                value = value.substring(0, 1024);
            }

            list.add(new ItemAttribute(name, value, true));
            return this;
        }

        public AttributeBuilder addAttribute(String name, Enum e) {
            return addAttribute(name, e.name());
        }

        public AttributeBuilder addAttribute(String name, Date date) {
            return addAttribute(name, SDBUtils.convert(date));
        }

        public AttributeBuilder addAttribute(String name, int number) {
            return addAttribute(name, String.valueOf(number));
        }

        public AttributeBuilder addAttribute(String name, int number, int padding) {
            return addAttribute(name, TextUtils.zeroPad(number, padding));
        }

        public AttributeBuilder addAttribute(String name, long number) {
            return addAttribute(name, String.valueOf(number));
        }
        
        public AttributeBuilder addAttribute(String name, long number, int padding) {
            return addAttribute(name, TextUtils.zeroPad(number, padding));
        }

        public AttributeBuilder addAttribute(String name, double number) {
            return addAttribute(name, String.valueOf(number));
        }

        /**
         * Booleans are stored as the one-letter strings VALUE_TRUE and VALUE_FALSE.
         */
        public AttributeBuilder addAttribute(String name, boolean bool) {
            return addAttribute(name, (bool ? VALUE_TRUE : VALUE_FALSE));
        }

        public AttributeBuilder addAttributes(String name, List<String> list) {
            for (String value : list) {
                addAttribute(name, value);
            }
            return this;
        }

        public AttributeBuilder addAttributeEnums(String name, List<? extends Enum> list) {
            for (Enum e : list) {
                addAttribute(name, e);
            }
            return this;
        }

        /**
         * Returns the builder's own list, so later addAttribute calls change what the caller
         * already holds.
         */
        public List<ItemAttribute> list() {
            return list;
        }

        public void store(Item item) throws SDBException {
            item.putAttributes(this.list);
        }

        /**
         * A new id gets the builder's own list, so later additions show up in the map. An existing
         * id has these attributes appended to its list, which must therefore accept addAll.
         */
        public void attachToItemMap(String id, Map<String, List<ItemAttribute>> itemsToPut) {
            List<ItemAttribute> attrs = itemsToPut.get(id);
            if (attrs == null) {
                itemsToPut.put(id, this.list);
            } else {
                attrs.addAll(this.list);
            }
        }
    }

    public static String makeQuery(Domain domain, String select, String where, String order) {
        assert domain != null;

        // A null or empty select becomes "*". With domain "users", where "a='1'" and order "a",
        // the result is "SELECT * FROM users WHERE a='1' ORDER BY a".
        String query = "SELECT " + (select != null && select.length() > 0 ? select : "*") + " FROM " + domain.getName();

        if (TextUtils.stringSet(where))
            query += " WHERE " + where;
        if (TextUtils.stringSet(order)) {
            query += " ORDER BY " + order;
        }

        return query;
    }

    /**
     * Generates a query against a particular Domain.
     *
     *
     * @param domain domain to query
     * @param where where clause
     * @return a select statement against a domain
     */
    public static String makeQuery(Domain domain, String where) {
        return makeQuery(domain, null, where, null);
    }
    
    /**
     * Returns true only when deleteItem did not throw. An SDBException gives false, while other
     * runtime exceptions still propagate.
     */
    public static boolean remove(Domain domain, String itemName) {
        boolean ret = false;
        try {
            domain.deleteItem(itemName);
            ret = true;
        } catch (SDBException sdbe) {
            // ignore
        }
        
        return ret;
    }

}
