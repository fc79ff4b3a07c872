/*
 * Defines int identifiers for three XML resources as constants in a final class that cannot be
 * instantiated.
 */
package com.calvator.dawnvpn.core;

public final class R$xml {
    public static final int backup_descriptor = 2132148224;
    public static final int default_configs = 2132148225;
    public static final int network_security_config = 2132148229;

    private R$xml() {
    }
}
