/*
 * Constants for the chart host, its base path and the website domain, used to build and check
 * URLs.
 */
package com.dordaria.zontrader;

final class BrandProfile {
    static final String HOST = "chart.broker.example";
    static final String BASE = "/";
    static final String WEBSITE = "broker.example";
}
