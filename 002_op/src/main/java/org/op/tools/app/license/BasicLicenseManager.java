/*
 * Declares a public class with no fields or methods.
 */
package org.op.tools.app.license;

public class BasicLicenseManager {
}
