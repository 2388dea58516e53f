/*
 * A sender or recipient: a display name, which may be null, and an address.
 */
package com.landelix.core.email;

public interface Emailable
{
    String getDisplayName();
    String getEmail();
}
