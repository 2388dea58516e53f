/*
 * Holds an int value together with an int position, both public and mutable.
 */
package com.landelix.core.cron;

class ValueSet
{
    public int value;
    public int pos;
}
