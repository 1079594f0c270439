package org.quamevex.content.packager;

import java.util.Properties;

/**
 * The options given to a package ingester or disseminator, by name.
 */
public class PackageParameters extends Properties
{
}
