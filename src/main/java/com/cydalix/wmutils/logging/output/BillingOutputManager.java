/*
 * Configures the file output named "billing", whose log file name joins the application name and
 * that output name.
 */
package com.cydalix.wmutils.logging.output;

import com.cydalix.wmutils.logging.AppNameFactory;

/**
 * Output manager for billing log file.
 */
public class BillingOutputManager extends FileOutputManager {

    // constants
    public static final String BILLING_NAME = "billing";

    // constructors
    public BillingOutputManager() {
        super(BILLING_NAME);
    }

    // getters/setters
    @Override
    public String getLogFileName() {
        // For an application name of "myapp" this gives "myapp-billing".
        return AppNameFactory.getAppName() + "-" + BILLING_NAME;
    }

}
