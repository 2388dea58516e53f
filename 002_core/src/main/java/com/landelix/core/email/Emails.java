/*
 * Holds shared sender and recipient constants, each built by make() as an immutable Emailable over
 * a display name and an address, plus two prefix strings in AlertTypes. Email uses INFO as its
 * default SES and mock sender when none is set.
 */
package com.landelix.core.email;

public class Emails
{
    public static final Emailable ACTIVITY = make("Acme Activity", "activity@acme.example");
    public static final Emailable ALERT_ARCHIVE = make("Acme Dev Alerts", "alerts@acme.example");
    public static final Emailable ALERT_PAGER = make("Acme Alerts", "alerts@pager.example");
    public static final Emailable DEVALERT_PAGER = make("Acme Dev Alerts", "dev-alerts@pager.example");
    public static final Emailable SALES = make("Acme Sales", "sales@acme.example");
    public static final Emailable SUPPORT = make("Acme Support", "support@acme.example");
    public static final Emailable INFO = make("Acme", "info@acme.example");
    public static final Emailable MONITORING = make("Acme", "monitoring-notifications@acme.example");
    public static final Emailable PATRICK = make("Sample Person", "person@acme.example");
    public static final Emailable BILLING = make("Acme Billing", "billing@acme.example");
    public static final Emailable INVOICES = make("Acme Invoices", "invoices@acme.example");

    public class AlertTypes
    {
        public static final String ERROR = "ERROR: ";
        public static final String WARNING = "WARNING: ";
    }

    /**
     * Returns an anonymous Emailable that captures both arguments unchecked; its toString gives
     * the display name followed by the address in angle brackets.
     */
    public static Emailable make(final String display, final String email)
    {
        return new Emailable() {
            public String getDisplayName() {
                return display;
            }

            public String getEmail() {
                return email;
            }

            public String toString() {
                return display + " <" + email + ">";
            }
        };
    }
}
